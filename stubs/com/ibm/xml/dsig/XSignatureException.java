// XML Signature replacement (no registry serves the original library): a signature that can't be made, read or checked.
package com.ibm.xml.dsig;

public class XSignatureException extends Exception {

    private static final long serialVersionUID = 1L;

    public XSignatureException(String message) {
        super(message);
    }

    public XSignatureException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
