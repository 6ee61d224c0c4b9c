/*
 * Adds XML Signature and XML Encryption handling to a SAAJ SOAP message on top of
 * AbstractSecureSOAPMessage. Signing runs through preWriteTo, then signContent, which has the
 * optional builder insert a ds:Signature template, then signs every ds:Signature in the SOAP
 * header and records each DigestValue in refDigests, which getDigest concatenates. Verification
 * takes the first header ds:Signature and gets the signing certificate from its ds:KeyInfo, unless
 * ignoreKeyInfo is set or no KeyInfo exists; in that case it tries each certificate from
 * getPartnerCertificates. Attachment encryption replaces each attachment body with ciphertext
 * produced by an EncryptionContext, and decryptMessage reverses this for XML attachments whose
 * root is xenc:EncryptedData. The methods share the message's PSE, its certificate store, the
 * three flags and the timing counters, including XSignature's static counters.
 */
package com.elronor.webservices.soap.security.xmldsig;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.util.ExceptionUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.protocols.ebxml.utils.XmlDecryptKeyInfoResolver;
import com.elronor.webservices.protocols.ebxml.utils.XmlEncryptKeyInfoResolver;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.security.util.WSSAlgorithmFactory;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.protocols.ws.security.util.WSSUtil;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSEncryptionAlgorithmType;
import com.elronor.webservices.soap.AttachmentPartImpl;
import com.elronor.webservices.soap.NonCanonicalizingEntityResolver;
import com.elronor.webservices.soap.SOAPPartImpl;
import com.elronor.webservices.soap.security.AbstractSecureSOAPMessage;
import com.elronor.webservices.soap.security.SOAPMessageNotSignedException;
import com.elronor.webservices.soap.security.SOAPMessageSignatureException;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.VerifiedSignatureResults;
import com.elronor.webservices.soap.security.XmlencEncryptionAlgorithms;
import com.elronor.webservices.soap.util.AttachmentDataHandler;
import com.elronor.webservices.soap.util.AttachmentDataSource;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.XMLUtil;
import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.dsig.Validity;
import com.ibm.xml.dsig.XSignature;
import com.ibm.xml.dsig.util.AdHocIDResolver;
import com.ibm.xml.enc.AlgorithmFactoryExtn;
import com.ibm.xml.enc.DecryptionContext;
import com.ibm.xml.enc.EncryptedKeyRetriever;
import com.ibm.xml.enc.EncryptionContext;
import com.ibm.xml.enc.KeyInfoResolvingException;
import com.ibm.xml.enc.StructureException;
import com.ibm.xml.enc.type.CipherData;
import com.ibm.xml.enc.type.CipherValue;
import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyName;
import com.ibm.xml.enc.util.AdHocIdResolver;
import com.ibm.xml.enc.util.SameDocumentEncryptedKeyRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is extended by all classes which want to use XMLSig as their
 * actual signature mechanism. It contains common functionality used across all
 * XMLSig message profiles, such as ebXML Message Service, WS-Security, etc
 */
public abstract class AbstractXmlSecuritySOAPMessage
        extends AbstractSecureSOAPMessage {
    /**
     * Shared by every instance; most calls below check the level first so the log strings are only
     * built when that level is on.
     */
    private static Logger logger = Logger.getLogger(AbstractXmlSecuritySOAPMessage.class);

    /**
     * Whether to include the key material in dsig:KeyInfo elements
     *
     */
    protected boolean includeKeyInfo;

    /**
     * Whether to ignore the dsig:KeyInfo element provided in the document and
     * verify the signature with the partner certificates instead
     *
     */
    protected boolean ignoreKeyInfo;

    /**
     * Whether to encrypt attachments
     *
     */
    protected boolean encryptAttachments;

    /**
     * Digest values of the references produced during signature generation
     */
    protected String[] refDigests = null;

    /**
     * Builds a Signature element from the parameters set by the user
     */
    protected XmlSecurityElementBuilder sigElemBuilder;

    /**
     * Performance data
     */
    private long parseTime = 0;

    /**
     * Milliseconds spent inside SignatureContext.sign, summed over every Signature element signed
     * by signMessage since the last initPerfTimes.
     */
    private long xsignTime = 0;

    /**
     * Milliseconds from the end of the last sign call to the end of signMessage; logPerfTimes
     * reports it as DOM serialization time.
     */
    private long outputTime = 0;

    /**
     * Milliseconds from the start of signMessage (after its timer reset) to its end, covering
     * template lookup, key lookup and all sign calls.
     */
    private long totalTime = 0;

    /**
     * Default Constructor
     */
    public AbstractXmlSecuritySOAPMessage() {
        super();
    }

    /**
     * Allow this object to initialize itself from an InputStream
     *
     * @param in
     *            the InputStream to read
     */
    public AbstractXmlSecuritySOAPMessage(InputStream in) throws SOAPException {
        // The superclass does the parsing; includeKeyInfo, ignoreKeyInfo and encryptAttachments
        // keep their false defaults until their setters are called.
        super(in);
    }

    /**
     * Allow this object to initialize itself from an InputStream
     *
     * @param headers
     *            the HTTP headers
     * @param in
     *            the InputStream to read
     */
    public AbstractXmlSecuritySOAPMessage(MimeHeaders headers, InputStream in)
            throws SOAPException {
        super(headers, in);
    }

    /**
     * Allow this object to initialize itself from an InputStream
     *
     * @param in
     *            the InputStream to read
     * @param pse
     *            the PSE to use for encryption/decryption
     */
    public AbstractXmlSecuritySOAPMessage(InputStream in, PSE pse)
            throws SOAPException {
        // The PSE given here is what getPSE returns later, which verifySignature requires and the
        // decryption key resolvers are built from.
        super(in, pse);
    }

    /**
     * Allow this object to initialize itself from an InputStream
     *
     * @param headers
     *            the HTTP headers
     * @param in
     *            the InputStream to read
     * @param pse
     *            the PSE to use for encryption/decryption
     */
    public AbstractXmlSecuritySOAPMessage(MimeHeaders headers, InputStream in,
            PSE pse) throws SOAPException {
        super(headers, in, pse);
    }

    /**
     * Allow this object to initialize itself from SOAPMessage object
     *
     * @param msg
     *            the SOAPMessage object to read
     */
    protected AbstractXmlSecuritySOAPMessage(SOAPMessage msg) {
        // Wraps an existing SOAPMessage through the superclass; no stream is parsed here.
        super(msg);
    }

    /** {@inheritDoc} */
    public String[] getReferenceDigests() {
        // Returns a copy so callers cannot alter the stored digests; null until buildSignedMessage
        // or setReferenceDigests has stored an array.
        return refDigests == null ? null : refDigests.clone();
    }

    /** {@inheritDoc} */
    public void setReferenceDigests(String refDigests[]) {
        // The array is cloned so later changes by the caller do not reach this message; a null
        // argument makes clone throw NullPointerException.
        this.refDigests = refDigests.clone();
    }

    /** {@inheritDoc} */
    public byte[] getDigest() {
        // Builds the byte form of the signature by joining the Base64 reference digests in
        // document order with no separator; for example {"abc=", "xyz="} becomes the bytes of
        // "abc=xyz=". Returns null when no digests are stored.
        byte[] digest = null;
        StringBuffer buf = new StringBuffer();
        String[] refs = getReferenceDigests();
        if (refs != null) {
			for (String ref : refs) {
				buf.append(ref);
			}
			// getBytes uses the platform default charset; Base64 text is ASCII, so the bytes are
			// the same under any ASCII-compatible default.
			digest = buf.toString().getBytes();
		}

        return digest;
    }

    public void setEncryptAttachments(boolean encAttach) {
        this.encryptAttachments = encAttach;
    }

    /**
     * When a builder is set, createSignatureElement asks it to add the Signature element before
     * signing; when it is null, signMessage expects a Signature template to be in the header
     * already.
     */
    public void setXmldsigElementBuilder(XmlSecurityElementBuilder builder) {
        sigElemBuilder = builder;
    }

    /**
     * Read by signMessage: when true, a KeyInfo holding the signing certificate's X509Data and
     * KeyValue is inserted into each Signature element before it is signed.
     */
    public void setIncludeKeyInfo(boolean include) {
        includeKeyInfo = include;
    }

    public boolean getIgnoreKeyInfo() {
        return ignoreKeyInfo;
    }

    /**
     * When true, getSigningKey skips the KeyInfo in the message and throws
     * KeyInfoNotPresentException, which sends verifySignature down the partner-certificate path.
     */
    public void setIgnoreKeyInfo(boolean b) {
        ignoreKeyInfo = b;
    }

    public boolean getIncludeKeyInfo() {
        return includeKeyInfo;
    }

    /**
     * Gets the type of signature being verified
     *
     * @return the signature type
     */
    protected ObjectID expectedContentType() {
        // Fixed to the RSA object identifier here; subclasses can override it to expect another
        // signature type.
        return ObjectID.rsa;
    }

    protected AlgorithmIdentifier defaultDigestAlgorithm() {
        // SHA-1 unless a subclass overrides it.
        return AlgorithmIdentifier.sha1;
    }

    /** {@inheritDoc} */
    protected void initialize() {
        // The superclass sets itself up first, then all timing counters start from zero for this
        // message.
        super.initialize();
        initPerfTimes();
    }

    /** {@inheritDoc} */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "these statics are in IBM code and appear to be OK")
    protected void initPerfTimes() {
        // The instance counters are reset together with XSignature's static counters; those
        // statics belong to the class, so signing another message at the same time in the same JVM
        // changes or clears the numbers this message later logs.
        this.parseTime = 0;
        this.xsignTime = 0;
        this.outputTime = 0;
        this.totalTime = 0;

        // reset static class performance variables
        XSignature.signTime = 0;
        XSignature.canonicalizeTime = 0;
        XSignature.resetDigestTime();
    }

    /**
     * Logs the collected signing performance times at debug level.
     */
    public void logPerfTimes() {
        // Only logs; the values are those gathered since the last initPerfTimes, and signMessage
        // resets them when it starts, so after signContent they cover that one signing run.
        if (logger.isDebugEnabled()) {
            logger.debug("Total: " + this.totalTime + "ms");
            logger.debug("\n" + "  XML Parsing:       " + this.parseTime
                    + "ms\n" + "  XSignature.sign(): " + this.xsignTime
                    + "ms\n" + "  Digest for Ref:    "
                    + XSignature.getDigestTime() + "ms\n"
                    + "  Canonicalize:      " + XSignature.canonicalizeTime
                    + "ms\n" + "  Java JCA/JCE:      " + XSignature.signTime
                    + "ms\n" + "  Serializing DOM:   " + this.outputTime
                    + "ms\n");
        }
    }

    /**
     * Determines whether an attachment is XML
     *
     * @param attachment
     *            the attachment to check
     * @return true if it is xml
     */
    private boolean isXMLContentType(AttachmentPart attachment) {
        // A substring test on the lower-cased type, so "Application/XML; charset=UTF-8" and
        // "text/xml" both count as XML while "application/octet-stream" does not; a missing
        // content type becomes "" and is treated as non-XML.
        String contentType = attachment.getContentType();
        if (contentType == null) {
			contentType = "";
		}
        contentType = contentType.toLowerCase();

        return contentType.indexOf("application/xml") != -1
                || contentType.indexOf("text/xml") != -1;
    }

    /** {@inheritDoc} */
    public void decryptMessage() throws SecureSOAPMessageException {
        // Walks every attachment; non-XML ones and XML ones whose root is not xenc:EncryptedData
        // are logged and left as they are, and each match is decrypted in place and the message's
        // encryption details are updated from it. Any failure other than
        // SecureSOAPMessageException is wrapped with the cause kept.
        try {
            Iterator it = getAttachments();
            while (it.hasNext()) {
                AttachmentPart attachment = (AttachmentPart) it.next();
                if (!isXMLContentType(attachment)) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Cannot decrypt Attachment Content-Id: "
                                + attachment.getContentId()
                                + " and Content-Type:"
                                + attachment.getContentType() + ", must be "
                                + "application/xml");
                    }
                    continue;
                }

                // The whole attachment body is parsed into its own DOM document; a body that is
                // not well-formed XML fails here and ends the loop for all later attachments.
                InputStream ais = attachment.getDataHandler().getInputStream();
                Document encDoc = MessageUtil.getDOMDocument(ais);
                Element encData = encDoc.getDocumentElement();
                // Both the local name and the XMLENC namespace must match, so an element named
                // EncryptedData in another namespace is left untouched.
                if (encData != null && encData.getLocalName().equals(
                        "EncryptedData")
                        && "http://www.w3.org/2001/04/xmlenc#".equals(encData
                                .getNamespaceURI())) {
                    // The context is built over the attachment's own document, so the EncryptedKey
                    // the EncryptedData refers to is looked up inside that document and not in the
                    // SOAP part.
                    DecryptionContext dc = createDecryptionContext(encDoc);

                    // The two nulls are the content and element-mode arguments, not needed for
                    // this data; the KeyInfo passed is the first ds:KeyInfo found anywhere under
                    // the EncryptedData.
                    dc.setEncryptedType(encData, null, null,
                            getKeyInfoFromEncryptedData(encData));

                    Iterator certificateIterator = null;
                    try {
                        // findAllManagedX509CertificatesForSubjectDN throws when the store has no
                        // certificate for the EncryptedKey's KeyName, so when it returns, the
                        // collection holds at least one certificate.
                        Collection allCertificatesForDN = findAllManagedX509CertificatesForSubjectDN(encData);
                        certificateIterator = allCertificatesForDN.iterator();
                    } catch (CertificateManagementException ex) {
                        throw new SecureSOAPMessageException(
                                "Finding ManagedX509 Certificates caught Exception: "
                                        + ex.getMessage(), ex);
                    }

                    // A key-resolution failure gets its own message so it can be told apart from
                    // other decryption errors; both keep the original exception as the cause.
                    if (certificateIterator.hasNext()) {
                        try {
                            dc.decrypt();
                        } catch (KeyInfoResolvingException ex) {
                            throw new SecureSOAPMessageException(
                                    "No Valid Certificate could be found to decrypt the payload. "
                                            + ex.getMessage(), ex);
                        } catch (Exception ex) {
                            throw new SecureSOAPMessageException(
                                    "Decrypting Payloads caught Exception: "
                                            + ex.getMessage(), ex);
                        }
                    }
                    InputStream stream = null;
                    // The library hands back either a NodeList (decrypted XML) or an InputStream
                    // (decrypted bytes); a NodeList is serialized first so both cases continue as
                    // a stream.
                    Object payload = dc.getData();
                    if (payload instanceof NodeList) {
                        stream = getInputStreamFromElement((NodeList) payload);
                    } else if (payload instanceof InputStream) {
                        stream = (InputStream) payload;
                    }

                    // Set MimeType
                    attachment.setContentType(dc.getMimeType());
                    // Pull back payload into a VirtualData
                    VirtualData decryptedData = new VirtualData();
                    // The decrypted bytes are copied into a VirtualData so the new data source
                    // holds the plaintext itself and not the decryption context's stream.
                    decryptedData.readFrom(stream);
                    // The part's content type was set above to the raw MimeType from the
                    // EncryptedData, which may be blank; only the data source falls back to
                    // application/octet-stream in that case.
                    String mimeType = StringUtil.isNullEmptyOrBlank(dc
                            .getMimeType()) ? "application/octet-stream" : dc
                            .getMimeType();
                    AttachmentDataSource ads = new AttachmentDataSource(
                            decryptedData, mimeType);
                    // The cast requires the attachment to be this package's AttachmentPartImpl;
                    // any other implementation causes a ClassCastException that the outer catch
                    // wraps.
                    AttachmentPartImpl att = (AttachmentPartImpl) attachment;
                    att.setDataHandler(ads);
                    // Once any decrypted attachment reports compression, the message keeps
                    // wasCompressed true for the rest of the loop.
                    wasCompressed = wasCompressed || att.wasCompressed();
                    // Drops the Content-Description header that encryptAttachment writes, since it
                    // describes the ciphertext rather than the restored content.
                    attachment.removeMimeHeader("Content-Description");

                    //
                    // Update info about encryption for the newly decrypted
                    // payload
                    //
                    setWasEncrypted(true);

                    // find out what cert we encrypted the attachment with
                    ManagedX509Certificate mgdCert = getEncryptingPublicCertFromEncryptedData(encData);
                    // mgdCert is null when the KeyName text is blank, and then the encryption
                    // certificate id is left as it was.
                    if (mgdCert != null) {
						setEncryptionCertificateId(mgdCert.getId());
					}

                    // find out what key encryption algorithm we use to encrypt
                    // the attachment
                    String encAlg = extractAlgorithmFromUri(getKeyEncryptionAlgorithm(encData));
                    if (!StringUtil.isNullEmptyOrBlank(encAlg)) {
						setKeyEncryptionAlgorithm(AlgorithmIdentifier.getInstance(encAlg));
					}

                    // find out what symmetric encryption algorithm we use to
                    // encrypt the attachment
                    String symEncAlg = extractAlgorithmFromUri(getSymmetricEncryptionAlgorithm(encData));
                    // The data cipher URI is handled the same way, e.g. "...xmlenc#tripledes-cbc"
                    // gives "tripledes-cbc"; the key length is then derived from the identifier
                    // just stored, so the two setters must stay in this order.
                    if (!StringUtil.isNullEmptyOrBlank(symEncAlg)) {
                        setEncryptionAlgorithm(getEncryptionAlgorithmIdentifier(symEncAlg));
                        setEncryptionKeyLength(getEncryptionKeyLength(getEncryptionAlgorithm()));
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("Cannot decrypt Attachment Content-Id: "
                                + attachment.getContentId()
                                + " and Content-Type:"
                                + attachment.getContentType()
                                + " root element is not XMLENC EncryptedData");
                    }
                }
            }
        } catch (SecureSOAPMessageException ex) {
            // SecureSOAPMessageException is rethrown as is so its message is not wrapped twice.
            throw ex;
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "handleEncryptedPayloads caught Exception: "
                            + ex.getMessage(), ex);
        }
    }

    /**
     * Extracts the algorithm identifier from the algorithm URI
     *
     * @param algorithmUri
     *            the algorithm URI from which to extract the algorithm
     *            identifier
     * @return the algorithm identifier
     */
    protected String extractAlgorithmFromUri(String algorithmUri) {
        // Returns the text after the first '#'. Null or blank input comes back unchanged; so does
        // input with no '#' or with '#' as its last character, e.g. "abc#" stays "abc#" while
        // "x#aes128-cbc" gives "aes128-cbc".
        String newValue = algorithmUri;

        if (!StringUtil.isNullEmptyOrBlank(algorithmUri)) {
            int index = algorithmUri.indexOf("#");
            if (index != -1 && index + 1 < algorithmUri.length()) {
                newValue = algorithmUri.substring(index + 1);
            }
        }

        return newValue;
    }

    /**
     * Converts the contents of a NodeList into an InputStream for reading.
     *
     * @param nodeList
     *            the NodeList whose root element is used to construct an
     *            InputStream
     * @return the InputStream
     */
    protected InputStream getInputStreamFromElement(NodeList nodeList)
            throws SecureSOAPMessageException {
        // An empty result is rejected before any buffer is allocated.
        if (nodeList.getLength() == 0) {
            throw new SecureSOAPMessageException(
                    "Decrypted payload is of type NodeList with a length of 0");
        }

        try {
            VirtualData decryptedData = new VirtualData();
            // Only the first node is used and it must be an Element; any other node type fails the
            // cast and is reported through the wrapped exception.
            Element root = (Element) nodeList.item(0);
            Document owner = root.getOwnerDocument();
            // Appending the element makes it the document element so writeDocumentTo serializes
            // it; DOM refuses a second document element, so this works only when the owner
            // document has none yet.
            owner.appendChild(root);
            MessageUtil.writeDocumentTo(owner,
                    new VirtualDataOutputStream(decryptedData));
            // The caller gets a stream over the buffered serialization, not over the live DOM.
            return new VirtualDataInputStreamFreeing(decryptedData);
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "getInputStreamFromElement caught Exception: "
                            + ex.getMessage(), ex);
        }
    }

    /**
     * Sets the signing CertificateId from the managed certificate matching the
     * issuer and serial number of the given certificate, if one exists.
     *
     * @param signingCert
     *            the signing certificate
     */
    protected void setUnpackagedSigningCertificateId(X509Certificate signingCert) {
        // A null certificate is ignored. The managed certificate is found by the issuer DN string
        // and serial number; errors are only logged, so a failed lookup never fails the
        // verification that called this.
        if (signingCert != null) {
            try {
                ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance(
                        X500Name.getInstance(signingCert.getIssuerDN().getName()),
                        signingCert.getSerialNumber());

                if (logger.isDebugEnabled()) {
                    logger.debug("Signing ManagedX509Certificate "
                            + (managedCert != null ? managedCert.getId().toString() : null)
                            + " found for IssuerDN: "
                            + signingCert.getIssuerDN().getName()
                            + " and SerialNumber: "
                            + signingCert.getSerialNumber().toString());
                }

                if (managedCert != null) {
                    setSigningCertificateId(managedCert.getId());
                }
            } catch (Exception ex) {
                logger.error(
                        "Exception caught while retrieving signing CertificateId, cannot set UnpackagedState signature info",
                        ex);
            }
        }
    }

    /** {@inheritDoc} */
    public VerifiedSignatureResults verifySignature(PSE pse)
            throws SecureSOAPMessageException, SOAPMessageNotSignedException {
        // The PSE is stored on the message before verifying, so it stays set for later calls as
        // well.
        if (pse == null) {
            throw new IllegalArgumentException("pseId is null");
        }

        setPSE(pse);
        return verifySignature();
    }

    /** {@inheritDoc} */
    public VerifiedSignatureResults verifySignature()
            throws SecureSOAPMessageException, SOAPMessageNotSignedException {
        // Called only for its check: verification stops here when the message has no PSE.
        getPSEForSignatureVerification();

        try {
            initPerfTimes();
            StringBuffer results = new StringBuffer();
            SOAPPart soapPart = getSOAPPart();

            SOAPHeader header = soapPart.getEnvelope().getHeader();
            // Only Signature elements inside the SOAP header count; the search covers all
            // descendants of the header, not just its direct children.
            NodeList list = header.getElementsByTagNameNS(
                    "http://www.w3.org/2000/09/xmldsig#",
                    "Signature");
            if (list.getLength() == 0) {
                throw new SOAPMessageNotSignedException(
                        "No Signature Element contained in document");
            }

            // The certificate store is required before any key lookup, since the KeyInfo and
            // partner-certificate paths both depend on it.
            checkForCertificateStore();
            // The message is marked as signed as soon as a Signature element exists, before the
            // signature has been checked.
            setWasSigned(true);
            // When the header holds several Signature elements, only the first one in document
            // order is verified.
            Element signatureValueElement = (Element) list.item(0);
            X509Certificate publicKey;
            try {
                // KeyInfoNotPresentException comes when ignoreKeyInfo is set, when there is no
                // KeyInfo or X509Data, or when the X509Data yields no certificate; all of these
                // switch to the partner certificates.
                publicKey = getSigningKey(signatureValueElement, results);
                setUnpackagedSigningCertificateId(publicKey);
            } catch (KeyInfoNotPresentException ex) {
                if (logger.isDebugEnabled()) {
                    logger.debug("getSigningKey determined that the XMLDSIG ds:KeyInfo element is not present in the message");
                }
                return verifySignatureFromPartnerCertificates(soapPart,
                        signatureValueElement);
            }

            // A fresh context per verification, so no resolver state is carried over from an
            // earlier sign or verify.
            SignatureContext sigContext = createSignatureContext(soapPart);

            long startTime = System.currentTimeMillis();

            // digest and compare each Reference, then verify the signature
            // over SignedInfo
            Validity validity = sigContext.verify(signatureValueElement,
                    publicKey.getPublicKey());

            // Only the verify call is timed; key lookup and certificate validation are outside
            // this interval.
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Besides writing the report, this returns details of the first failing reference, or
            // of the last reference when all pass.
            ReferenceValidity refValidity = processVerificationResults(
                    validity, results, elapsedTime);

            // the verification report stored in the VerifiedSignatureResults
            String statement = results.toString();

            // When core validity fails and a reference failed, the exception names that
            // reference's URI and message; when the references passed but SignedInfo failed, or
            // there were no references, no reference details are given.
            if (!validity.getCoreValidity()) {
                if (!refValidity.isValid()
                        && refValidity.getNumberOfReferences() > 0) {
                    throw new SOAPMessageSignatureException(statement,
                            refValidity.getReferenceURI(),
                            refValidity.getMessage());
                }
                throw new SOAPMessageSignatureException(statement, null, null);
            }

            if (logger.isDebugEnabled()) {
                logger.debug(statement);
            }
            // The certificate is reported as validated because it was path validated while being
            // taken from the KeyInfo.
            VerifiedSignatureResults sigResults = new VerifiedSignatureResults(
                    new ValidatedCertificate(true, publicKey), statement);

            // Copies the digest algorithm and digest value of the first Reference into the
            // results.
            setDigestInfo(sigResults, signatureValueElement);

            return sigResults;
        } catch (SOAPMessageNotSignedException ex) {
            throw ex;
        } catch (SecureSOAPMessageException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "verify caught Exception: " + ex.getMessage(), ex);
        }
    }

    private void setDigestInfo(VerifiedSignatureResults sigResults,
            Element signature) {
        // Looks up the first Reference under the signature element through XMLUtil; when it or its
        // DigestMethod or DigestValue is missing, the matching result field is left unset and no
        // error is raised.
        Element reference = XMLUtil.getFirstChildElementNS(signature,
                "Reference", "http://www.w3.org/2000/09/xmldsig#");
        if (reference != null) {
            Element digMethod = XMLUtil.getFirstChildElementNS(reference,
                    "DigestMethod",
                    "http://www.w3.org/2000/09/xmldsig#");
            if (digMethod != null) {
                String alg = digMethod.getAttribute("Algorithm");
                if (!StringUtil.isNullEmptyOrBlank(alg)) {
                    // Stores the fragment of the DigestMethod URI, e.g. "...xmldsig#sha1" becomes
                    // "sha1", as an AlgorithmIdentifier.
                    sigResults.setDigestAlgorithm(AlgorithmIdentifier
                            .getInstance(extractAlgorithmFromUri(alg)));
                }
            }
            Element digest = XMLUtil.getFirstChildElementNS(reference,
                    "DigestValue",
                    "http://www.w3.org/2000/09/xmldsig#");
            if (digest != null) {
                sigResults.setSOAPPartDigest(XMLUtil
                        .getChildCharacterData(digest));
            }
        }
    }

    /**
     * This is called if the Signature in the SOAP Message does not contain a
     * KeyInfo element that identifies the signing certificate.
     *
     * Each CertificateId returned by getPartnerCertificates( ) is loaded and
     * path validated, and the signature is verified with it until one
     * succeeds.<br>
     *
     * @param soapPart --
     *            the SOAPPart of the SOAP message.<br>
     * @param signatureValueElement --
     *            the signature itself that does not have any KeyInfo information.<br>
     **/
    private VerifiedSignatureResults verifySignatureFromPartnerCertificates(
            SOAPPart soapPart, Element signatureValueElement)
            throws SecureSOAPMessageException {

        // Tries each partner certificate in the order the collection gives. A certificate that is
        // missing or fails path validation throws at once instead of moving on to the next one;
        // only a failed signature check moves on.
        try {
            // retrieve the collection of Partner certificates. This
            // will only be called if the KeyInfo if not present in the
            // signature
            Iterator partnerCerts = getPartnerCertificates().iterator();
            if (logger.isDebugEnabled()) {
                logger.debug("KeyInfo is not present, iterating over Partner certificates");
            }
            while (partnerCerts.hasNext()) {

                // Load a ManagedX509Certificate for each partner
                // CertificateId, run path validation on it and try to
                // validate the signature with it

                StringBuffer results = new StringBuffer();
                // Elements of the partner collection must be CertificateId objects or the cast
                // fails.
                CertificateId certId = (CertificateId) partnerCerts.next();
                // getValidCertificate path validates the certificate before any signature check
                // uses it.
                X509Certificate publicKey = getValidCertificate(certId);
                if (publicKey == null) {
                    throw new SOAPMessageSignatureException(
                            "No certificate found for CertificateId: "
                                    + certId.toString(), null, null);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Attempting to validate signature with Partner certificate: "
                            + publicKey.getIssuerDN().toString());
                }
                // A new context for each attempt so resolver state from a failed attempt does not
                // carry over.
                SignatureContext sigContext = createSignatureContext(soapPart);

                long startTime = System.currentTimeMillis();

                // digest and compare each Reference, then verify the
                // signature over SignedInfo
                Validity validity = sigContext.verify(signatureValueElement,
                        publicKey.getPublicKey());

                long elapsedTime = System.currentTimeMillis() - startTime;
                ReferenceValidity refValidity = processVerificationResults(
                        validity, results, elapsedTime);

                // the verification report stored in the
                // VerifiedSignatureResults
                String statement = results.toString();

                // While more certificates remain, a failed check only logs and continues; the
                // exception reports only the failure of the last certificate tried.
                if (!validity.getCoreValidity()) {
                    // the Signature did not verify with the current
                    // certificate, so repeat the process with the next
                    // certificate in the partner list
                    if (partnerCerts.hasNext()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Signature validation with Partner certificate: "
                                    + publicKey.getIssuerDN().toString()
                                    + " failed, continuing to next Certificate");
                        }
                        continue;
                    }
                    if (!refValidity.isValid()
                            && refValidity.getNumberOfReferences() > 0) {
                        throw new SOAPMessageSignatureException(statement,
                                refValidity.getReferenceURI(),
                                refValidity.getMessage());
                    }
                    throw new SOAPMessageSignatureException(statement, null,
                            null);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(statement);
                }

                // The first certificate whose check succeeds wins; later partner certificates are
                // not tried.
                VerifiedSignatureResults sigResults = new VerifiedSignatureResults(
                        new ValidatedCertificate(true, publicKey), statement);

                setDigestInfo(sigResults, signatureValueElement);

                // the signature was verified successfully, so set the
                // signingCertificateId
                setUnpackagedSigningCertificateId(publicKey);
                // The signing certificate id is set only after success, so a failed attempt never
                // leaves a wrong id behind.
                return sigResults;
            }
            // Reached when the partner collection is empty, which is always the case unless
            // getPartnerCertificates is overridden.
            throw new SOAPMessageSignatureException(
                    "No partner certificate available to verify the signature", null, null);
        } catch (SOAPMessageNotSignedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "verify caught Exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * Load the managed certificate for the given CertificateId and path
     * validate it.
     *
     * @param certId
     *            Certificate Id of certificate to load
     * @return the validated certificate
     */
    private X509Certificate getValidCertificate(CertificateId certId)
            throws CertificateManagementException, CertificateValidationException,
            SecureSOAPMessageException {
        // Loads the managed certificate for the id and path validates it through
        // validateCertificate; a validation failure is thrown as CertificateValidationException,
        // so a returned certificate has passed validation.
        ManagedX509Certificate managedCert = ManagedX509Certificate
                .getInstance(certId);
        X509Certificate cert = managedCert.getCertificate();

        validateCertificate(cert);
        return cert;
    }

    /**
     * Fails with a message when the message has no PSE, so verification cannot go on without one.
     */
    private PSE getPSEForSignatureVerification() throws SecureSOAPMessageException {
        PSE pse = getPSE();
        if (pse == null) {
            throw new SecureSOAPMessageException(
                    "Cannot validate the Signature, PSE is null");
        }
        return pse;
    }

    /**
     * Guards verification against a message with no certificate store, which both key lookup paths
     * need.
     */
    private void checkForCertificateStore() throws CrossworksMessageException {
        CertificateStore certStore = getCertificateStore();
        if (certStore == null) {
			throw new CrossworksMessageException(
					"No certificate store exists signature verification");
		}
	}

	/** {@inheritDoc} */
	protected void signContent() throws SecureSOAPMessageException {
		// Order matters: the builder must insert the Signature element before signing finds it,
		// and the message is marked signed last, so preWriteTo will not sign it twice but will
		// retry after a failure.
		createSignatureElement();
		buildSignedMessage();
		logPerfTimes();
		setWasSigned(true);
	}

	
    /**
     * Output the results of signature verification to the StringBuffer.
     *
     * @param validity
     *            SignatureContext.verify( ) return value (validation results)
     * @param results
     *            (validation results) written to this StringBuffer
     * @param elapsedTime
     *            how long it took to verify the signature
     */
    protected ReferenceValidity processVerificationResults(Validity validity,
            StringBuffer results, long elapsedTime) {
        // Writes a text report: timing, core validity, SignedInfo validity, then one block per
        // reference until the first invalid one. For 3 references where the second fails, the
        // report covers references 0 and 1 and the method returns (false, uri1, message1, 3).
        results.append("\nTime to verify: ");
        results.append(elapsedTime);
        results.append(" [msec]");
        results.append("\n");
        results
                .append(validity.getCoreValidity() ? "Core Validity: OK"
                        : "Core Validity: NG");
        results.append("\n");
        results.append(validity.getSignedInfoValidity() ? "Signature Validity: OK"
                : "Signature Validity: NG (" + validity.getSignedInfoMessage()
                        + ")");
        results.append("\n");

        // With zero references the loop does not run and the result is invalid with null URI and
        // message; callers only use the reference details when the count is above zero.
        int refs = validity.getNumberOfReferences();

        boolean refValidity = false;
        String refUri = null;
        String refMessage = null;

        for (int i = 0; i < refs; i++) {
            refValidity = validity.getReferenceValidity(i);
            refUri = validity.getReferenceURI(i);
            refMessage = validity.getReferenceMessage(i);

            results.append("Reference[").append(i).append("] type: ").append(
                    validity.getReferenceType(i));
            results.append("\n");
            results.append("Reference[").append(i).append("] message: ").append(
                    refMessage);
            results.append("\n");
            results.append("Reference[").append(i).append("] URI: ").append(
                    refUri);
            results.append("\n");
            results.append(refValidity ? "Reference[" + i + "] Validity: OK"
                    : "Reference[" + i + "] Validity: NG");

            // Stopping here keeps the failing reference's URI and message in the variables that
            // make up the returned ReferenceValidity.
            if (refValidity == false) {
				break;
			}
        }

        return new ReferenceValidity(refValidity, refUri, refMessage, refs);
    }

    /**
     * Get the key from the X509Certificate and path validate the certificate
     *
     * @param signatureValueElement --
     *            the signature itself.
     * @param results --
     *            StringBuffer which holds the validation results [output]
     * @return the signing X509Certificate
     * @exception KeyInfoNotPresentException
     *                if no certificate could be taken from the KeyInfo element
     */
    protected X509Certificate getSigningKey(Element signatureValueElement,
            StringBuffer results) throws SecureSOAPMessageException,
            CertificateValidationException {

        // Returns a certificate taken from the KeyInfo, or throws KeyInfoNotPresentException so
        // the caller can fall back to partner certificates; any other failure is wrapped as
        // SecureSOAPMessageException.
        X509Certificate publicKey = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("AbstractXmldsigSignedSOAPMessage directive ignoreKeyInfo = "
                        + ignoreKeyInfo);
            }
            if (!ignoreKeyInfo) {
                if (logger.isDebugEnabled()) {
                    logger.debug("getSigningKey parsing ds:KeyInfo element to extract Certificate");
                }

                publicKey = parseKeyInfo(signatureValueElement, results);
            }
            // publicKey is null both when ignoreKeyInfo skipped parsing and when parsing found no
            // certificate; both cases raise the same exception and so lead to the
            // partner-certificate path.
            if (publicKey == null) {
				throw new KeyInfoNotPresentException("IgnoreKeyInfo is true");
			}

        } catch (KeyInfoNotPresentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "getSigningKey caught Exception: " + ex.getMessage(), ex);
        }
        return publicKey;
    }

    /**
     * @return a collection of CertificateIds of the partner certificates.
     *         These are used if the XMLDSig signature did not contain a
     *         reference to the signing key.
     **/
    protected Collection getPartnerCertificates()
            throws SecureSOAPMessageException {
        // Returns an empty, immutable list; subclasses override it to enable the fallback, and
        // with this default the fallback ends with "No partner certificate available".
        return Collections.EMPTY_LIST;
    }

    /** {@inheritDoc} */
    public String toString() {
        // Serializes the whole message through writeTo and decodes it with the platform default
        // charset; returns null if serialization fails, after logging the error.
        String domString = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            writeTo(stream);
            domString = stream.toString();
        } catch (Exception x) {
            logger.fatal("toString caught Exception serializing DOM Document: "
                    + x.getMessage(), x);
        }
        return domString;
    }

    protected void buildSignedMessage() throws SecureSOAPMessageException {
        try {
            // After signing, every DigestValue in the whole envelope is collected in document
            // order; for two signed references this gives a two-element array of Base64 strings.
            signMessage();

            NodeList list = getSOAPPart()
                    .getOwnerDocument()
                    .getDocumentElement()
                    .getElementsByTagNameNS(
                            "http://www.w3.org/2000/09/xmldsig#",
                            "DigestValue");

            // A signed message with no DigestValue elements is treated as invalid, so an empty
            // digest list is never stored.
            if (list == null || list.getLength() == 0) {
                logger
                        .error("buildSignedDocument determined that there are no DigestValue elements present in the document, throwing InvalidMessageException");

                throw new InvalidMessageException(
                        "No <DigestValue> elements defined in signed document");
            }

            int length = list.getLength();
            String[] digests = new String[length];

            for (int i = 0; i < length; i++) {
                Element digestValueElement = (Element) list.item(i);
                Node textNode = digestValueElement.getFirstChild();
                // Each DigestValue must have a text node as its first child holding the Base64
                // digest.
                if (textNode != null
                        && textNode.getNodeType() == Node.TEXT_NODE) {
                    digests[i] = textNode.getNodeValue(); // gets the BASE64
                                                            // digest value
                                                            // String
                } else {
                    digests = null;
                }
            }
            setReferenceDigests(digests);

        } catch (SecureSOAPMessageException ex) {
            // SecureSOAPMessageException is logged and rethrown as is; any other exception is
            // logged and wrapped.
            logger
                    .error("buildSignedMessage caught SignedMessageException while signing document: "
                            + ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            logger.error("buildSignedMessage caught exception while signing document", ex);
            throw new SecureSOAPMessageException(
                    "buildSignedMessage caught Exception while signing document: "
                            + ex.getMessage(), ex);
        }
    }

    /**
     * Processes the message, signing it from the plaintext parts.
     *
     * @throws SecureSOAPMessageException
     */
    protected void signMessage() throws SecureSOAPMessageException {
        // Start timer to calculate signing time
        // so we don't include the parsing time
        try {
            // Resets the timers so totals cover only this call; start is taken after the reset and
            // before the template lookup.
            initPerfTimes();
            long start = System.currentTimeMillis();

            SOAPPart soapPart = getSOAPPart();

            //
            // Parse the template document signature element template
            // Assume Canonicalization and SignatureMethod elements
            // have been defined.
            //
            SOAPHeader header = soapPart.getEnvelope().getHeader();
            // The Signature elements must already be in the header, as templates with SignedInfo
            // content, from the builder or the message itself; signMessage does not create them.
            NodeList list = header.getElementsByTagNameNS(
                    "http://www.w3.org/2000/09/xmldsig#",
                    "Signature");
            long endSign = 0;

            if (list.getLength() == 0) {
                throw new InvalidMessageException(
                        "No <Signature> element defined in document template");
            } else {
				// Starting value for outputTime; each sign call in the loop overwrites it.
				endSign = System.currentTimeMillis();
			}

            SignatureContext sigContext = createSignatureContext(soapPart);

            // The private key comes from the superclass; signing stops with an error when none is
            // configured.
            Key signingKey = defaultSigningKey();
            if (signingKey == null) {
				throw new SecureSOAPMessageException(
						"Signing PrivateKey is null");
			}

            // Built even when includeKeyInfo is false, so signing fails when there is no signing
            // certificate, whatever the flag is set to.
            KeyInfo keyInfo = createKeyInfo();

            // Every Signature element in the header is signed, all with the same context and
            // private key.
            for (int i = 0; i < list.getLength(); i++) {
                long startSign = System.currentTimeMillis();

                // sign each Signature element
                Element signatureElement = (Element) list.item(i);

                // Add KeyInfo element
                if (logger.isDebugEnabled()) {
                    logger.debug("AbstractXmldsigSignedSOAPMessage directive includeKeyInfo = "
                            + includeKeyInfo);
                }
                // The same KeyInfo object is inserted with the "ds" prefix into each Signature
                // element.
                if (includeKeyInfo && (keyInfo != null)) {
					keyInfo.insertTo(signatureElement, "ds");
				}

                //
                // Sign the root element. We do not handle ds:KeyInfo
                // tags so those must be set before calling sign.
                //
                sigContext.sign(signatureElement, signingKey);

                endSign = System.currentTimeMillis();
                // Only the sign call's own time is added, so the KeyInfo insertion and the debug
                // log are left out.
                this.xsignTime += (endSign - startSign);
            }

            // outputTime covers the gap between the last sign call and this point, and totalTime
            // covers the whole method since start.
            long endTime = System.currentTimeMillis();

            // accumulate performance data
            this.outputTime += (endTime - endSign);
            this.totalTime += (endTime - start);

        } catch (SecureSOAPMessageException ex) {
            // Logged here and rethrown, so buildSignedMessage logs the same failure a second time.
            logger.error(
                    "setSignMessage caught SignedMessageException: "
                            + ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            logger.error("setSignMessage caught Exception", ex);
            throw new SecureSOAPMessageException(
                    "setSignMessage caught Exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets up the algorithm factory from the WS-Security utilities, an entity resolver bound to
     * this message and an ID resolver over the SOAP part's document, so same-document references
     * by ID find their targets; each call returns a new context.
     */
    protected SignatureContext createSignatureContext(SOAPPart soapPart) {
        SignatureContext sigContext = new SignatureContext();
        sigContext.setAlgorithmFactory(new WSSAlgorithmFactory());
        sigContext.setEntityResolver(new NonCanonicalizingEntityResolver(this));
        sigContext
                .setIDResolver(new AdHocIDResolver(soapPart.getOwnerDocument()));
        return sigContext;
    }

    protected KeyInfo createKeyInfo() throws SOAPException {
        // Requires a signing certificate; the KeyInfo carries it both as X509Data and as a
        // KeyValue holding its public key.
        X509Certificate cert = defaultSigningCertificate();
        if (cert == null) {
            throw new SecureSOAPMessageException("Signing certificate is null");
        }

        KeyInfo keyInfo = new KeyInfo();
        KeyInfo.X509Data x5data = new KeyInfo.X509Data();
        x5data.setCertificate(cert);
        x5data.setParameters(cert, true, true, true);
        keyInfo.setX509Data(new KeyInfo.X509Data[] { x5data });
        keyInfo.setKeyValue(cert.getPublicKey());

        return keyInfo;
    }

    /**
     * This method parses the dsig:KeyInfo element and ensures that the key is
     * valid and trusted. The KeyInfo element is searched for X509Data clauses
     * and the certificate is taken from them.
     *
     * @param signature
     *            the Signature element
     * @param results
     *            StringBuffer that contains the verification results
     * @return the signing X509Certificate
     * @exception KeyInfoNotPresentException
     *                if there is no KeyInfo element or it has no X509Data
     */
    public X509Certificate parseKeyInfo(Element signature, StringBuffer results)
            throws SecureSOAPMessageException, KeyInfoNotPresentException {
        // searchForKeyInfo locates the KeyInfo under the Signature. A missing KeyInfo or one
        // without X509Data raises KeyInfoNotPresentException so verification can fall back; other
        // errors are wrapped. The result may still be null when no certificate can be found for
        // the X509Data.
        Element keyInfoElement = KeyInfo.searchForKeyInfo(signature);

        if (keyInfoElement == null) {
            if (logger.isInfoEnabled()) {
                logger.info("parseKeyInfo determined that there is no KeyInfo element present in the message");
            }
            throw new KeyInfoNotPresentException(
                    "KeyInfo element not present in message");
        }

        try {
            KeyInfo keyInfo = new KeyInfo(keyInfoElement);
            X509Certificate cert;
            KeyInfo.X509Data[] x5data = keyInfo.getX509Data();
            if ((x5data == null) || (x5data.length == 0)) {
                throw new KeyInfoNotPresentException(
                        "KeyInfo element does not contain any X509Data elements");
            } else {
                cert = getCertificateFromKeyInfo(keyInfo, results);
            }
            return cert;
        } catch (KeyInfoNotPresentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "parseKeyInfo caught Exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * attempts to retrieve the matching X509Certificate from the KeyInfo
     * X509data nodes. Returns one of the matching certificates, or null (if
     * none are valid)
     *
     * @param keyInfo
     *            the keyInfo object
     * @param results
     *            Stringbuffer that contains the verification results
     * @return Certificate if valid, otherwise null
     */
    public X509Certificate getCertificateFromKeyInfo(KeyInfo keyInfo,
            StringBuffer results) throws SecureSOAPMessageException {
        // Goes through each X509Data entry and turns it into a certificate array, which
        // getValidatedSigningCert then validates and reports into results.
        X509Certificate key = null;
        try {
            KeyInfo.X509Data x5data[] = keyInfo.getX509Data();
            if (x5data != null && x5data.length > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("The signature has one or more X509Data elements.");
                }

                for (int i = 0; i < x5data.length; i++) {
                    results.append("X509Data:\n");

                    // attempt to retrieve Certificate objects directly from
                    // the X509Data element
                    X509Certificate[] certs = x5data[i].getCertificates();

                    // attempt to retrieve the Certificate objects by matching
                    // up the IssuerName/SerialNumber or the SubjectName with
                    // existing certificates in the store
                    if (certs == null || certs.length == 0) {
                        // Certificates embedded in the X509Data come first; only when there are
                        // none is the store searched by issuer and serial number, and only if that
                        // finds nothing, by subject name.
                        Collection certsCollection = getCertsByIssuerNameSerialNum(x5data[i]);
                        if (certsCollection.size() == 0) {
							certsCollection = getCertsBySubjectName(x5data[i]);
						}

                        // The collection is copied into an array; the cast requires the store to
                        // return X509Certificate objects.
                        int size = certsCollection.size();
                        certs = new X509Certificate[size];
                        Object[] objs = certsCollection.toArray();

                        for (int l = 0; l < size; l++) {
							certs[l] = (X509Certificate) objs[l];
						}
                    }
                    key = getValidatedSigningCert(certs, results);
                }
            }
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "getCertificateFromKeyInfo caught Exception: "
                            + ex.getMessage(), ex);
        }
        return key;
    }

    /**
     * Return a valid certificate, (or null if none of the certificates are
     * valid and trusted)
     *
     * @param certs
     *            array of Certificates that need to be validated and checked
     *            for trust
     * @param results
     *            StringBuffer that contains the verification results
     * @return certificate if valid, otherwise null
     */
    protected X509Certificate getValidatedSigningCert(X509Certificate[] certs,
            StringBuffer results) throws SecureSOAPMessageException {
        // Returns null for a null or empty array, which getSigningKey turns into
        // KeyInfoNotPresentException.
        X509Certificate signingCert = null;

        try {
            boolean alreadyValidated = false;
            CertificatePathValidator validator = defaultCertPathValidator();

            if (certs != null && certs.length != 0) {

                // pass in the complete chain
                int index = 0;
                // With several certificates the array is validated once as a chain and the loop
                // starts at its last element; e.g. 3 certificates means validate(certs) once,
                // index 2, and one report block for certs[2]. A single certificate is validated on
                // its own inside the loop.
                if (certs.length > 1) {
                    validator.validate(certs);
                    index = certs.length - 1;
                    alreadyValidated = true;
                }

                results.append("\tIt has ").append(certs.length).append(
                        " certificate(s).\n");

                for (int j = index; j < certs.length; j++) {
                    X509Certificate cert = certs[j];
                    results.append("\tCertificate Information:\n");
                    results.append("\t\tVersion: ").append(cert.getVersion())
                            .append("\n");

                    // Failed validation is reported by an exception from validate, so the report
                    // only gets this far, and always says "OK", after validation succeeded.
                    String validity = "OK";
                    // a chain was already validated as a whole above
                    if (!alreadyValidated) {
                        validator.validate(cert);
                    }
                    results.append("\t\tValidity: ").append(validity);
                    results.append("\n");
                    results.append("\t\tSubjectDN: ").append(
                            cert.getSubjectDN());
                    results.append("\n");
                    results.append("\t\tIssuerDN: ").append(cert.getIssuerDN());
                    results.append("\n");
                    results.append("\t\tSerial#: ").append(
                            cert.getSerialNumber());
                    results.append("\n");
                    // for a chain, only the last certificate is reported and
                    // returned
                    signingCert = cert;
                }
            }

        } catch (SecureSOAPMessageException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "getValidatedSigningCert caught Exception: "
                            + ex.getMessage(), ex);
        }

        return signingCert;
    }

    protected Collection getCertsByIssuerNameSerialNum(KeyInfo.X509Data x509)
            throws SecureSOAPMessageException {
        // Pairs issuer names with serial numbers by index and stops at the first pair that matches
        // certificates in the store. When there are fewer serials than names, serialNum keeps its
        // last value: with three names and one serial, names 1 and 2 are tried with serials[0].
        Collection certsCollection = new LinkedList();

        try {
            String[] names = x509.getIssuerNames();
            BigInteger[] serialNumbers = x509.getSerialNumbers();
            BigInteger serialNum = null;

            CertificateStore certStore = getCertificateStore();

            // Both arrays are needed; if either is missing, the empty list is returned without
            // querying the store.
            if (names == null || serialNumbers == null) {
				return certsCollection;
			}
            for (int j = 0; j < names.length; j++) {
                if (j < serialNumbers.length) {
					serialNum = serialNumbers[j];
				}

                if (names[j] != null || serialNum != null) {
                    ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
                    certSelector.setIssuer(names[j]);
                    certSelector.setSerialNumber(serialNum);
                    // certsCollection is replaced on every query, so the result is the first
                    // non-empty match or else whatever the last query returned.
                    certsCollection = certStore.getCertificates(certSelector);

                    if (certsCollection != null && certsCollection.size() > 0) {
						break;
					}
                }
            }

        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "getCertsByIssuerNameSerialNum caught Exception: "
                            + ex.getMessage(), ex);
        }
        return certsCollection;
    }

    protected Collection getCertsBySubjectName(KeyInfo.X509Data x509)
            throws SecureSOAPMessageException {
        // Tries each non-blank subject name in order and keeps the first non-empty result; blank
        // names are skipped, and with no names the empty list is returned.
        Collection certsCollection = new LinkedList();

        try {
            String[] subNames = x509.getSubjectNames();

            if (subNames != null) {
				for (String subName : subNames) {
					if (!StringUtil.isNullEmptyOrBlank(subName)) {
						ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
						certSelector.setSubject(subName);
						certsCollection = getCertificateStore().getCertificates(certSelector);

						if (certsCollection.size() > 0) {
							break;
						}
					}
				}
			}

        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "getCertsBySubjectName caught Exception: "
                            + ex.getMessage(), ex);
        }

        return certsCollection;
    }

    /**
     * Path validates the default signing certificate.
     *
     * @return a description of the validated certificate
     */
    protected String validateDefaultCertificate()
            throws SecureSOAPMessageException, CertificateValidationException {
        // Validates the superclass's default signing certificate with the same rules used for
        // received certificates.
        X509Certificate cert = defaultSigningCertificate();
        return validateCertificate(cert);
    }

    /**
     * Path validates one certificate and returns a text block describing it, which is also logged
     * at debug level. CertificateValidationException passes through unwrapped so callers can tell
     * a validation failure from other errors, which are wrapped.
     */
    protected String validateCertificate(X509Certificate cert)
            throws SecureSOAPMessageException, CertificateValidationException {
        try {
            StringBuffer buf = new StringBuffer();
            CertificatePathValidator validator = defaultCertPathValidator();
            validator.validate(cert);
            buf.append("\tCertificate Information:\n");
            buf.append("\t\tVersion: ").append(cert.getVersion()).append("\n");
            String validity = "OK";
            buf.append("\t\tValidity: ").append(validity);
            buf.append("\n");
            buf.append("\t\tSubjectDN: ").append(cert.getSubjectDN());
            buf.append("\n");
            buf.append("\t\tIssuerDN: ").append(cert.getIssuerDN());
            buf.append("\n");
            buf.append("\t\tSerial#: ").append(cert.getSerialNumber());
            buf.append("\n");
            String results = buf.toString();

            if (logger.isDebugEnabled()) {
                logger.debug(results);
            }
            return results;
        } catch (CertificateValidationException x) {
            throw x;
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "validateCertificate caught Exception: " + ex.getMessage(),
                    ex);
        }
    }

    /** {@inheritDoc} */
    protected void preWriteTo() throws SecureSOAPMessageException {
        // Signs lazily just before the message is written, only when signing is requested and has
        // not happened yet, so writing the message twice does not sign it twice.
        try {
            if (shouldSign() && !wasSigned()) {
                signContent();
            }
        } catch (Exception ex) {
            logger.fatal("writeTo caught Exception", ex);
            throw new SecureSOAPMessageException("writeTo caught Exception: "
                    + ex.getMessage(), ex);
        }
    }

    //
    // XML encryption support
    //
    protected String getEncryptedDataType(SOAPElement element)
            throws SecureSOAPMessageException {
        // The Type attribute is required; its absence means the EncryptedData cannot be processed.
        String type = element.getAttributeValue(WSSName.create("Type"));
        if (type == null) {
            throw new SecureSOAPMessageException(
                    "Cannot encrypt message XMLENC element EncryptedData does not contain a Type attribute");
        }
        return type;
    }

    protected Element getEncryptedDataElement() throws SOAPException {
        // Uses WSSUtil to find the EncryptedData in this message and throws when there is none, so
        // callers get a non-null element.
        SOAPElement encData = WSSUtil.getEncryptedData(this);
        if (encData == null) {
            throw new SecureSOAPMessageException(
                    "Cannot encrypt message XMLENC element EncryptedData is not present");
        }

        return encData;
    }

    protected EncryptedData createEncryptedData(
            WSSEncryptionAlgorithmType encAlg, String dataType) {
        // A null or empty type defaults to the XMLENC Element type.
        if (dataType == null || dataType.length() == 0) {
			dataType = "http://www.w3.org/2001/04/xmlenc#Element";
		}

        // Builds only a template: type, method and an empty CipherValue, with no key information,
        // which the encryption context adds later.
        EncryptedData encData = new EncryptedData();
        encData.setType(dataType);

        EncryptionMethod encMethod = new EncryptionMethod();
        encMethod.setAlgorithm(encAlg.getValue());
        encData.setEncryptionMethod(encMethod);

        // Do this so createElement works
        CipherData ciphData = new CipherData();
        ciphData.setCipherValue(new CipherValue());
        encData.setCipherData(ciphData);

        return encData;
    }

    /**
     * Does nothing without a builder. Otherwise the signing certificate is path validated before
     * the builder runs, so an invalid certificate stops signing before any element is added; every
     * failure is wrapped with one message and the cause kept.
     */
    protected void createSignatureElement() throws SecureSOAPMessageException {
        try {
            if (sigElemBuilder != null) {
                X509Certificate cert = defaultSigningCertificate();
                validateCertificate(cert);
                sigElemBuilder.buildSignatureElement(defaultSigningCertificate(),
                        this);
            }
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "XMLDSIG Signature element generation failed", ex);
        }
    }

    protected void encryptMessage() throws SOAPException {
        // This should be implemented by a subclass.
    }

    protected Element createEncryptedDataElement() throws SOAPException {
        // Creates an EncryptedData of Element type with a new Id and the message's encryption
        // algorithm URI. It is built in a new, empty document, unlike the attachment variant,
        // which uses the SOAP part's document.
        Element ed = null;

        try {
            // create an XMLENC EncryptedData object...
            EncryptedData encData = new EncryptedData();
            encData.setType("http://www.w3.org/2001/04/xmlenc#Element");
            encData.setId(MessageUtil.generateIDValue());

            EncryptionMethod encMethod = new EncryptionMethod();
            encMethod
                    .setAlgorithm(XmlencEncryptionAlgorithms
                            .getXmlencEncryptonAlgorithm(getEncryptionAlgorithm())
                            .getValue());
            encData.setEncryptionMethod(encMethod);

            // generate the DOM Element - we expect the enveloping Document to
            // be set later
            Document doc = MessageUtil.createDocument();
            ed = encData.createElement(doc, true); // always
            // create a prefix
        } catch (Exception ex) {
            throw new SOAPException(
                    "Error encountered while building EncryptedData element",
                    ex);
        }

        return ed;
    }

    /**
     * Creates an XML encryption context.
     *
     * @return a new EncryptionContext
     * @throws CertificateManagementException
     */
    protected EncryptionContext createEncryptionContext()
            throws CertificateManagementException {
        // A PSE is required before anything is built. The context and its key info resolver share
        // one algorithm factory, and the resolver runs in operation mode 1, while the decryption
        // contexts below use mode 2.
        PSE pse = getPSE();
        if (pse == null) {
			throw new CertificateManagementException(
					"PSE must be set in order to verify trust before the message can be encrypted");
		}

        AlgorithmFactoryExtn af = new AlgorithmFactoryExtn();
        XmlEncryptKeyInfoResolver kir = new XmlEncryptKeyInfoResolver(pse);
        kir.setOperationMode(1);
        kir.setAlgorithmFactory(af);

        EncryptionContext ec = new EncryptionContext();
        ec.setAlgorithmFactory(af);
        ec.setKeyInfoResolver(kir);
        return ec;
    }

    protected DecryptionContext createDecryptionContext() throws SOAPException,
            StructureException {
        // The SOAP part is converted to a plain DOM document so the encrypted-key retriever can
        // search it; the cast requires the SOAP part to be this package's SOAPPartImpl. Unlike
        // encryption, the PSE is not checked here, and the resolver gets whatever getPSE returns.
        DecryptionContext dc = new DecryptionContext();

        // We construct a JAXP DOM document from the SAAJ SOAPElement so the
        // XMLENC ID resolver can search for many ID attributes more easily.
        Document domDocument = ((SOAPPartImpl) getSOAPPart())
                .getContentAsDocument();

        IDResolver ir = new AdHocIdResolver();
        EncryptedKeyRetriever ekr = new SameDocumentEncryptedKeyRetriever(
                domDocument);
        AlgorithmFactoryExtn af = new AlgorithmFactoryExtn();
        XmlDecryptKeyInfoResolver kir = new XmlDecryptKeyInfoResolver(getPSE());
        kir.setOperationMode(2);
        kir.setAlgorithmFactory(af);
        dc.setAlgorithmFactory(af);
        dc.setKeyInfoResolver(kir);
        dc.setIdResolver(ir);
        dc.setEncryptedKeyRetriever(ekr);

        return dc;
    }

    /**
     * Same setup as the no-argument version, but keys are looked up in the given document;
     * decryptMessage uses it with each attachment's own parsed document.
     */
    protected DecryptionContext createDecryptionContext(Document encryptedDoc)
            throws SOAPException, StructureException {
        DecryptionContext dc = new DecryptionContext();

        IDResolver ir = new AdHocIdResolver();
        EncryptedKeyRetriever ekr = new SameDocumentEncryptedKeyRetriever(
                encryptedDoc);
        AlgorithmFactoryExtn af = new AlgorithmFactoryExtn();
        XmlDecryptKeyInfoResolver kir = new XmlDecryptKeyInfoResolver(getPSE());
        kir.setOperationMode(2);
        kir.setAlgorithmFactory(af);
        dc.setAlgorithmFactory(af);
        dc.setKeyInfoResolver(kir);
        dc.setIdResolver(ir);
        dc.setEncryptedKeyRetriever(ekr);

        return dc;
    }

    protected Element getKeyInfoFromEncryptedKey() throws SOAPException {
        // Found through WSSUtil; throws instead of returning null, so callers always get an
        // element.
        SOAPElement ki = WSSUtil.getKeyInfoFromEncryptedKey(this);
        if (ki == null) {
            throw new SecureSOAPMessageException(
                    "XMLENC element EncryptedKey does not contain a XMLDSIG KeyInfo element");
        }

        return ki;
    }

    protected Element getKeyInfoFromEncryptedData(Element encData)
            throws SOAPException {
        // Takes the first ds:KeyInfo descendant anywhere under the EncryptedData, which may be the
        // one inside an EncryptedKey; item(0) gives null when there is none.
        NodeList keyInfos = encData.getElementsByTagNameNS(
                "http://www.w3.org/2000/09/xmldsig#",
                "KeyInfo");
        if (keyInfos == null) {
            throw new SecureSOAPMessageException(
                    "XMLENC element EncryptedData does not contain a XMLDSIG KeyInfo element");
        }

        return (Element) keyInfos.item(0);
    }

    protected ManagedX509Certificate getEncryptingPublicCertFromEncryptedData(
            Element encData) throws SOAPException {
        // Takes the first EncryptedKey, the first ds:KeyName inside it, and treats that name as a
        // subject DN to look up in the global certificate store. A blank name returns null; a
        // failed lookup is logged and rethrown as SecureSOAPMessageException wrapping a
        // KeyInfoResolvingException.
        ManagedX509Certificate mgdCert = null;

        NodeList encKeys = encData.getElementsByTagNameNS(
                "http://www.w3.org/2001/04/xmlenc#",
                "EncryptedKey");
        if (encKeys.getLength() == 0) {
            throw new SecureSOAPMessageException(
                    "XMLENC element EncryptedData does not contain a XMLENC EncryptedKey element");
        }
        Element encKey = (Element) encKeys.item(0);

        NodeList keyNames = encKey.getElementsByTagNameNS(
                "http://www.w3.org/2000/09/xmldsig#",
                "KeyName");
        if (keyNames.getLength() == 0) {
            throw new SecureSOAPMessageException(
                    "XMLENC element EncryptedKey does not contain a XMLDSIG KeyInfo/KeyName element");
        }
        Element keyName = (Element) keyNames.item(0);
        KeyName theKeyName = new KeyName(keyName);
        String dn = theKeyName.getName();

        if (!StringUtil.isNullEmptyOrBlank(dn)) {
            try {
                mgdCert = findCertificateBySubjectDN(dn);
            } catch (Exception ex) {
                logger.error(null, ex);
                throw new SecureSOAPMessageException(
                        new KeyInfoResolvingException("Could not resolve KeyName "
                                + dn));
            }
        }

        return mgdCert;
    }

    protected String getKeyEncryptionAlgorithm(Element encData)
            throws SecureSOAPMessageException {
        // Reads the Algorithm of the first EncryptionMethod under the first EncryptedKey, trying
        // the namespaced attribute first and then the unqualified one; when neither is set the DOM
        // gives "", which callers treat as blank and skip.
        NodeList encKeys = encData.getElementsByTagNameNS(
                "http://www.w3.org/2001/04/xmlenc#",
                "EncryptedKey");
        if (encKeys == null || encKeys.getLength() == 0) {
            throw new SecureSOAPMessageException(
                    "XMLENC element EncryptedData does not contain a XMLENC EncryptedKey element");
        }
        Element encKey = (Element) encKeys.item(0);

        NodeList encAlgs = encKey.getElementsByTagNameNS(
                "http://www.w3.org/2001/04/xmlenc#",
                "EncryptionMethod");
        if (encAlgs.getLength() == 0) {
            throw new SecureSOAPMessageException(
                    "XMLENC element EncryptedKey does not contain a XMLENC EncryptionAlgorithm element");
        }
        Element encAlg = (Element) encAlgs.item(0);

        String alg = encAlg
                .getAttributeNS(
                        "http://www.w3.org/2001/04/xmlenc#",
                        "Algorithm");
        if (StringUtil.isNullEmptyOrBlank(alg)) {
            alg = encAlg
                    .getAttribute("Algorithm");
        }

        return alg;
    }

    protected String getSymmetricEncryptionAlgorithm(Element encData)
            throws SecureSOAPMessageException {
        // Reads the Algorithm of the EncryptionMethod XMLUtil finds for the EncryptedData, with
        // the same namespaced-then-unqualified fallback as the key algorithm.
        Element encMethod = XMLUtil.getFirstChildElementNS(
                encData,
                "EncryptionMethod",
                "http://www.w3.org/2001/04/xmlenc#");
        if (encMethod == null) {
            throw new SecureSOAPMessageException(
                    "XMLENC element EncryptedData does not contain a XMLENC EncryptionAlgorithm element");
        }

        String alg = encMethod
                .getAttributeNS(
                        "http://www.w3.org/2001/04/xmlenc#",
                        "Algorithm");
        if (StringUtil.isNullEmptyOrBlank(alg)) {
            alg = encMethod
                    .getAttribute("Algorithm");
        }

        return alg;
    }

    protected ManagedX509Certificate findCertificateBySubjectDN(
            java.lang.String distinguishedName)
            throws CertificateManagementException {
        // Searches the global Crossworks store, not the message's certificate store, by subject
        // DN. No match throws CertificateManagementException; with several matches the first in
        // iteration order is returned.
        ManagedX509Certificate toReturn = null;

        // Check for null in input
        if (distinguishedName == null) {
            throw new IllegalArgumentException(
                    "ManagedX509Certificate.getInstance() "
                            + "with null subject distinguished name not allowed");
        }

        // Retrieve System CertificateStore
        try {
            Crossworks crossworks = Crossworks.getInstance();
            CertificateStore certStore = crossworks.getCertificateStore();

            // Generate a certificate selector to drive the search
            ManagedX509CertSelector selector = new ManagedX509CertSelector();
            selector.setSubject(distinguishedName);

            // Do the search
            Collection result = certStore.getCertificates(selector);

            if (result.size() == 0) {
                throw new CertificateManagementException(
                        "Managed X.509 Certificate "
                                + "with Subject distinguished name "
                                + "\"" + distinguishedName + " does not exist");
            }
            // return first certificate found.
            Iterator itr = result.iterator();
            toReturn = (ManagedX509Certificate) itr.next();

        } catch (CertificateManagementException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error(null, ex);
            throw new CertificateManagementException(
                    "Unable to retreive Managed X.509 Certificate "
                            + "with subject distinguished name "
                            + "\"" + distinguishedName, ex);
        }

        return toReturn;
    }

    protected Collection findAllManagedX509CertificatesForSubjectDN( Element encData)
            throws CertificateManagementException,
            SecureSOAPMessageException {
        // Uses the same KeyName lookup as getEncryptingPublicCertFromEncryptedData but returns
        // every matching certificate; an empty result throws, so a returned collection is never
        // empty. Errors are logged before being rethrown or wrapped.
        Collection result = null;

        NodeList encKeys = encData.getElementsByTagNameNS(
                "http://www.w3.org/2001/04/xmlenc#",
                "EncryptedKey");
        if (encKeys.getLength() == 0) {
            throw new SecureSOAPMessageException(
                    "XMLENC element EncryptedData does not contain a XMLENC EncryptedKey element");
        }
        Element encKey = (Element) encKeys.item(0);

        NodeList keyNames = encKey.getElementsByTagNameNS(
                "http://www.w3.org/2000/09/xmldsig#",
                "KeyName");
        if (keyNames.getLength() == 0) {
            throw new SecureSOAPMessageException(
                    "XMLENC element EncryptedKey does not contain a XMLDSIG KeyInfo/KeyName element");
        }
        Element keyName = (Element) keyNames.item(0);
        KeyName theKeyName = new KeyName(keyName);
        String dn = theKeyName.getName();

        if (dn == null) {
            throw new IllegalArgumentException(
                    "ManagedX509Certificate.getInstance() "
                            + "with null subject distinguished name not allowed");
        }

        // Retrieve System CertificateStore
        try {
            Crossworks crossworks = Crossworks.getInstance();
            CertificateStore certStore = crossworks.getCertificateStore();

            // Generate a certificate selector to drive the search
            ManagedX509CertSelector selector = new ManagedX509CertSelector();
            selector.setSubject(dn);

            // Do the search
            result = certStore.getCertificates(selector);

            if (result.size() == 0) {
                throw new CertificateManagementException(
                        "Managed X.509 Certificate "
                                + "with Subject distinguished name "
                                + "\"" + dn + " does not exist");
            }

        } catch (CertificateManagementException ex) {
            logger.error(null, ex);
            throw ex;
        } catch (Exception ex) {
            logger.error(null, ex);
            throw new CertificateManagementException(
                    "Unable to retreive Managed X.509 Certificate "
                            + "with subject distinguished name "
                            + "\"" + dn, ex);
        }

        return result;
    }

    /**
     * Creates an XMLENC EncryptedData element for the given AttachmentPart
     * using the XMLENC XML Encryption algorithm specified.
     *
     * @param attachment
     *            the attachment to encrypt
     * @return the EncryptedData element for the attachment
     */
    protected Element createEncryptedDataElement(AttachmentPart attachment)
            throws SOAPException {
        // First find CertificateId I am encrypting for, this must be set by a
        // concrete subclasses
        CertificateId certId = getRecipientCertificateId();
        // A recipient CertificateId is required before any element is built.
        if (certId == null) {
            throw new SecureSOAPMessageException(
                    "Recipient CertificateId is null, cannot encrypt message");
        }

        try {
            // create an XMLENC EncryptedData object...
            EncryptedData encData = new EncryptedData();
            encData.setType("http://www.w3.org/2001/04/xmlenc#Element");
            encData.setId(MessageUtil.generateIDValue());

            EncryptionMethod encMethod = new EncryptionMethod();
            encMethod
                    .setAlgorithm(XmlencEncryptionAlgorithms
                            .getXmlencEncryptonAlgorithm(getEncryptionAlgorithm())
                            .getValue());
            encData.setEncryptionMethod(encMethod);
            // Records the attachment's original content type in the EncryptedData so decryption
            // can set it back.
            encData.setMimeType(attachment.getContentType());

            // generate the DOM Element - we expect the enveloping Document to
            // be set later
            Element ed = encData.createElement(getSOAPPart()
                    .getOwnerDocument(), true); // always create a
            // prefix
            return ed;
        } catch (Exception ex) {
            throw new SOAPException(
                    "createEncryptedDataElement caught Exception: "
                            + ex.getMessage(), ex);
        }
    }

    /**
     * Build an EncryptedData object for each attachment of the given message
     * using the XMLENC XML Encryption algorithm specified.
     *
     * @param cert
     *            the recipient certificate
     * @param msg
     *            the message whose attachments are described
     * @param algorithm
     *            the encryption algorithm URI, triple DES if null
     * @return List of EncryptedData objects built
     */
    protected List buildEncryptedDataElements(
            com.elronor.crossworks.x509.X509Certificate cert,
            AbstractXmlSecuritySOAPMessage msg, String algorithm)
            throws SecureSOAPMessageException {
        // Builds one EncryptedData per attachment of msg (the argument, not this message), with
        // Ids "encrypted-attachment", "encrypted-attachment1", "encrypted-attachment2" and so on,
        // since i is incremented before it is joined. A null algorithm defaults to the triple-DES
        // CBC URI.
        ArrayList encDatas = new ArrayList();
        if (algorithm == null) {
			algorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
		}

        try {
            String id = "encrypted-attachment";
            int i = 0;
            for (Iterator it = msg.getAttachments(); it.hasNext();) {
                AttachmentPart part = (AttachmentPart) it.next();
                String cid = MessageUtil.removeBracketsFromContentId(part
                        .getContentId());
                // References the attachment as "cid:" plus the Content-Id returned by
                // removeBracketsFromContentId.
                cid = "cid:" + cid;

                EncryptedData encData = WSSMessageBuilder.createEncryptedData(
                        algorithm,
                        id,
                        "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Content-Only",
                        part.getContentType(), cid);
                encDatas.add(encData);
                id = "encrypted-attachment" + ++i;
            }

            return encDatas;
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "buildEncryptedDataElement caught Exception", ex);
        }
    }

    /**
     * Build the EncryptedData element for the given attachment using the
     * XMLENC XML Encryption algorithm specified.
     *
     * @param cert
     *            the recipient certificate
     * @param part
     *            the attachment the EncryptedData element refers to
     * @param algorithm
     *            the encryption algorithm URI, triple DES if null
     * @return EncryptedData element built
     */
    protected Element buildEncryptedDataElement(
            com.elronor.crossworks.x509.X509Certificate cert,
            AttachmentPart part, String algorithm)
            throws SecureSOAPMessageException {
        // Builds one EncryptedData element for the attachment with the fixed Id
        // "encrypted-attachment" and the same attachment-content-only type and cid reference as
        // the list version; a null algorithm defaults to triple-DES CBC.
        if (algorithm == null) {
			algorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
		}

        try {
            String cid = MessageUtil.removeBracketsFromContentId(part
                    .getContentId());
            cid = "cid:" + cid;
            EncryptedData encData = WSSMessageBuilder
                    .createEncryptedData(
                            algorithm,
                            "encrypted-attachment",
                            "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Content-Only",
                            part.getContentType(), cid);

            return encData.createElement(getSOAPPart()
                    .getOwnerDocument(), true);
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "buildEncryptedDataElement caught Exception", ex);
        }
    }

    /**
     * Encrypt a stream with the given EncryptedData and KeyInfo elements
     * built.
     *
     * @param stream
     *            to encrypt
     * @param encContext
     *            the EncryptionContext
     * @param encData
     *            the EncryptedData
     * @param keyInfo
     *            the KeyInfo element
     */
    protected Element encryptStream(InputStream stream,
            EncryptionContext encContext, Element encData, Element keyInfo)
            throws SecureSOAPMessageException {
        // Encrypts the bytes of the stream into the given template and returns the finished
        // EncryptedData element; errors are wrapped with the messages of the whole cause chain.
        try {
            encContext.setData(stream);
            encContext.setEncryptedType(encData, null, // only used in content
                    // and element mode
                    null, // only used in content and element mode
                    keyInfo);

            encContext.encrypt();
            Element newEncData = encContext.getEncryptedTypeAsElement();
            Document owner = newEncData.getOwnerDocument();
            // The result is appended as its document's root element; DOM rejects this when that
            // document already has one, and the error is wrapped below.
            owner.appendChild(newEncData);
            return newEncData;
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "encryptStream caught Exception: "
                            + ExceptionUtil.getRecursiveMessage(ex), ex);
        }
    }

    /**
     * Encrypt an element with the given EncryptedData and KeyInfo elements
     * built.
     *
     * @param element
     *            the element to encrypt
     * @param encContext
     *            the EncryptionContext
     * @param encData
     *            the EncryptedData
     * @param keyInfo
     *            the KeyInfo element
     */
    protected void encryptElement(Element element,
            EncryptionContext encContext, Element encData, Element keyInfo)
            throws SecureSOAPMessageException {
        try {
            // Unlike encryptStream, nothing is returned: the result stays in the element's own
            // document.
            encContext.setData(element);
            encContext.setEncryptedType(encData, null, // only used in content
                    // and element mode
                    null, // only used in content and element mode
                    keyInfo);

            encContext.encrypt();

            // This method actually replaces the node for you!
            encContext.replace();
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "encryptElement caught Exception: "
                            + ExceptionUtil.getRecursiveMessage(ex), ex);
        }
    }

    /**
     * Encrypt all attachments of the message with the given KeyInfo element.
     *
     * @param encContext
     *            the EncryptionContext
     * @param keyInfo
     *            the KeyInfo element
     */
    protected void encryptAttachments(EncryptionContext encContext,
            Element keyInfo) throws SecureSOAPMessageException {
        try {
            // Encrypts every attachment in turn; a failure stops the loop, leaving earlier
            // attachments already encrypted.
            for (Iterator it = getAttachments(); it.hasNext();) {
                AttachmentPart attachment = (AttachmentPart) it.next();
                encryptAttachment(encContext, null, // EncryptedDataElement, will
                        // be set
                        // inside the method
                        keyInfo, attachment);
            }
        } catch (SecureSOAPMessageException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "encryptFromElementNames caught Exception: "
                            + ex.getMessage(), ex);
        }
    }

    /**
     * Encrypt the specified attachment
     *
     * @param encContext
     *            the EncryptionContext
     * @param encData
     *            the EncryptedData element
     * @param keyInfo
     *            the KeyInfo element
     * @param attachment
     *            the AttachmentPart to replace the existing content in the
     *            message with the attachment cipherText
     */
    protected void encryptAttachment(EncryptionContext encContext,
            Element encData, Element keyInfo, AttachmentPart attachment)
            throws SecureSOAPMessageException {
        try {
            // With no template given, an existing EncryptedData for this attachment is reused or a
            // new one is built.
            if (encData == null) {
                encData = createEncryptedData(attachment);
            }

            // Ciphertext goes to a VirtualData through this output stream instead of into the
            // EncryptedData's CipherValue.
            VirtualData data = new VirtualData();
            VirtualDataOutputStream vdos = new VirtualDataOutputStream(data);

            InputStream content = getAttachmentContent(attachment);
            try {
                encContext.setData(content);

                encContext.setOutputStream(vdos);
                encContext.setEncryptedType(encData, null, // only used in content
                        // and element mode
                        null, // only used in content and element mode
                        keyInfo);
                encContext.encrypt();
            } finally {
                // The plaintext stream is closed even when encryption fails.
                content.close();
            }

            // replace entire attachment, transparently
            attachment.setMimeHeader(
                    "Content-Description",
                    "WSS XML Encryption message; type=\""
                            + attachment.getContentType() + "\"");
            // The Content-Description above must be set before this line, since it records the
            // original content type that decryptMessage later restores from the EncryptedData and
            // then removes.
            attachment
                    .setContentType("application/octet-stream");

            // The binary ciphertext part is marked for base64 transfer encoding.
            setContentTransferEncoding(attachment);

            // attachment pieces fully constructed, construct AttachmentPart
            // with
            // InputStream containing EncryptedData ciphertext
            AttachmentDataSource ads = new AttachmentDataSource(data,
                    "application/octet-stream");
            // The part's data is replaced by the ciphertext, so afterwards the original content is
            // only in the EncryptedData's encrypted form.
            attachment.setDataHandler(new AttachmentDataHandler(ads));
        } catch (Exception ex) {
            throw new SecureSOAPMessageException(
                    "encryptAttachment caught Exception: " + ex.getMessage(),
                    ex);
        }
    }

    protected Element createEncryptedData(AttachmentPart toEncrypt)
            throws SOAPException, CertificateManagementException {
        // Reuses an EncryptedData that WSSUtil already finds for this attachment; otherwise builds
        // a new one for the recipient's managed certificate, using the message's encryption
        // algorithm mapped to its XMLENC URI.
        Element encData = WSSUtil.getEncryptedData(this, toEncrypt);
        if (encData == null) {
            // the recipient CertificateId must be set to build a new
            // EncryptedData element
            CertificateId certId = getRecipientCertificateId();
            if (certId == null) {
                throw new SecureSOAPMessageException(
                        "Cannot encrypt AttachmentPart, recipient CertificateId is null");
            }

            ManagedX509Certificate managedCert = ManagedX509Certificate
                    .getInstance(certId);
            if (managedCert == null) {
                throw new SecureSOAPMessageException(
                        "ManagedX509Certificate does not exist for CertificateId: "
                                + certId.toString());
            }

            encData = buildEncryptedDataElement(
                    managedCert.getCertificate(),
                    toEncrypt,
                    XmlencEncryptionAlgorithms.getXmlencEncryptonAlgorithm(
                            getEncryptionAlgorithm()).getValue());
        }
        return encData;
    }

    protected InputStream getAttachmentContent(AttachmentPart attachment)
            throws SOAPException, IOException {
        // The single place the plaintext is read during attachment encryption; encryptAttachment
        // closes the stream it returns.
        return attachment.getDataHandler().getInputStream();
    }

    /**
     * Used to set the Base64 Content-Transfer-Encoding
     *
     * @param attachment
     *            the attachment to update
     */
    protected void setContentTransferEncoding(AttachmentPart attachment) {
        // For SwA Encrypted Attachments, attachments must always be encoded in
        // base64
        attachment.setMimeHeader("Content-Transfer-Encoding", "base64");
    }
}
