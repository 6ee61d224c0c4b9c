// EBICS replacement (no registry serves the original client library): an RSA public key value.
package de.businesslogics.ebics.schema.signature;

import java.security.interfaces.RSAPublicKey;

public class RSAKeyValue {

    private final RSAPublicKey key;

    public RSAKeyValue(RSAPublicKey key) {
        this.key = key;
    }

    public RSAPublicKey getKey() {
        return key;
    }
}
