package com.elronor.collaboration.transport.auth;

/**
 * Represents the result of an authentication attempt.
 *
 * This object is immutable and can be safely passed around to any code.
 */
public class AuthenticationResult {
    private final AuthenticationResultCode code;
    private final String message;

    /**
     * Creates a new AuthenticationResult message. This object must at least be constructed with a result code.
     *
     * @param code result code
     * @param message extended message
     */
    public AuthenticationResult(AuthenticationResultCode code, String message) {
        // The code is required, so getCode, isSuccess, toString, equals and hashCode never see
        // null. The message may stay null.
        if (code == null) {
            throw new IllegalArgumentException(
                    "AuthenticationResult must be constructed with a reason code");
        }

        this.code = code;
        this.message = message;
    }

    /**
     * Creates a new AuthenticationResult message. This object must at least be constructed with a result code.
     *
     * @param code result code
     */
    public AuthenticationResult(AuthenticationResultCode code) {
        this(code, null);
    }

    /**
     * Returns the result code.
     *
     * @return the result code
     */
    public AuthenticationResultCode getCode() {
        return code;
    }

    /**
     * Return the result message, if any was set for this result.
     *
     * @return the result message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Checks if this result represents a successful result.
     *
     * This is a shortcut composed of checking that the result code is Ok.
     *
     * @return true if this is a successful result, false otherwise
     */
    public boolean isSuccess() {
        // Only OK counts as success, so every FAILED_* code gives false.
        return AuthenticationResultCode.OK.equals(code);
    }

    /**
     * To string with code and message.
     *
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Without a message only the code name is printed, e.g. "OK". With one the result is e.g.
        // "FAILED_USER_UNKNOWN (no such user)".
        if (message == null) {
            return code.name();
        } else {
            return new StringBuilder(code.name()).append(" (").append(message).append(")").toString();
        }
    }

    /**
     * Equals based on code (name).
     *
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AuthenticationResult)) {
            return false;
        }

        AuthenticationResult that = (AuthenticationResult) obj;
        // The message is ignored. Two results with the same code and different messages are equal,
        // consistent with hashCode, so a result carrying a message equals the matching DEFAULT_*
        // constant.
        return that.code.equals(code);
    }

    /**
     * Hash code based on code (name).
     *
     * {@inheritDoc}
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return code.hashCode();
    }

    // Static instances of "known" AuthenticationResults

    /**
     * OK result.
     */
    public static final AuthenticationResult DEFAULT_OK =
            new AuthenticationResult(AuthenticationResultCode.OK);

    /**
     * Failure - unknown username.
     */
    public static final AuthenticationResult DEFAULT_FAILED_USER_UNKNOWN =
            new AuthenticationResult(AuthenticationResultCode.FAILED_USER_UNKNOWN);

    /**
     * Failure - key mismatch.
     */
    public static final AuthenticationResult DEFAULT_FAILED_KEY_MISMATCH =
            new AuthenticationResult(AuthenticationResultCode.FAILED_KEY_MISMATCH);

    /**
     * Failure - password mismatch.
     */
    public static final AuthenticationResult DEFAULT_FAILED_PASSWORD_MISMATCH =
            new AuthenticationResult(AuthenticationResultCode.FAILED_PASSWORD_MISMATCH);

    /**
     * Failure - address mismatch.
     */
    public static final AuthenticationResult DEFAULT_FAILED_ADDRESS_MISMATCH =
            new AuthenticationResult(AuthenticationResultCode.FAILED_ADDRESS_MISMATCH);

    /**
     * Failure - expired login.
     */
    public static final AuthenticationResult DEFAULT_FAILED_EXPIRED_LOGIN =
            new AuthenticationResult(AuthenticationResultCode.FAILED_EXPIRED_LOGIN);
}
