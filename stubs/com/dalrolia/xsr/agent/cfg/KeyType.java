// Stand-in for the DMZ router agent library (no router agent is reachable here): key types under
// the same one-byte codes as com.dalrolia.ssh.SSHPublicKeyAlgorithm.
package com.dalrolia.xsr.agent.cfg;

public enum KeyType {
    RSA((byte) 1), DSA((byte) 2);

    private final byte code;

    KeyType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static KeyType fromCode(byte code) {
        for (KeyType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown key type code: " + code);
    }
}
