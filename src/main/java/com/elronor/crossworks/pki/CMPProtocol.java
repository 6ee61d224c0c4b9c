package com.elronor.crossworks.pki;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.pkix.AuthorizationCode;
import com.elronor.crossworks.pkix.ErrorMsgContent;
import com.elronor.crossworks.pkix.NULLBody;
import com.elronor.crossworks.pkix.OptionalValidity;
import com.elronor.crossworks.pkix.PKIBody;
import com.elronor.crossworks.pkix.PKIHeader;
import com.elronor.crossworks.pkix.PKIMessage;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Collection;

/**
 * <P>Title: Certificate Management Protocol for the Internet PKI.</P>
 * <P>Description: This class manages certificate exchanges with the PKI.</P>
 * <P>Provides methods for initialization, registration, update, and revocation
 * of certificates.</P> 
 */

public class CMPProtocol implements CertificateMgmtProtocol {
    // static variables
    private static final PkiLogger logger = PkiLogger.getLogger(CMPProtocol.class);

    // instance variables
    protected SecureRandom random;
    /**
     * No default transport is set; setCATransport must run first, or open() throws a
     * NullPointerException that is rethrown wrapped as CertificateAuthorityException.
     */
    protected CATransport caTransport;

    // Registration specific variables
    protected String referenceNumber;
    protected AuthorizationCode authorizationCode;
    /**
     * Derived from the authorization code in setAuthorizationCode; register uses it both to
     * confirm responses and in the failure path.
     */
    protected Key protectionKey;
    
    // Update specific variables
    protected X509Certificate certificateForUpdate;
    protected X509Certificate verificationCertificate;
    protected PrivateKey signingKey;
    
    protected int cmpVersion = 1;
    protected AlgorithmIdentifier protectionAlg;
    protected GeneralName recipient;
    protected GeneralName sender;
    protected byte[] senderKID;
    /**
     * Created lazily by getSenderNonce as 16 random bytes, then reused for the life of this
     * object.
     */
    protected byte[] senderNonce;
    /**
     * Replaced on every initializeForRegister or initializeForUpdate; sendReply copies it into
     * every reply header.
     */
    protected byte[] transactionID;

    // Values for generated certificates
    protected int requestedVersion = 3;
    protected AlgorithmIdentifier requestedSigningAlg;
    protected OptionalValidity requestedValidity;
    protected X500Name requestedSubject;
    protected X509Extensions requestedExtensions =
            null; // use the default extensions
    /**
     * Overwritten by getRequestedKeyPair when that method generates a pair.
     */
    protected PublicKey requestedPublicKey;

    // parameters to a key generation request
    protected int requestedKeyLength = 2048;
    protected AlgorithmIdentifier requestedKeyAlg = AlgorithmIdentifier.rsaEncryption;
    protected KeyPair requestedKeyPair;

    // CMPMessage objects for building CMP messages
    protected CMPMessage msgRegistration;
    protected CMPMessage msgUpdate;
    protected CMPMessage msgRevocation;
    protected CMPMessage msgGeneralInfo;

    /**
     * <P>Construct an CMPProtocol object that will perform certificate exchanges
     * with an Internet PKI.</P>
     */
    public CMPProtocol() {
        // Registration defaults: MAC protection, empty sender and issuer names. Only the
        // registration handler is set here, so update fails with "No update message available"
        // until setUpdateMessage is called.
        setProtectionAlg(getDefaultMACAlg());

        // set the default sender name
        setSender(new X500Name());

        // set the default issuer name
        setIssuer(new X500Name());

        // set the message handler for registration
        msgRegistration = new SingleCertificateRegisterMessage(this);
    }

    /**
     * <P>Initializes the certificate exchange with the information required for 
     * certificate registration.</P>
     * @param reference the reference number for certificate registration.
     * @param authCode the authorization code for certificate registration.
     * @throws InvalidKeyException if the authorization code cannot be turned into a key.
     * @throws CertificateAuthorityException if the transaction id cannot be generated.
     */
    protected void initializeForRegister(String reference,
            AuthorizationCode authCode)
            throws InvalidKeyException,
            CertificateAuthorityException {

        // save the reference number to use as a kid in CMP messages
        setReferenceNumber(reference);

        // save the authorization code used for registration
        setAuthorizationCode(authCode);

        // generate a transaction id
        generateTransactionID();

        // set the protection algorithm for register transactions
        setProtectionAlg(getDefaultMACAlg());

        // set the sender for register transactions to be the reference number
        senderKID = StringUtil.encode(referenceNumber);

        // set the default sender name
        setSender(new X500Name());

        // set the default issuer name
        setIssuer(new X500Name());
    }

    /**
     * Switches to signature protection in place of the MAC default. verificationCert is
     * dereferenced here, before checkUpdateValues runs, so null fails with NullPointerException
     * rather than the update check's message.
     */
    protected void initializeForUpdate(X509Certificate certToUpdate,
            X509Certificate verificationCert,
            PrivateKey signingKey)
            throws CertificateAuthorityException {

        // keep the certificates for the update
        certificateForUpdate = certToUpdate;
        verificationCertificate = verificationCert;
        this.signingKey = signingKey;

        // generate a random transaction id
        generateTransactionID();

        // set the protection algorithm for update messages
        setProtectionAlg(AlgorithmIdentifier.sha1WithRSAEncryption);

        // set the sender to be the subject from the verification certificate
        setSender(verificationCert);

        // set the issuer name to be the issuer from the verification certificate
        setIssuer(verificationCert.getIssuer());
    }

    /**
     * <P>Returns the default X509 extensions to add to a certificate request
     * for a certification authority.</P>
     * @return the default X509Extensions for a certificate request.
     */
    protected X509Extensions getDefaultX509Extensions() {
        // A new object is built on each call, so a caller may add extensions to it without
        // affecting later requests.
        X509Extensions extensions = new X509Extensions();
        extensions.addExtension(new KeyUsage(160));
        return extensions;
    }

    /**
     * <P>Returns the default algorithm to use for message authentication
     * with a certification authority.</P>
     * @return the default algorithm for computing MACs.
     */
    protected AlgorithmIdentifier getDefaultMACAlg() {
        // Used by both the constructor and initializeForRegister, so overriding it changes the
        // protection for every registration.
        return AlgorithmIdentifier.passwordBasedMac;
    }

    /**
     * <P>Returns the CATransport object that should be used to send and 
     * receive CMP messages.</P>
     * @return the object to use to send and receive CMP messages.
     */
    protected CATransport getCATransport() {
        return caTransport;
    }

    /**
     * <P>Sends a general message to the certification authority and receives its response.</P>
     * @return always null; the response is not processed.
     * @throws CertificateAuthorityException if an error communicating 
     *  with the certification authority.
     */
    public Collection requestInfo()
            throws CertificateAuthorityException {
        PKIMessage pkiMessage;
        PKIMessage receivedPkiMessage;
        try {
            // check that all necessary information is present
            // to send the general message
            checkValues();

            // build the general message
            pkiMessage = buildGeneralMessage();

            // debugging
            if (logger.isDebugEnabled())
                logger.debug("CMP_GENM.der", pkiMessage.getBytes());

            // send the message to the certification authority
            caTransport.open();
            // The finally block closes the transport even when open or send throws; the received
            // reply is only logged.
            caTransport.sendPKIMessage(pkiMessage);

            // wait for the certification authorities response
            receivedPkiMessage = caTransport.receivePKIMessage();

            // debugging
            if (logger.isDebugEnabled())
                logger.debug("CMP_GENP.der", receivedPkiMessage.getBytes());

        } catch (Exception e) {
            // Every failure is rewrapped with its cause attached, including a
            // CertificateAuthorityException from checkValues.
            throw (CertificateAuthorityException)
                    (new CertificateAuthorityException("Unable to send " +
                    "message requesting details to PKI").initCause(e));
        } finally {
            if (caTransport != null)
                caTransport.close();
        }
        return null;
    }

    /**
     * <P>Performs certificate registration with an Internet PKI and returns the
     * generated certificate and key pairs.</P>
     * @return a collection of certificate and associated key pairs.
     * @throws CertificateAuthorityException if an error occurs communicating
     * with the certification authority.
     */
    public Collection register()
            throws CertificateAuthorityException {
        PKIMessage pkiMessage;
        try {
            // check that all necessary information is present
            // to send the initialization request
            checkValues();

            // build the initialization request
            pkiMessage = buildInitializationRequest();

            // debugging
            if (logger.isDebugEnabled())
                logger.debug(referenceNumber + "_CMP_IR.der", pkiMessage.getBytes());

            // send the message to the certification authority
            caTransport.open();
            // The transport stays open through send, receive and confirmation; finally closes it
            // only after the confirmation has gone out.
            caTransport.sendPKIMessage(pkiMessage);

            // wait for the certification authorities response
            PKIMessage receivedPkiMessage = null;
            try {
                // If the response arrives and handling it fails, sendFailure gets that response's
                // header before the exception is rethrown. If the receive itself fails, there is
                // no header to answer.
                receivedPkiMessage = caTransport.receivePKIMessage();

                // debugging
                if (logger.isDebugEnabled())
                    logger.debug(referenceNumber + "_CMP_IP.der", receivedPkiMessage.getBytes());

                // handle the initialization response
                Collection certKeyPairResults = handleResponse(receivedPkiMessage);

                // acknowledge that the information has been received
                sendConfirmation(receivedPkiMessage.getHeader(), protectionKey);
                // The confirmation is sent before the results are returned. If it throws, the
                // results are dropped and the failure path runs.
                return certKeyPairResults;
            } catch (Exception e) {
                logger.error("Caught an exception handling IR response", e);
                if (receivedPkiMessage != null)
                    sendFailure(receivedPkiMessage.getHeader(), protectionKey);
                // The rethrown exception reaches the outer handlers: CertificateAuthorityException
                // passes through unchanged, and anything else is wrapped.
                throw e;
            }
        } catch (CertificateAuthorityException e) {
            // Kept unwrapped so the message from checkValues or a CA error reply reaches the
            // caller as is.
            throw e;
        } catch (Exception e) {
            throw (CertificateAuthorityException)
                    (new CertificateAuthorityException("Unable to register with a " +
                    "certification authority").initCause(e));
        } finally {
            if (caTransport != null)
                caTransport.close();
        }
    }

    
    /**
     * <P>Sends a key update request to the certification authority to update 
     * the given certificate that corresponds to the verification certificate.</P>
     * @return the updated certificate and associated private key.
     * @throws CertificateAuthorityException if unable to contact the certification authority.
     */
    public CertificateAndPrivateKey update()
            throws CertificateAuthorityException {
        PKIMessage pkiMessage;
        PKIMessage receivedPkiMessage;
        try {
            // check all necessary information is present for the update
            checkUpdateValues();

            // build the key update request
            pkiMessage = buildKeyUpdateRequest();

            // debugging
            if (logger.isDebugEnabled())
                logger.debug(certificateForUpdate.getSubject().getCommonName() + "_CMP_KUR.der",
                        pkiMessage.getBytes());

            // send the message to the certification authority
            caTransport.open();
            caTransport.sendPKIMessage(pkiMessage);

            // wait for the certification authoritie's response
            receivedPkiMessage = caTransport.receivePKIMessage();

            // debugging
            if (logger.isDebugEnabled())
                logger.debug(certificateForUpdate.getSubject().getCommonName() + "_CMP_KUP.der",
                        receivedPkiMessage.getBytes());

            // handle the key update response
            Collection certAndKey = handleResponse(receivedPkiMessage);
            // Only the first element is used. An empty collection throws NoSuchElementException,
            // which is wrapped below.
            return (CertificateAndPrivateKey) certAndKey.iterator().next();
        } catch (CertificateAuthorityException e) {
            throw e;
        } catch (Exception e) {
            throw (CertificateAuthorityException)
                    (new CertificateAuthorityException("Unable to update " +
                    "certificate").initCause(e));
        } finally {
            if (caTransport != null)
                caTransport.close();
        }
    }

    /**
     * <P>Sends a key update request to the certification authority to update 
     * the given certificate that corresponds to the verification certificate.</P>
     * @param certToUpdate the certificate that will be updated.
     * @param verificationCert the certificate used to sign the update request.
     * @param signingKey the key used to sign the update request.
     * @return the updated certificate and associated private key.
     * @throws CertificateAuthorityException if unable to contact the certification authority.
     */
    public CertificateAndPrivateKey update(X509Certificate certToUpdate,
            X509Certificate verificationCert,
            PrivateKey signingKey)
            throws CertificateAuthorityException {

        // initialize the certificate exchange for update
        initializeForUpdate(certToUpdate, verificationCert, signingKey);

        // perform the certificate update
        return update();
    }

    /**
     * Sends a confirmation in response to the optional confirmation request.
     */
    public void sendConfirmation(PKIHeader responseHeader, Key protectionKey) throws IOException, GeneralSecurityException {
        // body tag 19: PKI confirmation
        sendReply(responseHeader, 19, new NULLBody(), protectionKey);
    }

    /**
     * Sends a reply within the current transaction. The header carries both nonces from the
     * response header and this object's transactionID. The transport must already be open, because
     * this method neither opens nor closes it.
     */
    public void sendReply(PKIHeader responseHeader, int pkiBodyTag, PKIBody conf, Key protectionKey)
            throws IOException, GeneralSecurityException {
        PKIHeader pkiHeader = new PKIHeader(getCMPVersion(),
                sender,
                senderKID,
                responseHeader.getRecipientNonce(),
                getIssuer(),
                responseHeader.getSenderNonce(),
                transactionID);

        PKIMessage pkiMessage = new PKIMessage(pkiHeader, pkiBodyTag, conf);
        // Uses whatever protectionAlg is current with the caller's key; for registration this is
        // the MAC key derived from the authorization code.
        pkiMessage.protect(protectionAlg, protectionKey);

        if (logger.isDebugEnabled()) {
            // Tags other than 19 and 24 are named by number; for example tag 21 gives
            // "_CMP_21.der".
            String filename = "_CMP_" + pkiBodyTag + ".der";
            if (pkiBodyTag == 19)
                filename = "_CMP_CONF.der";
            else if (pkiBodyTag == 24)
                filename = "_CMP_CERT_CONF.der";

            logger.debug(referenceNumber + filename, pkiMessage.getBytes());
        }

        caTransport.sendPKIMessage(pkiMessage);
    }

    public void sendFailure(PKIHeader responseHeader, Key protectionKey) throws IOException, GeneralSecurityException {
        //TODO Implement this method
    }

    /**
     * <P>Sends a revocation request to the certification authority.</P>
     */
    public void revoke() {
        //TODO Implement this method
    }

    /**
     * <P>Return the CMP version to use for this exchange</P>
     * @return the version number.
     */
    public int getCMPVersion() {
        return cmpVersion;
    }

    /**
     * <P>Return the recipient of the current CMP communication.</P>
     * @return the recipient of the current CMP communication.
     */
    public GeneralName getIssuer() {
        return recipient;
    }

    /**
     * <P>Set the CMP version to use for this exchange</P>
     */
    public void setCMPVersion(int cmpVersion) {
        this.cmpVersion = cmpVersion;
    }

    protected String getReferenceNumber() {
        return referenceNumber;
    }

    protected void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    protected void setAuthorizationCode(AuthorizationCode authorizationCode)
            throws InvalidKeyException {
        this.authorizationCode = authorizationCode;
        // The code is stored before conversion, so if toSecretKey throws, authorizationCode is
        // updated but protectionKey keeps its old value.
        this.protectionKey = authorizationCode.toSecretKey();
    }

    protected X509Certificate getCertificateForUpdate() {
        return certificateForUpdate;
    }

    protected X509Certificate getVerificationCertificate() {
        return verificationCertificate;
    }

    protected PrivateKey getSigningKey() {
        return signingKey;
    }

    protected Key getProtectionKey() {
        return protectionKey;
    }

    /**
     * recipient holds the issuer; getIssuer and the reply headers read the same field.
     */
    public void setIssuer(X500Name issuer) {
        // 4: directory name
        recipient = new GeneralName(4, issuer);
    }

    public void setIssuer(GeneralName issuer) {
        recipient = issuer;
    }

    /**
     * If the certificate has no subject key identifier, the previous senderKID is kept, such as
     * one set from a registration reference number.
     */
    public void setSender(X509Certificate senderCert) {
        SubjectKeyIdentifier subjectKeyIdentifier = senderCert.getSubjectKeyIdentifier();
        if (subjectKeyIdentifier != null)
            senderKID = subjectKeyIdentifier.get();

        setSender(senderCert.getSubject());
    }

    public void setSender(X500Name sender) {
        this.sender = new GeneralName(4, sender);
    }

    public GeneralName getSender() {
        return sender;
    }

    public byte[] getSenderKID() {
        return senderKID;
    }

    /**
     * Created once and then returned unchanged, so every call yields the same array.
     */
    public byte[] getSenderNonce() throws CertificateAuthorityException {
        if (senderNonce == null) {
            senderNonce = new byte[16];
            getRandom().nextBytes(senderNonce);
        }
        return senderNonce;
    }

    public byte[] getTransactionID() {
        return transactionID;
    }

    /**
     * A random int rendered as decimal text and then encoded. For example, -42 becomes the encoded
     * "-42", so the length varies from 1 to 11 characters.
     */
    protected byte[] generateTransactionID()
            throws CertificateAuthorityException {
        Integer i = getRandom().nextInt();
        transactionID = StringUtil.encode(i.toString());
        return transactionID;
    }

    public X509Extensions getRequestedExtensions() {
        return requestedExtensions;
    }

    public void setRequestedExtensions(X509Extensions requestedExtensions) {
        this.requestedExtensions = requestedExtensions;
    }

    public AlgorithmIdentifier getRequestedSigningAlg() {
        return requestedSigningAlg;
    }

    public void setRequestedSigningAlg(AlgorithmIdentifier requestedSigningAlg) {
        this.requestedSigningAlg = requestedSigningAlg;
    }

    public OptionalValidity getRequestedValidity() {
        return requestedValidity;
    }

    public void setRequestedValidity(OptionalValidity requestedValidity) {
        this.requestedValidity = requestedValidity;
    }

    public X500Name getRequestedSubject() {
        return requestedSubject;
    }

    public void setRequestedSubject(X500Name requestedSubject) {
        this.requestedSubject = requestedSubject;
    }

    public int getRequestedKeyLength() {
        return requestedKeyLength;
    }

    /**
     * <P>Set the key size of the certificate and key pair that will be 
     * requested from the certification authority.</P>
     * @param keyLength the size of the key to generate.
     */
    public void setRequestedKeyLength(int keyLength) {
        this.requestedKeyLength = keyLength;
    }

    public AlgorithmIdentifier getRequestedKeyAlgorithm() {
        return requestedKeyAlg;
    }

    /**
     * <P>Set the algorithm to use for generating the keys that will be requested
     * from the certification authority.</P>
     * @param keyAlg the algorithm to use for key generation.
     */
    public void setRequestedKeyAlgorithm(AlgorithmIdentifier keyAlg) {
        this.requestedKeyAlg = keyAlg;
    }

    /**
     * Generated once with the current algorithm, length and random source, then cached. If
     * generation fails, the error is logged and an IllegalStateException carrying the cause is
     * thrown.
     */
    public KeyPair getRequestedKeyPair() {
        if (requestedKeyPair == null) {
            try {
                KeyPairGenerator keypairGenerator =
                        KeyPairGenerator.getInstance(requestedKeyAlg.getTransformationAlgorithm());
                keypairGenerator.initialize(requestedKeyLength, getRandom());
                requestedKeyPair = keypairGenerator.generateKeyPair();
                requestedPublicKey = requestedKeyPair.getPublic();
            } catch (Exception e) {
                logger.error("Error generating a public key", e);
                throw new IllegalStateException("Error generating a public key", e);
            }
        }
        return requestedKeyPair;
    }

    public PublicKey getRequestedPublicKey() {
        // Returns the key set by setRequestedPublicKey; otherwise reads from the key pair, which
        // triggers generation if no pair exists yet.
        if (requestedPublicKey != null)
            return requestedPublicKey;
        return getRequestedKeyPair().getPublic();
    }

    public PrivateKey getRequestedPrivateKey() {
        return getRequestedKeyPair().getPrivate();
    }

    /**
     * <P>Set the public key that will be requested from the certification authority.</P>
     * <P>By default the public and private keys that are being requested will be generated
     * automatically.</P>
     * @param requestedPublicKey the public key to set for the requested certificate.
     */
    public void setRequestedPublicKey(PublicKey requestedPublicKey) {
        this.requestedPublicKey = requestedPublicKey;
    }

    public AlgorithmIdentifier getProtectionAlg() {
        return protectionAlg;
    }

    public void setProtectionAlg(AlgorithmIdentifier protectionAlg) {
        this.protectionAlg = protectionAlg;
    }

    public void setCATransport(CATransport caTransport) {
        this.caTransport = caTransport;
    }

    public void setRegistrationMessage(CMPMessage message) {
        msgRegistration = message;
    }

    public void setUpdateMessage(CMPMessage message) {
        msgUpdate = message;
    }

    public void setRevocationMessage(CMPMessage message) {
        msgRevocation = message;
    }

    public void setGeneralInfoMessage(CMPMessage message) {
        msgGeneralInfo = message;
    }

    /**
     * <P>Determine the response type from the certification authority and handle the 
     * response normally.</P>
     * @param pkiMessage the CMP message received from the certification authority.
     * @return a collection of certificate and private keys returned from the certification authority.
     * @throws GeneralSecurityException if an error occurred while handling the response.
     */
    protected Collection handleResponse(PKIMessage pkiMessage) throws GeneralSecurityException {
        // Dispatch goes by the response tag alone, whichever request was sent. Tag 23 always
        // throws, so a returned collection only ever comes from tag 1 or tag 8.
        Collection certKeyPairResults = null;
        // body tags: 1 initialization response, 8 key update response, 23 error message
        if (pkiMessage.getBodyTag() == 1) {
            certKeyPairResults = handleInitializationResponse(pkiMessage);
        } else if (pkiMessage.getBodyTag() == 8) {
            certKeyPairResults = handleKeyUpdateResponse(pkiMessage);
        } else if (pkiMessage.getBodyTag() == 23) {
            handleErrorMessage(pkiMessage);
        } else {
            throw new CertificateAuthorityException("Unrecognized Response: " +
                    pkiMessage.getBodyTag());
        }
        return certKeyPairResults;
    }

    /**
     * <P>Checks all values for this transaction to ensure that they are non-null and
     * will produce valid certification requests.</P>
     * @throws CertificateAuthorityException if a value is missing.
     */
    protected void checkValues()
            throws CertificateAuthorityException {
        // Only registration values are checked here. requestInfo calls this too, so a general
        // message also needs the reference and authorization code set.
        if (referenceNumber == null)
            throw new CertificateAuthorityException("Initialization error: The reference" +
                    " for certificate registration is missing");

        if (authorizationCode == null)
            throw new CertificateAuthorityException("Initialization error: The " +
                    "authorization information for certificate registration is missing");
    }

    /**
     * <P>Checks all values for this transaction to ensure that they are non-null and
     * will produce valid certificate update requests.</P>
     * @throws CertificateAuthorityException if a value is missing.
     */
    protected void checkUpdateValues()
            throws CertificateAuthorityException {
        if (certificateForUpdate == null)
            throw new CertificateAuthorityException("Initialization error: The " +
                    "certificate to be updated is missing");

        if (verificationCertificate == null)
            throw new CertificateAuthorityException("Initialization error: The " +
                    "verification certificate for certificate update is missing");

        if (signingKey == null)
            throw new CertificateAuthorityException("Initialization error: The " +
                    "signing key for certificate update is missing");
    }

    /**
     * <P>Returns a SecureRandom object to use for generating random data.</P>
     * @return a SecureRandom object to use for random data generation.
     */
    protected SecureRandom getRandom()
            throws CertificateAuthorityException {
        // Created on first use and shared by the nonce, the transaction id and key generation.
        if (random == null)
            random = new SecureRandom();

        return random;
    }

    /**
     * <P>Build a message for requesting a certificate from the
     * certification authority.</P>
     * @return the request for a certificate from the certification authority.
     * @throws GeneralSecurityException if unable to generate the request.
     */
    protected PKIMessage buildInitializationRequest()
            throws GeneralSecurityException {
        if (msgRegistration == null)
            throw new CertificateAuthorityException("No registration message available to build a request");

        return msgRegistration.buildRequest();
    }

    /**
     * <P>Build a message for updating a certificate from the certification authority.</P>
     * @return the request for updating a certificate in the certification authority.
     * @throws GeneralSecurityException if unable to generate the request.
     */
    protected PKIMessage buildKeyUpdateRequest()
            throws GeneralSecurityException {
        if (msgUpdate == null)
            throw new CertificateAuthorityException("No update message available to build a request");

        return msgUpdate.buildRequest();
    }

    /**
     * Unlike sendReply, this header gets no nonces and no transactionID, and protect is not called
     * before the message is returned.
     */
    protected PKIMessage buildGeneralMessage()
            throws GeneralSecurityException {
        // 	build the PKIHeader
        PKIHeader pkiHeader = new PKIHeader(getCMPVersion(),
                sender,
                null,
                getIssuer());

        // build the PKIBody
        NULLBody pkiBody = new NULLBody();

        // body tag 21: general message
        return new PKIMessage(pkiHeader, 
                21, 
                pkiBody);
    }

    /**
     * <P>Handles an initialization response from the certification authority.</P>
     * @return a collection of certificate and private key pairs.
     * @throws GeneralSecurityException if an error occurred handling the response.
     */
    protected Collection handleInitializationResponse(PKIMessage pkiMessage)
            throws GeneralSecurityException {
        if (msgRegistration == null)
            throw new CertificateAuthorityException("No registration message available to handle response");

        return msgRegistration.handleResponse(pkiMessage);
    }

    /**
     * <P>Handles a key update response from the certification authority.</P>
     * @return a collection of certificate and private key pairs.
     * @throws GeneralSecurityException if an error occurred handling the response.
     */
    protected Collection handleKeyUpdateResponse(PKIMessage pkiMessage)
            throws GeneralSecurityException {
        if (msgUpdate == null)
            throw new CertificateAuthorityException("No update message available to handle response");

        return msgUpdate.handleResponse(pkiMessage);
    }

    protected void handleErrorMessage(PKIMessage pkiMessage)
            throws GeneralSecurityException {
        // The cast assumes a tag-23 body is ErrorMsgContent. The CA's description becomes the
        // exception message, which register and update pass through unchanged.
        ErrorMsgContent errorMsgContent = (ErrorMsgContent) pkiMessage.getBody();
        throw new CertificateAuthorityException(errorMsgContent.getDescription());
    }
}
