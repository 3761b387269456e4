package org.elrolor.xxml;

import java.io.IOException;

import org.apache.xerces.parsers.StandardParserConfiguration;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;

/*****************************************************************************
 * Xerces parser configuration that reads XXML:  use it as any other, for
 * example new org.apache.xerces.parsers.SAXParser(new
 * XxmlParserConfiguration()).
 *
 *****************************************************************************/

public class XxmlParserConfiguration extends StandardParserConfiguration
{
    public void parse(XMLInputSource source)
    throws XNIException, IOException
    {
        reset();
        fEntityManager.startDocumentEntity(source);

        /* The scanner feeds the head of the pipeline, which is the DTD
           validator, so that \doctype reaches it as well. */

        try
        {
            new XxmlScanner(fEntityManager, fScanner.getDocumentHandler(),
                            fDTDScanner, fErrorReporter).parse(true);
        }
        catch(SyntaxError syn)
        {
            throw new XNIException(syn.getMessage());
        }
    }
}
