/*
 * Carries an error code, optionally with a message, a cause or both, and passes each combination
 * unchanged to the error-code base class, adding no fields or behavior of its own.
 */
package com.elronor.collaboration.rules;

/**
 *
 * An exception with an Error Code
 * 
 */
public class RejectReasonException extends CollaborationWithErrorCodeException {

    public RejectReasonException(String err_code) {
        super(err_code);
    }

    public RejectReasonException(String err_code, String msg) {
        super(err_code, msg);
    }

    public RejectReasonException(String err_code, String msg, Throwable cause) {
        super(err_code, msg, cause);
    }

    public RejectReasonException(String err_code, Throwable cause) {
        super(err_code, cause);
    }
}
