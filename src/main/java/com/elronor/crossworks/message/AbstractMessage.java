package com.elronor.crossworks.message;

import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.certmgmt.X509CertificatePathValidator;
import com.elronor.crossworks.cms.ContentInfo;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;

/**
 * Base class for all message types supported by the Message Kit.
 *
 */
public abstract class AbstractMessage {
    protected ContentInfo contentInfo;
    protected PersonalX509Certificate personalCertificate;
    protected PSE trustAnchors;
    protected CertificatePathValidator certificatePathValidator;

    /**
     *  Constructs an empty message.
     */
    public AbstractMessage() {
        super();
        // initialize() is overridable and runs here, before subclass constructor bodies and
        // subclass field initializers. Overrides must not depend on state those would set.
        initialize();
    }

    /**
     *  Constructs an empty message for composition of an outgoing message.
     *
     *  @param personalCertificate The certificate to use to sign the message.
     */
    public AbstractMessage(PersonalX509Certificate personalCertificate) {
        this();
        setPersonalCertificate(personalCertificate);
        // A null personal certificate throws NullPointerException here. Its PSE becomes the
        // explicit trust anchors.
        setTrustAnchors(personalCertificate.getPSE());
    }

   /**
     *  Constructs a message from an input stream.
     *
	 *  @param encodedMessage An encoded message.
     *  @throws IOException
     *  @throws CodingException
     */
    public AbstractMessage(InputStream encodedMessage) throws CodingException, IOException, CrossworksMessageException {
        this();
        // This decodes into the fresh ContentInfo created by initialize(). The type check that
        // follows runs before any subclass casts the content.
        readFrom(encodedMessage);

        // Verify content type of contentInfo
        ObjectID encodedType = contentInfo.getContentType();
        ObjectID expectedType = expectedContentType();
        if (!encodedType.equals(expectedType))
            throw new CrossworksMessageException("Bad content type: expected " + expectedType + ", got " + encodedType);
	}

    /**
     * Builds a new validator on each call. getCertificatePathValidator() caches the result, but
     * verify() does not.
     */
    protected CertificatePathValidator defaultCertPathValidator() throws CrossworksMessageException, CertificateManagementException {
        // Throws rather than returning null when neither explicit trust anchors nor a personal
        // certificate's PSE is available.
        if (getTrustAnchors() == null)
            throw new CrossworksMessageException("No PSE or personal certificate specified to set trusted certificates in default certificate path validator");

        return new X509CertificatePathValidator(getTrustAnchors());
    }

    /**
     *  Returns the expected content type for this message type.
     *
     *  @return The content type OID.
     */
    protected abstract ObjectID expectedContentType();

    /**
     *  Returns the certificate of the personal certificate assigned to this message.
     *
     *  @return The X509Certificate, or null if no personal certificate has been set.
     *  @throws CertificateManagementException
     */
    public X509Certificate getCertificate() throws CertificateManagementException {
        X509Certificate cert = null;

        if (personalCertificate != null) cert = personalCertificate.getCertificate();
        return cert;
    }

    /**
     *  Returns the personal certificate private key assigned to this message.
     *
     *  @return The PrivateKey, or null if no personal certificate has been set.
     *  @throws CertificateManagementException
     */
     public PrivateKey getPrivateKey() throws CertificateManagementException {
        PrivateKey key = null;

  		if (personalCertificate != null) key = personalCertificate.getPrivateKey();
  		return key;
    }

    /**
     *  Returns the personal certificate assigned to this message.
     *
     *  @return The personal certificate, or null if none has been set.
     */
    public PersonalX509Certificate getPersonalCertificate() {
        return personalCertificate;
    }

    /**
     *  Returns the trust anchors to assign to the certificate path validator,
     *  if it is not assigned explicitly.
     *
     *  @return A PSE instance which has trust anchors.
     */
    public PSE getTrustAnchors() {
        // Explicit trust anchors take precedence. The fallback is evaluated on every call, so a
        // later setPersonalCertificate() changes the result.
        if (trustAnchors != null) return trustAnchors;
        if (personalCertificate != null) return personalCertificate.getPSE();
        return null;
    }

    /**
     *  Initializes this message.
     */
    protected void initialize() {
        contentInfo = new ContentInfo();
    }

    /**
     *  Perform any message related pre-processing operations before the message is written.
     */
    protected void preWriteTo() throws CrossworksMessageException {
        // do nothing
    }

    /**
     *  Reads a message from an input stream by decoding it as a ContentInfo.
     *
     *  @param encodedMessage An encoded message.
     *  @throws IOException
     *  @throws CodingException
     */
    public void readFrom(InputStream encodedMessage) throws CodingException, IOException {
        // Decodes into the existing contentInfo, replacing whatever it held.
        contentInfo.decode(encodedMessage);
    }

    /**
     *  Sets a personal certificate in this message.
     *
     *  @param personalCertificate The certificate to assign to this message.
     */
    public void setPersonalCertificate(PersonalX509Certificate personalCertificate) {
        this.personalCertificate = personalCertificate;
    }

    /**
     *  Sets the PSE to an already-existing PSE.
     *
     *  @param pseId The id of the PSE to use for composing the message.
     *  @throws CertificateManagementException
     */
    public void setPSE(PSEId pseId) throws CertificateManagementException {
        // Dispatches to the most specific setPSE(PSE), so subclass overrides also apply when a
        // PSEId is given.
        setPSE(PSE.getInstance(pseId));
    }

    /**
     *  Sets the PSE to the specified PSE, using it as the trust anchors.
     *
     *  @param pse The PSE to use for composing the message.
     *  @throws CertificateManagementException
     */
    public void setPSE(PSE pse) throws CertificateManagementException {
        // Only the trust anchors are set at this level; the personal certificate is left
        // unchanged.
        setTrustAnchors(pse);
    }

    /**
     *  Sets the trust anchors for the certificate path validator,
     *  if it is not assigned explicitly.
     *
     *  @param trustAnchors A PSE instance which has trust anchors.
     */
    public void setTrustAnchors(PSE trustAnchors) {
        this.trustAnchors = trustAnchors;
    }

    /**
     *  Represents the message object as a String for human consumption.
     *
     *  @return The String description of the object.
     */
    public String toString() {
        return contentInfo.toString(true);
    }

    /**
     *  Writes the contents of this message to the specified stream.
     *
     *  @param out The OutputStream to write the message to.
     *  @throws IOException
     *  @throws CrossworksMessageException
     */
    public void writeTo(OutputStream out) throws IOException, CrossworksMessageException {
        // preWriteTo() must run first so subclasses can place their content into contentInfo
        // before it is encoded.
        preWriteTo();
        contentInfo.writeTo(out);
    }

    /**
     * Gets the certificate path validator specified for this message, or
     * will set a default certificate path validator if none has been
     * previously set.  If no trust anchors are available, getting this
     * property will throw a CrossworksMessageException.
     *
     * @return The certificate path validator.
     * @throws CrossworksMessageException
     * @throws CertificateManagementException
     */
    public CertificatePathValidator getCertificatePathValidator()
      throws CrossworksMessageException, CertificateManagementException {

      // The default is built once and cached. Later trust anchor changes do not affect it unless a
      // validator is set explicitly.
      if (certificatePathValidator == null)
        certificatePathValidator = defaultCertPathValidator();

      return certificatePathValidator;
    }

    /**
     *  Allows dynamic assignment of an X509CertificatePathValidator, so that
     *  parts of the certificate chain may be verified using "trust anchors"
     *  that are not assigned to this object.
     *
     *  @param certificatePathValidator The CertificatePathValidator to assign.
     */
    public void setCertificatePathValidator(CertificatePathValidator certificatePathValidator) {
        this.certificatePathValidator = certificatePathValidator;
    }

    /**
     * Indicates if we can get a certificate path validator for this message.
     * Returns true if we have a certificate path validator set explicitly
     * or if we have a trust anchor set.
     *
     * @return True if we can get a certificate path validator, false otherwise.
     */
    protected boolean canGetCertificatePathValidator() {
      // No validator is constructed here, so callers can skip validation without triggering the
      // exception from defaultCertPathValidator().
      return (certificatePathValidator != null) || (getTrustAnchors() != null);
    }

    /**
     * Validate a certificate using this message's certificate path validator.
     * @param certificate certificate to validate
     * @throws CertificateValidationException if the certificate could not be
     * validated for some reason
     */
    protected void validateCertificate (X509Certificate certificate)
      throws CertificateValidationException {

      CertificatePathValidator cpv = null;
      try {
        // Lookup failures are wrapped as CertificateValidationException. Exceptions thrown by
        // cpv.validate() propagate unchanged.
        if ((cpv = getCertificatePathValidator()) != null) {
          cpv.validate(certificate);
        }
      }
      catch (CrossworksMessageException e) {
        throw new CertificateValidationException
          ("Unable to validate certificate: " + certificate, e);
      }
      catch (CertificateManagementException e) {
        throw new CertificateValidationException
          ("Unable to validate certificate: " + certificate, e);
      }
    }

}
