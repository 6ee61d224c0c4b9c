/*
 * Decides whether content is a MessageMetadataDocument by reading only its root element with a SAX
 * parser. recognize configures the parser and feeds it the content through RootElementHandler. The
 * handler records the root's local name and attributes, then aborts the parse by throwing.
 * recognize then checks the recorded name and asks isCorrectProtocol, which subclasses override to
 * test the protocol attributes. getMimeType gives the type reported for a match, and the
 * subclasses override both hooks together.
 */
package com.elronor.webservices.collaboration.autorec.recognizers;

import com.elronor.collaboration.autorec.Recognizer;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MessageMetadataDocumentRecognizer implements Recognizer {
   private static final Logger logger = Logger.getLogger(
      "com.elronor.webservices.collaboration.autorec.recognizers.MessageMetadataDocumentRecognizer");
   public static final String MMD_MIMETYPE = "xml/mmd";

   /**
    * Returns false if no parser can be created, if reading fails, or if the root is not named
    * MessageMetadataDocument. A parse error before the root leaves the recorded name null, which
    * also yields false.
    */
   public boolean recognize(VirtualData content) {
      SAXParserFactory spf = null;
      SAXParser parser = null;

      try {
         spf = SAXParserFactory.newInstance();
         // Secure processing is set on the factory before the parser is created, so the parser
         // built from it carries the setting.
         spf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE);
         parser = spf.newSAXParser();
      } catch (Exception factoryException) {
         logger.error(factoryException.getMessage(), factoryException);
         return false;
      }

      try {
         XMLReader reader = parser.getXMLReader();
         reader.setFeature("http://xml.org/sax/features/validation", false);
         reader.setFeature("http://xml.org/sax/features/namespaces", true);
         reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
         // Loading of external DTDs and external entities is switched off, so only the content
         // itself is read.
         reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException featureException) {
         // unsupported features are ignored
      }

      VirtualDataInputStream is = new VirtualDataInputStream(content);
      MessageMetadataDocumentRecognizer.RootElementHandler rootElementHandler = new MessageMetadataDocumentRecognizer.RootElementHandler();

      try {
         // The handler ends every successful read with a SAXException, so this catch is the normal
         // exit path as well as the one taken for malformed XML.
         parser.parse(is, rootElementHandler);
      } catch (SAXException stopException) {
         // the handler stops the parser once the root element has been read
      } catch (IOException readException) {
         logger.debug("Error reading content", readException);
         return false;
      } finally {
         try {
            is.close();
         } catch (IOException closeException) {
         }

      }

      // The comparison uses the local name, so a prefixed root such as m:MessageMetadataDocument
      // still matches.
      return "MessageMetadataDocument".equals(rootElementHandler.getRootElementName()) && this.isCorrectProtocol(rootElementHandler);
   }

   /**
    * The base hook accepts any protocol; subclasses narrow it using the recorded root attributes.
    */
   protected boolean isCorrectProtocol(RootElementHandler rootElementHandler) {
      return true;
   }

   public String getMimeType() {
      return "xml/mmd";
   }

   /**
    * Holds state for a single parse; recognize creates a new instance on each call.
    */
   public static class RootElementHandler extends DefaultHandler {
      private String rootElementName = null;
      private HashMap attributes = new HashMap();

      public String getRootElementName() {
         return this.rootElementName;
      }

      public HashMap getRootElementAttributes() {
         return this.attributes;
      }

      /**
       * The first startElement call is the root, so only the root's name and attributes are
       * captured before the throw below stops the parser.
       */
      public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
         this.rootElementName = localName;
         if (atts != null) {
            for(int i = 0; i < atts.getLength(); ++i) {
               // Attributes are keyed by local name, so a later attribute with the same local name
               // under another prefix replaces an earlier one.
               this.attributes.put(atts.getLocalName(i), atts.getValue(i));
            }
         }

         throw new SAXException("Stop parser");
      }

      /**
       * Recoverable errors are rethrown so that they end the parse just as fatal ones do.
       */
      public void error(SAXParseException exception) throws SAXException {
         throw exception;
      }

      /**
       * Logs at debug level, then the default handling throws the exception, which recognize
       * catches.
       */
      public void fatalError(SAXParseException exception) throws SAXException {
         if (MessageMetadataDocumentRecognizer.logger.isDebugEnabled()) {
            MessageMetadataDocumentRecognizer.logger.debug("Invalid XML: " + exception.getMessage());
         }

         super.fatalError(exception);
      }
   }
}
