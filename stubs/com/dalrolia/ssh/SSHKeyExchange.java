// Replacement for the SSH library: key exchange methods, under their SSH protocol names.
package com.dalrolia.ssh;

public enum SSHKeyExchange {

    DH_GROUP1_SHA1("diffie-hellman-group1-sha1"),
    DH_GROUP14_SHA1("diffie-hellman-group14-sha1"),
    DH_GROUP14_SHA256("diffie-hellman-group14-sha256"),
    DH_GEX_SHA1("diffie-hellman-group-exchange-sha1"),
    DH_GEX_SHA256("diffie-hellman-group-exchange-sha256"),
    ECDH_NISTP256("ecdh-sha2-nistp256"),
    ECDH_NISTP384("ecdh-sha2-nistp384"),
    ECDH_NISTP521("ecdh-sha2-nistp521");

    private final String tag;

    SSHKeyExchange(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /** Throws IllegalArgumentException for a name this list does not hold. */
    public static SSHKeyExchange fromTag(String tag) {
        for (SSHKeyExchange a : values()) {
            if (a.tag.equals(tag)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown key exchange methods: " + tag);
    }
}
