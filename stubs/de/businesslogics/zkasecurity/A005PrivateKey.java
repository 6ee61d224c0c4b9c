// EBICS replacement (no registry serves the original client library): the A005 electronic signature: RSASSA-PKCS1-v1_5 over the SHA-256 digest of the order data.
package de.businesslogics.zkasecurity;

import java.security.GeneralSecurityException;
import java.security.KeyPair;

public class A005PrivateKey {

    private final KeyPair keyPair;

    public A005PrivateKey(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public byte[] sign(byte[] digest) throws GeneralSecurityException {
        return EbicsCrypto.signPkcs1(keyPair.getPrivate(), digest);
    }
}
