package de.businesslogics.ebics.schema.response;

public class InvalidUserOrStateException extends Exception {
    public InvalidUserOrStateException(String message) { super(message); }
}
