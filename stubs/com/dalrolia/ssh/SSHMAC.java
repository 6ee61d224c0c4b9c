// Replacement for the SSH library: MAC algorithms, under their SSH protocol names.
package com.dalrolia.ssh;

public enum SSHMAC {

    HMAC_SHA1("hmac-sha1"),
    HMAC_SHA1_96("hmac-sha1-96"),
    HMAC_MD5("hmac-md5"),
    HMAC_MD5_96("hmac-md5-96"),
    HMAC_SHA256("hmac-sha2-256"),
    HMAC_SHA512("hmac-sha2-512");

    private final String tag;

    SSHMAC(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /** Throws IllegalArgumentException for a name this list does not hold. */
    public static SSHMAC fromTag(String tag) {
        for (SSHMAC a : values()) {
            if (a.tag.equals(tag)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown MAC algorithms: " + tag);
    }
}
