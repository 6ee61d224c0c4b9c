// Replacement for the SSH library: chooses and hands out the server's own keys.
package com.dalrolia.ssh;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public interface SSHKeyManager {
    String chooseServerAlias(SSHPublicKeyAlgorithm algorithm);

    X509Certificate getCertificate(String alias, SSHPublicKeyAlgorithm algorithm);

    PrivateKey getPrivateKey(String alias, SSHPublicKeyAlgorithm algorithm);

    PublicKey getPublicKey(String alias, SSHPublicKeyAlgorithm algorithm);
}
