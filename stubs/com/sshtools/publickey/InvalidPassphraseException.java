package com.sshtools.publickey;

public class InvalidPassphraseException extends Exception {
    public InvalidPassphraseException(String message) { super(message); }
}
