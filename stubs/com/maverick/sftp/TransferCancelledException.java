// SSH replacement (no registry serves the original library): a transfer stopped before its end.
package com.maverick.sftp;

public class TransferCancelledException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransferCancelledException(String message) {
        super(message);
    }
}
