/*
 * Checked exception for webtrader errors; each of the four constructors passes its message and
 * cause unchanged to Exception.
 */
package com.elronor.collaboration.webtrader;

import org.apache.log4j.Logger;

public class WebTraderException extends Exception {

    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.webtrader.WebTraderException");

    public WebTraderException() {
        super();
    }

    public WebTraderException(String message) {
        super(message);
    }

    public WebTraderException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebTraderException(Throwable cause) {
        super(cause);
    }

}
