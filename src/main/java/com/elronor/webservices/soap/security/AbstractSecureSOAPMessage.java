/*
 * Holds the signing and encryption settings of a SOAP message built on SOAPMessageImpl and
 * performs PKCS#7 enveloping and unwrapping of its MIME content, leaving signing, signature checks
 * and write preparation to subclasses. A PSE must be present before setEncryptMessage or the
 * PSE-less setSignMessage, since both throw without one. Those methods then raise the
 * shouldEncrypt or shouldSign flags that subclasses read. pkcs7EncryptContent and the two decrypt
 * methods record the outcome in wasEncrypted, the encryption certificate id and the algorithm. The
 * CRL list stays null until initialize or setCrls runs, the certificate list until initialize.
 */
package com.elronor.webservices.soap.security;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.StreamingMimeBodyPart;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeEnvelopedData;
import com.elronor.webservices.soap.AttachmentPartImpl;
import com.elronor.webservices.soap.SOAPMessageImpl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

public abstract class AbstractSecureSOAPMessage extends SOAPMessageImpl {

    static Logger logger = Logger
	    .getLogger("com.elronor.webservices.soap.security.AbstractSecureSOAPMessage");

    /**
     * Request flag set by setSignMessage; subclasses read it through shouldSign().
     */
    private boolean shouldSign = false;

    /**
     * Outcome flag, changed only through setWasSigned.
     */
    private boolean wasSigned = false;

    /**
     * Set by both setEncryptMessage forms once their checks pass.
     */
    private boolean shouldEncrypt = false;

    /**
     * Set true by pkcs7EncryptContent and by both decrypt methods after they succeed.
     */
    private boolean wasEncrypted = false;

    /**
     * Null until set; getDigestAlgorithm fills it from defaultDigestAlgorithm on first read.
     */
    private AlgorithmIdentifier digestAlgorithm;

    /**
     * Key store used for enveloping, decrypting, signing-key lookup and path validation; the
     * PSE-taking constructors reject null.
     */
    private PSE pse;

    /**
     * Null until initialize runs; isCertificatesEmpty needs it set.
     */
    private ArrayList certificates;

    /**
     * Null until initialize or setCrls runs; addCrl, getCrls and isCrlsEmpty need it set.
     */
    private ArrayList crls;

    private AlgorithmIdentifier encryptionAlgorithm;

    /**
     * Key length in bits, matching what getEncryptionKeyLength(AlgorithmIdentifier) returns; zero
     * until set.
     */
    private int encryptionKeyLength;

    /**
     * Certificate the outgoing content is enveloped for, set by setEncryptMessage.
     */
    private CertificateId recipientCertificateId;

    private CertificateId signingCertificateId;

    /**
     * Set to a clone of rsaEncryption by both setEncryptMessage forms and passed to addRecipient
     * for every recipient.
     */
    private AlgorithmIdentifier keyEncryptionAlgorithm;

    private boolean requiresEncoding;

    /**
     * Certificate id read back from content this message decrypted, as opposed to
     * recipientCertificateId, which is used when encrypting.
     */
    private CertificateId encryptionCertificateId;

    /**
     * The full setEncryptMessage replaces null with SMIME; the two-argument form stores what it is
     * given.
     */
    private EncryptionType encryptionType;

    /**
     * Names accepted by getEncryptionAlgorithmIdentifier; each kw- name maps to the same
     * identifier as its matching -cbc cipher name.
     */
    protected static final String TRIPLEDES_CBC = "tripledes-cbc";

    protected static final String AES128_CBC = "aes128-cbc";

    protected static final String AES192_CBC = "aes192-cbc";

    protected static final String AES256_CBC = "aes256-cbc";

    protected static final String RSA_1_5 = "rsa-1_5";

    protected static final String RSA_OAEP = "rsa-oaep-mgf1p";

    protected static final String KW_TRIPLEDES = "kw-tripledes";

    protected static final String KW_AES128 = "kw-aes128";

    protected static final String KW_AES192 = "kw-aes192";

    protected static final String KW_AES256 = "kw-aes256";

    public AbstractSecureSOAPMessage() {
    }

    public AbstractSecureSOAPMessage(InputStream stream) throws SOAPException {
	super(stream);
    }

    public AbstractSecureSOAPMessage(MimeHeaders headers, InputStream stream)
	    throws SOAPException {
	super(headers, stream);
    }

    /**
     * super(stream) parses the stream before the null check, so a null PSE is rejected only after
     * the input was read.
     */
    public AbstractSecureSOAPMessage(InputStream stream, PSE decryptionPSE)
	    throws SOAPException {
	super(stream);
	if (decryptionPSE == null) {
	    throw new IllegalArgumentException("decryptionPSEId is null");
	} else {
	    pse = decryptionPSE;
	    return;
	}
    }

    public AbstractSecureSOAPMessage(MimeHeaders headers, InputStream stream,
	    PSE decryptionPSE) throws SOAPException {
	super(headers, stream);
	if (decryptionPSE == null) {
	    throw new IllegalArgumentException("decryptionPSEId is null");
	} else {
	    pse = decryptionPSE;
	    return;
	}
    }

    /**
     * No PSE is set here, so one must be supplied before setEncryptMessage or the PSE-less
     * setSignMessage.
     */
    protected AbstractSecureSOAPMessage(SOAPMessage message) {
	super(message);
    }

    /**
     * Checks run in the order algorithm, key length, certificate id, PSE, and the first failure
     * throws. For example, a key length of 0 with a valid algorithm throws the "non-positive
     * encryption key length of 0" message before the certificate id is looked at. Nothing is
     * stored unless all checks pass.
     */
    public void setEncryptMessage(AlgorithmIdentifier encryptionAlg,
	    int keyLength, CertificateId certificateId,
	    EncryptionType encryptionType) {
	if (encryptionAlg == null) {
	    throw new IllegalArgumentException(
		    "Setting null encryption algorithm is not allowed");
	} else if (keyLength <= 0) {
	    throw new IllegalArgumentException(
		    "Setting non-positive encryption key length of "
			    + keyLength + " is not allowed");
	} else if (certificateId == null) {
	    throw new IllegalArgumentException(
		    "Setting null encryption certificate id is not allowed");
	} else if (pse == null) {
	    throw new IllegalArgumentException("PSEId is null");
	} else {
	    encryptionAlgorithm = encryptionAlg;
	    encryptionKeyLength = keyLength;
	    recipientCertificateId = certificateId;
	    keyEncryptionAlgorithm = (AlgorithmIdentifier) AlgorithmIdentifier.rsaEncryption
		    .clone();
	    // The null default must be applied before the debug line, which calls getValue on the
	    // stored type.
	    this.encryptionType = encryptionType == null ? EncryptionType.SMIME
		    : encryptionType;
	    logger.debug("Set encryptionAlgorithm: " + encryptionAlg
		    + "; encryptionKeyLength: " + keyLength
		    + "; recipientCertificateId: " + certificateId
		    + "; keyEncryptionAlgorithm: " + keyEncryptionAlgorithm
		    + "; encryptionType: " + this.encryptionType.getValue());
	    setShouldEncrypt(true);
	    return;
	}
    }

    /**
     * Uses SMIME. Algorithm and key length are not set here, so they keep any earlier values,
     * which are null and zero by default.
     */
    public void setEncryptMessage(CertificateId certificateId) {
	setEncryptMessage(certificateId, EncryptionType.SMIME);
    }

    /**
     * Unlike the full form, a null encryptiontype is stored as is.
     */
    public void setEncryptMessage(CertificateId certificateId,
	    EncryptionType encryptiontype) {
	if (certificateId == null) {
	    throw new IllegalArgumentException(
		    "Setting null encryption certificate id is not allowed");
	}
	if (pse == null) {
	    throw new IllegalArgumentException(
		    "Setting null encryption PSE id is not allowed");
	} else {
	    recipientCertificateId = certificateId;
	    keyEncryptionAlgorithm = (AlgorithmIdentifier) AlgorithmIdentifier.rsaEncryption
		    .clone();
	    logger.debug("Set recipientCertificateId: " + certificateId
		    + "; keyEncryptionAlgorithm: " + keyEncryptionAlgorithm);
	    setShouldEncrypt(true);
	    encryptionType = encryptiontype;
	    return;
	}
    }

    /**
     * setPSE runs first so the PSE check in the two-argument form sees the new PSE; a null PSE is
     * still stored before that check throws.
     */
    public void setSignMessage(PSE pse, CertificateId signingCertId,
	    AlgorithmIdentifier digestAlg) {
	setPSE(pse);
	setSignMessage(signingCertId, digestAlg);
    }

    /**
     * A null signingCertId is accepted; defaultSigningCertificate and defaultSigningKey then fall
     * back to the PSE policy's preferred signing certificate.
     */
    public void setSignMessage(CertificateId signingCertId,
	    AlgorithmIdentifier digestAlg) {
	if (pse == null) {
	    throw new IllegalArgumentException("PSEId is null");
	} else if (digestAlg == null) {
	    throw new IllegalArgumentException(
		    "Setting null signing digest algorithm is not allowed");
	} else {
	    setSigningCertificateId(signingCertId);
	    digestAlgorithm = digestAlg;
	    logger.debug("Signing PseId: " + pse + "; digestAlgorithm: "
		    + digestAlg + "; Signing CertificateId: " + signingCertId);
	    setShouldSign(true);
	    return;
	}
    }

    /**
     * Needs setEncryptMessage to have run, since it reads the stored algorithm, key length,
     * recipient and PSE. The content gets binary transfer encoding before enveloping, and the
     * returned value is the enveloped object, not the content passed in.
     */
    protected MimeContent pkcs7EncryptContent(MimeContent content)
	    throws CertificateManagementException,
	    CertificateValidationException, CrossworksMessageException,
	    IOException, MessagingException {
	content.setContentTransferEncoding("binary");
	logger.debug("Encrypting content: " + content.getClass().getName());
	Pkcs7MimeEnvelopedData encryptedContent = new Pkcs7MimeEnvelopedData();
	encryptedContent.setContentEncryptionAlgorithm(encryptionAlgorithm,
		encryptionKeyLength);
	encryptedContent.setPSE(pse);
	encryptedContent.addRecipient(recipientCertificateId,
		keyEncryptionAlgorithm);
	// When the PSE policy names a preferred encryption certificate, it is added as a second
	// recipient with the same key-encryption algorithm.
	CertificateId prefEncryptCertId = pse.getPolicy()
		.getPreferredEncryptionCertificateId();
	if (prefEncryptCertId != null)
	    encryptedContent.addRecipient(prefEncryptCertId,
		    keyEncryptionAlgorithm);
	content.setAsContent(encryptedContent);
	setWasEncrypted(true);
	logger.debug("Encrypted content: " + content.getClass().getName());
	return encryptedContent;
    }

    /**
     * errorMessage is reset before each step so the thrown exception names the step that failed.
     * GeneralSecurityException becomes SOAPMessageDecryptionException and any other exception
     * becomes SOAPMessageSecurityException. The PSE is optional here, unlike in decryptPayload.
     */
    protected void decryptMessage(Pkcs7MimeEnvelopedData encryptedContent)
	    throws SOAPMessageDecryptionException,
	    SOAPMessageSecurityException {
	String errorMessage = null;
	MimeContent mimeContent;
	try {
	    errorMessage = "Unable to set PSE for content decryption";
	    if (pse != null)
		encryptedContent.setPSE(pse);
	    errorMessage = "Unable to decrypt content";
	    // Decryption runs before attachments and MIME headers are cleared, so a failed decryption
	    // leaves the message parts in place. The decrypted content is then handed to
	    // parseMimeMultipartRelated to rebuild the message.
	    Object decryptedContent = encryptedContent.getContent();
	    removeAllAttachments();
	    getMimeHeaders().removeAllHeaders();
	    mimeContent = getMimeContent(decryptedContent);
	    parseMimeMultipartRelated(mimeContent);
	    setWasEncrypted(true);
	    setEncryptionCertificateId(encryptedContent
		    .getEncryptionCertificateId());
	    setEncryptionAlgorithm(encryptedContent
		    .getContentEncryptionAlgorithm());
	} catch (GeneralSecurityException generalsecurityexception) {
	    logger.error(errorMessage, generalsecurityexception);
	    throw new SOAPMessageDecryptionException(errorMessage,
		    generalsecurityexception);
	} catch (Exception generalExceptionce) {
	    logger.error(errorMessage, generalExceptionce);
	    throw new SOAPMessageSecurityException(errorMessage,
		    generalExceptionce);
	}
	// The certificate id is read again and stored directly; a CertStoreException here becomes
	// SOAPMessageSecurityException rather than a decryption exception.
	try {
	    errorMessage = "Unable to get encryption certificate id from encrypted content";
	    encryptionCertificateId = encryptedContent
		    .getEncryptionCertificateId();
	} catch (CertStoreException certstoreexception) {
	    logger.error(errorMessage, certstoreexception);
	    throw new SOAPMessageSecurityException(errorMessage,
		    certstoreexception);
	}
    }

    /**
     * Decrypts one attachment in place. Only that part's content is replaced, and other
     * attachments and headers are left untouched.
     */
    protected void decryptPayload(AttachmentPartImpl payload,
	    Pkcs7MimeEnvelopedData encryptedPayload)
	    throws SOAPMessageDecryptionException,
	    SOAPMessageSecurityException {
	String errorMessage = null;
	MimeContent mimeContent;
	try {
	    errorMessage = "Unable to set PSE for content decryption.";
	    // The PSE is required here, so decrypting a payload without one fails with this message.
	    if (pse == null) {
		throw new SOAPMessageSecurityException(errorMessage + " PSE = "
			+ pse);
	    }
	    encryptedPayload.setPSE(pse);
	    errorMessage = "Unable to decrypt content";
	    Object decryptedPayload = encryptedPayload.getContent();
	    mimeContent = getMimeContent(decryptedPayload);
	    payload.setContent(mimeContent);
	    setWasEncrypted(true);
	    setEncryptionCertificateId(encryptedPayload
		    .getEncryptionCertificateId());
	    setEncryptionAlgorithm(encryptedPayload
		    .getContentEncryptionAlgorithm());
	} catch (GeneralSecurityException generalsecurityexception) {
	    logger.error(errorMessage, generalsecurityexception);
	    throw new SOAPMessageDecryptionException(errorMessage,
		    generalsecurityexception);
	} catch (Exception generalExceptionce) {
	    logger.error(errorMessage, generalExceptionce);
	    throw new SOAPMessageSecurityException(errorMessage,
		    generalExceptionce);
	}
	try {
	    errorMessage = "Unable to get encryption certificate id from encrypted content";
	    encryptionCertificateId = encryptedPayload
		    .getEncryptionCertificateId();
	} catch (CertStoreException certstoreexception) {
	    logger.error(errorMessage, certstoreexception);
	    throw new SOAPMessageSecurityException(errorMessage,
		    certstoreexception);
	}
    }

    protected abstract Collection getPartnerCertificates()
	    throws SecureSOAPMessageException;

    protected abstract void signContent() throws SecureSOAPMessageException;

    public abstract VerifiedSignatureResults verifySignature(
	    PSE pse) throws SecureSOAPMessageException,
	    SOAPMessageNotSignedException;

    public abstract VerifiedSignatureResults verifySignature()
	    throws SecureSOAPMessageException,
	    SOAPMessageNotSignedException;

    /**
     * The default is stored, so defaultDigestAlgorithm is consulted only once; later changes to
     * that default do not reach this message.
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
	if (digestAlgorithm == null)
	    digestAlgorithm = defaultDigestAlgorithm();
	return digestAlgorithm;
    }

    public PSE getPSE() {
	return pse;
    }

    public void setPSE(PSE pse) {
	this.pse = pse;
    }

    public AlgorithmIdentifier getEncryptionAlgorithm() {
	return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(AlgorithmIdentifier encryptionAlg) {
	encryptionAlgorithm = encryptionAlg;
    }

    public int getEncryptionKeyLength() {
	return encryptionKeyLength;
    }

    public void setEncryptionKeyLength(int encryptionKeyLength) {
	this.encryptionKeyLength = encryptionKeyLength;
    }

    public CertificateId getRecipientCertificateId() {
	return recipientCertificateId;
    }

    public CertificateId getEncryptionCertificateId() {
	return encryptionCertificateId;
    }

    /**
     * The isDebugEnabled guard avoids building the log string when debug output is off.
     */
    public void setEncryptionCertificateId(CertificateId certificateId) {
	if (logger.isDebugEnabled())
	    logger.debug("Setting Encryption CertificateId: "
		    + (certificateId != null ? certificateId.toString()
			    : null));
	encryptionCertificateId = certificateId;
    }

    public CertificateId getSigningCertificateId() {
	return signingCertificateId;
    }

    public void setSigningCertificateId(CertificateId certificateId) {
	if (logger.isDebugEnabled())
	    logger.debug("Setting Signing CertificateId: "
		    + (certificateId != null ? certificateId.toString()
			    : null));
	signingCertificateId = certificateId;
    }

    public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
	return keyEncryptionAlgorithm;
    }

    public void setKeyEncryptionAlgorithm(
	    AlgorithmIdentifier keyEncryptionAlgorithm) {
	this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }

    /**
     * Replaces both lists with new empty ones, dropping any certificates or CRLs added earlier.
     */
    protected void initialize() {
	certificates = new ArrayList();
	crls = new ArrayList();
    }

    protected boolean isCertificatesEmpty() {
	return certificates.isEmpty();
    }

    protected boolean isCrlsEmpty() {
	return crls.isEmpty();
    }

    /**
     * Used when no digest algorithm is given, both by getDigestAlgorithm and by
     * setDigestAlgorithm(null).
     */
    protected AlgorithmIdentifier defaultDigestAlgorithm() {
	return AlgorithmIdentifier.md5;
    }

    /**
     * A null signing id is replaced by the policy's preferred one and kept in the field. Every
     * failure comes out as SecureSOAPMessageException, including a null PSE or a certificate
     * without a private key.
     */
    protected X509Certificate defaultSigningCertificate()
	    throws SecureSOAPMessageException {
	try {
	    if (signingCertificateId == null)
		signingCertificateId = defaultSigningCertificateId();
	    PersonalX509Certificate pcert = getPSE().getPersonalCertificate(
		    signingCertificateId);
	    if (pcert == null)
		throw new CrossworksMessageException(
			"No private key associated with CertificateId "
				+ signingCertificateId);
	    return pcert.getCertificate();
	} catch (Exception ex) {
	    throw new SecureSOAPMessageException(
		    "defaultSigningCertificate caught Exception", ex);
	}
    }

    protected CertificateId defaultSigningCertificateId()
	    throws CertificateManagementException {
	return pse.getPolicy().getPreferredSigningCertificateId();
    }

    /**
     * Unlike defaultSigningCertificate, this uses the preferred id without storing it in
     * signingCertificateId.
     */
    protected PrivateKey defaultSigningKey() throws KeyStoreException,
    CertificateManagementException, SecureSOAPMessageException {
	if (pse == null)
	    throw new SecureSOAPMessageException("No signing PSEId specified");
	CertificateId preferredCertificateId = signingCertificateId == null ? pse
		.getPolicy()
		.getPreferredSigningCertificateId()
		: signingCertificateId;
		return pse.getPrivateKey(preferredCertificateId);
    }

    public void addCrl(X509CRL crl) {
	crls.add(crl);
    }

    /**
     * Returns null, not an empty array, when there are no CRLs. The one-slot array is filled
     * directly for a single CRL; for more, toArray allocates a larger one.
     */
    public X509CRL[] getCrls() {
	if (!isCrlsEmpty())
	    return (X509CRL[]) crls.toArray(new X509CRL[1]);
	else
	    return null;
    }

    /**
     * The list is a new ArrayList, so later writes to crlList do not change it. Null gives an
     * empty list, which also readies crls without initialize.
     */
    public void setCrls(X509CRL[] crlList) {
	if (crlList != null)
	    crls = new ArrayList(Arrays.asList(crlList));
	else
	    crls = new ArrayList();
    }

    protected CertificatePathValidator defaultCertPathValidator()
	    throws CrossworksMessageException,
	    CertificateManagementException, SecureSOAPMessageException {
	if (pse == null)
	    throw new CrossworksMessageException(
		    "No PSEId specified to set trusted certificates in default certificate path validator");
	else
	    return pse.getCertificatePathValidator();
    }

    protected abstract void preWriteTo() throws SecureSOAPMessageException;

    public abstract byte[] getDigest();

    protected abstract ObjectID expectedContentType();

    /**
     * Comes from the Crossworks singleton, not from this message's PSE.
     */
    public CertificateStore getCertificateStore() {
	return Crossworks.getInstance().getCertificateStore();
    }

    /**
     * Null means the default from defaultDigestAlgorithm.
     */
    public void setDigestAlgorithm(AlgorithmIdentifier algid)
	    throws NoSuchAlgorithmException {
	if (algid == null)
	    algid = defaultDigestAlgorithm();
	digestAlgorithm = algid;
    }

    protected void setEncryptionType(EncryptionType encryptionType) {
	this.encryptionType = encryptionType;
    }

    protected EncryptionType getEncryptionType() {
	return encryptionType;
    }

    protected void setShouldEncrypt(boolean shouldEncrypt) {
	this.shouldEncrypt = shouldEncrypt;
	logger.debug("Set shouldEncrypt: " + shouldEncrypt);
    }

    protected boolean shouldEncrypt() {
	return shouldEncrypt;
    }

    protected void setShouldSign(boolean shouldSign) {
	this.shouldSign = shouldSign;
	logger.debug("Set shouldSign: " + shouldSign);
    }

    protected boolean shouldSign() {
	return shouldSign;
    }

    protected void setWasEncrypted(boolean wasEncrypted) {
	this.wasEncrypted = wasEncrypted;
	logger.debug("Set setWasEncrypted: " + wasEncrypted);
    }

    public boolean wasEncrypted() {
	return wasEncrypted;
    }

    protected void setWasSigned(boolean wasSigned) {
	this.wasSigned = wasSigned;
	logger.debug("Set setWasSigned: " + wasSigned);
    }

    public boolean wasSigned() {
	return wasSigned;
    }

    protected void setEncodeMessage(boolean encodeMessage) {
	requiresEncoding = encodeMessage;
	logger.debug("Set encodeMessage: " + encodeMessage);
    }

    protected boolean encodeMessage() {
	return requiresEncoding;
    }

    /**
     * Creates the part through createMimeBodyPart, so subclasses can choose the part type. It then
     * sets the Content-ID, lets content fill the part and appends it to parentPart.
     */
    protected void addContentToMultipart(MimeContent content,
	    String contentID, MimeMultipartRelated parentPart)
    throws MessagingException {
	MimeBodyPart thePart = createMimeBodyPart();
	thePart.setContentID(contentID);
	content.setAsContent(thePart);
	parentPart.addBodyPart(thePart);
    }

    protected MimeBodyPart createMimeBodyPart() {
	return new StreamingMimeBodyPart();
    }

    /**
     * Matching is exact and case-sensitive, and null, blank or unknown names return null. For
     * example, "kw-aes192" and "aes192-cbc" both give aes192_CBC, and "rsa-oaep-mgf1p" gives rsa.
     */
    protected AlgorithmIdentifier getEncryptionAlgorithmIdentifier(
	    String algorithm) {
	if (StringUtil.isNullEmptyOrBlank(algorithm))
	    return null;
	if (algorithm.equals(TRIPLEDES_CBC))
	    return AlgorithmIdentifier.des_EDE3_CBC;
	if (algorithm.equals(AES128_CBC))
	    return AlgorithmIdentifier.aes128_CBC;
	if (algorithm.equals(AES192_CBC))
	    return AlgorithmIdentifier.aes192_CBC;
	if (algorithm.equals(AES256_CBC))
	    return AlgorithmIdentifier.aes256_CBC;
	if (algorithm.equals(RSA_1_5))
	    return AlgorithmIdentifier.rsaEncryption;
	if (algorithm.equals(RSA_OAEP))
	    return AlgorithmIdentifier.rsa;
	if (algorithm.equals(KW_TRIPLEDES))
	    return AlgorithmIdentifier.des_EDE3_CBC;
	if (algorithm.equals(KW_AES128))
	    return AlgorithmIdentifier.aes128_CBC;
	if (algorithm.equals(KW_AES192))
	    return AlgorithmIdentifier.aes192_CBC;
	if (algorithm.equals(KW_AES256))
	    return AlgorithmIdentifier.aes256_CBC;
	else
	    return null;
    }

    /**
     * Returns bits: des_EDE3_CBC gives 168 and aes192_CBC gives 192. rc2_CBC, rc4 and any other
     * identifier all give 1.
     */
    protected int getEncryptionKeyLength(AlgorithmIdentifier algorithm) {
	if (AlgorithmIdentifier.des_CBC.equals(algorithm))
	    return 56;
	if (AlgorithmIdentifier.des_EDE3_CBC.equals(algorithm))
	    return 168;
	if (AlgorithmIdentifier.aes128_CBC.equals(algorithm))
	    return 128;
	if (AlgorithmIdentifier.aes192_CBC.equals(algorithm))
	    return 192;
	if (AlgorithmIdentifier.aes256_CBC.equals(algorithm))
	    return 256;
	if (AlgorithmIdentifier.rc2_CBC.equals(algorithm))
	    return 1;
	if (AlgorithmIdentifier.rc4.equals(algorithm))
	    return 1;
	else
	    return 1;
    }
}
