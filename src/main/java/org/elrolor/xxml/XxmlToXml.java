package org.elrolor.xxml;

import java.io.IOException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*****************************************************************************
 * Command-line converter:  java -jar xxml.jar FILE.xxml writes the XML
 * document that FILE holds to standard output.
 *
 *****************************************************************************/

public class XxmlToXml
{
    /** Parses the XXML document in and writes it to out as XML. */
    public static void convert(InputSource in, Result out)
    throws IOException, SAXException, TransformerConfigurationException
    {
        TransformerHandler writer = ((SAXTransformerFactory)
            SAXTransformerFactory.newInstance()).newTransformerHandler();

        /* Else a root element named html is written as HTML */
        writer.getTransformer().setOutputProperty(OutputKeys.METHOD, "xml");
        writer.setResult(out);

        SAXParser parser = new SAXParser(new XxmlParserConfiguration());
        parser.setContentHandler(writer);
        parser.setProperty("http://xml.org/sax/properties/lexical-handler",
                           writer);
        parser.parse(in);
    }

    public static void main(String[] args)
    throws TransformerConfigurationException
    {
        if(args.length != 1)
        {
            System.err.println("Usage: java -jar xxml.jar FILE.xxml");
            System.exit(2);
        }

        try
        {
            convert(new InputSource(args[0]), new StreamResult(System.out));
        }
        catch(SAXParseException e)
        {
            /* Xerces has reported it on standard error */
            System.exit(1);
        }
        catch(SAXException e)
        {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        catch(IOException e)
        {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
