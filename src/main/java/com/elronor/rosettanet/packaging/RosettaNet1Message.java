package com.elronor.rosettanet.packaging;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.TrustAnchorException;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.StreamingMimeBodyPart;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.XmlContent;
import com.elronor.packager.mime.rosettanet.RosettaNetAgent;
import com.elronor.packager.rosettanet.RosettaNetObject;
import com.elronor.packager.util.PackagerUtility;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.smimemsg.exception.SmimeMessageSecurityException;
import com.elronor.smimemsg.exception.SmimeMessageSigningCertificateValidationException;
import com.elronor.util.VirtualData;
import com.elronor.util.codec.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertStoreException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

import org.apache.log4j.Logger;

/**
 * Handles the package/unpackage of a RosettaNet 1.X object.
 */
public class RosettaNet1Message {
    
    /**
     * Private variable representing the Apache Log4J logger.
     */
    private static final Logger 
        logger = Logger.getLogger("com.elronor.rosettanet.packaging.RosettaNet1Message");
    
    /**
     * Content type parameter name for the RosettaNet subtype.
     */
    public static final String RN_SUBTYPE = "RNSubType";

    /**
     * The RosettaNet preamble sub-type.
     */
    public static final String RN_PREAMBLE = "preamble";

    /**
     * The RosettaNet service header sub-type.
     */
    public static final String RN_SERVICE_HEADER = "service-header";
    
    /**
     * The RosettaNet service content sub-type.
     */
    public static final String RN_SERVICE_CONTENT = "service-content";

    public static final ContentType PREAMBLE_TYPE = new ContentType();
    public static final ContentType SERVICE_HEADER_TYPE = new ContentType();
    public static final ContentType SERVICE_CONTENT_TYPE = new ContentType();
    
    static {
        PREAMBLE_TYPE.setPrimaryType("application");
        PREAMBLE_TYPE.setSubType("xml");
        PREAMBLE_TYPE.setParameter(RN_SUBTYPE, RN_PREAMBLE);

        SERVICE_HEADER_TYPE.setPrimaryType("application");
        SERVICE_HEADER_TYPE.setSubType("xml");
        SERVICE_HEADER_TYPE.setParameter(RN_SUBTYPE, RN_SERVICE_HEADER);

        SERVICE_CONTENT_TYPE.setPrimaryType("application");
        SERVICE_CONTENT_TYPE.setSubType("xml");
        SERVICE_CONTENT_TYPE.setParameter(RN_SUBTYPE, RN_SERVICE_CONTENT);
    }
    
    private DocumentContent[] payloads = new DocumentContent[3];
    private PSEId      signingPseId;
    private CertificateId signingCertId;
    private AlgorithmIdentifier digestAlgorithm;
    private String digest;
    private boolean shouldSign;
    private MetadataEventContent metadataEventContent;
    private boolean base64Encode;
    private boolean isCidx;

    /**
     * Constructs the RosettaNet message 
     */
    public RosettaNet1Message() {
    }
    
    /**
     * Constructs the RosettaNet message 
     */
    public RosettaNet1Message(boolean isCidx) {
        this.isCidx = isCidx;
    }

    public MetadataEventContent getMetadataEventContent() {
        return metadataEventContent;
    }
    /**
     * @param metadataEventContent
     */
    public void setMetadataEventContent(MetadataEventContent metadataEventContent) {
        this.metadataEventContent = metadataEventContent;
    }

    /**
     * Sets the Preamble payload of this message.
     *
     * @param preamble
     */
    public void setPreamble(VirtualData preamble) {
        XmlContent content = new XmlContent(preamble);
        content.setContentTypeParameter(RN_SUBTYPE, "preamble-header");
        payloads[0] = content;
    }

    /**
     * Gets the Preamble payload of this message.
     *
     * @return DocumentContent
     */
    public DocumentContent getPreamble() {
        if (payloads.length < 1) {
            return null;
        }
        return payloads[0];
    }

    /**
     * Sets the Service Header Content payload of this message.
     *
     * @param serviceHeader
     */
    public void setServiceHeader(VirtualData serviceHeader) {
        XmlContent content = new XmlContent(serviceHeader);
        content.setContentTypeParameter(RN_SUBTYPE, "service-header");
        payloads[1] = content;
    }

    /**
     * Gets the Service Header Content payload of this message.
     * 
     * @return DocumentContent
     */
    public DocumentContent getServiceHeader() {
        if (payloads.length < 2) {
            return null;
        }
        return payloads[1];
    }

    /**
     * Sets the Service Content payload of this message.
     * 
     * @param serviceContent
     */
    public void setServiceContent(VirtualData serviceContent) {
        XmlContent content = new XmlContent(serviceContent);
        content.setContentTypeParameter(RN_SUBTYPE, "service-content");
        payloads[2] = content;
    }

    /**
     * Gets the Service Content payload of this message.
     *
     * @return DocumentContent
     */
    public DocumentContent getServiceContent() {
        if (payloads.length < 3) {
            return null;
        }
        return payloads[2];
    }

    /**
     * Gets the PSEId used to sign this message.  If the message has not been verified,
     * this could be null.
     *
     * @return PSEId
     */
    public PSEId getSigningPseId() {
        return signingPseId;
    }

    /**
     * Gets the PSE used to sign this message.
     * 
     * @return PSE
     * @throws CertificateManagementException
     */
    public PSE getSigningPse() throws CertificateManagementException {
        return PSE.getInstance(getSigningPseId());
    }

    /**
     * Retrieves the message signature algorithm if signed.  If the message has not been verified,
     * this could be null.
     *
     * @return AlgorithmIdentifier
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Sets the signing information so that the created RosettaNet object
     * is signed.
     *
     * @param pseId      The PSEId of the private key to use for signing.
     * @param digestAlgorithm The Algorithm Identifier to sign this message with
     */
    public void signMessage(PSEId pseId, AlgorithmIdentifier digestAlgorithm) {
        if (pseId == null) {
            throw new IllegalArgumentException("Setting null signing PSE id is not allowed");
        }
        if (digestAlgorithm == null) {
            throw new IllegalArgumentException("Setting null signing digest algorithm is not allowed");
        }

        publishEvent(EventType.Messaging_Packaging_PackageInitiated);
        this.signingPseId   = pseId;
        this.digestAlgorithm = digestAlgorithm;
        this.shouldSign     = true;
        if (logger.isDebugEnabled()) {
            logger.debug("Set signingPseId=" + this.signingPseId + "; digestAlgorithm=" + digestAlgorithm);
        }
        publishEvent(EventType.Messaging_Packaging_PackageCompleted);
    }

    public boolean shouldSign() {
        return shouldSign;
    }

    public void setShouldSign(boolean shouldSign) {
        this.shouldSign = shouldSign;
    }
    /**
     * Gets the CertificateId that was found to have signed this message.  If the
     * message has not been verified, this could be null.
     *
     * @return CertificateId
     */
    public CertificateId getSigningCertId() {
        return signingCertId;
    }

    /**
     * Gets the digest of the message, set when the message is packaged
     * or when a signed message is unpacked.
     *
     * @return String      A Base-64 representation of the digest
     *                     (at most 28 characters when packaged).  Null
     *                     is returned if there was no message digest.
     */
    public String getDigest() {
        return digest;
    }

    /**
     * Sets the digest of this message.
     */
    public void setDigest(String digest) {
        this.digest = digest;
    }

    /**
     * Writes the packaged object to the specified OutputStream.
     *
     * @param outputStream OutputStream to write the packaged object to.
     * @throws SmimeMessageGeneralException,
     *         SmimeMessageSecurityException,
     *         SmimeMessageSigningCertificateValidationException
     */
    public void writeTo(OutputStream outputStream)
         throws SmimeMessageGeneralException,
                SmimeMessageSecurityException,
                SmimeMessageSigningCertificateValidationException {

        String errorMessage = null;

        try {
            errorMessage = "Error packaging RosettaNet 1.1 message";

            publishEvent(EventType.Messaging_Packaging_PackageInitiated);
            RosettaNetObject rno = new RosettaNetObject();

            rno.setContent(buildMultipart());

            if (shouldSign()) {
                rno.setSigner(getDigestAlgorithm(), getSigningPse());
            }

            StreamingMimeMessage stringMimeMessage = new StreamingMimeMessage();

            RosettaNetAgent rosettaNetAgent = new RosettaNetAgent(rno);
            rosettaNetAgent.setAsContent(stringMimeMessage);
            
            /*
             * Set the content to the generated RosettaNet
             * agent content and write to the outstream.
             */
            String[] ignoredHeaders = {"Message-ID"};
            stringMimeMessage.writeWithContentLengthTo(outputStream, ignoredHeaders);

            byte[] digestArray = rno.getDigest();
            if (digestArray != null) {
                this.digest = Base64.encode(digestArray);
                // Only the first 28 characters of the digest are kept.
                if (digest.length() > 28) {
                    digest = digest.substring(0, 28);
                }
            }
            
            publishEvent(EventType.Messaging_Packaging_PackageCompleted);
        } catch (MessagingException exception) {
            throw new SmimeMessageGeneralException(errorMessage, exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new SmimeMessageSecurityException(errorMessage, exception);
        } catch (CertificateManagementException e) {
            throw new SmimeMessageSecurityException(errorMessage, e);
        } catch (CrossworksMessageException e) {
            throw new SmimeMessageSecurityException(errorMessage, e);
        } catch (IOException e) {
            throw new SmimeMessageSecurityException(errorMessage, e);
        } catch (CodingException e) {
            throw new SmimeMessageSecurityException(errorMessage, e);
        } catch (CertificateValidationException e) {
            throw new SmimeMessageSigningCertificateValidationException(errorMessage, e);
        }
    }

    /**
     * This method reads a packaged rosetta net object from the input stream provided, 
     * and loads it in memory.
     * 
     * @param source the input stream from which to read the contents
     * @throws SmimeMessageGeneralException
     * @throws SmimeMessageSecurityException
     */
    public void readFrom(InputStream source) throws SmimeMessageGeneralException, SmimeMessageSecurityException {
        readFrom(source, null);
    }

    /**
     * Reads this RosettaNet message from a RFC822 message
     *
     * @param source the input stream from which to read the contents
     * @param pse the PSE to use as a verification pse
     * @throws SmimeMessageGeneralException
     * @throws SmimeMessageSecurityException
     */
    public void readFrom(InputStream source, PSEId pse) throws SmimeMessageGeneralException, SmimeMessageSecurityException {
        try {
            logger.debug("Unpackaging agent");
            StreamingMimeMessage streamingMimeMessage = new StreamingMimeMessage(source);

            Object content =  streamingMimeMessage.getContent();

            if (!(content instanceof RosettaNetAgent)) {
                throw new SmimeMessageGeneralException("Content is not RosettaNet 1.1.  Was " + content.getClass());
            }

            logger.debug("Retrieving RosettaNetObject from agent");
            signingPseId = pse;
            RosettaNetObject rno = ((RosettaNetAgent)content).getContent();

            isCidx = "application/x-ChemXML".equalsIgnoreCase(rno.getContent().getRootType());
            extractPayloads(rno);

            verifySignature(rno);
        } catch (MessagingException exception) {
            throw new SmimeMessageGeneralException("Error unpackaging message", exception);
        } catch (IOException exception) {
            throw new SmimeMessageGeneralException("Error unpackaging message", exception);
        } catch (CrossworksMessageException exception) {
            throw new SmimeMessageSecurityException("Error unpackaging message", exception);
        } catch (CodingException exception) {
            throw new SmimeMessageGeneralException("Error unpackaging message", exception);
        } catch (GeneralSecurityException exception) {
            throw new SmimeMessageSecurityException("Error verifying signature", exception);
        }
    }

    private MimeMultipartRelated buildMultipart() throws MessagingException {
        logger.debug("Building MultipartRelated");
        MimeMultipartRelated related = new MimeMultipartRelated();

        related.setRootType(getMultipartRootType());

        for (int i = 0; i < this.payloads.length; i++) {
            DocumentContent payload = this.payloads[i];

            setContentTransferEncoding(payload);

            StreamingMimeBodyPart streamingMimeBodyPart = new StreamingMimeBodyPart();
            payload.setAsContent(streamingMimeBodyPart);
            related.addBodyPart(streamingMimeBodyPart);
        }

        return related;
    }

    /**
     * @return the cidx root type if cidx else RosettaNet
     */
    protected String getMultipartRootType() {
        return isCidx ? "application/x-ChemXML" : "application/x-RosettaNet";
    }

    private void setContentTransferEncoding(DocumentContent payload) {
        if (shouldBase64Encode(payload)) {
            payload.setContentTransferEncoding("base64");
        } else {
            payload.setContentTransferEncoding("binary");
        }
    }

    /** 
     * Indicates whether the base64 transfer encoding should be used when packaging content for smime.
     * 
     * @param documentContent
     * @return boolean
     */
    protected boolean shouldBase64Encode(DocumentContent documentContent) {
        return base64Encode;
    }

    public void setBase64Encode(boolean base64Encode) {
        this.base64Encode = base64Encode;
    }

    private void extractPayloads(RosettaNetObject rno) throws MessagingException, SmimeMessageGeneralException, IOException, CrossworksMessageException, CodingException {
        MimeMultipartRelated related = rno.getContent();
        logger.debug("Extracting payloads from multipart related");
        if (related.getCount() < 3) {
            throw new SmimeMessageGeneralException("RosettaNet object must have 3 parts.  Received object with "+related.getCount());
        }
        payloads[0] = extractPreamble(related);
        payloads[1] = extractServiceHeader(related);
        payloads[2] = extractServiceContent(related);
    }

    private DocumentContent extractPreamble(MimeMultipartRelated related) throws MessagingException, SmimeMessageGeneralException, IOException {
        BodyPart bp = related.getBodyPart(0);
        
        ContentType ct = new ContentType(bp.getContentType());
        if (! ct.match(PREAMBLE_TYPE)) {
            throw new SmimeMessageGeneralException("Preamble must have content type of "+PREAMBLE_TYPE);
        }

        return (DocumentContent)bp.getContent();
    }
    
    private DocumentContent extractServiceHeader(MimeMultipartRelated related) throws MessagingException, SmimeMessageGeneralException, IOException {
        BodyPart bp = related.getBodyPart(1);
        
        ContentType ct = new ContentType(bp.getContentType());
        if (! ct.match(SERVICE_HEADER_TYPE)) {
            throw new SmimeMessageGeneralException("Service header must have content type of "+SERVICE_HEADER_TYPE);
        }

        return (DocumentContent)bp.getContent();
    }
    
    private DocumentContent extractServiceContent(MimeMultipartRelated related) throws MessagingException, SmimeMessageGeneralException, IOException {
        BodyPart bp = related.getBodyPart(2);
        
        ContentType ct = new ContentType(bp.getContentType());
        if (! ct.match(SERVICE_CONTENT_TYPE)) {
            throw new SmimeMessageGeneralException("Service content must have content type of "+SERVICE_CONTENT_TYPE);
        }

        return (DocumentContent)bp.getContent();
    }

    /**
     * Verifies the signature on the rosetta net object.
     */
    private void verifySignature(RosettaNetObject rno) throws GeneralSecurityException, IOException {

        shouldSign = rno.isSigned();

        if (!shouldSign) {
            return;
        }

        if (signingPseId == null) {
            throw new IllegalArgumentException("Cannot verify signature with null PSE");
        }

        rno.setPSE(this.signingPseId);

        /* Save the MessageDigestAlgorithm */
        digestAlgorithm = rno.getDigestAlgorithm();

        ValidatedCertificate signingCert;
        
        try {
            publishEvent(EventType.Messaging_Packaging_SignatureVerificationInitiated);

            signingCert = rno.verify();
            signingCertId = PackagerUtility.getCertificateId(signingCert.getValidatedCertificate());
            digest = Base64.encode(rno.getDigest());

            publishEvent(EventType.Messaging_Packaging_SignatureVerificationCompleted);
        } catch (SignatureException e) {
            publishEvent(EventType.Messaging_Packaging_SignatureVerificationFailure);
            
            throw e;
        } catch (TrustAnchorException e) {

            X509Certificate cert = (X509Certificate) e.getCertPath().getCertificates().get(0);

            try {
                signingCertId = PackagerUtility.getCertificateId(cert);
            } catch (CertStoreException certStoreEx) {
                logger.error("Unable to get verification certificate id for cert from trust anchor exception", certStoreEx);
            }

            publishEvent(EventType.Messaging_Packaging_CertificateValidationFailure);
            throw new GeneralSecurityException("Signing certificate is not trusted", e);
        } catch (CertificateValidationException e) {
            X509Certificate cert = (X509Certificate) e.getCertPath().getCertificates().get(0);

            try {
                this.signingCertId = PackagerUtility.getCertificateId(cert);
            } catch (CertStoreException certStoreEx) {
                logger.error("Unable to get verification certificate id for cert from cert validation exception", certStoreEx);
            }

            publishEvent(EventType.Messaging_Packaging_CertificateValidationFailure);
            throw new GeneralSecurityException("Signing certificate validation failed", e);
        }
    }

    private void publishEvent(EventType eventType) {
        if (Event.isViable(eventType)) {
            Event event = Event.getInstance(eventType, getMetadataEventContent());
            event.publish();
        }
    }
    
    /**
     * @return true if this message represents a CIDX message
     */
    public boolean isCidx() {
        return this.isCidx;
    }
}
