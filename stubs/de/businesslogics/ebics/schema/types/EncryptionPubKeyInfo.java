// EBICS replacement (no registry serves the original client library): a bank or subscriber public key with its EncryptionVersion (and certificates, if any).
package de.businesslogics.ebics.schema.types;

import de.businesslogics.ebics.schema.signature.X509Data;

public class EncryptionPubKeyInfo {

    private final PubKeyValue pubKeyValue;
    private final EncryptionVersion version;
    private X509Data x509Data;

    public EncryptionPubKeyInfo(PubKeyValue pubKeyValue, EncryptionVersion version) {
        this.pubKeyValue = pubKeyValue;
        this.version = version;
    }

    public PubKeyValue getPubKeyValue() { return pubKeyValue; }
    public EncryptionVersion getEncryptionVersion() { return version; }
    public X509Data getX509Data() { return x509Data; }
    public void setX509Data(X509Data x509Data) { this.x509Data = x509Data; }
}
