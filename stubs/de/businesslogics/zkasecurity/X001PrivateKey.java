// EBICS replacement (no registry serves the original client library): X001 authentication signature (RSA with SHA-256) with the subscriber's private key.
package de.businesslogics.zkasecurity;

import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPrivateKey;

public class X001PrivateKey {

    public static byte[] authenticate(RSAPrivateKey key, byte[] data) throws GeneralSecurityException {
        return EbicsCrypto.authenticate(key, data);
    }
}
