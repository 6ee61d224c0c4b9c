package com.elronor.crossworks.message;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateNotFoundException;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.Attribute;
import com.elronor.crossworks.asn1.Attributes;
import com.elronor.crossworks.asn1.ChoiceOfTime;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.cms.IssuerAndSerialNumber;
import com.elronor.crossworks.cms.SignerInfo;
import com.elronor.crossworks.cms.X509CertificateIdentifierChoice;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Base class for signed message types.
 *
 */
public abstract class AbstractSignedMessage extends AbstractCertificateMessage {
    /**
     * Stays null until it is set explicitly or resolved lazily by getDigestAlgorithm().
     */
    protected AlgorithmIdentifier digestAlgorithm;
    // Used for outgoing messages; see addDefaultCertificate().
    protected X509Certificate defaultCertificate;
    /**
     * Set only by setSigner(algorithm, certificate, key). When it is still false, preWriteTo()
     * adds a default signer. This is also true for decoded messages.
     */
    protected boolean haveSigner = false;
    
    private static final Logger logger =
      Logger.getLogger(AbstractSignedMessage.class.getName());

    /**
     *  Constructs an empty message.
     */
    public AbstractSignedMessage() {
        super();
    }

    /**
     *  Constructs an empty message for composition of an outgoing message using a specified
     *  digest algorithm.
     *
     *  @param digestAlgorithm The digest algorithm to use.
     *  @throws NoSuchAlgorithmException
     */
    public AbstractSignedMessage(AlgorithmIdentifier digestAlgorithm) throws NoSuchAlgorithmException {
        this();
        setDigestAlgorithm(digestAlgorithm);
    }

    /**
     *  Constructs an empty message for composition of an outgoing message.
     *
     *  @param personalCertificate The certificate to use to sign the message.
     */
    public AbstractSignedMessage(PersonalX509Certificate personalCertificate) {
        super(personalCertificate);
    }

    /**
     *  Constructs a signed message from an input stream.
     *
	 *  @param encodedMessage An encoded message.
     *  @throws IOException
     *  @throws CodingException
     */
    public AbstractSignedMessage(InputStream encodedMessage) throws CodingException, IOException, CrossworksMessageException {
        super(encodedMessage);
	}

    /**
     *  Constructs a signed message from an input stream and signing certificate.
     *
	 *  @param encodedMessage An encoded message.
     *  @param personalCertificate The certificate to use to sign the message.
     */
    public AbstractSignedMessage(InputStream encodedMessage, PersonalX509Certificate personalCertificate) throws CodingException, IOException, CrossworksMessageException {
        super(encodedMessage, personalCertificate);
	}

    /**
     * Sets the PSE to the specified PSE, and uses its preferred signing certificate,
     * if one is specified, as the personal certificate.
     *
     * @param pse The PSE to use for composing the message.
     * @throws CertificateManagementException
     */
    public void setPSE(PSE pse) throws CertificateManagementException {
        // A null pse clears the trust anchors before getPolicy() throws NullPointerException.
        // Without a preferred id, the earlier personal certificate stays in place.
        super.setPSE(pse);
        // Set signing certificate if PSE specifies a preferred signing certificate.
        CertificateId preferredCertificateId = pse.getPolicy().getPreferredSigningCertificateId();
        if (preferredCertificateId != null) {
            setPersonalCertificate(pse.getPersonalCertificate(preferredCertificateId));
        }
    }

    protected void addDefaultCertificate() throws CrossworksMessageException {
        // defaultCertificate is set only by setSigner(), so this throws if no signer was ever
        // added.
        if (defaultCertificate == null)  throw new CrossworksMessageException("No default certificate.");
        addCertificate(defaultCertificate);
    }

    /**
     * Returns the default digest algorithm.
     *
     * @return SHA-256 digest algorithm.
     */
    protected AlgorithmIdentifier defaultDigestAlgorithm() {
        return AlgorithmIdentifier.sha256;
    }

    /**
     *  Returns the default signing certificate; used by setDefaultSigner().
     *
     *  @return A certificate.
     *  @throws CrossworksMessageException
     *  @throws CertificateManagementException
     */
    protected X509Certificate defaultSigningCertificate() throws CrossworksMessageException, CertificateManagementException {
        // Both calls go through the personal certificate. Null means no personal certificate has
        // been set.
        if (getCertificate() == null) throw new CrossworksMessageException("No default signing certificate specified");
        return getCertificate();
    }

    /**
     *  Returns the default signing key; used by setDefaultSigner().
     *
     *  @return A PrivateKey
     *  @throws CrossworksMessageException
     *  @throws CertificateManagementException
     */
    protected PrivateKey defaultSigningKey() throws CrossworksMessageException, CertificateManagementException {
        if (getPrivateKey() == null) throw new CrossworksMessageException("No default signing key specified");
        return getPrivateKey();
    }

    /**
     *  Returns a stream from which the message data (unsigned) content may be read.
     *
     *  @return The data to be signed.
     *  @throws CrossworksMessageException
     */
    public abstract InputStream getDataStream() throws CrossworksMessageException;

    /**
     *  Returns the digest (calculated over the message content) for this message's digest algorithm.
     *
     *  @return A byte[].
     */
    public byte[] getDigest() {
        // This may resolve and fix the digest algorithm as a side effect.
        return signedData.getDigest(getDigestAlgorithm());
    }

    /**
     * The digest algorithm used to sign this message.
     *
     * @return The digest algorithm.
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
        // Once resolved, the value is cached, so later changes to signedData's algorithm list have
        // no effect.
        if (digestAlgorithm == null) {
            AlgorithmIdentifier[] digestAlgorithms = signedData.getDigestAlgorithms();
			// Use the first algorithm which was included
			// with the package if one was specified.  If
			// none were, use the default digest
			// algorithm.
			if (digestAlgorithms.length > 0) {
				digestAlgorithm = digestAlgorithms[0];
			} else {
				// SHA-256 is used when the signed data lists no digest algorithms.
				digestAlgorithm = defaultDigestAlgorithm();
			}
        }

        return digestAlgorithm;
    }

    /**
     * Returns the message signing time attribute.
     * 
     * @return A Calendar containing the signing time of the message.
     */
    public Calendar getSigningTime() {

      // Only the first signer's signing time is reported.
      int signersIndex = 0;
      Calendar signingTime = null;

      SignerInfo[] info = signedData.getSignerInfos();
      // Returns null when there are no signers.
      if(info.length <= 0)
          return null;
      
      SignerInfo signerInfo = signedData.getSignerInfo(signersIndex);
      Attributes attrs = signerInfo.getSignedAttributes();

      if (attrs != null) {

        // Get the signing time.
        Attribute signingTimeAttr = attrs.get(ObjectID.signingTime);
        ChoiceOfTime time = null;
        if (signingTimeAttr != null) {
          try {
            
            // Only the first attribute value is read. A decoding failure is logged, and the method
            // then returns null.
            time = new ChoiceOfTime(signingTimeAttr.getValue()[0]);
            signingTime = time.getDate();
            
          }
          catch (CodingException e) {
            logger.error("Unable to decode CMS signingTime", e);
          }
        }
      }

      return signingTime;
    }

    /**
     *  Perform any message related pre-processing operations before the message is written.
     */
    protected void preWriteTo() throws CrossworksMessageException {
        try {
            // The signer must be added first, because setSigner() sets the defaultCertificate that
            // addDefaultCertificate() needs when the list is empty.
            if (!haveSigner) setDefaultSigner();
            // Checks only the local list. Certificates held solely in signedData do not prevent
            // the default certificate from being added.
            if (isCertificatesEmpty()) addDefaultCertificate();
            // Runs last so the base class copies the final certificate list into signedData.
            super.preWriteTo();
        }
        catch (CertificateManagementException cme) {
            throw new CrossworksMessageException("Certificate management error preprocessing AbstractSignedMessage",cme);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new CrossworksMessageException("Crossworks message error preprocessing AbstractSignedMessage",nsae);
        }
        catch (CertificateValidationException cve) {
            throw new CrossworksMessageException("Certificate validation error preprocessing AbstractSignedMessage",cve);
        }
    }

    /**
     *  Sets the data to be signed from an input stream.
     *
     *  @param content The data to be signed.
     */
    public abstract void setDataStream(InputStream content);

    /**
     *  Sets a default signer to be used in case a signer is not explicitly set.
     *
     *  @throws NoSuchAlgorithmException
     *  @throws CrossworksMessageException
     *  @throws CertificateManagementException
     *  @throws CertificateValidationException
     */
    protected void setDefaultSigner() throws NoSuchAlgorithmException, CrossworksMessageException, CertificateManagementException, CertificateValidationException {
        // The digest algorithm is resolved before the certificate and key. A missing certificate
        // or key throws CrossworksMessageException.
        setSigner(getDigestAlgorithm(), defaultSigningCertificate(), defaultSigningKey());
    }

    /**
     * Sets the digest algorithm used to sign this message.
     *
     * @param digestAlgorithm The digest algorithm.
     * @throws NoSuchAlgorithmException
     */
    public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) throws NoSuchAlgorithmException {
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     *  Sets a single signer for this message, by specifying a PSE.
     *
     *  The PSE may contain multiple certificates, only one of which can be used to sign.
     *  The certificate used is the preferred signing certificate named by the PSE's policy.
     *  If the signing certificate cannot be validated, a CertificateValidationException
     *  will be thrown.
     *
     *  @param digestAlgorithm    The algorithm to use to generate a hash of the content.
	 *  @param pse                The PSE which contains the certificate/key.
     *  @throws NoSuchAlgorithmException
     *  @throws CertificateManagementException
     *  @throws CrossworksMessageException
     *  @throws CertificateValidationException
     */
    public void setSigner(AlgorithmIdentifier digestAlgorithm, PSE pse) throws NoSuchAlgorithmException, CertificateManagementException, CrossworksMessageException, CertificateValidationException {
        if (digestAlgorithm == null) {
            throw new IllegalArgumentException("digest algorithm must not be null");
        }
        if (pse == null) {
            throw new IllegalArgumentException("PSE must not be null");
        }

        // If the PSE names no preferred certificate, the previously set personal certificate
        // remains. The check below therefore also requires a preferred certificate.
        setPSE(pse);

        if (pse.getPolicy().getPreferredSigningCertificateId() != null && getCertificate() != null && getPrivateKey() != null) {
            setSigner(digestAlgorithm, getCertificate(), getPrivateKey());
        }
        else {
            throw new CrossworksMessageException("Unable to sign message: specified PSE does not contain a preferred signing certificate");
        }
    }

    /**
     *  Sets a single signer for this message, by specifying a personal certificate.
     *
     *  @param digestAlgorithm    The algorithm to use to generate a hash of the content.
	 *  @param pCert              The personal certificate which contains the certificate/key.
     *  @throws NoSuchAlgorithmException
     *  @throws CertificateManagementException
     *  @throws CrossworksMessageException
     *  @throws CertificateValidationException
     */
    public void setSigner(AlgorithmIdentifier digestAlgorithm, PersonalX509Certificate pCert) throws NoSuchAlgorithmException, CertificateManagementException, CrossworksMessageException, CertificateValidationException {
        if (digestAlgorithm == null) {
            throw new IllegalArgumentException("digest algorithm must not be null");
        }
        if (pCert == null) {
            throw new IllegalArgumentException("PSE must not be null");
        }

        setPersonalCertificate(pCert);

        if (getCertificate() != null && getPrivateKey() != null) {
            setSigner(digestAlgorithm, getCertificate(), getPrivateKey());
        }
        else {
            throw new CrossworksMessageException("Unable to sign message: specified PSE does not contain a preferred signing certificate");
        }
    }

    /**
     * Sets a single signer for this message and validates the signing
     * certificate.
     *
     * @param digestAlgorithm        The algorithm to use to generate a hash of
     *         the content.
     * @param signingCertificate     An X509Certificate to use in signing.
     * @param privateKey             A PrivateKey to use in signing.
     *
     * @throws NoSuchAlgorithmException         If the signature algorithm fails.
	 * @throws CertificateValidationException   If the signing certificate cannot be validated.
     */
    public void setSigner(AlgorithmIdentifier digestAlgorithm,
                          X509Certificate signingCertificate,
                          PrivateKey privateKey)
      throws NoSuchAlgorithmException, CertificateValidationException {

        // Each call appends another SignerInfo to signedData; earlier signers are kept.
        SignerInfo signerInfo = new SignerInfo(signingCertificate, digestAlgorithm, privateKey);
        Attributes signedAttributes = new Attributes();
        // The signing time is the time of this call, not the time the message is written.
        signedAttributes.add (new Attribute (ObjectID.signingTime,
          new ASN1Type[] { new ChoiceOfTime(Calendar.getInstance()) }));
        signerInfo.setSignedAttributes(signedAttributes);
        signedData.addSignerInfo(signerInfo);
        haveSigner = true;

        // The first signer's certificate becomes the default, and later signers do not replace it.
        if (defaultCertificate == null) {
            defaultCertificate = signingCertificate;
        }
        setDigestAlgorithm (digestAlgorithm);
        
        // validate signing certificate
        if (canGetCertificatePathValidator()) {
          validateCertificate (signingCertificate);
        }
    }

    /**
     *  Verifies the message signature and validates the signer's certificate
     *  with the default certificate path validator.
     *
     *  @return The validated certificate corresponding to the signer of the message.
     *  @throws SignatureException
     *  @throws CertificateValidationException
     *  @throws CodingException
     *  @throws GeneralSecurityException
     *  @throws CrossworksMessageException
     */
    public ValidatedCertificate verify() throws SignatureException, CertificateValidationException, CodingException, GeneralSecurityException, CrossworksMessageException {
        // Uses a freshly built default validator, not one set through
        // setCertificatePathValidator(). It throws if no trust anchors are available.
        return verify(defaultCertPathValidator());
    }

    /**
     * Verifies the message signature.  The signer's certificate is taken from the message,
     * or looked up by issuer and serial number if the message does not contain it.
     *
     * @param validator The CertificatePathValidator to use to validate the signer's certificate;
     * if null, the certificate is not validated.
     * @return The validated certificate corresponding to the signer of the message.
     * @throws SignatureException
     * @throws CertificateValidationException
     * @throws CodingException
     * @throws GeneralSecurityException
     */
    public ValidatedCertificate verify (CertificatePathValidator validator) throws SignatureException, CertificateValidationException, CodingException, GeneralSecurityException {
        int signersIndex = 0;
        // Only the first signer is verified. If its certificate is not embedded, it is looked up
        // by issuer and serial number.
        X509Certificate signersCert = signedData.getSignersCertificate(signersIndex);
        if (signersCert == null) {
            X509CertificateIdentifierChoice id = signedData.getSignerInfo(signersIndex).getSignerIdentifier();

            IssuerAndSerialNumber signerCertID = id.getIssuerAndSerialNumber();

            try {
                ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance(signerCertID.getIssuer(), signerCertID.getSerialNumber());
                signersCert = managedCert.getCertificate();
            } catch (CertificateManagementException cme) {
                // initCause() returns Throwable, so the cast restores the declared exception type.
                throw (CertificateNotFoundException)new CertificateNotFoundException("Unable to find signer's certificate").initCause(cme);
            }
        }

        // The signature is checked before the certificate path. A signature failure exits before
        // any path validation.
        signedData.verify(signersCert);

        // If we have a certificate path validator, validate the certificate.
        boolean trusted = validator != null;
        if (validator != null) { validator.validate(signersCert); }

        return  new ValidatedCertificate(trusted, signersCert);
    }
}
