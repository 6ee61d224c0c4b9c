package com.elronor.crossworks.message;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.cms.SignedData;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Base abstract class for message types which carry certificates. The signed data in this
 * message type may contain certificates or CRLs.
 *
 */
public abstract class AbstractCertificateMessage extends AbstractMessage {
    protected SignedData signedData;
    protected Vector certificates;
    protected Vector crls;

    /**
     *  Constructs an empty certificate message.
     */
    public AbstractCertificateMessage() {
        super();
    }

    /**
     *  Constructs an empty message for composition of an outgoing message.
     *
     *  @param personalCertificate The certificate to use to sign the message.
     */
    public AbstractCertificateMessage(PersonalX509Certificate personalCertificate) {
        super(personalCertificate);
    }

    /**
     *  Constructs a certificate message from an input stream.
     *
     *  @param encodedMessage An encoded message.
     *  @throws IOException
     *  @throws CodingException
     */
    public AbstractCertificateMessage(InputStream encodedMessage) throws CodingException, IOException, CrossworksMessageException {
        super(encodedMessage);
        // The decoded content replaces the empty SignedData created by initialize(). The
        // superclass constructor has already checked the content type before this cast runs.
        setSignedData();
	}

    /**
     *  Constructs a certificate message from an input stream and signing certificate.
     *
	 *  @param encodedMessage An encoded message.
     *  @param personalCertificate The certificate to use to sign the message.
     *  @throws CodingException
     *  @throws IOException
     *  @throws CrossworksMessageException
     */
    public AbstractCertificateMessage(InputStream encodedMessage, PersonalX509Certificate personalCertificate) throws CodingException, IOException, CrossworksMessageException {
        this(encodedMessage);
        // Only the personal certificate is set here, not the trust anchors. getTrustAnchors()
        // still falls back to this certificate's PSE.
        setPersonalCertificate(personalCertificate);
	}

    /**
     *  Adds a certificate to this message.
     *
     *  @param certificate The certificate to add.
     */
    public void addCertificate(X509Certificate certificate) {
        // This appends with no duplicate check. Once the local list is non-empty,
        // getCertificates() no longer pulls certificates from signedData.
        certificates.addElement(certificate);
    }

    /**
     *  Adds a certificate revocation list to this message.
     *
     *  @param crl The CRL to add.
     */
    public void addCrl(X509CRL crl) {
        crls.addElement(crl);
    }

    /**
     *  Returns the expected content type for this message type.
     *  This method may be overridden by concrete classes.
     *
     *  @return The content type OID.
     */
    protected ObjectID expectedContentType() {
        return ObjectID.pkcs7_signedData;
    }

    /**
     * Returns the certificates contained in this message,
     * if there are any.
     *
     * @return An array of certificates.
     */
    public X509Certificate [] getCertificates() {
        // The list is loaded lazily from signedData only while the local list is empty. Locally
        // added certificates are never merged with the ones in signedData.
        if (isCertificatesEmpty()) setCertificates(signedData.getCertificates());

        // Returns null, not an empty array, when there are no certificates.
        if (isCertificatesEmpty()) return null;

        // The list is non-empty here, so toArray either fills the one-slot array or returns a new
        // array of the right size.
        return (X509Certificate []) certificates.toArray(new X509Certificate[1]);
    }

    /**
     * Returns the certificate revocation lists contained in this message,
     * if there are any.
     *
     * @return An array of certificate revocation lists.
     */
    public X509CRL [] getCrls() {
        // This follows the same lazy rule as getCertificates(): signedData is consulted only while
        // the local list is empty.
        if (isCrlsEmpty()) setCrls(signedData.getCRLs());

        if (isCrlsEmpty()) return null;

        return (X509CRL []) crls.toArray(new X509CRL[1]);
    }

    /**
     *  Initializes this message.
     */
    protected void initialize() {
        // This runs from AbstractMessage's constructor, before this class's constructor body. That
        // is why these fields have no initializers that would overwrite the values set here.
        super.initialize();
        signedData = new SignedData();
        certificates = new Vector();
        crls = new Vector();
    }

    /**
     * Indicates whether this message has any certificates.
     *
     * @return True if there are no certificates, otherwise false.
     */
    protected boolean isCertificatesEmpty() {
        return certificates.isEmpty();
    }

    /**
     * Indicates whether this message has any certificate revocation lists.
     *
     * @return True if there are no CRLs, otherwise false.
     */
    protected boolean isCrlsEmpty() {
        return crls.isEmpty();
    }

    /**
     * The certificates and CRLs must be copied into signedData before it is set as the content
     * below.
     */
    protected void preWriteTo() throws CrossworksMessageException {
        X509Certificate [] certificates;
        if ((certificates = getCertificates()) != null)
            signedData.setCertificates(certificates);

		// CRLs are written only if the local list already holds some. Unlike the certificates,
		// they are not reloaded from signedData here.
		if (!isCrlsEmpty())
            signedData.setCRLs(getCrls());

        // The content is set after signedData is filled, and contentInfo takes its length mode
        // from signedData.
        contentInfo.setContent(signedData);
        contentInfo.setIndefiniteLength(signedData.isIndefiniteLength());
        super.preWriteTo();
    }

    /**
     * Sets the certificates contained in this message.
     *
     * @param certificates An array of certificates.
     */
    public void setCertificates(X509Certificate[] certificates) {
        // A null array clears the list. The array is copied into a new Vector, so later changes to
        // the array do not affect the message.
        if (certificates != null)
            this.certificates = new Vector(Arrays.asList(certificates));
        else
            this.certificates = new Vector();
    }

    /**
     * Sets the certificate revocation lists contained in this message.
     *
     * @param crls An array of certificate revocation lists.
     */
    public void setCrls(X509CRL[] crls) {
        if (crls != null)
            this.crls = new Vector(Arrays.asList(crls));
        else
            this.crls = new Vector();
    }

    /**
     *  Sets the signedData object from the contentInfo.
     */
    protected void setSignedData() {
        // This cast assumes the decoded content is a SignedData. The constructors call it only
        // after the content type check.
        signedData = (SignedData) contentInfo.getContent();
    }
}
