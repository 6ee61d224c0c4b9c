// XML Signature replacement (no registry serves the original library): a transform that fails.
package com.ibm.xml.dsig;

public class TransformException extends XSignatureException {

    private static final long serialVersionUID = 1L;

    public TransformException(String message) {
        super(message);
    }
}
