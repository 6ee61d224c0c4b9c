package com.elronor.collaboration.webservice;

/**
 * The fault the message update service returns when a message cannot be updated, continued or rejected.
 */
public class MessageUpdateException extends org.apache.axis.AxisFault {

    public MessageUpdateException() {
    }

    public MessageUpdateException(String message) {
        super(message);
    }
}
