package com.elronor.xml.util.sax;

import org.apache.log4j.Category;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Log4jErrorHandler is an implementation of SAX's ErrorHandler interface.
 * It outputs all SAXParseExceptions using the LOG4J logging library.
 */
public class Log4jErrorHandler implements ErrorHandler {

    static Category cat = Category.getInstance(Log4jErrorHandler.class.getName());

  /** Warning. */
  public void warning(SAXParseException ex) throws SAXException {
    cat.warn("WARNING: " + ex.getMessage());
  }

  /** Error. */
  public void error(SAXParseException ex) throws SAXException {
    cat.error("ERROR: " + ex.getMessage());
    throw ex;
  }

  /** Fatal error. */
  public void fatalError(SAXParseException ex) throws SAXException {
    cat.fatal("Fatal Error: " + ex.getMessage());
    throw ex;
  }
}
