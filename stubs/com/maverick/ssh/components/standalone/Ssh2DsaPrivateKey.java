// SSH replacement (no registry serves the original library): a DSA private key built on the JCE.
package com.maverick.ssh.components.standalone;

import com.maverick.ssh.components.SshPrivateKey;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;

public class Ssh2DsaPrivateKey implements SshPrivateKey {

    private final DSAPrivateKey key;

    public Ssh2DsaPrivateKey(DSAPrivateKey key) {
        this.key = key;
    }

    public String getAlgorithm() { return "ssh-dss"; }
    public PrivateKey getJCEPrivateKey() { return key; }
    public BigInteger getP() { return key.getParams().getP(); }
    public BigInteger getQ() { return key.getParams().getQ(); }
    public BigInteger getG() { return key.getParams().getG(); }
    public BigInteger getX() { return key.getX(); }
}
