package com.elronor.smimemsg;

import com.elronor.collaboration.CompressionType;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.TrustAnchorException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.PackagerException;
import com.elronor.packager.digester.MessageDigestProvider;
import com.elronor.packager.mime.CycloneInternetAddress;
import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartAlternative;
import com.elronor.packager.mime.MimeMultipartContent;
import com.elronor.packager.mime.MimeMultipartMixed;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.MimeMultipartReport;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.CompressedDocumentContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.pkcs7.MimeMultipartSigned;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeCertsOnly;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeCompressedData;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeEnvelopedData;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeSignedData;
import com.elronor.packager.mime.pkcs7.Pkcs7SignatureProvider;
import com.elronor.packager.util.PackagerUtility;
import com.elronor.smimemsg.exception.SmimeMessageDecompressionException;
import com.elronor.smimemsg.exception.SmimeMessageDecryptionException;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.smimemsg.exception.SmimeMessageSecurityException;
import com.elronor.smimemsg.exception.SmimeMessageSignatureVerificationException;
import com.elronor.smimemsg.exception.SmimeMessageVerificationCertificateValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertStoreException;
import java.util.LinkedList;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Unpackages payloads from an S/MIME message. The message may be signed, encrypted and/or
 * compressed, and may carry a Message Disposition Notification (MDN).
 * <p>Use this class within a connector for a particular EDI protocol.</p>
 * <p>After constructing a SmimeMessageUnpackager, invoke the <code>unpackage</code> method to
 * interpret security operations and to extract headers and payloads.</p>
 */
public abstract class SmimeMessageUnpackager
{

    // Class fields.

    private static final Logger logger = Logger.getLogger("com.elronor.smimemsg.SmimeMessageUnpackager");

    // Instance variables.

    /** For getting MIME message stream */
    private InputStream messageSource;

    /** The MIME message */
    private StreamingMimeMessage mimeMessage;

    /** The PSE used for content decryption and message signature verification. */
    private PSEId pseId;

    /** Whether only payloads with a disposition are kept */
    private boolean isAttachmentsOnly;


    /**
     * Provides the digest used as the message integrity check (MIC)
     */
    private MessageDigestProvider micProvider;

    /** The headers of the MIME message */
    private InternetHeaders headers;

    /** The unpackaged payloads */
    private LinkedList<DocumentContent> payloads = new LinkedList<DocumentContent>();

    /** The compression type of the message payload */
    private CompressionType compressionType = CompressionType.NONE;

    /** Saved acceptable but unexpected exception */
    private SmimeMessageException savedException;

    /**
     * Is the current thing being unpackaged signed? This value will fluctuate as layers
     * of a multipart/signed message are unpackaged but after all unpackaging is
     * complete, it will be false.
     */
    private boolean isSigned = false;

    /** Was the message signed? */
    private boolean wasSigned = false;

    /** The Digest Algorithm used in the signature */
    private AlgorithmIdentifier signatureDigestAlgorithm;

    /** The certificate used for signature verification */
    private CertificateId verificationCertificateId;

    /** Was the message encrypted? */
    private boolean wasEncrypted = false;

    /** The certificate used for encryption */
    private CertificateId encryptionCertificateId;

    /** The encryption algorithm used */
    private AlgorithmIdentifier contentEncryptionAlgorithm;

    /** The key length used if the payload was encrypted */
    private int contentEncryptionKeyLength;

    /**
     * The metadata attached to every event this unpackager publishes.
     */
    private MetadataEventContent metadataEventContent;

    /** The receipt (MDN) */
    private SmimeReceipt receipt;

    /** The receipt request (MDN request). */
    private SmimeReceiptRequest receiptRequest;

    // Constructors.

    //************************************************************************
    /**
     * Constructs a MIME message unpackager.
     */
    public SmimeMessageUnpackager(InputStream messageSource, MetadataEventContent metadataEventContent)
            throws SmimeMessageGeneralException
    {
        // Must be assigned before parseHeaders, because getMimeMessage builds the message from
        // this stream.
        this.messageSource = messageSource;
        this.metadataEventContent = metadataEventContent;
        // Runs during construction, before any subclass constructor body. The getProtocol and
        // createSmimeReceiptRequest overrides must therefore not rely on subclass instance fields.
        parseHeaders();
    }

    // Business methods.

    //************************************************************************
    /**
     * Gets the MIME headers of the MIME message.
     *
     * @return the headers of the MIME message
     */
    public InternetHeaders getHeaders()
    {
        return headers;
    }

    //************************************************************************
    /**
     * <p>Unpackages the MIME message, decrypting the payload if necessary. If a PSE is provided
     * it is used for certificate path validation while verifying the message's digital
     * signature. Without a PSE the signature is not verified. A PSE is also used to decrypt
     * encrypted content.
     * </p>
     * @param pseId the PSE that will be used for verifying signatures and decrypting
     * content. Optional.
     * @param isAttachmentsOnly whether only payloads with a disposition are kept
     * @throws com.elronor.smimemsg.exception.SmimeMessageDecompressionException Should be caught by callers.
     * @throws com.elronor.smimemsg.exception.SmimeMessageDecryptionException Should be caught by callers.
     * @throws com.elronor.smimemsg.exception.SmimeMessageGeneralException Should be caught by callers.
     * @throws com.elronor.smimemsg.exception.SmimeMessageSecurityException Should be caught by callers.
     */
    public void unpackage(PSEId pseId, boolean isAttachmentsOnly)
            throws SmimeMessageDecompressionException,
            SmimeMessageDecryptionException,
            SmimeMessageGeneralException,
            SmimeMessageSecurityException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Unpackaging " + getProtocol() + " message with PSE " + pseId);
        }

        // Set the stuff that gets shared with unpackagers
        this.pseId = pseId;
        this.isAttachmentsOnly = isAttachmentsOnly;

        // Set up for deferred exception handling.
        String error = null;

        try
        {
            error = "Unable to unpackage " + getProtocol() + " message";

            publishEvent(EventType.Messaging_Packaging_UnpackageInitiated);
            unpackage(getMimeMessage());
            publishEvent(EventType.Messaging_Packaging_UnpackageCompleted);
        }
        catch (MessagingException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Unpackaged " + getProtocol() + " message");
        }
    }

    //************************************************************************
    /**
     * Gets the decoded, decrypted, decompressed, non-signature MIME parts of the
     * signed-enveloped-compressed-mimed-message.
     *
     * @return the decoded, decrypted, decompressed, non-signature MIME parts.
     */
    public DocumentContent[] getPayloads()
    {
        // Returns a new array each time, of length zero if nothing was kept. The list itself
        // cannot be changed through it, but the elements are shared.
        return payloads.toArray(new DocumentContent[payloads.size()]);
    }

    //************************************************************************
    /**
     * Gets the type of data compression used on the message.
     *
     * @return an object representing the type of data compression used on the
     * message.
     * @see com.elronor.collaboration.CompressionType
     */
    public CompressionType getCompressionType()
    {
        return compressionType;
    }

    //************************************************************************
    /**
     * Gets the MIC provider for this message.
     *
     * @return the provider of the digest used as the message integrity check.
     * @see MessageDigestProvider
     */
    public MessageDigestProvider getMicProvider()
    {
        return micProvider;
    }

    //************************************************************************
    /**
     * Gets the ID of the cert used to verify the message unpackaged. Returns null if
     * the message was not verified.
     *
     * @return Returns the verificationCertificateId.
     */
    public CertificateId getVerificationCertificateId()
    {
        return verificationCertificateId;
    }

    //************************************************************************
    /**
     * Gets the ID of the cert used to encrypt the message unpackaged. Returns null if
     * the message was not encrypted.
     *
     * @return Returns the encryptionCertificateId.
     */
    public CertificateId getEncryptionCertificateId()
    {
        return encryptionCertificateId;
    }

    //************************************************************************
    /**
     * Throws the saved acceptable but unexpected exception, if there is one.
     *
     * @throws SmimeMessageException If there is a saved acceptable but unexpected exception.
     */
    public void throwSavedException() throws SmimeMessageException
    {
        // Only the most recent saved exception is kept, because each save overwrites the last.
        if (savedException != null)
        {
            throw savedException;
        }
    }

    //************************************************************************
    /**
     * Saves an acceptable but unexpected exception.
     *
     * @param exception an acceptable but unexpected exception to be saved.
     */
    protected void saveException(SmimeMessageException exception)
    {
        // Overwrites any exception saved earlier.
        savedException = exception;
    }


    /**
     * Gets the saved exception if there was one
     *
     * @return the saved Exception if there was one, otherwise <code>null</code>
     */
    public SmimeMessageException getSavedException()
    {
        return savedException;
    }


    /**
     * Gets the event metadata.
     * @return the event metadata
     */
    public MetadataEventContent getMetadataEventContent()
    {
        return metadataEventContent;
    }

    //************************************************************************
    /**
     * Gets a MIME message derived from its raw content and MIME headers.
     *
     * @return the MIME message derived from its raw content and MIME headers.
     * @throws MessagingException indicates that the MIME message could not be instantiated.
     */
    protected StreamingMimeMessage getMimeMessage() throws MessagingException
    {
        // Built once and cached. The source stream is read only through this single message, so
        // every later call shares it.
        if (mimeMessage == null)
        {
            mimeMessage = new StreamingMimeMessage(messageSource);
        }

        return mimeMessage;
    }

    //************************************************************************
    /**
     * <p>Parses message headers. Real implementations should add code to parse any additional
     * headers that are required for or unique to the EDI protocol being implemented.</p>
     *
     * @throws com.elronor.smimemsg.exception.SmimeMessageGeneralException if the headers can't be parsed.
     */
    protected void parseHeaders() throws SmimeMessageGeneralException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Parsing " + getProtocol() + " message headers");
        }

        String error = null;

        try
        {
            // Each step sets the error text before it runs, so the catch below reports the step
            // that failed. The same pattern is used throughout this class.
            error = getProtocol() + " unpackager unable to get headers from MIME message";
            headers = getMimeMessage().getHeaders();

            error = getProtocol() + " unpackager unable to parse receipt request headers";
            // AddressException is a MessagingException, so an unparsable
            // Disposition-Notification-To header fails construction here.
            parseReceiptRequestHeaders();
        }
        catch (MessagingException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Parsed " + getProtocol() + " message headers");
        }
    }

    //************************************************************************
    /**
     * Parses receipt request headers.
     *
     * @throws javax.mail.internet.AddressException if <code>Disposition-Notification-To</code> header value is invalid.
     */
    protected void parseReceiptRequestHeaders() throws AddressException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Parsing " + getProtocol() + " receipt request headers");
        }

        // With a null delimiter only the first value of a repeated header is returned; null means
        // the header is absent.
        String value = getHeader("Disposition-Notification-To");

        if (value != null)
        {
            // A receipt request exists only when the header is present; otherwise receiptRequest
            // stays null and is left out of the events.
            receiptRequest = createSmimeReceiptRequest();

            if (shouldParseDispositionNotificationToValue())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Parsing \"Disposition-Notification-To: " + value + "\"");
                }

                receiptRequest.setDispositionNotificationTo(CycloneInternetAddress.parseAddress(value));
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Not parsing \"Disposition-Notification-To: " + value + "\"");
                }

                // The raw text is stored so that values a subclass does not want parsed are still
                // accepted.
                receiptRequest.setDispositionNotificationTo(value);
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Parsed " + getProtocol() + " receipt request headers");
        }
    }


    /**
     * <p>
     * Whether to parse the value of the <code>Disposition-Notification-To</code> header into an
     * address for the {@link SmimeReceiptRequest} returned from {@link #createSmimeReceiptRequest()}
     * or simply put the value there as a string. Override this method to return
     * <code>false</code> to accept values that can't be parsed as an address.
     * </p>
     * @return whether to parse the disposition notification to address, defaults to <code>true</code>
     */
    protected boolean shouldParseDispositionNotificationToValue()
    {
        return true;
    }


    //************************************************************************
    /**
     * Factory method. Creates a <code>SmimeReceiptRequest</code> that matches the specific
     * EDI protocol being implemented. Implementations need to override this method.
     *
     * This method is called from parseReceiptRequestHeaders.
     * @see #parseReceiptRequestHeaders parseReceiptRequestHeaders
     *
     * @return the appropriate <code>SmimeReceiptRequest</code> subclass.
     */
    protected abstract SmimeReceiptRequest createSmimeReceiptRequest();

    //************************************************************************
    /**
     * Gets the mail message header for a specified name.
     * @param  name the message header name.
     * @return      the message header value.
     */
    protected String getHeader(String name)
    {
        return getHeaders().getHeader(name, null);
    }


    //************************************************************************
    /**
     * Get the algorithm used to calculate a MIC (message integrity check). Subclasses have
     * the real implementations.
     *
     * @return the algorithm used to calculate a MIC.
     */
    protected abstract AlgorithmIdentifier getMicAlgorithm();


    //************************************************************************
    /**
     * Sets the provider of the digest used as the message integrity check.
     *
     * @param micProvider the provider of the digest used as the message integrity check
     */
    protected void setMicProvider(MessageDigestProvider micProvider)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(getProtocol() + " unpackager set MIC provider: " + micProvider.getClass().getName());
        }

        this.micProvider = micProvider;
    }


    //************************************************************************
    /**
     * Sets the MIC digest algorithm on the provider and then sets it as the MIC provider.
     *
     * @param micProvider The provider of digests used as MIC
     * @throws NoSuchAlgorithmException If the algorithm can't be set.
     */
    protected void setMicProviderAndAlgorithm(MessageDigestProvider micProvider)
            throws NoSuchAlgorithmException
    {
        // The algorithm is set before the provider is installed. If the algorithm is unknown, the
        // previous MIC provider remains.
        micProvider.setDigestAlgorithm(getMicAlgorithm());
        setMicProvider(micProvider);
    }

    //************************************************************************
    /**
     * Attempts to get the Message-Id header of the message. Returns null if the Message-
     * Id header is missing or can't be read.
     *
     * @return the content Message-ID header or null
     */
    protected String getMessageId()
    {
        try
        {
            // Uses the field directly. The constructor has already built the message through
            // parseHeaders, so the field is set by the time this runs.
            return mimeMessage.getMessageID();
        }
        catch (MessagingException e)
        {
            return null;
        }
    }


    //************************************************************************
    /**
     * Casts an Object to MimeContent.
     *
     * @param content The Object to convert (must be instance of MimeContent).
     * @return the content as a MimeContent.
     * @throws SmimeMessageGeneralException If content is not a MimeContent.
     */
    protected MimeContent getMimeContent(Object content)
            throws SmimeMessageGeneralException
    {
        if (!(content instanceof MimeContent))
        {
            final String error =
                    "Can't unpackage " + content.getClass().getName() + "; it is not a MimeContent";
            logger.error(error);
            throw new SmimeMessageGeneralException(error);
        }

        return (MimeContent) content;
    }


    //************************************************************************
    /**
     * Gets MIME contents from a MIME message and unpackages them.
     *
     * @param message A MimeMessage.
     * @throws SmimeMessageGeneralException If there is an error.
     * @throws SmimeMessageDecryptionException - If there is a decryption error.
     * @throws SmimeMessageDecompressionException - If there is a decompression error.
     * @throws SmimeMessageSecurityException - If there is a security error.
     */
    protected void unpackage(MimeMessage message)
            throws SmimeMessageDecompressionException,
            SmimeMessageDecryptionException,
            SmimeMessageGeneralException,
            SmimeMessageSecurityException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(getProtocol() + " unpackaging MIME message");
        }

        String error = null;

        try
        {
            error = "Unable to get root content of MIME message";
            Object content = message.getContent();
            MimeContent mimeContent = getMimeContent(content);

            error =
                    "Unable to set part information in root content of MIME message: " +
                    mimeContent.getClass().getName();
            mimeContent.setPartInfo(message);

            error =
                    "Unable to set root content of MIME message as MIC provider: " +
                    mimeContent.getClass().getName();
            // The root content is the MIC provider until a signature or compressed layer below
            // replaces it.
            setMicProviderAndAlgorithm(mimeContent);

            error = "Unable to unpackage root content of MIME message: " + content.getClass().getName();
            // Goes through the Object overload, which checks the content type again before
            // dispatching.
            unpackage(content);
        }
        catch (IOException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (MessagingException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error(error, e);
            throw new SmimeMessageSecurityException(error, e);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(getProtocol() + " unpackaged MIME message");
        }
    }


    //************************************************************************
    /**
     * Unpackages an object that must be a MimeContent.
     *
     * @param content Object to unpackage.
     * @throws SmimeMessageDecryptionException - If there is a decryption error.
     * @throws SmimeMessageDecompressionException - If there is a decompression error.
     * @throws SmimeMessageGeneralException If there is an error in casting content to a MimeContent or getting other message paramters.
     * @throws SmimeMessageSecurityException If there is a security error.
     */
    protected void unpackage(Object content)
            throws SmimeMessageDecompressionException,
            SmimeMessageDecryptionException,
            SmimeMessageGeneralException,
            SmimeMessageSecurityException
    {
        unpackage(getMimeContent(content));
    }


    //************************************************************************
    /**
     * Unpackages a MIME content.
     *
     * @param content A MimeContent.
     * @throws SmimeMessageDecryptionException - If there is a decryption error.
     * @throws SmimeMessageDecompressionException - If there is a decompression error.
     * @throws SmimeMessageGeneralException If there is an error.
     * @throws SmimeMessageSecurityException If there is a security error.
     */
    protected void unpackage(MimeContent content)
            throws SmimeMessageDecompressionException,
            SmimeMessageDecryptionException,
            SmimeMessageGeneralException,
            SmimeMessageSecurityException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(
                    getProtocol() + " unpackaging MIME content " +
                    content.getClass().getName());
        }

        // The checks run in order, so a type is only handled by its own branch if no earlier
        // branch matches it. CompressedDocumentContent is tested ahead of DocumentContent so that
        // compressed documents are decompressed rather than saved as they are.
        if (content instanceof CompressedDocumentContent)
        {
            unpackage((CompressedDocumentContent) content);
        }
        else if (content instanceof DocumentContent)
        {
            unpackage((DocumentContent) content);
        }
        else if (content instanceof Pkcs7MimeCertsOnly)
        {
            unpackage((Pkcs7MimeCertsOnly) content);
        }
        else if (content instanceof Pkcs7MimeCompressedData)
        {
            unpackage((Pkcs7MimeCompressedData) content);
        }
        else if (content instanceof MimeMultipartSigned)
        {
            unpackage((MimeMultipartSigned) content);
        }
        else if (content instanceof Pkcs7MimeSignedData)
        {
            unpackage((Pkcs7MimeSignedData) content);
        }
        else if (content instanceof Pkcs7MimeEnvelopedData)
        {
            unpackage((Pkcs7MimeEnvelopedData) content);
        }
        else if (content instanceof MimeMultipartReport)
        {
            unpackage((MimeMultipartReport) content);
        }
        else if (content instanceof MimeMultipartRelated)
        {
            unpackage((MimeMultipartRelated) content);
        }
        else if (content instanceof MimeMultipartMixed)
        {
            unpackage((MimeMultipartMixed) content);
        }
        else if (content instanceof MimeMultipartAlternative)
        {
            unpackage((MimeMultipartAlternative) content);
        }
        else
        {
            final String error =
                    "Don't know how to unpackage MIME content " + content.getClass().getName();
            logger.error(error);
            throw new SmimeMessageGeneralException(error);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(
                    getProtocol() + " unpackaged MIME content " +
                    content.getClass().getName());
        }
    }

    //************************************************************************
    /**
     * Saves the payload of an unpackaged DocumentContent. The last step of
     * the unpackaging method.
     *
     * @param content the document content
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void unpackage(DocumentContent content)
            throws SmimeMessageGeneralException
    {
        // When only attachments are wanted, content without a disposition is skipped.
        if (isAttachmentsOnly && content.getDisposition() == null)
        {
            return;
        }

        // Unless a subclass allows multiple payloads, a second kept payload fails the whole
        // unpackaging.
        if (!payloads.isEmpty() && !areMultiplePayloadsAllowed())
        {
            final String error =
                    "Encountered unexpected extra document content: " +
                    content.getClass().getName();
            logger.error(error);
            throw new SmimeMessageGeneralException(error);
        }

        unpackageEx(content);
    }


    /**
     * Saves a clone of the document content, holding its virtual data, as a payload.
     *
     * @param content the document content
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void unpackageEx(DocumentContent content) throws SmimeMessageGeneralException
    {
        String error = null;

        try
        {
            error = "Unable to clone unpackaged payload " + content.getClass().getName();
            // The clone, not the unpackaged content, is kept, and it is given the content's
            // virtual data as its content.
            DocumentContent payload = (DocumentContent) content.clone();
            // Added before the event is published, so that the event's extended content already
            // lists this payload.
            payloads.add(payload);

            error =
                    "Unable to get virtual data from unpackaged payload " + content.getClass()
                            .getName();
            payload.setContent(content.getVirtualData());

            publishEvent(EventType.Messaging_Packaging_PayloadUnpackaged);
        }
        catch (IOException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (CloneNotSupportedException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
    }


    //************************************************************************
    /**
     * Unpackages the content in a PKCS#7 MIME certs only multipart.
     *
     * @param certsOnly A Pkcs7MimeCertsOnly.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void unpackage(Pkcs7MimeCertsOnly certsOnly)
            throws SmimeMessageGeneralException
    {
        if (!arePkcs7CertsOnlyAllowed())
        {
            final String error =
                    "Encountered unexpected PKCS7 MIME certs only content: " +
                    certsOnly.getClass().getName();
            logger.error(error);
            throw new SmimeMessageGeneralException(error);
        }

        unpackage(certsOnly.getContent());
    }


    //************************************************************************
    /**
     * Unpackages the compressed document content. The payloads are saved after
     * they are decompressed.
     *
     * @param compressed A CompressedDocumentContent.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void unpackage(CompressedDocumentContent compressed)
            throws SmimeMessageGeneralException
    {
        String error = null;

        try
        {
            publishEvent(EventType.Messaging_Packaging_DecompressionInitiated);
            compressionType = compressed.getCompressionType();
            error =
                    "Unable to get original " + compressed.getOriginalContentType() +
                    " that was compressed using " + compressionType.getValue();

            if (logger.isDebugEnabled())
            {
                logger.debug(
                        getProtocol() + " unpackaging " +
                        compressed.getOriginalContentType() +
                        " that was compressed using " + compressionType.getValue());
            }

            DocumentContent uncompressed = compressed.getOriginalContent();

            // The MIC is taken from the uncompressed document only when no signature or encryption
            // layer has been seen. wasEncrypted is never reset, so once any enveloped layer has
            // run, a later compressed document does not replace the MIC provider.
            if (!isSigned && !wasEncrypted)
            {
                setMicProviderAndAlgorithm(uncompressed);
            }

            unpackage(uncompressed);
            publishEvent(EventType.Messaging_Packaging_DecompressionCompleted);
        }
        catch (IOException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (PackagerException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
    }

    //************************************************************************
    /**
     * Unpackages the content in a PKCS#7 MIME compressed multipart.
     *
     * @param compressed A Pkcs7MimeCompressedData.
     * @throws SmimeMessageDecryptionException - If there is a decryption error.
     * @throws SmimeMessageDecompressionException - If there is a decompression error.
     * @throws SmimeMessageGeneralException If there is an error.
     * @throws SmimeMessageSecurityException If there is a security error.
     */
    protected void unpackage(Pkcs7MimeCompressedData compressed)
            throws SmimeMessageDecompressionException,
            SmimeMessageDecryptionException,
            SmimeMessageGeneralException,
            SmimeMessageSecurityException
    {
        Object uncompressed = null;
        String error = null;

        try
        {
            // Set before the error messages below are built, because they include its value.
            compressionType = CompressionType.EDIINT_ZLIB;

            // Inside signed content the signature stays the MIC provider. Otherwise the compressed
            // data replaces the root content as MIC provider, for example when compression wraps
            // the signature.
            if (!isSigned)
            {
                error = "Unable to set " + compressionType.getValue() + " compressed data as MIC provider";
                setMicProviderAndAlgorithm(compressed);
            }

            error = "Unable to decompress " + compressionType.getValue() + " compressed data";
            publishEvent(EventType.Messaging_Packaging_DecompressionInitiated);
            uncompressed = compressed.getContent();
            publishEvent(EventType.Messaging_Packaging_DecompressionCompleted);
        }

        catch (NoSuchAlgorithmException e)
        {
            logger.error(error, e);
            throw new SmimeMessageSecurityException(error, e);
        }
        catch (GeneralSecurityException e)
        {
            publishEvent(EventType.Messaging_Packaging_DecompressionFailure);
            logger.error(error, e);
            throw new SmimeMessageDecompressionException(error, e);
        }
        catch (IOException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (MessagingException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }

        // Kept outside the try so that errors in the inner content keep their own exception type
        // and are not reported as decompression failures.
        unpackage(uncompressed);
    }


    //************************************************************************
    /**
     * Unpackages a signed MIME multipart content.
     *
     * @param content A MimeMultipartSigned.
     * @throws SmimeMessageDecryptionException - If there is a decryption error.
     * @throws SmimeMessageDecompressionException - If there is a decompression error.
     * @throws SmimeMessageGeneralException If there is an error.
     * @throws SmimeMessageSecurityException If there is a security error.
     */
    protected void unpackage(MimeMultipartSigned content)
            throws SmimeMessageDecompressionException,
            SmimeMessageDecryptionException,
            SmimeMessageGeneralException,
            SmimeMessageSecurityException
    {
        // The cast selects the shared signature overload instead of recursing into this one.
        unpackage((Pkcs7SignatureProvider) content);
    }


    //************************************************************************
    /**
     * Unpackages a PKCS#7 MIME signed data content.
     *
     * @param content A Pkcs7MimeSignedData.
     * @throws SmimeMessageDecryptionException - If there is a decryption error.
     * @throws SmimeMessageDecompressionException - If there is a decompression error.
     * @throws SmimeMessageGeneralException If there is an error.
     * @throws SmimeMessageSecurityException If there is a security error.
     */
    protected void unpackage(Pkcs7MimeSignedData content)
            throws SmimeMessageDecompressionException,
            SmimeMessageDecryptionException,
            SmimeMessageGeneralException,
            SmimeMessageSecurityException
    {
        logger.debug(
                getProtocol() + " unpackaging an application/pkcs7-mime with smime-type=signed-data in an " +
                getProtocol() + " message with id " + getMessageId());

        unpackage((Pkcs7SignatureProvider) content);
    }


    //************************************************************************
    /**
     * Unpackages signed content and, if a PSE was given, verifies its signature.
     * Verification failures are saved rather than thrown.
     *
     * @param content A Pkcs7SignatureProvider.
     * @throws SmimeMessageDecryptionException - If there is a decryption error.
     * @throws SmimeMessageDecompressionException - If there is a decompression error.
     * @throws SmimeMessageGeneralException The message can not be unpackaged.
     * @throws SmimeMessageSecurityException If there is a security error.
     */
    protected void unpackage(Pkcs7SignatureProvider content)
            throws SmimeMessageDecompressionException,
            SmimeMessageDecryptionException,
            SmimeMessageGeneralException,
            SmimeMessageSecurityException
    {
        String error = null;

        try
        {
            // Set before anything can fail, so wasSigned is true even when the signed content
            // cannot be read.
            wasSigned = true;
            // The signed content becomes the MIC provider without calling
            // setMicProviderAndAlgorithm, so its own digest algorithm is kept rather than replaced
            // by getMicAlgorithm().
            setMicProvider(content);

            error = "Unable to get content from " + content.getClass().getName();
            // Set only while the signed content is being unpackaged, so that compressed layers
            // inside it leave the signature's MIC provider in place. It is reset only on a normal
            // return; an exception leaves it true but also aborts the unpackaging.
            isSigned = true;
            unpackage(content.getContent());
            // Read after the inner content has been unpackaged, so it stays null if that fails.
            signatureDigestAlgorithm = content.getDigestAlgorithm();
            isSigned = false;
        }
        catch (IOException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (MessagingException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (CrossworksMessageException e)
        {
            logger.error(error, e);
            throw new SmimeMessageSecurityException(error, e);
        }

        // Without a PSE the signature is never checked: a verification exception is saved instead
        // of thrown, getVerificationCertificateId stays null, and the payloads already unpackaged
        // above are kept. Callers must check getSavedException or call throwSavedException to tell
        // this apart from a verified message.
        if (pseId == null)
        {
            error = "Unable to verify signature because no PSE was specified for certificate validation";
            logger.warn(error);
            saveException(new SmimeMessageSignatureVerificationException(error)); // Log then saveException then move on.
            return;
        }
        try
        {
            error = "Unable to set PSE to validate verification certificate";
            content.setPSE(pseId);
            error = "Unable to verify signature on signed content or validate verification certificate";
            publishEvent(EventType.Messaging_Packaging_SignatureVerificationInitiated);
            content.verify();
            publishEvent(EventType.Messaging_Packaging_SignatureVerificationCompleted);
            error = "Unable to get verification certificate id from signed content";
            verificationCertificateId = content.getVerificationCertificateId();
        }
        catch (SignatureException e)
        {
            error = "Unable to verify signature on signed content";
            logger.warn(error, e);
            saveException(new SmimeMessageSignatureVerificationException(error, e));
            publishEvent(EventType.Messaging_Packaging_SignatureVerificationFailure);
        }
        catch (TrustAnchorException e)
        {
            X509Certificate cert = null;

            CertPath certPath = e.getCertPath();

            if (certPath != null && !certPath.getCertificates().isEmpty())
            {
                // The first certificate in the path is treated as the signer's certificate. The
                // cast assumes the path holds this package's X509Certificate type.
                cert = (X509Certificate) certPath.getCertificates().get(0);

                try
                {
                    verificationCertificateId = PackagerUtility.getCertificateId(cert);
                }
                catch (CertStoreException certStoreEx)
                {
                    logger.error(
                            "Unable to get verification certificate id for cert from trust anchor exception: " + cert,
                            certStoreEx);
                }
            }
            else
            {
                logger.error(
                        "Unable to get verification certificate from trust anchor exception: no or empty certificate path");
            }

            error = "Verification certificate is not trusted";

            if (cert != null)
            {
                error += ": " + cert;
            }

            logger.warn(error);
            saveException(new SmimeMessageVerificationCertificateValidationException(error, e));
            publishEvent(EventType.Messaging_Packaging_CertificateValidationFailure);
        }
        catch (CertificateValidationException e)
        {
            X509Certificate cert = null;

            CertPath certPath = e.getCertPath();

            if (certPath != null && !certPath.getCertificates().isEmpty())
            {
                cert = (X509Certificate) certPath.getCertificates().get(0);

                try
                {
                    verificationCertificateId = PackagerUtility.getCertificateId(cert);
                }
                catch (CertStoreException certStoreEx)
                {
                    logger.error(
                            "Unable to get verification certificate id for cert from cert validation exception: " + cert,
                            certStoreEx);
                }
            }
            else
            {
                logger.error(
                        "Unable to get verification certificate from certificate validation exception: no or empty certificate path");
            }

            error = "Unable to validate verification certificate";

            if (cert != null)
            {
                error += ": " + cert;
            }

            logger.warn(error, e);
            saveException(new SmimeMessageVerificationCertificateValidationException(error, e));
            publishEvent(EventType.Messaging_Packaging_CertificateValidationFailure);
        }
        catch (GeneralSecurityException e)
        {
            logger.error(error, e);
            throw new SmimeMessageSecurityException(error, e);
        }
    }

    //************************************************************************
    /**
     * Unpackages a PKCS#7 MIME enveloped data content.  Decrypt the payload.
     *
     * @param content A Pkcs7MimeEnvelopedData.
     * @throws SmimeMessageDecryptionException - If there is a decryption error.
     * @throws SmimeMessageDecompressionException - If there is a decompression error.
     * @throws SmimeMessageGeneralException If there is an error.
     * @throws SmimeMessageSecurityException If there is a security error.
     */
    protected void unpackage(Pkcs7MimeEnvelopedData content)
            throws SmimeMessageDecompressionException,
            SmimeMessageDecryptionException,
            SmimeMessageGeneralException,
            SmimeMessageSecurityException
    {
        String error = null;
        Object decrypted = null;

        try
        {
            // Encryption details are recorded before decryption is attempted, so wasEncrypted and
            // the algorithm are set even when decryption fails.
            wasEncrypted = true;
            contentEncryptionAlgorithm = content.getContentEncryptionAlgorithm();
            contentEncryptionKeyLength = content.getContentEncryptionKeyLength();

            error = "Unable to set PSE for content decryption";
            if (pseId != null)
            {
                content.setPSE(pseId);
            }

            error = "Unable to decrypt content";
            publishEvent(EventType.Messaging_Packaging_DecryptionInitiated);
            decrypted = content.getContent();
            publishEvent(EventType.Messaging_Packaging_DecryptionCompleted);
        }
        catch (CertificateManagementException e)
        {
            logger.error(error, e);
            throw new SmimeMessageSecurityException(error, e);
        }
        catch (IOException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (MessagingException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (GeneralSecurityException e)
        {
            publishEvent(EventType.Messaging_Packaging_DecryptionFailure);
            logger.error(error, e);
            throw new SmimeMessageDecryptionException(error, e);
        }

        // Kept outside the try so that errors in the decrypted content are not reported as
        // decryption failures or rewrapped.
        unpackage(decrypted);

        try
        {
            // Read only after the inner content has been unpackaged; if that throws,
            // getEncryptionCertificateId stays null.
            error = "Unable to get encryption certificate id from encrypted content";
            encryptionCertificateId = content.getEncryptionCertificateId();
        }
        catch (CertStoreException e)
        {
            logger.error(error, e);
            throw new SmimeMessageSecurityException(error, e);
        }
    }

    //************************************************************************
    /**
     * Unpackages the MIME message and records the human-readable content and
     * message disposition notification (MDN) (if any) included in the MIME
     * message.
     *
     * @param content A MimeMultipartReport.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void unpackage(MimeMultipartReport content)
            throws SmimeMessageGeneralException
    {
        String reportType = content.getReportType();
        boolean isDispositionNotification =
                "disposition-notification".equalsIgnoreCase(reportType);

        // The report type is compared case-insensitively. Other report types are still attempted,
        // with only a warning.
        if (!isDispositionNotification)
        {
            logger.warn(
                    "Attempting to unpackage multipart/report with a report-type of " +
                    reportType + ", not the expected " + "disposition-notification");
        }

        String error = null;

        try
        {
            error =
                    "Unable to get human readable description from multipart/report with a report-type of " +
                    reportType;

            String description = content.getHumanReadableContent();

            error =
                    "Unable to get machine readable content from multipart/report with a report-type of " +
                    reportType;

            Object report = content.getMachineReadableContent();

            if (!(report instanceof MessageDispositionNotification))
            {
                error =
                        "Unable to unpackage multipart/report with a report-type of " +
                        reportType + " and a report content of " +
                        report.getClass().getName();

                // A declared disposition-notification without an MDN body is an error. Any other
                // report type with a non-MDN body is skipped, and receipt stays null.
                if (isDispositionNotification)
                {
                    logger.error(error);
                    throw new SmimeMessageGeneralException(error);
                }
                logger.warn(error);
                return;
            }

            MessageDispositionNotification mdn = (MessageDispositionNotification) report;

            // Neither part of the report is added to the payloads; both go only into the receipt.
            receipt = createReceipt(description, mdn);
        }
        catch (IOException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (MessagingException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
    }


    //************************************************************************
    /**
     * Factory method. Creates a receipt.
     *
     * @param humanReadableContent The human readable content.
     * @param machineReadableContent The machine readable content.
     * @return the receipt
     */
    protected abstract SmimeReceipt createReceipt(String humanReadableContent,
                                                  MessageDispositionNotification machineReadableContent);


    //************************************************************************
    /**
     * Unpackages a related multipart.
     *
     * @param content A MimeMultipartRelated.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void unpackage(MimeMultipartRelated content)
            throws SmimeMessageGeneralException
    {
        // Rejected by default. A subclass that accepts this type can override this method and call
        // primUnpackage.
        final String error =
                "multipart/related with root type " + content.getRootType() +
                " not supported";
        logger.error(error);
        throw new SmimeMessageGeneralException(error);
    }

    //************************************************************************
    /**
     * Unpackages a mixed multipart.
     *
     * @param content A MimeMultipartMixed.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void unpackage(MimeMultipartMixed content)
            throws SmimeMessageGeneralException
    {
        // Rejected by default. A subclass that accepts this type can override this method and call
        // primUnpackage.
        final String error = "multipart/mixed content not supported.";
        logger.error(error);
        throw new SmimeMessageGeneralException(error);
    }

    //************************************************************************
    /**
     * Unpackages an alternative multipart.
     *
     * @param content A MimeMultipartAlternative.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void unpackage(MimeMultipartAlternative content)
            throws SmimeMessageGeneralException
    {
        // Rejected by default. A subclass that accepts this type can override this method and call
        // primUnpackage.
        final String error = "multipart/alternative content not supported.";
        logger.error(error);
        throw new SmimeMessageGeneralException(error);
    }

    //************************************************************************
    /**
     * Unpackages a mixed multipart.
     *
     * @param multipart  The MIME mixed multipart.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void primUnpackage(MimeMultipartMixed multipart)
            throws SmimeMessageGeneralException
    {
        commonPrimUnpackage(multipart);
    }

    //************************************************************************
    /**
     * Unpackages an alternative multipart.
     *
     * @param multipart  The MIME alternative multipart.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void primUnpackage(MimeMultipartAlternative multipart)
            throws SmimeMessageGeneralException
    {
        commonPrimUnpackage(multipart);
    }

    //************************************************************************
    /**
     * Unpackages every body part of a multipart.
     *
     * @param multipart A MimeMultipartContent.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    private void commonPrimUnpackage(MimeMultipartContent multipart)
            throws SmimeMessageGeneralException
    {
        String error = null;
        String multipartInfo = multipart.getClass().getName() +
                               " with content type <" + multipart.getContentType() + '>';
        if (logger.isDebugEnabled())
        {
            logger.debug(getProtocol() + " unpackaging " + multipartInfo);
        }

        try
        {
            error = "Unable to determine body part count for " + multipartInfo;
            int numBodyParts = multipart.getCount();

            // getCount is read once, before the loop starts.
            for (int i = 0; i < numBodyParts; i++)
            {
                error =
                        "Unable to get body part " + i + " from unpackaged " + multipartInfo;
                unpackageBodyPart(multipart.getBodyPart(i), multipart);
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (MessagingException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
    }

    //************************************************************************
    /**
     * Unpackages a related multipart.
     *
     * @param multipart A MimeMultipartRelated.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void primUnpackage(MimeMultipartRelated multipart)
            throws SmimeMessageGeneralException
    {
        String error = null;
        String multipartInfo = multipart.getClass().getName() +
                               " with content type <" + multipart.getContentType() + '>';

        if (logger.isDebugEnabled())
        {
            logger.debug(getProtocol() + " unpackaging " + multipartInfo);
        }

        try
        {
            // Unpackage the root body part first.
            error = "Unable to get root body part from " + multipartInfo;
            // The root body part is handled first, so it becomes the first payload whatever its
            // position in the multipart.
            BodyPart rootBodyPart = multipart.getRootBodyPart();
            unpackageBodyPart(rootBodyPart, multipart);

            // Unpackage the rest.
            error = "Unable to determine body part count for " + multipartInfo;
            int numBodyParts = multipart.getCount();

            for (int i = 0; i < numBodyParts; i++)
            {
                error =
                        "Unable to get body part " + i + " from unpackaged " + multipartInfo;
                BodyPart bodyPart = multipart.getBodyPart(i);

                // The root is skipped by identity, which relies on getBodyPart returning the same
                // instance as getRootBodyPart.
                if (bodyPart != rootBodyPart)
                {
                    unpackageBodyPart(bodyPart, multipart);
                }
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (MessagingException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
    }

    //************************************************************************
    /**
     * Unpackages an internet body part.
     *
     * @param body A BodyPart.
     * @param multipart A MimeMultipartContent.
     * @throws SmimeMessageGeneralException If there is an error.
     */
    protected void unpackageBodyPart(BodyPart body,
                                     MimeMultipartContent multipart)
            throws SmimeMessageGeneralException
    {
        String error = null;
        String bodyPartInfo = null;

        try
        {
            bodyPartInfo = " <" + body.getContentType() + "> ";
        }
        catch (MessagingException e)
        {
            bodyPartInfo = " ";
        }

        String multipartInfo = multipart.getClass().getName() +
                               " with content type <" + multipart.getContentType() + '>';

        if (logger.isDebugEnabled())
        {
            logger.debug(getProtocol() + " unpackaging" + bodyPartInfo + "body part from " + multipartInfo);
        }

        try
        {
            error = "Unable to get content from" + bodyPartInfo + "body part from " + multipartInfo;
            MimeContent content = getMimeContent(body.getContent());

            error = "Unable to set info in" + bodyPartInfo + "body part from " + multipartInfo;
            content.setPartInfo(body);

            error = "Unable to unpackage" + bodyPartInfo + "body part from " + multipartInfo;
            unpackage(content);
        }
        catch (IOException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (MessagingException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
        catch (SmimeMessageException e)
        {
            logger.error(error, e);
            throw new SmimeMessageGeneralException(error, e);
        }
    }


    //************************************************************************
    /**
     * Gets the extended event content.
     *
     * @return the extended event
     */
    protected ExtendedEventContent getExtendedEventContent()
    {
        ExtendedEventContent content = new ExtendedEventContent(
                "Message");
        content.add("Protocol", getProtocol());
        content.add("Id", getMessageId());

        // Payload labels are one-based; for example, two payloads give Payload1 and Payload2.
        for (int i = 0; i < payloads.size(); i++)
        {
            content.add(
                    payloads.get(i).getExtendedEventContent("Payload" + (i + 1)));
        }

        // This holds the verification certificate id, so it is null when the signature was not
        // checked or the id could not be found.
        content.add("Signed", getVerificationCertificateId());
        content.add("Encrypted", getEncryptionCertificateId());

        if (receipt != null)
        {
            content.add(receipt.getExtendedEventContent());
        }

        if (receiptRequest != null)
        {
            content.add(receiptRequest.getExtendedEventContent());
        }

        return content;
    }

    //************************************************************************
    /**
     * Gets the message protocol.
     *
     * @return the message protocol
     */
    protected abstract String getProtocol();


    //************************************************************************
    /**
     * Publishes an event.
     *
     * @param eventType the event type
     */
    protected void publishEvent(EventType eventType)
    {
        // Checked first so that the extended content is not built for event types that will not be
        // published.
        if (Event.isViable(eventType))
        {
            Event.getInstance(eventType,
                    getMetadataEventContent(),
                    getExtendedEventContent()).publish();
        }
    }

    /**
     * Determines whether the payloads have been decrypted
     * @return whether they have
     */
    public boolean wasEncrypted()
    {
        return wasEncrypted;
    }

    /**
     * Gets the algorithm used to decrypt the payloads
     * @return the identifier of the algorithm
     */
    public AlgorithmIdentifier getContentEncryptionAlgorithm()
    {
        return contentEncryptionAlgorithm;
    }

    /**
     * Gets the length of the encryption key used to encrypt the payloads
     * @return the length of the key
     */
    public int getContentEncryptionKeyLength()
    {
        // Stays 0 when the message was not encrypted.
        return contentEncryptionKeyLength;
    }

    /**
     * Determine whether the message was signed
     * @return true if the message was signed, false otherwise
     */
    public boolean wasSigned()
    {
        return wasSigned;
    }

    /**
     *
     * Gets the Digest Algorithm used in the signature on the message.
     * @return the Digest Algorithm used in the signature
     */
    public AlgorithmIdentifier getSignatureDigestAlgorithm()
    {
        return signatureDigestAlgorithm;
    }

    /**
     * Whether multiple payloads are allowed.
     *
     * @return false by default
     */
    protected boolean areMultiplePayloadsAllowed()
    {
        return false;
    }

    /**
     * Whether PKCS#7 certs-only MIME is allowed.
     *
     * @return false by default
     */
    protected boolean arePkcs7CertsOnlyAllowed()
    {
        return false;
    }
}
