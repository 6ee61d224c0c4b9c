package com.elronor.smimemsg;

import com.elronor.collaboration.CompressionType;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.digester.MessageDigestProvider;
import com.elronor.packager.mime.CycloneInternetAddress;
import com.elronor.packager.mime.MimeSinglePartContent;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.smimemsg.exception.SmimeMessageDecompressionException;
import com.elronor.smimemsg.exception.SmimeMessageDecryptionException;
import com.elronor.smimemsg.exception.SmimeMessageEncryptionCertificateValidationException;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.smimemsg.exception.SmimeMessageSecurityException;
import com.elronor.smimemsg.exception.SmimeMessageSignatureVerificationException;
import com.elronor.smimemsg.exception.SmimeMessageSigningCertificateValidationException;
import com.elronor.smimemsg.exception.SmimeMessageVerificationCertificateValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetHeaders;

import org.apache.log4j.Logger;

/**
 * <p>A {@code SmimeMessage} is a representation of an electronic message
 * transported via S/MIME. An S/MIME message can be composed of any mixture of
 * plain text, styled text, and attached documents. The S/MIME message also
 * encapsulates protocol information such as addressing.</p>
 *
 * <p>In order to fully populate an {@code SmimeMessage} object from a message
 * source (automatically decrypting or verifying the digital signature if
 * necessary), use the {@link #setMessageSource(InputStream) setMessageSource}
 * and {@link #unpackage(PSEId) unpackage} methods.</p>
 *
 * <p>In order to create and populate an {@code SmimeMessage} object to be sent
 * out, use the {@link #setHeader(String,String) setHeader},
 * {@link #setPayloads(DocumentContent[]) setPayloads} methods to build up the
 * message. Additionally, if the {@code SmimeMessage} is to be encrypted or
 * digitally signed, use the {@link #encryptMessage(AlgorithmIdentifier,int,CertificateId,PSEId) encryptMessage}
 * and {@link #signMessage(PSEId, AlgorithmIdentifier) signMessage} methods,
 * respectively. Finally, use {@link #writeTo(OutputStream) writeTo} to output
 * the fully processed {@code SmimeMessage} (as a MIME message) to an
 * {@code OutputStream}.
 *
 * <p>{@code SmimeMessage} is an abstract base class and cannot be instantiated.
 * To work with a concrete implementation of {@code SmimeMessage}, instantiate
 * a derived, protocol-specific implementation of {@code SmimeMessage}.</p>
 */

public abstract class SmimeMessage {
    private final static Logger logger = Logger.getLogger("com.elronor.smimemsg.SmimeMessage");

    private AlgorithmIdentifier micAlgorithm;
    private MessageDigestProvider micProvider;
    private byte[] mic;
    /**
     * Defaults to NONE. setCompressionType rejects null, and unpackage replaces the value with the
     * compression found in the received message.
     */
    private CompressionType compressionType = CompressionType.NONE;

    //  Signing parameters
    private AlgorithmIdentifier digestAlgorithm;
    private PSEId signingPseId;
    private CertificateId signingCertificateId;
    private boolean shouldSign = false;

    //  Encryption parameters
    private AlgorithmIdentifier encryptionAlgorithm;
    private int encryptionKeyLength;
    private CertificateId recipientCertificateId;
    private AlgorithmIdentifier keyEncryptionAlgorithm;
    private PSEId encryptionPseId;
    private boolean shouldEncrypt = false;

    private MetadataEventContent metadataEventContent;
    private InternetHeaders headers = new InternetHeaders();
    private String[] headerIgnoreList;
    /**
     * Starts empty, so getPayloads has an array to return before any payloads are set or
     * unpackaged.
     */
    private DocumentContent[] payloads = new DocumentContent[0];

    private SmimeMessageException disposition;
    private SmimeMessageUnpackager unpackager;
    private SmimeReceiptRequest receiptRequest;
    private SmimeReceipt receipt;
    private boolean isAttachmentsOnly;

    // Timestamp of the last write or parse of this message.
    private String whenProcessed;

    /**
     * Create an S/MIME timestamp.
     */

    static public String now() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // pattern gives a weekday name, two-digit day, month name, four-digit year, 24-hour time
        // and zone name. Day and month names are English, as RFC 2822 requires.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        // Formatting in GMT makes the zone part read "GMT" whatever the server's local time zone
        // is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date());
    }

     /**
     * <p>Set all parameters required for S/MIME encryption. This method will
     * enable encryption for an S/MIME message. A call to
     * {@link #shouldEncrypt() shouldEncrypt} following this call would return
     * {@code true}, and a call to {@link #writeTo(OutputStream) writeTo} would
     * result in an encrypted S/MIME message being written to the
     * {@code OutputStream}.</p>
     *
     * @param encryptionAlgorithm the content encryption algorithm to use when
     *        encrypting the S/MIME message; must not be {@code null}
     * @param encryptionKeyLength the content encryption key length, in bits;
     *        the value must be positive
     * @param recipientCertificateId the CertificateId of the recipient's
     *        certificate; must not be {@code null}
     * @param pseId the PSEId to use for encryption; must not be {@code null}
     */

    public void encryptMessage(AlgorithmIdentifier encryptionAlgorithm,
                               int encryptionKeyLength,
                               CertificateId recipientCertificateId,
                               PSEId pseId) {
        if (encryptionAlgorithm == null) {
            throw new IllegalArgumentException(
                "Setting null encryption algorithm is not allowed");
        }

        // Zero and negative lengths are rejected; no upper bound is checked here.
        if (encryptionKeyLength <= 0) {
            throw new IllegalArgumentException(
                "Setting non-positive encryption key length of " + encryptionKeyLength +
                " is not allowed");
        }

        if (recipientCertificateId == null) {
            throw new IllegalArgumentException(
                "Setting null encryption certificate id is not allowed");
        }

        if (pseId == null) {
            throw new IllegalArgumentException(
                "Setting null encryption PSE id is not allowed");
        }

        // Fields are assigned only after every argument has passed its check. A rejected call
        // therefore leaves earlier encryption settings and the shouldEncrypt flag unchanged.
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.encryptionKeyLength = encryptionKeyLength;
        this.recipientCertificateId = recipientCertificateId;
        // Key encryption is always RSA. A clone is stored so this message does not hold the shared
        // constant itself.
        this.keyEncryptionAlgorithm = (AlgorithmIdentifier)AlgorithmIdentifier.rsaEncryption.clone();
        this.encryptionPseId = pseId;

        if (logger.isDebugEnabled()) {
            logger.debug("Set encryptionAlgorithm=" + encryptionAlgorithm +
                "; encryptionKeyLength=" + encryptionKeyLength +
                "; recipientCertificateId=" + recipientCertificateId +
                "; keyEncryptionAlgorithm=" + keyEncryptionAlgorithm +
                "; encryptionPseId=" + encryptionPseId);
        }

        setShouldEncrypt(true);
    }

    /**
     * <p>Set parameters required for S/MIME digital signature. This method will
     * enable a digital signature for this S/MIME message. A call to
     * {@link #shouldSign() shouldSign} following this call would return
     * {@code true}, and a call to {@link #writeTo(OutputStream) writeTo} would
     * result in a digitally signed S/MIME message being written to the
     * {@code OutputStream}.</p>
     *
     * @param pseId the PSEId of the private key to use for the signature; must
     *        not be {@code null}
     * @param digestAlgorithm the algorithm to use for the signature; must not
     *        be {@code null}
     */

    public void signMessage(PSEId pseId, AlgorithmIdentifier digestAlgorithm) {
        // A null CertificateId means no verification certificate is named. Only the PSEId and the
        // digest algorithm are required.
        signMessage(pseId, null, digestAlgorithm);
    }

    /**
     * Set parameters required for S/MIME digital signature. This method will
     * enable a digital signature for this S/MIME message. A call to
     * <code>shouldSign()</code> following this call would return
     * <code>true</code>, and a call to <code>writeTo(OutputStream)</code> would
     * result in a digitally signed S/MIME message being written to the
     * OutputStream.
     *
     * @param pseId the key id of the private key to use for the signature.
     * @param certificateId the cert id of the certificate specifying public key
     *        to use for verifying the signature.
     * @param digestAlgorithm the algorithm to use for the signature.
     */

    public void signMessage(PSEId pseId, CertificateId certificateId, AlgorithmIdentifier digestAlgorithm) {
        if (pseId == null) {
            throw new IllegalArgumentException(
                    "Setting null signing PSE id is not allowed");
        }

        if (digestAlgorithm == null) {
            throw new IllegalArgumentException(
                    "Setting null signing digest algorithm is not allowed");
        }

        this.signingPseId = pseId;
        // certificateId is not checked and may be null, unlike pseId and digestAlgorithm.
        this.signingCertificateId = certificateId;
        this.digestAlgorithm = digestAlgorithm;

        if (logger.isDebugEnabled()) {
            logger.debug("Set signingPseId=" + signingPseId +
                    "; signingCertificateId=" + signingCertificateId +
                    "; digestAlgorithm=" + digestAlgorithm);
        }

        // As with encryption, the flag is set only after all arguments have been accepted.
        setShouldSign(true);
    }

    /**
     * Return the algorithm used to generate a digest for the digital
     * signature. This is set by <b>signMessage()</b> or extracted from the
     * message by the <b>unpackage()</b> method.
     */

    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * This is only used by the unpackage(). It should override any previously
     * configured signingDigestAlgorithm, because it comes directly from the
     * message itself.
     */

    protected void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * Fetch the PSEId that was to be used when signing this message.
     *
     * @return the PSEId of the private key used for signing this message.
     */

    public PSEId getSigningPseId() {
        return this.signingPseId;
    }

    /**
     * Fetch the CertificateId that was to be used when signing this message.
     *
     * @return The CertificateId of the verification certificate.
     */

    public CertificateId getSigningCertificateId() {
        return this.signingCertificateId;
    }

    /**
     * @see #getSigningCertificateId()
     */

    protected void setSigningCertificateId(CertificateId signingCertificateId) {
        this.signingCertificateId = signingCertificateId;
    }

    /**
     * Get the algorithm specified by the sender to be used to encrypt the
     *  contents of the message.
     */

    public AlgorithmIdentifier getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * This is only used by the unpackage(). It should override any previously
     * configured encryptionAlgorithm, because it comes directly from the
     * message itself.
     */

    protected void setEncryptionAlgorithm(AlgorithmIdentifier encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    /**
     * Returns the size of the encryption key used to process the S/MIME message.
     */

    public int getEncryptionKeyLength() {
        return encryptionKeyLength;
    }

    /**
     * This is only used by the unpackage(). It should override any previously
     * encryptionKeyLength, because it comes directly from the message itself.
     */

    protected void setEncryptionKeyLength(int encryptionKeyLength) {
        this.encryptionKeyLength = encryptionKeyLength;
    }

    /**
     * For unpackaged messages, this will return the certificate id of the
     * recipient certificate used to decrypt the message. For packaged
     * messages it will return an id of the certificate used to encrypt
     * the EDIINT message.
     */

    public CertificateId getRecipientCertificateId() {
        return recipientCertificateId;
    }

    /**
     * @see #getRecipientCertificateId()
     */

    protected void setRecipientCertificateId(CertificateId recipientCertificateId) {
        this.recipientCertificateId = recipientCertificateId;
    }

    /**
     * Identifies the algorithm used to encrypt the content encryption key.
     */

    public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    /**
     * Fetch the PSEId set for encrypting this message via
     * {@link #encryptMessage(AlgorithmIdentifier,int,CertificateId,PSEId) encryptMessage}.
     */

    public PSEId getEncryptionPseId() {
        return encryptionPseId;
    }

    /**
     * Retrieves the SmimeReceipt contained in this message, if applicable.
     *
     * @return an SmimeReceipt object
     */

    public SmimeReceipt getSmimeReceipt() {
        return receipt;
    }

    /**
     * This simple test indicates if this message is actually a receipt.
     */

    public boolean isReceipt() {
        // A message counts as a receipt only while a receipt object is held, for example one set
        // through setReceipt.
        return (receipt != null);
    }

    /**
     * Retrieves the SmimeReceiptRequest contained with this
     * SmimeMessage, if applicable.
     *
     * @return an SmimeReceiptRequest object
     */

    public SmimeReceiptRequest getSmimeReceiptRequest() {
        return receiptRequest;
    }

    protected void setShouldEncrypt(boolean shouldEncrypt) {
        this.shouldEncrypt = shouldEncrypt;

        if (logger.isDebugEnabled()) {
            logger.debug("Set shouldEncrypt: " + shouldEncrypt);
        }
    }

    /**
     * If this SMIME message is to be encrypted (has encryption information
     * specified) then <code>true</code> is returned. Otherwise,
     * <code>false</code> is returned. This method really only indicates that
     * the original message was to be encrypted.
     */

    public boolean shouldEncrypt() {
        return this.shouldEncrypt;
    }

    protected void setShouldSign(boolean shouldSign) {
        this.shouldSign = shouldSign;

        if (logger.isDebugEnabled()) {
            logger.debug("Set shouldSign: " + shouldSign);
        }
    }

    /**
     * If this message is expected to be digitally signed (has signing
     * information set) this will return <code>true</code>. Otherwise, it
     * will return <code>false</code> indicating that the message is not to be
     * signed. This method really indicates if the original message had been
     * signed rather than indicating whether the outbound/received message
     * contains the configured digital signature.
     */

    public boolean shouldSign() {
        return this.shouldSign;
    }

    /**
     * <p>Sets the type of compression to apply to this S/MIME message.</p>
     *
     * @param compressionType the type of compression requested for the S/MIME
     *        message; must not be NULL
     *
     * @see com.elronor.collaboration.CompressionType
     */

    public void setCompressionType(CompressionType compressionType) {
        if (compressionType == null) {
            throw new IllegalArgumentException("Compression type must not be NULL");
        }

        this.compressionType = compressionType;
    }

    /**
     * Returns the type of compression applied (or requested) for this S/MIME
     * message.
     */

    public CompressionType getCompressionType() {
        return this.compressionType;
    }

    /**
     * Package the S/MIME message and write it to an OutputStream.
     *
     * @param outputStream the OutputStream to which this request will be
     *        written
     */

    public void writeTo(OutputStream outputStream) throws SmimeMessageGeneralException, SmimeMessageSecurityException, SmimeMessageEncryptionCertificateValidationException, SmimeMessageSigningCertificateValidationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Writing EDIINT message to output stream");
        }

        // Record the processing time.
        this.whenProcessed = SmimeMessage.now();

        // MIME and I/O exceptions are wrapped into an
        // SmimeMessageGeneralException.
        String errorMessage = null;

        // errorMessage is reassigned before each step, so the catch blocks below report the step
        // that failed. The processing time has already been recorded, even when packaging then
        // fails.
        try {
            publishEvent(EventType.Messaging_Packaging_PackageInitiated);
            errorMessage = "Unable to build MIME representation of " + getProtocol() + " message";
            StreamingMimeMessage mimeMessage = buildMimeMessage();

            // Write the message with a content length.
            errorMessage = "Unable to write packaged " + getProtocol() + " message to output stream";
            // The ignore list from getHeaderIgnoreList goes to the writer as is, and may be null.
            // The folding choice comes from doNotFoldHeaders.
            mimeMessage.writeWithContentLengthTo(outputStream, getHeaderIgnoreList(), doNotFoldHeaders());

            // Take the headers after writing, in case writing has updated them.
            errorMessage = "Unable to get header information from packaged " + getProtocol() + " message";
            // This replaces this message's headers with those of the packaged MIME message, so
            // getHeaders afterwards reflects what was written.
            setHeaders(mimeMessage.getHeaders());

            // Record the MIC algorithm and value.
            errorMessage = "Unable to get MIC information from packaged " + getProtocol() + " message";
            // micProvider is the one buildMimeMessage took from the packager. The MIC is read only
            // after the message has been written.
            this.micAlgorithm = micProvider.getDigestAlgorithm();
            this.mic = micProvider.getDigest();
            // The completion event is published only when every step above succeeded; any failure
            // leaves just the initiated event.
            publishEvent(EventType.Messaging_Packaging_PackageCompleted);
        } catch (MessagingException me) {
            // Only MessagingException and IOException are wrapped in SmimeMessageGeneralException.
            // The security and certificate validation exceptions declared by buildMimeMessage pass
            // through unwrapped.
            logger.error(errorMessage, me);
            throw new SmimeMessageGeneralException(errorMessage, me);
        } catch (IOException ioe) {
            logger.error(errorMessage, ioe);
            throw new SmimeMessageGeneralException(errorMessage, ioe);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Wrote " + getProtocol() + " message to output stream");
        }
    }

    /**
     * <p>Set the MetadataEventContent to be attached to any events published
     * by this SmimeMessage.</p>
     *
     * <p>If this method is not called, the <code>Event</code> may not
     * produce the desired event metadata.</p>
     */

    public void setMetadataEventContent(MetadataEventContent metadataEventContent) {
        this.metadataEventContent = metadataEventContent;
    }

    /**
     * Get the MetadataEventContent associated with this SmimeMessage
     */

    public MetadataEventContent getMetadataEventContent() {
        return metadataEventContent;
    }

    /**
     * <p>Get the <code>InternetHeaders</code> associated with this message.
     * These headers will only be populated if the
     * <code>setMessageSource(InputStream)</code> or <code>writeTo</code>
     * methods are called first, which parse or write the message,
     * respectively.</p>
     *
     * <p>To set headers on an outgoing message, use the
     * <code>setHeader(String,String)</code> method. (This method is preferred
     * over using this method to work with headers directly.)</p>
     */

    public InternetHeaders getHeaders() {
        return headers;
    }

    /**
     * Set the InternetHeaders associated with this SmimeMessage. Typically
     * these will be the headers of the message last unpackaged.
     */

    public void setHeaders(InternetHeaders headers) {
        // This replaces the whole header set; later setHeader calls write into the object passed
        // here.
        this.headers = headers;
    }

    /**
     * Set the array of document content associated with this message. These
     * will typically be plain text or document attachments.
     */

    public void setPayloads(DocumentContent[] payloads) {
        if (payloads == null) {
            throw new IllegalArgumentException("Setting null payloads is not allowed");
        }

        // The array is kept as given, not copied. An empty array is accepted.
        this.payloads = payloads;
    }

    /**
     * Get the array of document contents associated with this message.
     */

    public DocumentContent[] getPayloads() {
        return payloads;
    }

    public String[] getHeaderIgnoreList() {
        return headerIgnoreList;
    }

    public void setHeaderIgnoreList(String[] headerIgnoreList) {
        this.headerIgnoreList = headerIgnoreList;
    }

    /**
     * <p>Set the InputStream of the S/MIME message to process. This creates
     * the unpackager and reads the headers and any receipt request of the
     * message.</p>
     *
     * <p>This method does <u>not</u> decrypt or verify the message; use
     * <code>unpackage()</code> for that.</p>
     *
     * @param messageSource the InputStream supplying the S/MIME message
     */

    public void setMessageSource(InputStream messageSource) throws SmimeMessageGeneralException, SmimeMessageException {
        // Save out the when processed stamp.
        this.whenProcessed = SmimeMessage.now();

        // Subclasses with different packaging technologies will need
        // to create different unpackagers.
        this.unpackager = createUnpackager(messageSource, getMetadataEventContent());

        // Take the headers from the unpackager.
        setHeaders(this.unpackager.getHeaders());

        // Read any receipt request from the message.
        getUnpackagedReceiptRequest();

        // After all other parameters have been set, check for an exception.
        unpackager.throwSavedException();
    }

    // ---------------------------------------------------------------
    //  Methods for fully parsing and processing a MIME message
    //  (automatically decrypting or verifying digital signature as
    //  required)
    // ---------------------------------------------------------------

    /**
     * <p>Fully parse, then optionally decrypt and verify the digital signature
     * for this S/MIME message. The S/MIME message should have been previously
     * set via the {@link #setMessageSource(InputStream) setMessageSource}
     * method.</p>
     *
     * <p>Any error during unpackaging is available through
     * {@link #getDisposition() getDisposition}.</p>
     */

    public void unpackage() throws SmimeMessageGeneralException, SmimeMessageVerificationCertificateValidationException, SmimeMessageDecompressionException, SmimeMessageDecryptionException, SmimeMessageSecurityException, SmimeMessageSignatureVerificationException, SmimeMessageException {
        // A null PSEId is passed through to the unpackager. Failures caught as
        // SmimeMessageException by the one-argument form are reported through getDisposition.
        unpackage(null);
    }

    /**
     * <p>Fully parse, then optionally decrypt and verify the digital signature
     * for this S/MIME message. The S/MIME message should have been previously
     * set via the {@link #setMessageSource(InputStream) setMessageSource}
     * method.</p>
     *
     * @param pseId the PSEId to use when unpackaging
     * @param isAttachmentsOnly true if only the attachments are to be
     *        processed/used and that these should be processed without
     *        updating the MIME/S/MIME Headers
     */

    public void unpackage(PSEId pseId, boolean isAttachmentsOnly) {
        // The flag is kept on the instance. It also applies to later calls of unpackage(PSEId) and
        // unpackage() until it is set again, and it starts out false.
        this.isAttachmentsOnly = isAttachmentsOnly;
        unpackage(pseId);
    }

    /**
     * <p>Fully parse, then optionally decrypt and verify the digital signature
     * for this S/MIME message. The S/MIME message should have been previously
     * set via the {@link #setMessageSource(InputStream) setMessageSource}
     * method.</p>
     *
     * <p>Any error during unpackaging is available through
     * {@link #getDisposition() getDisposition}.</p>
     *
     * @param pseId the PSEId to use when unpackaging
     */

    public void unpackage(PSEId pseId) {
        try {
            // It's conceivable that we don't have a source InputStream
            // here. This generally should be an early class configuration issue.
            if (this.unpackager == null) {
                throw new SmimeMessageGeneralException("Unable to unpackage EDIINT message without a source InputStream");
            }

            // Perform the unpackaging.
            this.unpackager.unpackage(pseId, isAttachmentsOnly);
            // Everything the unpackager recovered is copied here before throwSavedException runs.
            // A failure it saved therefore still leaves the payloads, MIC, compression type,
            // signing and encryption details available to a caller that reads getDisposition.
            // These values replace anything set earlier through signMessage, encryptMessage,
            // setCompressionType or setMicAlgorithm.
            this.payloads = unpackager.getPayloads();
            this.micProvider = unpackager.getMicProvider();
            this.micAlgorithm = micProvider.getDigestAlgorithm();
            this.mic = micProvider.getDigest();
            this.compressionType = unpackager.getCompressionType();
            // From here on, shouldSign and shouldEncrypt describe the received message rather than
            // an outbound request.
            setShouldSign(unpackager.wasSigned());
            setDigestAlgorithm(unpackager.getSignatureDigestAlgorithm());
            setSigningCertificateId(unpackager.getVerificationCertificateId());
            setShouldEncrypt(unpackager.wasEncrypted());
            setRecipientCertificateId(unpackager.getEncryptionCertificateId());
            setEncryptionAlgorithm(unpackager.getContentEncryptionAlgorithm());
            setEncryptionKeyLength(unpackager.getContentEncryptionKeyLength());
            getUnpackagedReceipt();

            // This will throw an exception, but only after all
            // other instance variables have been set.
            unpackager.throwSavedException();
        } catch (SmimeMessageException ame) {
            // Unpackaging failures are stored rather than thrown, so callers check getDisposition
            // afterwards. The field is only ever assigned here, so a later successful call does
            // not clear an earlier disposition.
            this.disposition = ame;
        }
    }

    // ---------------------------------------------------------------
    //  Convenience methods for working with SmimeMessage parameters
    // ---------------------------------------------------------------

    /**
     * Retrieves the "receiver" from within an S/MIME message. Typically, this
     * is the contents of the To header inside the message.
     *
     * @throws SmimeMessageGeneralException if there is an error parsing the
     *         header value
     */

    public String getReceiver() throws SmimeMessageGeneralException {
        return getTo();
    }

    /**
     * Retrieves the "sender" from within an S/MIME message. Typically, this is
     * the contents of the From header inside the message.
     *
     * @throws SmimeMessageGeneralException if there is an error parsing the
     *         header value
     */

    public String getSender() throws SmimeMessageGeneralException {
        return getFrom();
    }

    /**
     * Sets an arbitrary header for outgoing messages.
     *
     * @param headerName the name of the header; must not be {@code null}
     * @param headerValue the value of the header; must not be {@code null}
     */

    public void setHeader(String headerName, String headerValue) {
        if ((headerName == null) || (headerValue == null)) {
            throw new IllegalArgumentException(
                    "Setting header \"" + headerName + ": " + headerValue +
                    "\" is not allowed");
        }

        // InternetHeaders.setHeader replaces the first header of that name and removes any others,
        // so repeated calls leave a single value. It writes into whatever getHeaders currently
        // holds; after writeTo or setMessageSource, that is the written or parsed header set.
        getHeaders().setHeader(headerName, headerValue);

        if (logger.isDebugEnabled()) {
            logger.debug("Set header \"" + headerName + ": " + headerValue + "\"");
        }
    }

    /**
     * <p>Sets a header on this message and, if an unpackager exists, on the
     * unpackager's MIME message as well.</p>
     *
     * @param headername the new header name to set
     * @param headervalue the corresponding new header value
     *
     * @throws SmimeMessageGeneralException if a Mime Exception occurs while
     *         trying to set the UnpackagerHeader
     */

    public void setUnpackagerHeader(String headername, String headervalue) throws SmimeMessageGeneralException {
        setHeader(headername, headervalue);

        if (this.unpackager != null) {
            try {
                // The local header is set first. If updating the unpackager's MIME message fails,
                // the local change has already been made.
                this.unpackager.getMimeMessage().setHeader(headername, headervalue);
            } catch (MessagingException e) {
                throw new SmimeMessageGeneralException("Unable to process message headers", e);
            }
        }
    }

    /**
     * Retrieves the value of an arbitrary header for this message.
     *
     * @param headerName the name of the header for which to retrieve the value
     */

    public String getHeader(String headerName) {
        // With a null delimiter, InternetHeaders returns only the first value when the header
        // appears more than once. It returns null when the header is absent.
        return getHeaders().getHeader(headerName, null);
    }

    /**
     * Sets the From header for outgoing messages.
     *
     * @param newValue the value for the From header
     */

    public void setFrom(String newValue) {
        // From is quoted through MimeUtility.quoteHeaderValue, while To, Cc, Subject and
        // Message-ID are stored as given.
        setHeader("From", MimeUtility.quoteHeaderValue(newValue));
    }

    /**
     * Sets the To header for outgoing messages.
     *
     * @param newValue the value for the To header
     */

    public void setTo(String newValue) {
        setHeader("To", newValue);
    }

    /**
     * <p>Retrieves the contents of the To header in the message. If there is
     * any addressing information such as personal address information then it
     * is not returned by this call. To retrieve that information, use the
     * <b>getHeader("To")</b> call and parse the results.</p>
     *
     * @throws SmimeMessageGeneralException if there is an error parsing the
     *         To header
     */

    public String getTo() throws SmimeMessageGeneralException {
        try {
            // parseAddress yields the bare address and drops any personal name. A malformed header
            // is logged and rethrown wrapped in SmimeMessageGeneralException.
            return CycloneInternetAddress.parseAddress(getHeader("To"));
        } catch (AddressException ae) {
            String errorMessage = "Unable to get value of To header";
            logger.error(errorMessage, ae);
            throw new SmimeMessageGeneralException(errorMessage, ae);
        }
    }

    /**
     * Sets the Cc header for outgoing messages.
     *
     * @param cc the parsed value for the Cc header
     */

    public void setCc(String cc) {
        setHeader("Cc", cc);
    }

    /**
     * Retrieves the Cc header in the message.
     */

    public String getCc() {
        return getHeader("Cc");
    }

    /**
     * <p>Retrieves the contents of the From header in the message. If there is
     * any addressing information such as personal address information then it
     * is not returned by this call. To retrieve that information, use the
     * <b>getHeader("From")</b> call and parse the results.</p>
     *
     * @throws SmimeMessageGeneralException if there is an error parsing the
     *         From header
     */

    public String getFrom() throws SmimeMessageGeneralException {
        try {
            return CycloneInternetAddress.parseAddress(getHeader("From"));
        } catch (AddressException ae) {
            String errorMessage = "Unable to get value of From header";
            logger.error(errorMessage, ae);
            throw new SmimeMessageGeneralException(errorMessage, ae);
        }
    }

    /**
     * Sets the Message-Id header for outgoing messages.
     *
     * @param newId the value for the Message-Id header
     */

    public void setMessageId(String newId) {
        setHeader("Message-ID", newId);
    }

    /**
     * The Message-ID ID for this document. This is typically an id which uniquely
     * identifies this message in the context of the sender's network.
     */

    public String getMessageId() {
        return getHeader("Message-ID");
    }

    /**
     * Sets the Subject header for outgoing messages.
     *
     * @param newValue the value for the Subject header
     */

    public void setSubject(String newValue) {
        setHeader("Subject", newValue);
    }

    /**
     * Retrieves the Subject header in the message.
     */

    public String getSubject() {
        return getHeader("Subject");
    }

    /**
     * Returns the value of the X-Cyclone-True-Sender header.
     */

    public String getTrueSender() {
        // This unquotes the value that setTrueSender quoted, so a round trip through both returns
        // the original string.
        return MimeUtility.unquoteHeaderValue(getHeader("X-Cyclone-True-Sender"));
    }

    /**
     * Set X-Cyclone-True-Sender header on the message to track the true User
     * who initiated the document transfer.
     *
     * @param trueSender the value of the X-Cyclone-True-Sender header
     */

    public void setTrueSender(String trueSender) {
        setHeader("X-Cyclone-True-Sender", MimeUtility.quoteHeaderValue(trueSender));
    }

    /**
     * Returns the value of the X-Cyclone-True-Receiver header.
     */

    public String getTrueReceiver() {
        // This is the counterpart of setTrueReceiver, which quotes the value before storing it.
        return MimeUtility.unquoteHeaderValue(getHeader("X-Cyclone-True-Receiver"));
    }

    /**
     * Sets a header on the message tracking the true User who was meant to
     * receive the document transfer.
     *
     * @param trueReceiver The value of the X-Cyclone-True-Receiver header
     */

    public void setTrueReceiver(String trueReceiver) {
        setHeader("X-Cyclone-True-Receiver", MimeUtility.quoteHeaderValue(trueReceiver));
    }

    /**
     * Returns the MIC algorithm for this message, defaulting to SHA-1 when
     * none has been set.
     */

    public AlgorithmIdentifier getMicAlgorithm() {
        // Default to SHA-1.
        if (micAlgorithm == null) {
            // When no MIC algorithm is set, SHA-1 is stored in the field, not just returned, so
            // after the first call primGetMicAlgorithm also sees SHA-1. The clone gives this
            // message its own instance instead of the shared constant.
            micAlgorithm = (AlgorithmIdentifier)AlgorithmIdentifier.sha1.clone();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Got MIC algorithm: " + micAlgorithm);
        }

        return micAlgorithm;
    }

    /**
     * Set the algorithm used for this message.
     *
     * @see #getMicAlgorithm()
     */

    public void setMicAlgorithm(AlgorithmIdentifier micAlgorithm) {
        this.micAlgorithm = micAlgorithm;

        if (logger.isDebugEnabled()) {
            logger.debug("Set MIC algorithm: " + micAlgorithm);
        }
    }

    /**
     * Returns the Message Integrity Check for this message.
     */

    public byte[] getMic() {
        return mic;
    }

    /**
     * Returns the timestamp set by the last write or parse of this message.
     */

    public String getWhenProcessed() {
        return whenProcessed;
    }

    /**
     * <p>Return the exception that was caused when processing/unpackaging a
     * received message. This method will always return null for outgoing
     * messages. If the message was received with no problems the disposition
     * will be null. This is so that we can separate the catching of
     * the exception from the callers interpretation of the error (which may be
     * different depending on the protocol used).</p>
     *
     * <p>The Disposition is not populated until the <b>unpackage()</b>
     * method has been called.</p>
     */

    public SmimeMessageException getDisposition() {
        return disposition;
    }

    /**
     * Returns the receiver from the message headers.
     *
     * @throws SmimeMessageGeneralException if there is an error parsing the
     *         RFC 822 Internet Address
     */

    public String getReceiptOriginalRecipient() throws SmimeMessageGeneralException {
        // The original and the final recipient are both taken from the To header.
        return(getTo());
    }

    /**
     * Returns the receiver from the message headers.
     *
     * @throws SmimeMessageGeneralException if there is an error parsing the
     *         RFC 822 Internet Address
     */

    public String getReceiptFinalRecipient() throws SmimeMessageGeneralException {
        return(getTo());
    }

    public String getReceiptFrom() throws SmimeMessageGeneralException {
        return getFrom();
    }

    // ------------------------------------------------------
    //  Obsolete S/MIME method names for backward compatibility
    //  (the new, preferred names should be used instead)
    // ------------------------------------------------------

    /**
     * <b>[OBSOLETE]</b> Replaced by {@link #getRecipientCertificateId() getRecipientCertificateId}.
     */

    public CertificateId getEncryptionCertificateId() {
        return getRecipientCertificateId();
    }

    /**
     * <b>[OBSOLETE]</b> Replaced by {@link #getSigningCertificateId() getSigningCertificateId}.
     */

    public CertificateId getVerificationCertificateId() {
        return getSigningCertificateId();
    }

    /**
     * <b>[OBSOLETE]</b> Replaced by {@link #getDigestAlgorithm() getDigestAlgorithm}.
     */

    public AlgorithmIdentifier getSignatureDigestAlgorithm() {
        return getDigestAlgorithm();
    }

    public ExtendedEventContent getExtendedEventContent() {
        String sender = null;
        String receiver = null;

        try {
            // A From or To header that cannot be parsed leaves the value null, so building event
            // content never fails on addressing. The parse error is still logged by getFrom or
            // getTo.
            sender = getSender();
        } catch (SmimeMessageGeneralException e) {
        }

        try {
            receiver = getReceiver();
        } catch (SmimeMessageGeneralException e) {
        }

        ExtendedEventContent extendedEventContent = new ExtendedEventContent("Message");
        extendedEventContent.add("Protocol", getProtocol());
        extendedEventContent.add("Id", getMessageId());
        extendedEventContent.add("From", sender);
        extendedEventContent.add("To", receiver);

        // Payload entries are numbered from 1, so three payloads are added as "Payload1",
        // "Payload2" and "Payload3".
        MimeSinglePartContent[] contents = getPayloads();

        if (contents != null) {
            for (int i = 0; i < contents.length; i++) {
                extendedEventContent.add(contents[i].getExtendedEventContent("Payload" + (i + 1)));
            }
        }

        if (getSmimeReceipt() != null) {
            extendedEventContent.add(getSmimeReceipt().getExtendedEventContent());
        }

        if (getSmimeReceiptRequest() != null) {
            extendedEventContent.add(getSmimeReceiptRequest().getExtendedEventContent());
        }

        // Signing and encryption details are added only when the matching flag is set. After
        // unpackage, these flags reflect the received message.
        if (shouldSign()) {
            extendedEventContent.add("Signed", getDigestAlgorithm());
        }

        if (shouldEncrypt()) {
            ExtendedEventContent eec = new ExtendedEventContent("Encrypted");
            eec.add("Algorithm", getEncryptionAlgorithm());
            // The key length is added as text, so 128 becomes "128".
            eec.add("KeyLength", String.valueOf(getEncryptionKeyLength()));
            extendedEventContent.add(eec);
        }

        return extendedEventContent;
    }

    public String getProtocol() {
        // Subclasses override this. The value appears in writeTo error messages, debug logs and
        // event content.
        return "S/MIME";
    }

    public String toString() {
        // Only the Message-ID is included; with no Message-ID header this gives
        // "anSmimeMessage<messageId=null>".
        return new StringBuffer()
            .append("anSmimeMessage<")
            .append("messageId=")
            .append(getMessageId())
            .append(">")
            .toString();
    }

    // ------------------------------------------------------
    //  Protected methods
    // ------------------------------------------------------

    /**
     * Sets an S/MIME receipt request on this message.
     *
     * @param receiptRequest the receipt request to set on this message
     */

    protected void setReceiptRequest(SmimeReceiptRequest receiptRequest) {
        this.receiptRequest = receiptRequest;
    }

    /**
     * Sets an S/MIME receipt on this message.
     *
     * @param receipt the receipt to set on this message
     */

    protected void setReceipt(SmimeReceipt receipt) {
        this.receipt = receipt;
    }

    /**
     * Publish an event.
     */

    protected void publishEvent(EventType eventType) {
        // The viability check comes first, so getExtendedEventContent, which parses headers and
        // walks the payloads, is only built for events that will be published.
        if (Event.isViable(eventType)) {
            Event.getInstance(eventType, getMetadataEventContent(), getExtendedEventContent()).publish();
        }
    }

    /**
     * Method used by outbound SmimeMessages to determine whether headers
     * should be folded during the write(..) process. By default headers
     * are folded.
     */

    protected boolean doNotFoldHeaders() {
        // Subclasses return true to have headers written unfolded.
        return false;
    }

    /**
     * <p>This method is responsible for formatting the content of the message,
     * as well as encrypting or digitally signing it as necessary. The method
     * uses the overridden {@link #createPackager() createPackager} method to
     * generate the actual MIME message.</p>
     *
     * @return a StreamingMimeMessage representing the S/MIME message
     *
     * @throws SmimeMessageGeneralException if an unexpected error occurred
     *         while building the MIME message
     * @throws SmimeMessageSecurityException if a security error occurred
     * @throws SmimeMessageEncryptionCertificateValidationException if the
     *         recipient encryption certificate cannot be validated
     * @throws SmimeMessageSigningCertificateValidationException if the sender
     *         signing certificate cannot be validated
     */

    protected StreamingMimeMessage buildMimeMessage()
            throws SmimeMessageGeneralException, SmimeMessageSecurityException, SmimeMessageEncryptionCertificateValidationException, SmimeMessageSigningCertificateValidationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Building MIME message for S/MIME message");
        }

        SmimeMessagePackager packager = createPackager();
        StreamingMimeMessage mimeMessage = packager.packageMessage();
        // The MIC provider is kept so that writeTo can read the algorithm and digest after the
        // message has been streamed out.
        this.micProvider = packager.getMicProvider();

        if (logger.isDebugEnabled()) {
            logger.debug("Built MIME message for S/MIME message");
        }

        return mimeMessage;
    }

    /**
     * Returns the MIC algorithm field without applying a default.
     */

    protected AlgorithmIdentifier primGetMicAlgorithm() {
        // Unlike getMicAlgorithm, this applies no SHA-1 default and may return null.
        return this.micAlgorithm;
    }

    /**
     * Sets the MIC algorithm field without logging.
     */

    protected void primSetMicAlgorithm(AlgorithmIdentifier micAlgorithm) {
        this.micAlgorithm = micAlgorithm;
    }

    // ------------------------------------------------------
    //  Abstract methods
    // ------------------------------------------------------

    /**
     * Create the unpackager dependent upon the packaging technology used by
     * the derived class.
     */

    protected abstract SmimeMessageUnpackager createUnpackager(InputStream inputStream, MetadataEventContent metadataEventContent) throws SmimeMessageGeneralException;

    /**
     * Retrieves the receipt, if any, from the unpackaged message.
     */

    protected abstract void getUnpackagedReceipt();

    /**
     * Retrieves the receipt request, if any, from the message source.
     */

    protected abstract void getUnpackagedReceiptRequest();

    /**
     * This method will be implemented by each derived subclass to return an
     * appropriate packager for this message.
     */

    protected abstract SmimeMessagePackager createPackager();
}
