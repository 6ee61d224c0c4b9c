// Replacement for the SSH library: encryption algorithms, under their SSH protocol names.
package com.dalrolia.ssh;

public enum SSHEncryption {

    AES128_CTR("aes128-ctr"),
    AES192_CTR("aes192-ctr"),
    AES256_CTR("aes256-ctr"),
    AES128_CBC("aes128-cbc"),
    AES192_CBC("aes192-cbc"),
    AES256_CBC("aes256-cbc"),
    TRIPLEDES_CBC("3des-cbc"),
    BLOWFISH_CBC("blowfish-cbc");

    private final String tag;

    SSHEncryption(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /** Throws IllegalArgumentException for a name this list does not hold. */
    public static SSHEncryption fromTag(String tag) {
        for (SSHEncryption a : values()) {
            if (a.tag.equals(tag)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown encryption algorithms: " + tag);
    }
}
