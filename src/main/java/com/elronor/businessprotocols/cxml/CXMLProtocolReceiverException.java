package com.elronor.businessprotocols.cxml;

import com.elronor.collaboration.Message;

/**
 * Class representing an exception raised while processing the received cXML message
 */
public class CXMLProtocolReceiverException extends Exception {

    /**
     * Message to be sent in response to the received cXML message
     */
    private Message responseMessage;

    /**
     * responseMessage may be null. The receiver then sends no cXML response and only rejects the
     * received message.
     */
    public CXMLProtocolReceiverException( Message responseMessage, String errorMessage ) {
        super( errorMessage );
        this.responseMessage = responseMessage;
    }

    public CXMLProtocolReceiverException( Message responseMessage, String errorMessage, Throwable cause ) {
        super( errorMessage, cause );
        this.responseMessage = responseMessage;
    }

    public CXMLProtocolReceiverException( Message responseMessage, Throwable cause ) {
        super( cause );
        this.responseMessage = responseMessage;
    }

    /**
     * @return the Message to be sent in response or null if  local error processing received cXML message
     */
    public Message getResponseMessage() {
        return responseMessage;
    }
}
