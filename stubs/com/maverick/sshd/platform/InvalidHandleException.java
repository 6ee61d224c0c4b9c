package com.maverick.sshd.platform;

public class InvalidHandleException extends Exception {
    public InvalidHandleException(String message) { super(message); }
}
