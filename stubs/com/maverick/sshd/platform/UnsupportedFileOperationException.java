// SSH replacement (no registry serves the original library): a file operation the file system does not offer.
package com.maverick.sshd.platform;

public class UnsupportedFileOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedFileOperationException(String message) {
        super(message);
    }
}
