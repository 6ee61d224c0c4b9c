// SSH replacement (no registry serves the original library): an operation the user may not perform.
package com.maverick.sshd.platform;

public class PermissionDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    public PermissionDeniedException(String message) {
        super(message);
    }
}
