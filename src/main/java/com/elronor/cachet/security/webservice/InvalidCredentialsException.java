package com.elronor.cachet.security.webservice;

/**
 * The fault the session service returns when a user id and password do not log in.
 */
public class InvalidCredentialsException extends org.apache.axis.AxisFault {

    public InvalidCredentialsException() {
    }

    public InvalidCredentialsException(String message) {
        super(message);
    }
}
