/*
 * Checked exception that HandlerChainUtil throws when a WSDD name can't be resolved or a handler
 * chain can't be loaded or built; each constructor just passes its message and cause to Exception.
 */
package com.elronor.webservices.protocols.ws.util;

import org.apache.log4j.Logger;

public class SoapHandlerChainException extends Exception {
    private static final Logger logger = Logger.getLogger(SoapHandlerChainException.class);
    
    public SoapHandlerChainException() {
        super();
    }

    public SoapHandlerChainException(String message) {
        super(message);
    }

    public SoapHandlerChainException(String message, Throwable cause) {
        super(message, cause);
    }

    public SoapHandlerChainException(Throwable cause) {
        super(cause);
    }
}
