package com.ibm.xml.dsig;

public class TransformException extends Exception {
    public TransformException(String message) { super(message); }
}
