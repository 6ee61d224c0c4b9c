// SSH replacement (no registry serves the original library): an RSA public key built on the JCE.
package com.maverick.ssh.components.standalone;

import com.maverick.ssh.components.SshKeys;
import com.maverick.ssh.components.SshRsaPublicKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class Ssh2RsaPublicKey implements SshRsaPublicKey {

    private final RSAPublicKey key;

    public Ssh2RsaPublicKey(RSAPublicKey key) {
        this.key = key;
    }

    public Ssh2RsaPublicKey(BigInteger modulus, BigInteger publicExponent) {
        this(create(modulus, publicExponent));
    }

    private static RSAPublicKey create(BigInteger modulus, BigInteger publicExponent) {
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid RSA public key", e);
        }
    }

    public String getAlgorithm() { return "ssh-rsa"; }
    public byte[] getEncoded() { return SshKeys.encode(key); }
    public String getFingerprint() { return SshKeys.fingerprint(key); }
    public PublicKey getJCEPublicKey() { return key; }
    public BigInteger getModulus() { return key.getModulus(); }
    public BigInteger getPublicExponent() { return key.getPublicExponent(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ssh2RsaPublicKey && key.equals(((Ssh2RsaPublicKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
