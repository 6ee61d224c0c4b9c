package com.ibm.xml.enc;

public class KeyInfoResolvingException extends Exception {
    public KeyInfoResolvingException(String message) { super(message); }
}
