// Replacement for the unserved EDI library's error type: thrown when an interchange can't be read or fails validation.
package com.americancoders.edi;

public class OBOEException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OBOEException(String message) {
        super(message);
    }
}
