package com.maverick.sshd.platform;

public class PermissionDeniedException extends Exception {
    public PermissionDeniedException(String message) { super(message); }
}
