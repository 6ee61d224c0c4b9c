// EBICS replacement (no registry serves the original client library): the A006 electronic signature: RSASSA-PSS over the SHA-256 digest of the order data.
package de.businesslogics.zkasecurity;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;

public class A006PrivateKey {

    private final KeyPair keyPair;

    public A006PrivateKey(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /** @param random the salt source, or null for a new SecureRandom */
    public byte[] sign(byte[] digest, SecureRandom random) throws GeneralSecurityException {
        return EbicsCrypto.signPss((RSAPrivateKey) keyPair.getPrivate(), digest, random);
    }
}
