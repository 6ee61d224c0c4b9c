package com.elronor.businessprotocols.cxml;

import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;

import java.security.Key;
import java.util.Iterator;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selects the key that verifies a cXML signature: the public key of the X.509 certificate in the
 * signature's KeyInfo, once that certificate is known to the certificate store and validated by
 * the PSE. The certificate and signature algorithm used are kept for the caller.
 */
public class X509KeySelector extends KeySelector {

    private final PSE pse;

    private CertificateId certificate;

    private String signatureAlgo;

    public X509KeySelector(PSE pse) {
        this.pse = pse;
    }

    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
        if (keyInfo == null) {
            throw new KeySelectorException("The signature has no KeyInfo");
        }
        for (Iterator contents = keyInfo.getContent().iterator(); contents.hasNext();) {
            XMLStructure structure = (XMLStructure) contents.next();
            if (!(structure instanceof X509Data)) {
                continue;
            }
            for (Iterator data = ((X509Data) structure).getContent().iterator(); data.hasNext();) {
                Object item = data.next();
                if (item instanceof java.security.cert.X509Certificate) {
                    final Key key = selectCertificate((java.security.cert.X509Certificate) item, method);
                    return new KeySelectorResult() {
                        public Key getKey() {
                            return key;
                        }
                    };
                }
            }
        }
        throw new KeySelectorException("No X.509 certificate found in the signature's KeyInfo");
    }

    private Key selectCertificate(java.security.cert.X509Certificate cert, AlgorithmMethod method)
            throws KeySelectorException {
        try {
            com.elronor.crossworks.x509.X509Certificate x509 =
                new com.elronor.crossworks.x509.X509Certificate(cert.getEncoded());
            ManagedX509Certificate managed =
                ManagedX509Certificate.getInstance(x509.getIssuer(), x509.getSerialNumber());
            pse.validate(managed);
            certificate = managed.getId();
            signatureAlgo = method == null ? null : method.getAlgorithm();
            return cert.getPublicKey();
        } catch (Exception e) {
            throw new KeySelectorException("The signing certificate could not be validated: " + e.getMessage(), e);
        }
    }

    /**
     * The certificate that verified the signature, or null before one was selected.
     */
    public CertificateId getCertificate() {
        return certificate;
    }

    /**
     * The signature algorithm URI, or null before a key was selected.
     */
    public String getSignatureAlgo() {
        return signatureAlgo;
    }
}
