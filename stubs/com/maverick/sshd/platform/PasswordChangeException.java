package com.maverick.sshd.platform;

public class PasswordChangeException extends Exception {
    public PasswordChangeException(String message) { super(message); }
}
