package com.ibm.xml.dsig;

public class SignatureStructureException extends Exception {
    public SignatureStructureException(String message) { super(message); }
}
