package com.elronor.xml.sax;

import org.apache.log4j.Category;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class implements a ErrorHandler which will be used to
 * log all SAX Exceptions and Errors to Log4j
 * 
 */
public class Log4jErrorHandler implements ErrorHandler
{
    /**
     * One Log4j category is shared by every handler instance and is named after this class.
     */
    static Category cat = Category.getInstance(Log4jErrorHandler.class.getName());

    /**
     * Handle a warning from the SAX Parser
     *
     * @throws SAXException when the parse should be stopped
     */
    public void warning(SAXParseException exception) throws SAXException {
        // Warnings are only logged, and returning normally lets the parse go on.
        cat.warn("WARNING: " + exception.getMessage());
    }

    /**
     * Handle a error from the SAX Parser
     *
     * @throws SAXException when the parse should be stopped
     */
    public void error(SAXParseException exception) throws SAXException {
        cat.error("ERROR: " + exception.getMessage());
        // Rethrowing makes recoverable errors, such as validity errors, end the parse instead of
        // being skipped.
        throw(exception);
    }

    /**
     * Handle a fatalError from the SAX Parser
     *
     * @throws SAXException when the parse should be stopped
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        cat.fatal("Fatal Error: " + exception.getMessage());
        // Rethrown so the caller sees the parse failure as an exception.
        throw(exception);
    }

}
