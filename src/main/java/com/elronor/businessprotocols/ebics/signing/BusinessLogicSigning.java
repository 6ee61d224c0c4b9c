/*
 * Produces the EBICS signature for a subscription. After the null checks, it digests the content
 * with the handler for the subscription's signature version. It then loads the subscriber's
 * personal certificate and private key from the owning local party's PSE and signs in a way that
 * depends on the version. Every exception in these steps, including those from rawSign, is logged
 * and rethrown as EbicsSigningException with one fixed message.
 */
package com.elronor.businessprotocols.ebics.signing;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import de.businesslogics.ebics.schema.types.SignatureVersion;
import de.businesslogics.ebics.security.SignatureHandler;
import de.businesslogics.security.jce.BcsSignature;
import de.businesslogics.zkasecurity.A004Signature;
import de.businesslogics.zkasecurity.A005PrivateKey;
import de.businesslogics.zkasecurity.A006PrivateKey;

import java.security.KeyPair;
import java.util.Date;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

/**
 * Signs using businesslogics API.
 */
public class BusinessLogicSigning implements EbicsSigning {

    private static final Logger logger = Logger.getLogger(BusinessLogicSigning.class.getName());

    /**
     * Signs the content with the subscription's personal certificate, using the
     * subscription's signature version (A004, A005 or A006).
     *
     * @param content the data to sign
     * @param ebicsSubscription the subscription whose key and signature version are used
     * @param orderType the EBICS order type
     * @return the signature
     * @throws EbicsSigningException if a parameter is null or signing fails
     */
    @Override
    public byte[] getSignature(VirtualData content, EbicsSubscription ebicsSubscription, String orderType) throws EbicsSigningException {
        // Runs outside the try, so these specific messages reach the caller instead of the generic
        // one.
        validateParameters(content, ebicsSubscription, orderType);

        try {
            // The version is rebuilt from the enum constant's name, so each name must be one the
            // library's SignatureVersion accepts.
            SignatureVersion signatureVesion = new SignatureVersion(ebicsSubscription.getSignatureVersion().name());
            SignatureHandler signatureHandler = SignatureHandler.getInstance(signatureVesion);
            // One digest, made by the version's handler, feeds both the A004 DSI and the A005/A006
            // signers.
            byte[] digest = signatureHandler.getDigest(new VirtualDataInputStream(content));

            // The subscriber's party must resolve to a LocalParty; otherwise the cast fails and
            // surfaces as EbicsSigningException.
            PSEId communityPSE = ((LocalParty) PartyManagerFactory.getPartyManager().getPartyById(ebicsSubscription.getEbicsUser().getParty().getId())).getPseId();
            PersonalX509Certificate persCert = PSE.getInstance(communityPSE).getPersonalCertificate(ebicsSubscription.getPersCertId());
            // Pairs the certificate's public key with the stored private key, because the library
            // signers take a KeyPair.
            KeyPair keyPair = new KeyPair(persCert.getCertificate().getPublicKey(), persCert.getPrivateKey());

            byte[] signature;
            if (signatureVesion.equals(SignatureVersion.A004)) {
                // A004 does not sign the digest directly. The digest becomes the DSI, which is
                // processed with the private key by rawSign and then wrapped in a signature file
                // with the user id, the current time and the order type.
                byte[] dsi = new BcsSignature.A004Parameter(digest, null).getDsi();
                signature = A004Signature.createSignatureFile(ebicsSubscription.getEbicsUser().getUserId(), "ignored", new Date(), orderType, rawSign(dsi, keyPair));
            } else if (signatureVesion.equals(SignatureVersion.A005)) {
                signature =  new A005PrivateKey(keyPair).sign(digest);
            } else {
                signature =  new A006PrivateKey(keyPair).sign(digest, null);
            }

            return signature;
        } catch (Exception e) {
            String errorMsg = "Error while attempting to sign the EBICS message";
            logger.error(errorMsg, e);
            throw new EbicsSigningException(errorMsg, e);
        }
    }

    // RSA operation with the private key on the already prepared data
    private byte[] rawSign(byte[] data, KeyPair keyPair){
        try {
            // Needs a JCA provider registered under "BC"; otherwise getInstance throws, and the
            // wrap below turns that into the caller's EbicsSigningException.
            Cipher cipher = Cipher.getInstance("RSA", "BC");
            // Encrypting with the private key is the raw RSA signing operation on the already
            // prepared DSI.
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
            return cipher.doFinal(data);
        } catch(Exception e) {
            // This unchecked wrap is caught by getSignature's catch of Exception.
            throw new RuntimeException(e);
        }
    }

    private void validateParameters(VirtualData content, EbicsSubscription ebicsSubscription, String orderType) throws EbicsSigningException {
        // Checked in this order, so when several are null only the first is reported; fields
        // inside the subscription are not checked here.
        if (content == null) {
            throw new EbicsSigningException("Content to sign cannot be null");
        }

        if (ebicsSubscription == null) {
            throw new EbicsSigningException("Ebics subscription cannot be null");
        }

        if (orderType == null) {
            throw new EbicsSigningException("Ebics order type cannot be null");
        }
    }
}
