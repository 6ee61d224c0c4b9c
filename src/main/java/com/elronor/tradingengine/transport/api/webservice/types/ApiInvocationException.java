package com.elronor.tradingengine.transport.api.webservice.types;

/**
 * The fault the message service returns when a call fails; it carries the failure's message.
 */
public class ApiInvocationException extends org.apache.axis.AxisFault {

    public ApiInvocationException() {
    }

    public ApiInvocationException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
