package com.ibm.xml.enc;

public class StructureException extends Exception {
    public StructureException(String message) { super(message); }
}
