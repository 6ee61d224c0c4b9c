package com.elronor.cachet.security.webservice;

/**
 * The fault the session service returns when a web service call carries a session cookie that is not, or no longer, valid.
 */
public class InvalidSessionException extends org.apache.axis.AxisFault {

    public InvalidSessionException() {
    }

    public InvalidSessionException(String message) {
        super(message);
    }
}
