// EBICS replacement (no registry serves the original client library): a public key value of a key info.
package de.businesslogics.ebics.schema.types;

import de.businesslogics.ebics.schema.signature.RSAKeyValue;

public class PubKeyValue {

    private final RSAKeyValue rsaKeyValue;

    public PubKeyValue(RSAKeyValue rsaKeyValue) {
        this.rsaKeyValue = rsaKeyValue;
    }

    public RSAKeyValue getRSAKeyValue() {
        return rsaKeyValue;
    }
}
