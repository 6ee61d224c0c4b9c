package de.businesslogics.ebics.schema.response;

public class EbicsException extends Exception {
    public EbicsException(String message) { super(message); }
}
