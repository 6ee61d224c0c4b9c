package com.elronor.collaboration.rules;

/**
 *
 * An exception with an Error Code, used when redirecting a party id.
 * 
 */
public class RedirectPartyIdException extends CollaborationWithErrorCodeException {

    /**
     * Adds no state; every constructor just passes its arguments to
     * CollaborationWithErrorCodeException.
     */
    public RedirectPartyIdException(String err_code) {
    super(err_code);
    }

    public RedirectPartyIdException(String err_code,String msg) {
    super(err_code, msg);
    }

    public RedirectPartyIdException(String err_code,String msg, Throwable cause) {
    super(err_code, msg, cause);
    }

    public RedirectPartyIdException(String err_code, Throwable cause) {
    super(err_code, cause);
    }
}
