package com.elronor.collaboration.autorec.recognizers;

import com.elronor.collaboration.autorec.Recognizer;
import com.elronor.util.CharacterFormatInputStream;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  Recognizer for XML.  This recognizer parses the data only up to the
 *  first element; the data is recognized as XML if a start element
 *  is found.
 */
public class XmlRecognizer implements Recognizer
{
    private static final Logger logger = Logger.getLogger
        ( "com.elronor.collaboration.autorec.recognizers.XmlRecognizer");
    public static final String MIME_TYPE = "application/xml";

    /**
     *  Attempts to parse the first element in the XML document.  If this
     *  fails, then returns false, otherwise returns true.
     * @param data data to test
     * @return boolean true if the data matches the standard XML format
     */
    public boolean recognize(VirtualData data)
    {
        SAXParser p;
        try
        {
            // A failure to create the parser is logged and reported as "not XML" rather than
            // propagated.
            p = SAXParserFactory.newInstance().newSAXParser();
        } catch(Exception e)
        {
            logger.error(e.getMessage(), e);
            return(false);
        }

        // Some XML parsers are too big (have required dtd's) so we must turn
        //  them off to ensure that only the first element is parsed.  If the
        //  parser does not have the option, it simply does nothing.
        try
        {
            // These calls share one try block. A parser that rejects one feature throws, and every
            // feature set after it is left at the parser's default, so the order of these calls
            // matters.
            XMLReader r = p.getXMLReader();
            r.setFeature("http://xml.org/sax/features/validation",false);
            r.setFeature("http://xml.org/sax/features/namespaces",true);
            r.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            r.setFeature("http://apache.org/xml/features/nonvalidating/" +
                    "load-external-dtd",false);
            // External entities are never resolved
            r.setFeature("http://xml.org/sax/features/external-general-entities", false);
            r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch(SAXException e)
        {
        }
        // One handler serves both attempts and its count accumulates. An element found in either
        // attempt makes the result true.
        OneElementHandler h = new OneElementHandler();
        try {
            // First try parsing using plain-parsing - non-EBCDIC
            updateHandler(p, h, new VirtualDataInputStream(data));
        } catch (IOException e) {
            logger.debug("Error reading content, trying EBCDIC encoding");
            // Now try parsing content using EBCDIC encoding
            try {
                // The EBCDIC retry happens only on an IOException. Malformed content reported as a
                // SAXException in the first pass ends recognition without a retry.
                updateHandler(p, h, new CharacterFormatInputStream(
                    new VirtualDataInputStream(data), 
                    1));
            } catch (IOException ignore) {
                return false;
            }
        }
        // The count is above zero only if startElement ran before parsing stopped.
        return ( h.getElementsFound() > 0 );
    }

    protected void updateHandler( final SAXParser saxParser, final OneElementHandler handler, final InputStream input ) throws IOException
    {
        try{
            saxParser.parse( input, handler );
            return; // no exception so just return        
        }
        catch(SAXException e) {
            // Parsing stops at the first element or at invalid XML
        }
        catch(IOException e) {
            // Quite possibly a result an encoding problem of the incoming data; just pass up out of here...
            logger.debug( "Error reading content", e );
            // The IOException is rethrown so recognize can retry with EBCDIC. A SAXException is
            // swallowed because the handler's deliberate stop also arrives as one; the element
            // count tells the two apart.
            throw e;
        }
        finally{
            // The input is closed on every path, including the rethrow.
            IoUtil.close( input );
        }
    }

    /**
     *  Returns MIME type string for XML data.
     */
    public String getMimeType()
    {
       return MIME_TYPE;
    }

    /** Inner class to assist in parsing the XML */
    static class OneElementHandler extends DefaultHandler 
    {
        private int elementsFound = 0;
        
        public int getElementsFound()
        {
            return elementsFound;
        }
        
        public void startElement(String namespaceURI,
                                 String localName,
                                 String qName, 
                                 Attributes atts)
        throws SAXException
        {
          // The count is raised before throwing, so the result survives the aborted parse.
          elementsFound++;
          // We just want to read the first element, so throw an error
          throw new SAXException("Stop parser");
        }

        /**
         * Recoverable parse errors are escalated, which ends parsing. The data is then not XML
         * unless an element was already counted.
         */
        public void error(SAXParseException exception) throws SAXException 
        {
          throw exception;
        }

        public void fatalError(SAXParseException exception) throws SAXException 
        {
            if (logger.isDebugEnabled()) {
                logger.debug("Invalid XML: " + exception.getMessage(),
                             exception);
            }
            // The default fatalError rethrows, so parsing stops here after the debug log.
            super.fatalError(exception);
        }
    }
}
