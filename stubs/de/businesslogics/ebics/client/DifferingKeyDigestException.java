package de.businesslogics.ebics.client;

public class DifferingKeyDigestException extends Exception {
    public DifferingKeyDigestException(String message) { super(message); }
}
