/*
 * Converts inline XXML strings through XxmlToXml.convert and compares the trimmed XML text, or
 * checks that an error message contains an expected phrase. Each test covers one feature:
 * indentation scopes, positional attributes, \each_string, \bulk_text, includes and \doctype.
 */
package org.elrolor.xxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.parsers.DOMParser;
import org.junit.Test;
import org.xml.sax.InputSource;

/*****************************************************************************
 * Tests of XXML documents converted to XML as the command line does it.
 * Relative names resolve beside the test resources.
 *
 *****************************************************************************/

public class XxmlTest
{
    /**
     * Wraps the text as a SAX source for the converter or a DOM parser.
     */
    private static InputSource source(String xxml)
    {
        InputSource in = new InputSource(new StringReader(xxml));
        // The system id is the URL of part.xxml, so relative include and DTD names in the inline
        // text resolve in that directory.
        in.setSystemId(XxmlTest.class.getResource("part.xxml").toString());
        return in;
    }

    /** The XML for xxml, without its XML declaration and end of line. */
    private static String xml(String xxml) throws Exception
    {
        StringWriter out = new StringWriter();
        XxmlToXml.convert(source(xxml), new StreamResult(out));
        // Only the leading declaration is cut and trim drops the trailing newline, so a DOCTYPE
        // line written after the declaration stays in the result.
        return out.toString().replaceFirst("^<\\?xml[^>]*\\?>", "").trim();
    }

    private static void assertFails(String message, String xxml)
    {
        try
        {
            // xml(xxml) runs before fail, so a conversion error goes to the catch; if conversion
            // succeeds, fail throws an AssertionError, which is not an Exception and so escapes
            // the catch.
            fail("No error for " + xxml + ": " + xml(xxml));
        }
        catch(Exception e)
        {
            // Uses the message as the assertion text, so a mismatch shows the actual error.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void convertsDocument() throws Exception
    {
        // Adjacent strings join with a space, a doubled quote inside a string gives one quote, br
        // with no colon is empty, ';' ends the first note, and nothing after \enddocument is read.
        assertEquals("<doc version=\"1\"><title>Hello world</title>" +
                     "<p>A <em>quoted \"word\"</em></p><br/>" +
                     "<list><item>a<item>b</item></item></list>" +
                     "<note>first</note><note>second</note></doc>",
                     xml("# A comment line\n" +
                         "doc version=\"1\":\n" +
                         "  title: \"Hello\" \"world\"\n" +
                         "  p: \"A \" em: \"quoted \"\"word\"\"\"\n" +
                         "  br\n" +
                         "  list: { item: \"a\" item: \"b\" }\n" +
                         "  note: \"first\" ; note: \"second\"\n" +
                         "\\enddocument\n" +
                         "ignored: \"never seen\"\n"));
    }

    @Test
    public void buildsDom() throws Exception
    {
        // Same configuration under a DOM parser, so the scanner is not tied to SAX.
        DOMParser parser = new DOMParser(new XxmlParserConfiguration());
        parser.parse(source("doc:\n  p: \"x\"\n"));
        assertEquals("p", parser.getDocument().getDocumentElement()
                     .getFirstChild().getNodeName());
    }

    @Test
    public void scopesFollowIndentation() throws Exception
    {
        // The comment at column 0 does not close p or q; r at column 2 closes both because 2 is
        // not greater than p's column.
        assertEquals("<doc><p><q>x</q></p><r>y</r></doc>",
                     xml("doc:\n  p:\n    q: \"x\"\n# at column 0\n" +
                         "  r: \"y\"\n"));
    }

    @Test
    public void reportsSyntaxErrors()
    {
        // Each case checks only part of the message.
        assertFails("} with nothing to terminate", "doc: }\n");
        assertFails("Newline in quoted string", "doc: \"unterminated\n");
        assertFails("Literal tab character not allowed", "\tdoc\n");
    }

    @Test
    public void positionalAttributes() throws Exception
    {
        // Declares href then title as the positional attributes of a.
        String syntax = "\\syntax a:\n  \\posattrs href title\n";
        // Two strings fill both attributes; one string fills only href.
        assertEquals("<doc><a href=\"http://x.org\" title=\"X\">link</a>" +
                     "<a href=\"http://y.org\">other</a></doc>",
                     xml(syntax + "doc:\n" +
                         "  a \"http://x.org\" \"X\": \"link\"\n" +
                         "  a \"http://y.org\": \"other\"\n"));
        assertFails("Too may positional attributes for a",
                    syntax + "a \"1\" \"2\" \"3\"\n");
        // A positional string may not follow a named attribute.
        assertFails("No positional attributes after a named one",
                    syntax + "a title=\"1\" \"2\"\n");
        assertFails("No positional attributes declared for b", "b \"1\"\n");
    }

    @Test
    public void eachStringExpands() throws Exception
    {
        // Each string in ul is wrapped in li and b in place of \it; the braced template for ol
        // wraps the one string in item.
        assertEquals("<doc><ul><li><b>one</b></li><li><b>two</b></li></ul>" +
                     "<ol><item>x</item></ol></doc>",
                     xml("\\syntax ul:\n    \\each_string li: b: \\it\n" +
                         "\\syntax ol:\n    \\each_string { item: \\it }\n" +
                         "doc:\n  ul:\n    \"one\"\n    \"two\"\n" +
                         "  ol: \"x\"\n"));
    }

    @Test
    public void bulkText() throws Exception
    {
        // Text at column 6 gives three spaces and column 8 gives five, so extra indentation is
        // kept; the blank line stays, and after at column 2 ends the text.
        assertEquals("<doc><pre>   line one\n     indented\n\n" +
                     "   line three\n</pre><after>x</after></doc>",
                     xml("doc:\n  pre:\n    \\bulk_text\n" +
                         "      line one\n        indented\n\n" +
                         "      line three\n  after: \"x\"\n"));
        /* A comment in the first column ends the text, also at once
           and after a blank line */
        assertEquals("<doc><pre/><pre>   line one\n\n</pre><after>x</after></doc>",
                     xml("doc:\n  pre:\n    \\bulk_text\n# a note\n" +
                         "  pre:\n    \\bulk_text\n      line one\n\n" +
                         "# another\n  after: \"x\"\n"));
    }

    @Test
    public void includes() throws Exception
    {
        String part = "<part>p1</part><sub><x>deep</x></sub>";
        // A plain name, file and code_resource all read the same part, the last from the class
        // path.
        assertEquals("<doc>" + part + "<a/>" + part + part + "<b/></doc>",
                     xml("doc:\n  \\include \"part.xxml\";\n  a\n" +
                         "  \\include file \"part.xxml\";\n" +
                         "  \\include code_resource" +
                         " \"org/elrolor/xxml/part.xxml\";\n  b\n"));
        assertFails("Could not locate code_resource none.xxml",
                    "doc:\n  \\include code_resource \"none.xxml\";\n");
    }

    @Test
    public void doctypeReadsDtd() throws Exception
    {
        // The expected lang="en" is absent from the input, so it must come from reading doc.dtd.
        assertEquals("<!DOCTYPE doc SYSTEM \"doc.dtd\">\n" +
                     "<doc lang=\"en\">text</doc>",
                     xml("\\doctype doc SYSTEM \"doc.dtd\";\ndoc:\n \"text\"\n"));
        assertEquals("<!DOCTYPE doc PUBLIC \"-//X//DTD doc//EN\" \"doc.dtd\">\n" +
                     "<doc lang=\"fr\">text</doc>",
                     xml("\\doctype doc PUBLIC \"-//X//DTD doc//EN\"" +
                         " \"doc.dtd\";\ndoc lang=\"fr\": \"text\"\n"));
        // A DTD that cannot be read fails the conversion, and the message names the file.
        assertFails("missing.dtd",
                    "\\doctype doc SYSTEM \"missing.dtd\";\ndoc: \"text\"\n");
    }
}
