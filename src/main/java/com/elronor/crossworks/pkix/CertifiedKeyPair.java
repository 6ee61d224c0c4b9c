package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.X509Certificate;

/**
 * This class represents an ASN.1 CertifiedKeyPair.
 * 
 *  
 */

public class CertifiedKeyPair {

    /**
     * Creates an instance of this class with default values.
     */
    public CertifiedKeyPair() {
    }

    /**
     * Creates an instance of this class initialized from an ASN.1 Object.
     * 
     * @param obj ASN.1 Object
     */
    public CertifiedKeyPair(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object asnObj) throws CodingException {
        int index;
        index = 0;

        // CertOrEncCert
        ASN1Object o = asnObj.getComponentAt(index++);
        // The first component is always consumed. Tag 0 holds a plain certificate and tag 1 an
        // encrypted one. Any other tag leaves both fields unchanged.
        if (o.getAsnType().getTag() == 0) {
            this._certificate = new X509Certificate((ASN1Object)o.getValue());
            this._encryptedCert = null; // we have an unencrypted version
        } else if (o.getAsnType().getTag() == 1) {
            this._encryptedCert = new EncryptedValue((ASN1Object)o.getValue());
            this._certificate = null; // we have an encrypted version
        }

        // In the optional fields, tags 0 and 1 mean version two, while tags 2 and 3 carry the same
        // fields for version one. The last field read sets _specVersion.
        for (int i = index; i < asnObj.countComponents(); i++) {
            o = asnObj.getComponentAt(i);

            // tags 0 and 1 mark pkix version two, tags 2 and 3 version one
            if (o.getAsnType().getTag() == 0) {
                this._specVersion = 1;
                _privateKey = new EncryptedValue((ASN1Object)o.getValue());
            } else if (o.getAsnType().getTag() == 1) {
                this._specVersion = 1;
                _publicationInfo = new PKIPublicationInfo((ASN1Object)o.getValue());
            } else if (o.getAsnType().getTag() == 2) {
                this._specVersion = 0;
                _privateKey = new EncryptedValue((ASN1Object)o.getValue());
            } else if (o.getAsnType().getTag() == 3) {
                this._specVersion = 0;
                _publicationInfo = new PKIPublicationInfo((ASN1Object)o.getValue());
            } else {
                throw new CodingException(
                    "Unsupported CertifiedKeyPair field");
            }
        }
    }

    /**
     * Converts CertifiedKeyPair to its ASN coding.
     */
    public ASN1Object toASN1Object() throws CodingException {
        // keep the order
        SEQUENCE ci = new SEQUENCE();

        // CertOrEncCert
        if (_certificate != null) {
            ci.addComponent(new ContextSpecific(0,
                _certificate.toASN1Object()));
        }

        if (_encryptedCert != null) {
            ci.addComponent(new ContextSpecific(1,
                _encryptedCert.toASN1Object()));
        }

        // Optionals
        if (_privateKey != null) {
            // _specVersion starts at 0, so a pair built without decode writes the version-one tags
            // 2 and 3.
            if (_specVersion == 0) {
                ci.addComponent(new ContextSpecific(2,
                    _privateKey.toASN1Object()));
            } else {
                // Under version two the private key reuses tag 0. Here it follows the certificate
                // choice, so it is told apart only by position.
                ci.addComponent(new ContextSpecific(0,
                    _privateKey.toASN1Object()));
            }
        }

        if (_publicationInfo != null) {
            if (_specVersion == 0) {
                ci.addComponent(new ContextSpecific(3,
                    _publicationInfo.toASN1Object()));
            } else {
                // Version two uses tag 1 for publication info, the same tag as an encrypted
                // certificate in the first position.
                ci.addComponent(new ContextSpecific(1,
                    _publicationInfo.toASN1Object()));
            }
        }

        return ci;
    }

    /**
     * Returns the certificate of this <code>CertifiedKeyPair</code>
     */
    public X509Certificate getCertificate() {
        return _certificate;
    }

    /**
     * Returns whether the certificate is encrypted
     */
    public boolean isCertificateEncrypted() {
        return (_encryptedCert != null);
    }

    /**
     * Returns the encrypted cert if exists
     */
    public EncryptedValue getEncryptedCert() {
        return _encryptedCert;
    }

    /**
     * Returns the private key if exists
     */
    public EncryptedValue getPrivateKey() {
        return _privateKey;
    }

    /**
     * Get a string representation of this <code>CertifiedKeyPair</code>.
     */
    public String toString() {
        return toString(false);
    }


    /**
     * Get a string representation of this <code>CertifiedKeyPair</code>.
     */
    public String toString(boolean verbose) {
        StringBuffer buf = new StringBuffer();
        if (_certificate != null)
            buf.append("\nCertificate: " + _certificate.toString());
        if (_encryptedCert != null)
            buf.append("\nEncryptedCert");
        if (_privateKey != null)
            buf.append("\nPrivate Key");
        if (_publicationInfo != null) 
            buf.append("PublicationInfo: " + _publicationInfo.toString());
        return buf.toString();
    }

    /**
     * 0 means version-one tags and 1 means version-two tags. It is set only from the tags seen in
     * decode.
     */
    private int _specVersion;

    private ASN1 _certifiedKeyPair;

    private X509Certificate _certificate;
    private EncryptedValue _encryptedCert;
    private EncryptedValue _privateKey;
    private PKIPublicationInfo _publicationInfo;
}
