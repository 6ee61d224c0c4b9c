package com.maverick.sftp;

public class TransferCancelledException extends Exception {
    public TransferCancelledException(String message) { super(message); }
}
