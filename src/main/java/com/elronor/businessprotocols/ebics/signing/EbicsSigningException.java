/*
 * Checked exception for signing failures; its four constructors mirror Exception's, taking an
 * optional message and an optional cause.
 */
package com.elronor.businessprotocols.ebics.signing;

public class EbicsSigningException extends Exception {
    public EbicsSigningException() {
    }

    public EbicsSigningException(String message) {
        super(message);
    }

    public EbicsSigningException(String message, Throwable cause) {
        super(message, cause);
    }

    public EbicsSigningException(Throwable cause) {
        super(cause);
    }
}
