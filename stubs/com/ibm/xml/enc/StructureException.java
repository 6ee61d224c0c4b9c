// XML Encryption replacement (no registry serves the original library): an encryption structure that can't be built or read.
package com.ibm.xml.enc;

public class StructureException extends Exception {

    private static final long serialVersionUID = 1L;

    public StructureException(String message) {
        super(message);
    }
}
