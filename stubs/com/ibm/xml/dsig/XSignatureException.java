package com.ibm.xml.dsig;

public class XSignatureException extends Exception {
    public XSignatureException(String message) { super(message); }
}
