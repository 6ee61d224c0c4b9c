// Replacement for the SSH library: decides whether a peer's key is trusted.
package com.dalrolia.ssh;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public interface SSHTrustManager {
    boolean isHostTrusted(PublicKey publicKey) throws SSHException;

    boolean isHostTrusted(String alias, PublicKey publicKey) throws SSHException;

    boolean isHostTrusted(byte[] publicKey) throws SSHException;

    boolean isHostTrusted(String alias, byte[] publicKey) throws SSHException;

    boolean isHostTrusted(X509Certificate certificate) throws SSHException;

    String getPartnerEntityAlias(PublicKey publicKey);

    String getPartnerKeyAlias(PublicKey publicKey);
}
