package com.elronor.crossworks.pki;

import com.elronor.crossworks.pkix.CertReqMessages;
import com.elronor.crossworks.pkix.CertReqMsg;
import com.elronor.crossworks.pkix.PKIBody;
import com.elronor.crossworks.pkix.PKIFreeText;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Vector;

/**
 * Update handler that chooses the request form from the key usage of the certificate being
 * renewed.
 */
public class CMPUpdateMessage extends UpdateMessage {
    public CMPUpdateMessage(CMPProtocol protocol) {
        super(protocol);
    }

    protected PKIFreeText getFreeText() {
        Vector text = new Vector();
        text.add("Entrust Version 5.0");
        text.add("Entrust User 5.0");
        return new PKIFreeText(1, text);
    }

    /**
     * <P>Builds the certificate request message to be used when requesting
     * the creation of a new certificate depending on the key usage of the
     * certificate that is being updated.</P>
     * @return the certificate request message that will be sent to the PKI
     * for certificate update.
     * @throws GeneralSecurityException if an error occurred building the message.
     */
    protected PKIBody buildPKIBody() throws GeneralSecurityException {
        X509Certificate certToUpdate = protocol.getCertificateForUpdate();
        PrivateKey signingKey = protocol.getSigningKey();

        CertReqMsg certReqMsg = null;
        // Bit 0 (digital signature) is tested first, so a certificate that also has bit 2 or 3 set
        // is treated as a verification certificate. updateState records which branch ran, and the
        // signing key is passed only for a verification certificate.
        boolean[] keyUsage = certToUpdate.getKeyUsage();
        if (keyUsage == null) {
            // no key usage extension: no bits set, so the certificate is refused below
            keyUsage = new boolean[9];
        }
        if (keyUsage[0]) {
            // verification certificate
            updateState = 1;
            certReqMsg = buildCertReqMsgForVerificationCert(certToUpdate, signingKey);
        } else if (keyUsage[2] || keyUsage[3]) {
            // encryption certificate
            updateState = 2;
            certReqMsg = buildCertReqMsgForEncryptionCert(certToUpdate);
        } else {
            throw new CertificateAuthorityException("Unsupported key usage " +
                    "in certificate: " + certToUpdate);
        }

        CertReqMessages certReqMessages = new CertReqMessages();
        certReqMessages.addCertReqMsg(certReqMsg);

        return certReqMessages;
    }

}
