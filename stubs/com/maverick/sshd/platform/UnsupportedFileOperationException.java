package com.maverick.sshd.platform;

public class UnsupportedFileOperationException extends Exception {
    public UnsupportedFileOperationException(String message) { super(message); }
}
