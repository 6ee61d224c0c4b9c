// XML Signature replacement (no registry serves the original library): a malformed signature structure.
package com.ibm.xml.dsig;

public class SignatureStructureException extends XSignatureException {

    private static final long serialVersionUID = 1L;

    public SignatureStructureException(String message) {
        super(message);
    }
}
