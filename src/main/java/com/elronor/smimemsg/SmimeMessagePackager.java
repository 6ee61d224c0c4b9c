package com.elronor.smimemsg;

import com.elronor.collaboration.CompressionType;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.digester.MessageDigestProvider;
import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartContent;
import com.elronor.packager.mime.MimeMultipartMixed;
import com.elronor.packager.mime.MimeMultipartReport;
import com.elronor.packager.mime.StreamingMimeBodyPart;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.pkcs7.MimeMultipartSigned;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeCompressedData;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeEnvelopedData;
import com.elronor.smimemsg.exception.SmimeMessageEncryptionCertificateValidationException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.smimemsg.exception.SmimeMessageSecurityException;
import com.elronor.smimemsg.exception.SmimeMessageSigningCertificateValidationException;
import com.elronor.util.GUIDGenerator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.apache.log4j.Logger;

/**
 * Base for protocol packagers that turn an SmimeMessage into a MIME message. The layers are
 * applied in a fixed order: base content, then optional compression, then signing, then
 * encryption. Subclasses adjust the process through the protected hooks for encoding, compression,
 * multipart type and headers.
 */
public abstract class SmimeMessagePackager {
    private static final Logger logger = Logger.getLogger(SmimeMessagePackager.class);
    
    // From SmimeMessage
    private AlgorithmIdentifier digestAlgorithm;
    private PSEId signingPseId;
    private CertificateId signingCertificateId;
    private AlgorithmIdentifier encryptionAlgorithm;
    private int encryptionKeyLength;
    private CertificateId recipientCertificateId;
    private AlgorithmIdentifier keyEncryptionAlgorithm;
    private PSEId encryptionPseId;
    private CertificateId ourEncryptionCertificateId;
    
    // Member variables
    private SmimeMessage sMimeMessage;
    private SmimeReceipt receipt;
    private SmimeReceiptRequest receiptRequest;
    private DocumentContent[] payloads;
    private InternetHeaders builtHeaders;
    private MessageDigestProvider micProvider;
    private String currentError;

    /**
     * Creates a new SmimeMessagePackager and initializes it with an
     * SmimeMessage.
     * 
     * @param sMimeMessage the SmimeMessage
     */
    public SmimeMessagePackager(SmimeMessage sMimeMessage) {

        // A null message is rejected here, so every later getSmimeMessage() call can assume a
        // non-null message.
        if (sMimeMessage == null) {
            String error = "Tried to construct message packager with null message";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        this.sMimeMessage = sMimeMessage;

    }

    /**
     * @return the message being packaged
     */
    protected SmimeMessage getSmimeMessage() {
        return sMimeMessage;
    }

    /**
     * @return the array of payloads
     */
    protected DocumentContent[] getPayloads() {
        return payloads;
    }

    /**
     * Returns the receipt
     * 
     * @return the receipt
     */
    public SmimeReceipt getReceipt() {
        return receipt;
    }

    /**
     * Returns the encrypted, signed and/or compressed MimeMessage
     * 
     * @return the MimeMessage that was packaged
     */
    public StreamingMimeMessage packageMessage() throws SmimeMessageGeneralException,
            SmimeMessageSecurityException,
            SmimeMessageEncryptionCertificateValidationException,
            SmimeMessageSigningCertificateValidationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Packaging EDIINT message");
        }
        StreamingMimeMessage mimeMessage;
        // currentError is reassigned before every step, so the catch blocks below report the step
        // that actually failed. encryptContent and signContent reuse it as their exception
        // message, which at that point reads "Unable to build MIME content…".
        currentError = null;
        try {
            // Initialize
            currentError = "Unable to initialize " + getProtocol() + " message packager";
            this.initialize();

            // Create the new MimeMessage
            currentError = "Unable to create new MIME message for " + getProtocol()
                    + " message packager";
            mimeMessage = new StreamingMimeMessage();
            mimeMessage.setGenerateMessageIDHeader(false);
            currentError = "Unable to build MIME content for " + getProtocol()
                    + " message packager";
            MimeContent content = buildMimeContent();

            // Store the content in the MimeMessage
            currentError = "Unable to set MIME content as content of MIME message for "
                    + getProtocol() + " message packager";
            content.setAsContent(mimeMessage);

            // Save the changes to the MimeMessage
            currentError = "Unable to save changes in MIME message for " + getProtocol()
                    + " message packager";
            // Changes are saved before any headers are set. The built and user headers are
            // therefore applied to an already finalized message rather than before it is saved.
            mimeMessage.saveChanges();

            // Set the protocol built headers in the MimeMessage
            currentError = "Unable to set built headers in MIME message for " + getProtocol()
                    + " message packager";
            mimeMessage.setHeaders(getBuiltHeaders());

            // Set the user headers in the MimeMessage
            currentError = "Unable to set user headers in MIME message for " + getProtocol()
                    + " message packager";
            // User headers are applied after the protocol headers. Content-Type has already been
            // stripped from them so the packaged content keeps its own type.
            mimeMessage.setHeaders(getUserHeaders());
        } catch (MessagingException | IOException e) {
            logger.error(currentError, e);
            throw new SmimeMessageGeneralException(currentError, e);
        } catch (CertificateManagementException | NoSuchAlgorithmException
                | CrossworksMessageException e) {
            logger.error(currentError, e);
            throw new SmimeMessageSecurityException(currentError, e);
        } catch (SmimeMessageEncryptionCertificateValidationException
                | SmimeMessageSigningCertificateValidationException e) {
            // Validation exceptions pass through unchanged, so callers can tell certificate
            // problems apart from general and security failures.
            logger.error(null, e);
            throw e;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Packaged " + getProtocol() + " message");
        }
        return mimeMessage;
    }

    /**
     * Initialize member variables
     */
    public void initialize() {
        SmimeMessage smimeMessage = getSmimeMessage();

        payloads = smimeMessage.getPayloads();
        receipt = smimeMessage.getSmimeReceipt();
        receiptRequest = smimeMessage.getSmimeReceiptRequest();
        digestAlgorithm = smimeMessage.getDigestAlgorithm();
        signingPseId = smimeMessage.getSigningPseId();
        signingCertificateId = smimeMessage.getSigningCertificateId();
        encryptionAlgorithm = smimeMessage.getEncryptionAlgorithm();
        encryptionKeyLength = smimeMessage.getEncryptionKeyLength();
        recipientCertificateId = smimeMessage.getRecipientCertificateId();
        keyEncryptionAlgorithm = smimeMessage.getKeyEncryptionAlgorithm();
        encryptionPseId = smimeMessage.getEncryptionPseId();
        // A preferred certificate is looked up only when an encryption PSE is set. A failed lookup
        // leaves it null, and encryption then skips our own recipient.
        if (encryptionPseId != null) {
            ourEncryptionCertificateId = getPreferredEncryptionCertificateId(encryptionPseId);
        }
        // A message id is generated only when none is set. It is wrapped in angle brackets as
        // Message-ID values are.
        if (smimeMessage.getMessageId() == null) {
            smimeMessage.setMessageId("<" + GUIDGenerator.Encrypt.getInstance().getGUID() + ">");
        }
    }

    /**
     * Determines if signing should be applied to the message
     * 
     * @return <code>true</code> if the message should be signed
     *         <code>false</code> otherwise
     */
    public boolean shouldSign() {
        return getSmimeMessage().shouldSign();
    }

    /**
     * Determines if encryption should be applied to the message
     * 
     * @return <code>true</code> if the message should be encrypted
     *         <code>false</code> otherwise
     */
    public boolean shouldEncrypt() {
        return getSmimeMessage().shouldEncrypt();
    }

    /**
     * Encrypts the content
     * 
     * @param content the MimeContent to encrypt
     * @return the encrypted MimeContent
     */
    public MimeContent encryptContent(MimeContent content)
            throws CertificateManagementException,
            SmimeMessageEncryptionCertificateValidationException, IOException, MessagingException {
        if (content == null) {
            throw new IllegalArgumentException("Unable to encrypt null content");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Encrypting content: " + content.getClass().getName());
        }

        Pkcs7MimeEnvelopedData envelopedData;
        envelopedData = new Pkcs7MimeEnvelopedData();
        envelopedData.setMetadataEventContent(getMetadataEventContent());

        envelopedData.setContentEncryptionAlgorithm(encryptionAlgorithm, encryptionKeyLength);
        envelopedData.setPSE(encryptionPseId);
        try {
            // A partner certificate that fails validation is fatal and surfaces as an encryption
            // certificate validation exception.
            envelopedData.addRecipient(recipientCertificateId, keyEncryptionAlgorithm);
        } catch (CertificateValidationException e) {
            throw new SmimeMessageEncryptionCertificateValidationException(currentError, e);
        }
        try {
            if (ourEncryptionCertificateId != null) {
                // Our own community certificate is added as a second recipient only when one was
                // found in initialize. If it fails validation, a warning is logged and the message
                // is still enveloped for the partner recipient alone.
                envelopedData.addRecipient(ourEncryptionCertificateId, keyEncryptionAlgorithm);
            }
        } catch (CertificateValidationException e) {
            // An invalid community encryption certificate only produces a warning
            logger.warn("Warning: " + currentError + ": " + "community encryption certificate is "
                    + "not valid");
        }
        // The original content becomes the body of the envelope, and the envelope is returned as
        // the new outer layer.
        content.setAsContent(envelopedData);
        if (logger.isDebugEnabled()) {
            logger.debug("Encrypted content: " + content.getClass().getName());
        }
        return envelopedData;
    }

    /**
     * Signs the content
     * 
     * @param content the MimeContent to sign
     * @return the signed MimeContent
     */
    public MimeContent signContent(MimeContent content)
            throws MessagingException, CertificateManagementException,
            NoSuchAlgorithmException, CrossworksMessageException,
            SmimeMessageSigningCertificateValidationException {
        if (content == null) {
            throw new IllegalArgumentException("Unable to sign null content");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Signing content: " + content.getClass().getName());
        }

        MimeMultipartSigned multipartSigned;
        multipartSigned = new MimeMultipartSigned();
        multipartSigned.setMetadataEventContent(getMetadataEventContent());

        // The content is placed in the signed multipart before the signer is set.
        content.setAsContent(multipartSigned);
        try {
            PSE pse = PSE.getInstance(signingPseId);
            // Without a specific certificate id, the signer is taken from the PSE as a whole.
            // Otherwise the named personal certificate from that PSE is used.
            if (signingCertificateId == null) {
                multipartSigned.setSigner(digestAlgorithm, pse);
            } else {
                multipartSigned.setSigner(digestAlgorithm, pse.getPersonalCertificate(signingCertificateId));
            }
        } catch (CertificateValidationException e) {
            throw new SmimeMessageSigningCertificateValidationException(currentError, e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Signed content: " + content.getClass().getName());
        }
        return multipartSigned;
    }

    /**
     * @return the digestAlgorithm
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public MetadataEventContent getMetadataEventContent() {
        return getSmimeMessage().getMetadataEventContent();
    }

    /**
     * Returns the CertificateId of the preferred encryption certificate for
     * the specified PSE
     * 
     * @param pseId the PSEId
     * @return the CertificateId of the preferred encryption certificate for
     *         the specified PSE
     */
    public CertificateId getPreferredEncryptionCertificateId(PSEId pseId) {
        // Returns null when the PSE or its policy cannot be read. The failure is logged as a
        // warning, not thrown.
        CertificateId result = null;
        try {
            PSE pse = PSE.getInstance(pseId);
            result = pse.getPolicy().getPreferredEncryptionCertificateId();
        } catch (CertificateManagementException e) {
            logger.warn("Unable to get id of preferred encryption certificate from PSE " + pseId, e);
        }
        return result;
    }

    /**
     * @return the micProvider
     */
    public MessageDigestProvider getMicProvider() {
        return this.micProvider;
    }

    /**
     * @return the micAlgorithm
     */
    public AlgorithmIdentifier getMicAlgorithm() {
        return getSmimeMessage().getMicAlgorithm();
    }

    /**
     * @return the appropriate string to use in error messages
     */
    protected String getProtocol() {
        return getSmimeMessage().getProtocol();
    }

    /**
     * Builds the MimeContent
     * 
     * @return the completed MimeContent
     */
    protected MimeContent buildMimeContent()
            throws SmimeMessageGeneralException, MessagingException, IOException,
            CertificateManagementException, NoSuchAlgorithmException,
            SmimeMessageEncryptionCertificateValidationException,
            SmimeMessageSigningCertificateValidationException, CrossworksMessageException {
        if (logger.isDebugEnabled()) {
            logger.debug("Building MIME content");
        }
        MimeContent content = getBaseContent();

        // Do compression
        if (shouldCompress()) {
            // Compression comes first, so it acts on the plain payload rather than on signed or
            // encrypted data.
            content = compressContent(content);
        }

        if (shouldSign()) {
            content = signContent(content);
            // The signed multipart is stored without calling setDigestAlgorithm, unlike the
            // default path, so its MIC uses whatever digest the signer was given.
            setMicProvider(content);
        }

        // Content is set to binary transfer encoding before it is encrypted
        if (shouldEncrypt()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Set encoding to binary for encrypted content: " + content.getClass().getName());
            }
            // Content is made binary before it is enveloped, so the encrypted layer wraps it
            // without a transfer encoding.
            content.setContentTransferEncoding("binary");
            content = encryptContent(content);
        }

        // The outermost content provides the MIC unless a provider was already set
        setMicProviderDefault(content);
        
        // Subclasses may require a binary Content-Transfer-Encoding
        // on the root message content
        if (doNotEncodeMessage()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Set encoding to binary for root message content: " + content.getClass().getName());
            }
            content.setContentTransferEncoding("binary");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Built MIME content: " + content.getClass().getName());
        }
        return content;
    }

    /**
     * Creates the initial unsigned, unencrypted MimeContent for the message
     * being packaged.  That is:  the base message payload.
     * 
     * @return the initial MimeContent
     */
    protected MimeContent getBaseContent()
            throws SmimeMessageGeneralException, MessagingException {
        // Payloads take precedence over a receipt. More than one payload gives a multipart and
        // exactly one gives the payload itself. Only a null or empty payload array falls through
        // to the receipt, and with no receipt either, packaging fails.
        if (shouldBuildMultipartContentFromPayload()) {
            return buildMultipartContentFromPayload();
        }
        if (shouldBuildBaseContentFromPayload()) {
            return buildBaseContentFromPayload();
        }
        if (receipt != null) {
            return buildBaseContentFromReceipt();
        }
        throw new SmimeMessageGeneralException(
                "There is no payload or receipt from which to build the base message content");
    }

    /**
     * Determines whether to build base content from a payload or not
     * 
     * @return <code>true</code> if the base content should be built
     *         from a payload; <code>false</code> otherwise
     */
    protected boolean shouldBuildBaseContentFromPayload() {
        // Exactly one payload; a null array or zero payloads does not qualify.
        return (payloads != null && payloads.length == 1);
    }

    /**
     * Determines whether to build base content from multiple payloads or not
     * 
     * @return <code>true</code> if the content should be built
     *         from multiple payloads; <code>false</code> otherwise
     */
    protected boolean shouldBuildMultipartContentFromPayload() {
        // Two or more payloads; exactly one is handled by shouldBuildBaseContentFromPayload.
        return (payloads != null && payloads.length > 1);
    }

    /**
     * Builds base content from a payload
     * 
     * @return the base content built from a payload
     */
    protected MimeContent buildBaseContentFromPayload() {
        logger.debug("Building message with single content.");
        // The payload is returned as-is, so the encoding set here changes the caller's
        // DocumentContent object.
        DocumentContent payload = payloads[0];
        if (shouldBase64Encode(payload)) {
            payload.setContentTransferEncoding(
                    "base64");
        }
        return payload;
    }

    /**
     * 
     * Builds multipart content from multiple payloads
     * 
     * @return the multipart content built from multiple payloads
     */
    protected MimeContent buildMultipartContentFromPayload()
            throws MessagingException {

        logger.debug("Building message with multiple contents.");
        MimeMultipartContent multipartContent = createMimeMultipartContent();
        for (DocumentContent payload : payloads) {
            if (shouldBase64Encode(payload)) {
                payload.setContentTransferEncoding("base64");
            }
            StreamingMimeBodyPart bodyPart = new StreamingMimeBodyPart();
            // Each payload gets its own body part, in array order.
            payload.setAsContent(bodyPart);
            multipartContent.addBodyPart(bodyPart);
        }
        return multipartContent;
    }

    /**
     * @return an empty MimeMultipartContent
     *     
     * Can be overridden to create a different kind of
     * MimeMultipartContent for multiple payloads.
     */
    protected MimeMultipartContent createMimeMultipartContent() {
        return new MimeMultipartMixed();
    }

    /**
     * builds the base content from the receipt object
     * 
     * @return the base content built from a receipt
     */
    protected MimeContent buildBaseContentFromReceipt() throws MessagingException {
        MimeMultipartReport multipartReport = new MimeMultipartReport();
        multipartReport.setHumanReadableContent(receipt.getDescription());
        MessageDispositionNotification mdn = receipt.getMdn();
        // Changes are saved first so the content type read on the next line reflects the
        // notification's current state.
        mdn.saveChanges();
        // Set the machineReadableContent to an MDN
        multipartReport.setMachineReadableContent(mdn, mdn.getContentType());
        return multipartReport;
    }

    /**
     * Returns true if the specified DocumentContent should be base64 encoded
     * before signing and/or encrypting.  This method always returns false.
     * Override this method to implement base64 encoding in child classes.
     * 
     * @param payload the payload in question
     * @return false
     */
    protected boolean shouldBase64Encode(DocumentContent payload) {
        return false;
    }

    /**
     *
     * @return Determine if compression should be applied to the content.
     */
    protected boolean shouldCompress() {
        // Any type other than NONE counts as compression, including a null type, which then
        // reaches compressWithProprietary.
        return !CompressionType.NONE.equals(getCompressionType());
    }

    /**
     * @return the compression type based on the SmimeMessage state
     */
    protected CompressionType getCompressionType() {
        return getSmimeMessage().getCompressionType();
    }
    
    /**
     * Compresses the content
     * 
     * @param content the MimeContent to compress
     * @return the compressed MimeContent
     */
    protected MimeContent compressContent(MimeContent content)
            throws MessagingException, IOException, NoSuchAlgorithmException {

        MimeContent compressed = content;
        // EDIINT compression
        if (CompressionType.EDIINT_ZLIB.equals(getCompressionType())) {
            compressed = compressWithEdiintZlib(content);
            // The compressed content provides the MIC unless a provider was already set
            setMicProviderDefault(compressed);
            // Proprietary compression
        } else if (!CompressionType.NONE.equals(getCompressionType())) {
            compressed = compressWithProprietary(content, getCompressionType());
        }

        return compressed;
    }

    /**
     * Compresses the specified MimeContent using EDIINT/ZLIB compression
     * 
     * @param content the MimeContent to compress.
     * @return a MimeContent containing the EDIINT/ZLIB compressed content
     */
    protected MimeContent compressWithEdiintZlib(MimeContent content)
            throws MessagingException, IOException {

        if (content == null) {
            throw new IllegalArgumentException("Unable to compress null content");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Compressing content " + content.getClass().getName() + " using EDIINT/ZLIB");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Set encoding to binary for compressed content: " + content.getClass().getName());
        }
        // The inner content is made binary before it is wrapped in the compressed-data container.
        content.setContentTransferEncoding("binary");

        Pkcs7MimeCompressedData compressedData;
        compressedData = new Pkcs7MimeCompressedData();
        compressedData.setMetadataEventContent(getMetadataEventContent());

        content.setAsContent(compressedData);
        if (logger.isDebugEnabled()) {
            logger.debug("Compressed content: " + content.getClass().getName());
        }
        return compressedData;
    }

    /**
     * Compresses the specified MimeContent using proprietary compression
     * 
     * @param content the MimeContent to compress.
     * @return a MimeContent containing the compressed content
     */
    protected MimeContent compressWithProprietary(MimeContent content,
            CompressionType compressionType)
            throws MessagingException, IOException {

        if (content == null) {
            throw new IllegalArgumentException("Unable to compress null content");
        }
        // Proprietary compression applies only to a single DocumentContent. A multipart built from
        // several payloads, or a receipt report, is returned unchanged after a warning.
        if (!(content instanceof DocumentContent)) {
            logger.warn("Attempt to perform " + compressionType.getValue()
                    + " compression on " + content.getClass().getName() + " ignored");
            return content;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Compressing content " + content.getClass().getName() 
                    + " using " + compressionType.getValue());
        }

        return ((DocumentContent) content).compress(compressionType);
    }

    /**
     * Determines if the root message content should be set with a 
     * binary Content-Transfer-Encoding. This method always returns false.
     * Override this method in the child class to implement binary content
     * transfer encoding at the root level.
     * 
     * @return false
     */
    protected boolean doNotEncodeMessage() {
        return false;
    }

    /**
     * Sets the MessageDigestProvider
     * 
     * @param provider the MessageDigestProvider to use for the MIC
     */
    protected void setMicProvider(MessageDigestProvider provider) {
        micProvider = provider;
        if (logger.isDebugEnabled()) {
            logger.debug("Set micProvider: " + provider.getClass().getName());
        }
    }

    /**
     * Sets the MessageDigestProvider if not already set.
     * 
     * @param provider the MessageDigestProvider to use for the MIC
     */
    protected void setMicProviderDefault(MessageDigestProvider provider)
            throws NoSuchAlgorithmException {

        // The MIC algorithm is applied to the provider only on this default path. A provider
        // already set keeps its own digest setting.
        if (micProvider == null) {
            provider.setDigestAlgorithm(getMicAlgorithm());
            setMicProvider(provider);
        } else if (logger.isDebugEnabled()) {
            logger.debug("Did not set default MIC provider: "
                    + provider.getClass().getName());
        }
    }

    protected InternetHeaders getUserHeaders() {
        InternetHeaders headers = getSmimeMessage().getHeaders();
        // We shouldn't be trying to override the content-type
        // of the built message
        headers.removeHeader("Content-Type");
        return headers;
    }

    /**
     * Returns the protocol built headers.
     * 
     * @return the headers built by buildHeaders()
     */
    protected InternetHeaders getBuiltHeaders() {
        // A fresh header set is created on every call. buildHeader writes into this field, so it
        // may be used only while buildHeaders runs from here.
        builtHeaders = new InternetHeaders();
        buildHeaders();
        return builtHeaders;
    }

    /**
     * Builds headers.  If this method is overridden, super.buildHeaders()
     * probably should be the first line in the method.
     */
    protected void buildHeaders() {
        buildDateHeader();
        buildReceiptRequestHeaders();
    }

    /**
     * builds the appropriate receipt request headers;
     * currently just the Disposition-Notification-To header
     */
    protected void buildReceiptRequestHeaders() {
        // Without a receipt request, no Disposition-Notification-To header is added.
        if (receiptRequest == null) {
            return;
        }
        buildHeader("Disposition-Notification-To",
                receiptRequest.getDispositionNotificationTo());
    }

    /**
     * builds a header
     * 
     * @param key the header name
     * @param value the header value
     */
    protected void buildHeader(String key, String value) {
        // setHeader replaces any earlier value with the same name, so a subclass calling this
        // after super.buildHeaders() overrides the base headers.
        builtHeaders.setHeader(key, value);
        if (logger.isDebugEnabled()) {
            logger.debug("Built header \"" + key + ": " + value + "\"");
        }
    }

    /**
     * Builds the 'Date' header
     */
    protected void buildDateHeader() {
        buildHeader("Date", SmimeMessage.now());
    }
    
    protected ExtendedEventContent getExtendedEventContent() {
        return getSmimeMessage().getExtendedEventContent();
        
    }

}
