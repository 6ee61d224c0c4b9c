package com.maverick.ssh;

public class SshException extends Exception {
    public SshException(String message) { super(message); }
}
