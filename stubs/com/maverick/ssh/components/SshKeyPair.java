// SSH replacement (no registry serves the original library): a public key with its private key.
package com.maverick.ssh.components;

import com.maverick.ssh.components.standalone.Ssh2DsaPrivateKey;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;

/**
 * Wraps JCE keys: DSA and RSA private keys get their own wrappers, and other keys report an
 * algorithm name derived by SshKeys. toKeyPair unwraps both halves again.
 */
public class SshKeyPair {

    private final SshPublicKey publicKey;
    private final SshPrivateKey privateKey;

    public SshKeyPair(SshPublicKey publicKey, SshPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /** Wraps a JCE key pair. */
    public static SshKeyPair getKeyPair(KeyPair pair) {
        return new SshKeyPair(SshKeys.wrap(pair.getPublic()), wrap(pair.getPrivate()));
    }

    static SshPrivateKey wrap(final PrivateKey key) {
        if (key instanceof DSAPrivateKey) {
            return new Ssh2DsaPrivateKey((DSAPrivateKey) key);
        }
        if (key instanceof RSAPrivateKey) {
            return new SshRsaPrivateKey() {
                public String getAlgorithm() { return "ssh-rsa"; }
                public PrivateKey getJCEPrivateKey() { return key; }
                public java.math.BigInteger getModulus() { return ((RSAPrivateKey) key).getModulus(); }
                public java.math.BigInteger getPrivateExponent() { return ((RSAPrivateKey) key).getPrivateExponent(); }
            };
        }
        return new SshPrivateKey() {
            public String getAlgorithm() { return SshKeys.algorithm(key.getAlgorithm()); }
            public PrivateKey getJCEPrivateKey() { return key; }
        };
    }

    public SshPublicKey getPublicKey() {
        return publicKey;
    }

    public SshPrivateKey getPrivateKey() {
        return privateKey;
    }

    public KeyPair toKeyPair() {
        return new KeyPair(publicKey.getJCEPublicKey(), privateKey.getJCEPrivateKey());
    }
}
