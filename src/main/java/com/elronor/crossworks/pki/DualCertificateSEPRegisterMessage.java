package com.elronor.crossworks.pki;

import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.pkix.CertRepMessage;
import com.elronor.crossworks.pkix.CertResponse;
import com.elronor.crossworks.pkix.CertTemplate;
import com.elronor.crossworks.pkix.EncryptedValue;
import com.elronor.crossworks.pkix.FullCertTemplate;
import com.elronor.crossworks.pkix.FullCertTemplates;
import com.elronor.crossworks.pkix.InitReqContent;
import com.elronor.crossworks.pkix.PKIArchiveOptionsVersionOne;
import com.elronor.crossworks.pkix.PKIBody;
import com.elronor.crossworks.pkix.PKIMessage;
import com.elronor.crossworks.pkix.PKIPublicationInfo;
import com.elronor.crossworks.pkix.PKIStatus;
import com.elronor.crossworks.pkix.POPOSigningKey;
import com.elronor.crossworks.pkix.POPOSigningKeyInput;
import com.elronor.crossworks.pkix.POPOSigningKeyInputVersionOne;
import com.elronor.crossworks.pkix.POPOSigningKeyVersionOne;
import com.elronor.crossworks.provider.RSAPrivateKey;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.PublicKeyInfo;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import iaik.security.cipher.SecretKey;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Constructs a CMP Sign Encrypt Pair certificate request.
 */
public class DualCertificateSEPRegisterMessage extends DualCertificateRegisterMessage implements CMPMessage {
    /**
     * Shared by all instances; used for the non-granted status message and nothing else in this
     * class.
     */
    private static PkiLogger logger = PkiLogger.getLogger(DualCertificateSEPRegisterMessage.class);


    public DualCertificateSEPRegisterMessage(CMPProtocol protocol)
    {
        super(protocol);
    }

    /**
     * build the request message.
     */
    @Override
    protected PKIBody buildPKIBody()
        throws GeneralSecurityException
    {
        // The signing template goes in first with request ID 0 and the encryption template second
        // with ID 1. handleResponse requires the responses in that order with those IDs.
        FullCertTemplates fullCertTemplates = new FullCertTemplates();

        fullCertTemplates.addFullCertTemplate(createSigningCertTemplate(protocol.getRequestedKeyPair()));
        fullCertTemplates.addFullCertTemplate(createEncryptionCertTemplate());

        InitReqContent initReqContent = new InitReqContent();
        // Kept in a field because handleEncryptionCertResponse decrypts the returned key with its
        // private half. The response must therefore be handled by the same instance that built
        // this body.
        protocolKeyPair = getProtocolKeyPair();
        // The CA is given this public key so it can encrypt the encryption private key it sends
        // back.
        initReqContent.setProtocolEncryptionKey(new PublicKeyInfo(protocolKeyPair.getPublic()));
        initReqContent.setFullCertTemplates(fullCertTemplates);

        return initReqContent;
    }

    /**
     * This template sets no public key because the CA generates the pair. Its request ID 1 must
     * stay in step with the second-response check in handleResponse.
     */
    protected FullCertTemplate createEncryptionCertTemplate()
        throws GeneralSecurityException
    {
        //
        // Set up our encryption certificate template.
        //
        // The key is supplied by the CA (in encrypted form).
        // There is no need for us to support POP on this key.
        //
        CertTemplate encCertTemp = new CertTemplate(0); // omit unspecified fields

        X509Extensions encryptionExtensions = new X509Extensions ();
        KeyUsage keyUsageExtension = new KeyUsage(32); // key encipherment
        encryptionExtensions.addExtension (keyUsageExtension);
        encCertTemp.setExtensions(encryptionExtensions);

        FullCertTemplate fullEncCertTemp = new FullCertTemplate();

        fullEncCertTemp.setCertRequestID(1);
        fullEncCertTemp.setCertTemplate(encCertTemp);

        PKIArchiveOptionsVersionOne archiveOptions = new PKIArchiveOptionsVersionOne();
        // Archiving is requested for this CA-generated key; the signing template sets the same
        // flag to false.
        archiveOptions.setArchivePrivateKey(true);
        fullEncCertTemp.setArchiveOptions(archiveOptions);

        PKIPublicationInfo pubInfo = new PKIPublicationInfo();
        pubInfo.setPublishStatus(1);
        fullEncCertTemp.setPublicationInfo(pubInfo);

        return fullEncCertTemp;
    }

    /**
     * The signing pair is generated locally, so the template carries its public key plus a proof
     * of possession signed with its private key. Request ID 0 must match the first-response check
     * in handleResponse.
     */
    private FullCertTemplate createSigningCertTemplate(KeyPair signingKeyPair)
        throws GeneralSecurityException
    {
        // Compute information about our public signing key.
        PublicKeyInfo signingPublicKeyInfo = new PublicKeyInfo(signingKeyPair.getPublic().getEncoded());
        CertTemplate signingCertTemplate = new CertTemplate(0);
        signingCertTemplate.setPublicKey(signingPublicKeyInfo);

        X509Extensions signingExtensions = new X509Extensions ();
        KeyUsage keyUsageExtension = new KeyUsage(128); // digital signature
        signingExtensions.addExtension (keyUsageExtension);
        signingCertTemplate.setExtensions(signingExtensions);

        FullCertTemplate fullSignCertTemp = new FullCertTemplate();
        fullSignCertTemp.setCertRequestID(0);
        fullSignCertTemp.setCertTemplate(signingCertTemplate);

        // The protection key must be an iaik SecretKey, otherwise this cast throws
        // ClassCastException.
        POPOSigningKeyInput popoSignKeyInput = new POPOSigningKeyInputVersionOne(signingKeyPair.getPublic(), protocol.getProtectionAlg(), (SecretKey)protocol.getProtectionKey());

        POPOSigningKey popoSigningKey = new POPOSigningKeyVersionOne(popoSignKeyInput);
        popoSigningKey.sign(signingKeyPair.getPrivate());
        fullSignCertTemp.setPOPOSigningKey(popoSigningKey);

        PKIArchiveOptionsVersionOne archiveOptions = new PKIArchiveOptionsVersionOne();
        // The signing private key stays with the requester; handleResponse pairs the returned
        // certificate with protocol.getRequestedPrivateKey().
        archiveOptions.setArchivePrivateKey(false);
        fullSignCertTemp.setArchiveOptions(archiveOptions);

        PKIPublicationInfo pubInfo = new PKIPublicationInfo();
        pubInfo.setPublishStatus(0);
        fullSignCertTemp.setPublicationInfo(pubInfo);

        return fullSignCertTemp;
    }


    /**
     * Processes the response from the Certificate Authority.
     */
    @Override
    public Collection handleResponse(PKIMessage pkiMessage)
        throws GeneralSecurityException
    {
        try {
            // The body must be a CertRepMessage; any other body type ends in ClassCastException.
            CertRepMessage certRepMessage = (CertRepMessage)pkiMessage.getBody();
            //
            // Get the list of responses.  Should be two of them.
            //
            CertResponse[] certResponses = certRepMessage.getResponsesAsArray();

            // Exactly two responses are accepted, in request order: index 0 must carry ID 0 and
            // index 1 must carry ID 1. Anything else raises CertificateAuthorityException.
            if (certResponses.length != 2) {
                throw new CertificateAuthorityException ("Expected two certificate response messages not " + certResponses.length);
            }
            //
            // Certificate response 1: handle verification Certificate and chain.
            //
            if (certResponses[0].getCertReqID() != 0) {
                throw new CertificateAuthorityException("Unexpected certReqID for first certificate response messages " + certResponses[0].getCertReqID());
            }
            X509Certificate verificationCert = handleVerificationCertResponse (certResponses[0]);

            //
            // Certificate response 2: handle the encryption certificate and key
            //
            if (certResponses[1].getCertReqID() != 1) {
                throw new CertificateAuthorityException("Unexpected certReqID for second certificate response messages " + certResponses[1].getCertReqID());
            }
            CertificateAndPrivateKey certKeyPair = handleEncryptionCertResponse(certResponses[1]);

            //
            // Build both certificate chains.
            //
            X509CertificatePath verificationChain = new X509CertificatePath(certRepMessage.getCaPubs());
            // Each chain gets its own path built from the same CA certificates, then has its own
            // leaf certificate added.
            verificationChain.addCertificate(verificationCert);

            X509CertificatePath encryptionChain = new X509CertificatePath(certRepMessage.getCaPubs());
            encryptionChain.addCertificate(certKeyPair.getCertificate());

            Collection certKeyPairResults = new ArrayList(2);
            // The verification certificate is paired with the locally generated private key,
            // because the CA returns only a certificate for that request.
            certKeyPairResults.add(new CertificateAndPrivateKey(protocol.getRequestedPrivateKey(), verificationChain.getOrderedCertificates()));
            certKeyPairResults.add(new CertificateAndPrivateKey(certKeyPair.getPrivateKey(), encryptionChain.getOrderedCertificates()));

            // The path always holds at least the verification certificate, so size() - 1 is never
            // negative.
            X509Certificate caCert = verificationChain.elementAt(verificationChain.size() - 1);
            protocol.setIssuer(caCert.getIssuer());
            return certKeyPairResults;
        } catch (GeneralSecurityException e) {
            throw e;
        } // try
    }
    
    /**
     * Handle the response from the user encryption key request.  This requires
     * that we decrypt the key we were sent so we can save it.
     *
     * The key is returned already converted to the configured security provider.
     *
     * @param certResponse the CertResponse we received.
     * @return the encryption certificate together with its decrypted private key.
     */
    @Override
    protected CertificateAndPrivateKey handleEncryptionCertResponse (CertResponse certResponse)
        throws GeneralSecurityException
    {
        // A status other than granted is only logged at debug level, and processing continues
        // as long as the response carries a certified key pair.
        if (!certResponse.getStatusInfo().getStatus().equals(PKIStatus.granted)) {
            logger.debug("Certificate request status was not granted but: " + certResponse.getStatusInfo().getStatus());
        }
        if (certResponse.getCertifiedKeyPair() == null) {
            throw new CertificateAuthorityException("No certified key pair returned, status: " + certResponse.getStatusInfo().getStatus());
        }

        X509Certificate encryptionCert = certResponse.getCertifiedKeyPair().getCertificate();
        EncryptedValue encryptedKey = certResponse.getCertifiedKeyPair().getPrivateKey();
        // if the end entity provided their key themselves, we won't have a private key
        // for the request (no key agreement necessary)
        if (encryptedKey == null) {
            throw new CertificateAuthorityException("Expected encrypted decryption key");
        }

        // Start by decrypting the value.   The value of this cert should be
        // a key that can be used by our security provider, an RSAPrivateKey
        byte[] privateKeyData = encryptedKey.decryptValue(protocolKeyPair.getPrivate());
        // The bytes were decrypted with the private half of protocolKeyPair, set in buildPKIBody,
        // and are parsed here as an RSA private key.
        Key ourPrivateKey = new RSAPrivateKey (privateKeyData);
        
        // Create a key factory that matches the requirements for the key.
        KeyFactory keyfactory = Crossworks.getInstance().getSecurityProvider().getKeyExchangeRSA().getKeyFactory();
	PrivateKey decryptionPrivateKey = (PrivateKey)keyfactory.translateKey(ourPrivateKey);
        
        // done
        return new CertificateAndPrivateKey(decryptionPrivateKey, encryptionCert);
    }


    private void dump (PKIMessage pkiMessage)
    {
        try {
            //
            // Debugging code.
            //
            Util.saveToFile(pkiMessage.getBytes(), protocol.getReferenceNumber() + "_PKIMessageIP.der");

            Util.saveToFile(protocol.getRequestedPrivateKey().getEncoded(), protocol.getReferenceNumber() + "_signPrvKey.der");
            Util.saveToFile(protocol.getRequestedPublicKey().getEncoded(), protocol.getReferenceNumber() + "_signPubKey.der");
            Util.saveToFile(protocolKeyPair.getPrivate().getEncoded(),  protocol.getReferenceNumber() + "_protoPrvKey.der");
            Util.saveToFile(protocolKeyPair.getPublic().getEncoded(),  protocol.getReferenceNumber() + "_protoPubKey.der");
        } catch (Exception e) {
            logger.error("Unable to dump PKI message", e);
        } // try
    }
}
