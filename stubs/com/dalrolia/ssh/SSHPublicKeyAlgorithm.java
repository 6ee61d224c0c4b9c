// Replacement for the SSH library: public key algorithms, each with its SSH name and the one-byte
// code that leads a key in the agent's key encoding.
package com.dalrolia.ssh;

public enum SSHPublicKeyAlgorithm {
    RSA("ssh-rsa", (byte) 1), DSS("ssh-dss", (byte) 2);

    private final String tag;
    private final byte code;

    SSHPublicKeyAlgorithm(String tag, byte code) {
        this.tag = tag;
        this.code = code;
    }

    public String getTag() {
        return tag;
    }

    public byte getCode() {
        return code;
    }

    public static SSHPublicKeyAlgorithm fromTag(String tag) {
        for (SSHPublicKeyAlgorithm a : values()) {
            if (a.tag.equals(tag)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown public key algorithm: " + tag);
    }

    public static SSHPublicKeyAlgorithm fromCode(byte code) {
        for (SSHPublicKeyAlgorithm a : values()) {
            if (a.code == code) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown public key algorithm code: " + code);
    }
}
