// SSH replacement (no registry serves the original library): wraps JCE public keys and encodes/decodes them in the SSH wire format, handing on to Apache MINA SSHD.
package com.maverick.ssh.components;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.standalone.Ssh2DsaPublicKey;
import com.maverick.ssh.components.standalone.Ssh2RsaPublicKey;

import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

public final class SshKeys {

    private SshKeys() {
    }

    public static SshPublicKey wrap(final PublicKey key) {
        if (key instanceof RSAPublicKey) {
            return new Ssh2RsaPublicKey((RSAPublicKey) key);
        }
        if (key instanceof DSAPublicKey) {
            return new Ssh2DsaPublicKey((DSAPublicKey) key);
        }
        return new SshPublicKey() {
            public String getAlgorithm() { return KeyUtils.getKeyType(key); }
            public byte[] getEncoded() { return encode(key); }
            public String getFingerprint() { return fingerprint(key); }
            public PublicKey getJCEPublicKey() { return key; }
            @Override public boolean equals(Object o) { return o instanceof SshPublicKey && key.equals(((SshPublicKey) o).getJCEPublicKey()); }
            @Override public int hashCode() { return key.hashCode(); }
        };
    }

    /** Decodes an SSH wire-format public key blob. */
    public static SshPublicKey decode(byte[] blob) throws SshException {
        try {
            return wrap(new ByteArrayBuffer(blob).getRawPublicKey());
        } catch (Exception e) {
            throw new SshException("Invalid SSH public key: " + e.getMessage(), e);
        }
    }

    public static byte[] encode(PublicKey key) {
        ByteArrayBuffer buf = new ByteArrayBuffer();
        buf.putRawPublicKey(key);
        return buf.getCompactData();
    }

    public static String fingerprint(PublicKey key) {
        String f = KeyUtils.getFingerPrint(BuiltinDigests.md5, key);
        return f.startsWith("MD5:") ? f.substring(4) : f;
    }

    /** The SSH name for a JCE key algorithm. */
    static String algorithm(String jce) {
        return "RSA".equals(jce) ? "ssh-rsa" : "DSA".equals(jce) ? "ssh-dss" : "EdDSA".equals(jce) ? "ssh-ed25519" : jce;
    }
}
