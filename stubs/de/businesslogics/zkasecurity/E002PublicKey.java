// EBICS replacement (no registry serves the original client library): the E002 public key hash (SHA-256 of the exponent and modulus in hex).
package de.businesslogics.zkasecurity;

import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;

public class E002PublicKey {

    public static byte[] getHash(RSAPublicKey key) throws GeneralSecurityException {
        return EbicsCrypto.hash(key);
    }
}
