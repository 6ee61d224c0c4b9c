// Replacement for the SSH library's exception type.
package com.dalrolia.ssh;

public class SSHException extends Exception {
    public SSHException(String message) {
        super(message);
    }

    public SSHException(Throwable cause) {
        super(cause);
    }

    public SSHException(String message, Throwable cause) {
        super(message, cause);
    }
}
