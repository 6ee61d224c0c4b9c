package com.elronor.webservices.protocols.ws2.axis2.soap;

/**
 * Raised when a received web service message cannot be parsed.
 */
public class MessageParserException extends Exception {

    public MessageParserException(String message) {
        super(message);
    }

    public MessageParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
