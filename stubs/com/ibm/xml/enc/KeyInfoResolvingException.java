// XML Encryption replacement (no registry serves the original library): a key that can't be found for a KeyInfo.
package com.ibm.xml.enc;

public class KeyInfoResolvingException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyInfoResolvingException(String message) {
        super(message);
    }
}
