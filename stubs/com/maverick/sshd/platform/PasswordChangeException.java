// SSH replacement (no registry serves the original library): a password that must be changed first.
package com.maverick.sshd.platform;

public class PasswordChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordChangeException(String message) {
        super(message);
    }
}
