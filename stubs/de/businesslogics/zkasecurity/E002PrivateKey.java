// EBICS replacement (no registry serves the original client library): E002 decryption of a transaction key with the subscriber's RSA private key (PKCS#1 v1.5).
package de.businesslogics.zkasecurity;

import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPrivateKey;

public class E002PrivateKey {

    public static byte[] decrypt(RSAPrivateKey key, byte[] data) throws GeneralSecurityException {
        return EbicsCrypto.decrypt(key, data);
    }
}
