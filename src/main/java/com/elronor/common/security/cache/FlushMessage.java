/*
 * Defines the three flush commands as fixed instances. Their text is what travels on the wire and
 * what CacheFlusher matches. The private constructor allows no other instances.
 */
package com.elronor.common.security.cache;

public class FlushMessage {
    public static final FlushMessage flushUser = new FlushMessage(
            "flushUser");
    public static final FlushMessage flushAllUsers = new FlushMessage(
            "flushAllUsers");
    public static final FlushMessage flushAndRemoveUser = new FlushMessage(
            "flushAndRemoveUser");

    private final String message;

    private FlushMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }

    public byte[] getBytes() {
        // This uses the platform default charset.
        return message.getBytes();
    }

    public int length() {
        return message.length();
    }
}
