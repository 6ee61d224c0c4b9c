package com.maverick.sftp;

public class SftpStatusException extends Exception {
    public SftpStatusException(String message) { super(message); }
}
