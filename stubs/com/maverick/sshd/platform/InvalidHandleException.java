// SSH replacement (no registry serves the original library): an unknown file handle.
package com.maverick.sshd.platform;

public class InvalidHandleException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidHandleException(String message) {
        super(message);
    }
}
