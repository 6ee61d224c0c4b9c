/*
 * Decides whether XML content is an RNIF action by parsing only far enough to learn its document
 * type, then asking PipManager whether that PIP is configured. recognize feeds the content through
 * DocumentTypeHandler, which stops the parse by throwing at the first external entity or root
 * element and keeps the name it found. Parse errors are swallowed, so the answer rests on whatever
 * name was captured. Read errors yield false.
 */
package com.elronor.rosettanet.autorec;

import com.elronor.collaboration.autorec.Recognizer;
import com.elronor.rosettanet.pip.PipManager;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Attempts to identify the RNIF action of the supplied content and checks whether its PIP is configured.
 */
public class RosettaNetServiceContentRecognizer implements Recognizer {
  private static final Logger logger =
          Logger.getLogger(RosettaNetServiceContentRecognizer.class.getName());
  public static final String MIME_TYPE = "xml/rnif-action";

  @Override
  public boolean recognize(VirtualData content) {
    // Create a parser.
    SAXParser parser;
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
      parser = spf.newSAXParser();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      return false;
    }
    try {
      XMLReader reader = parser.getXMLReader();
      reader.setFeature("http://xml.org/sax/features/validation", false);
      reader.setFeature("http://xml.org/sax/features/namespaces", true);
      reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
    } catch (SAXException e) {
      // ok to proceed if we can't set these
    }
    // try to parse the xml out the document
    VirtualDataInputStream vdis = new VirtualDataInputStream(content);
    DocumentTypeHandler docTypeHandler = new DocumentTypeHandler();
    try {
      try {
        // Every handler callback ends in a SAXException, so the normal path lands in this catch.
        // If a malformed document fails before any callback, docType stays null and that null is
        // passed to isPipConfigured.
        parser.parse(vdis, docTypeHandler);
      } catch (SAXException e) {
        // ok to swallow
      } catch (IOException e) {
        logger.debug("Error reading content", e);
        return false;
      }
    } finally {
      try {
        // Runs even after the IOException return, so the stream is closed on every path once
        // opened.
        vdis.close();
      } catch (IOException e) {
        // nothing to do here
      }
    }
    return PipManager.getInstance().isPipConfigured(docTypeHandler.getDocType());
  }

  static class DocumentTypeHandler extends DefaultHandler {
    private String docType;

    public String getDocType() {
      return docType;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
      // An external DTD named in a DOCTYPE is resolved before the root element starts, so its file
      // name wins; a system id of dtd/Order.dtd yields Order.dtd.
      docType = new File(systemId).getName();
      throw new SAXException("Found document type");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
      // Relies on the namespaces feature being on: the local name drops any prefix, so ns:Pip
      // becomes Pip.
      docType = localName;
      throw new SAXException("Found root element");
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
      throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
      if (logger.isDebugEnabled()) {
        logger.debug("Invalid XML: " + exception.getMessage(), exception);
      }
      super.fatalError(exception);
    }
  }

  @Override
  public String getMimeType() {
    return MIME_TYPE;
  }
}
