// SSH replacement (no registry serves the original library): an SSH failure with a reason code.
package com.maverick.ssh;

/**
 * Constructors given a cause always set the reason to INTERNAL_ERROR.
 */
public class SshException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int INTERNAL_ERROR = 5;
    public static final int CONNECT_FAILED = 10;
    public static final int HOST_KEY_ERROR = 9;
    public static final int CHANNEL_FAILURE = 13;

    private final int reason;

    public SshException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public SshException(String message, Throwable cause) {
        super(message, cause);
        this.reason = INTERNAL_ERROR;
    }

    public SshException(Throwable cause) {
        this(String.valueOf(cause.getMessage()), cause);
    }

    public int getReason() {
        return reason;
    }
}
