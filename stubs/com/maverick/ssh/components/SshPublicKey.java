// SSH replacement (no registry serves the original library): a public key, with its SSH wire encoding and the JCE key it holds.
package com.maverick.ssh.components;

import java.security.PublicKey;

public interface SshPublicKey {

    String getAlgorithm();

    /** The SSH wire encoding of the key. */
    byte[] getEncoded() throws com.maverick.ssh.SshException;

    /** The MD5 fingerprint, as colon-separated hex. */
    String getFingerprint() throws com.maverick.ssh.SshException;

    PublicKey getJCEPublicKey();
}
