// SSH replacement (no registry serves the original library): a DSA public key built on the JCE.
package com.maverick.ssh.components.standalone;

import com.maverick.ssh.components.SshDsaPublicKey;
import com.maverick.ssh.components.SshKeys;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class Ssh2DsaPublicKey implements SshDsaPublicKey {

    private final DSAPublicKey key;

    public Ssh2DsaPublicKey(DSAPublicKey key) {
        this.key = key;
    }

    public Ssh2DsaPublicKey(BigInteger p, BigInteger q, BigInteger g, BigInteger y) {
        this(create(p, q, g, y));
    }

    private static DSAPublicKey create(BigInteger p, BigInteger q, BigInteger g, BigInteger y) {
        try {
            return (DSAPublicKey) KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p, q, g));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid DSA public key", e);
        }
    }

    public String getAlgorithm() { return "ssh-dss"; }
    public byte[] getEncoded() { return SshKeys.encode(key); }
    public String getFingerprint() { return SshKeys.fingerprint(key); }
    public PublicKey getJCEPublicKey() { return key; }
    public BigInteger getP() { return key.getParams().getP(); }
    public BigInteger getQ() { return key.getParams().getQ(); }
    public BigInteger getG() { return key.getParams().getG(); }
    public BigInteger getY() { return key.getY(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ssh2DsaPublicKey && key.equals(((Ssh2DsaPublicKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
