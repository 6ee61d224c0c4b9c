// Replacement for the SSH library: compression methods, under their SSH protocol names.
package com.dalrolia.ssh;

public enum SSHCompression {

    NONE("none"),
    ZLIB("zlib"),
    ZLIB_OPENSSH("zlib@openssh.com");

    private final String tag;

    SSHCompression(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /** Throws IllegalArgumentException for a name this list does not hold. */
    public static SSHCompression fromTag(String tag) {
        for (SSHCompression a : values()) {
            if (a.tag.equals(tag)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown compression methods: " + tag);
    }
}
