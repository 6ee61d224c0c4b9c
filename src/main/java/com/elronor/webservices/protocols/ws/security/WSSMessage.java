/*
 * Builds, reads and writes SOAP 1.1 messages that carry WS-Security headers. When a constructor is
 * given a PSE, it decrypts EncryptedData elements first, then reads wsse:Security, wsu:Timestamp
 * and the body's EncryptedData into fields, and last verifies any signature, keeping the outcome
 * in results. On output, writeTo calls saveChanges, which rebuilds the Timestamp and Security
 * headers from the fields when a save is required. It then calls preWriteTo, which encrypts the
 * elements queued by Name and by XPath, and the attachments if asked, unless the message is
 * already marked encrypted. For signing and verifying, key info is written and read as a
 * wsse:SecurityTokenReference that points to a BinarySecurityToken or holds an X.509 key
 * identifier, and the certificate path is validated before the certificate is returned.
 */
package com.elronor.webservices.protocols.ws.security;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.util.VirtualData;
import com.elronor.webservices.protocols.ws.security.tokens.WSSKeyIdentifier;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityToken;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityTokenReference;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityTokenResolver;
import com.elronor.webservices.protocols.ws.security.tokens.WSSTimestamp;
import com.elronor.webservices.protocols.ws.security.tokens.WSSX509v3KeyIdentifier;
import com.elronor.webservices.protocols.ws.security.tokens.WSSX509v3SecurityToken;
import com.elronor.webservices.protocols.ws.security.util.WSSAlgorithmFactory;
import com.elronor.webservices.protocols.ws.security.util.WSSIDResolver;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.protocols.ws.security.util.WSSUtil;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSKeyInfoResolver;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSKeyInfoResolvingException;
import com.elronor.webservices.soap.AttachmentPartImpl;
import com.elronor.webservices.soap.NonCanonicalizingEntityResolver;
import com.elronor.webservices.soap.SOAPElementImpl;
import com.elronor.webservices.soap.SOAPPartImpl;
import com.elronor.webservices.soap.security.SOAPMessageNotSignedException;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.VerifiedSignatureResults;
import com.elronor.webservices.soap.security.xmldsig.KeyInfoNotPresentException;
import com.elronor.webservices.soap.util.AttachmentDataSource;
import com.elronor.webservices.soap.versions.ver1_1.SOAPMessage1_1Impl;
import com.elronor.webservices.soap.versions.ver1_1.SOAPPart1_1Impl;
import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.enc.AlgorithmFactoryExtn;
import com.ibm.xml.enc.DecryptionContext;
import com.ibm.xml.enc.EncryptedKeyRetriever;
import com.ibm.xml.enc.EncryptionContext;
import com.ibm.xml.enc.KeyInfoResolverBase;
import com.ibm.xml.enc.KeyInfoResolvingException;
import com.ibm.xml.enc.StructureException;
import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.util.AdHocIdResolver;
import com.ibm.xml.enc.util.SameDocumentEncryptedKeyRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WSS SOAPMessage implementation
 *
 */
public class WSSMessage extends SOAPMessage1_1Impl {

    /**
     * One logger shared by all instances; it records missing KeyInfo as an error, an unsigned
     * message as debug, and failures in preWriteTo as fatal.
     */
    static Logger logger = Logger.getLogger(WSSMessage.class.getName());
    /**
     * Set by parseSecurity from the received header or by setSecurity; null when the header has
     * none. createKeyInfo throws while it is null, and addSecurityHeader writes nothing in that
     * case.
     */
    private WSSSecurity security;
    /**
     * Replaced by addTimestamp or by parseTimestamp; when null, buildWSSHeader removes the old
     * wsu:Timestamp and writes no new one.
     */
    private WSSTimestamp timestamp;
    /**
     * javax.xml.soap.Name entries queued by addElementToEncrypt and read by
     * encryptFromElementNames when the message is written. Duplicates are kept.
     */
    private List toEncrypt = new ArrayList();
    /**
     * XPath strings queued by addElementToEncrypt(String) and read by encryptFromXPaths, in the
     * order they were added.
     */
    private List toEncryptFromXPath = new ArrayList();
    /**
     * Prefix-to-URI map for XPath evaluation, built by resolveXPath the first time it is needed
     * and reused after that.
     */
    private SimpleNamespaceContext namespaceContext;
    /**
     * Filled by handleSignedMessage; stays null for an unsigned message and for messages built
     * without a decryption PSE.
     */
    private VerifiedSignatureResults results;

    /**
     * Default Constructor
     */
    public WSSMessage()
            throws SOAPException {

        // createDefaultMessage adds the xsi and xsd declarations and the SOAPAction header, and
        // marks the message dirty. The inherited includeKeyInfo flag is set only for newly built
        // messages, not for parsed ones.
        createDefaultMessage();
        includeKeyInfo = true;
    }

    /**
     * SOAPMessage constructor
     * @param in InputStream containing the data that creates the SOAPMessage object
     */
    public WSSMessage(InputStream in)
            throws WSSInvalidSecurityException, SOAPException {

        // This path neither decrypts nor verifies a signature, so results stays null.
        super(in);
        // Reads Security, Timestamp and body EncryptedData from the content exactly as received,
        // still encrypted.
        parseHeaders();
    }

    /**
     * SOAPMessage constructor
     * @param headers Headers associated with InputStream
     * @param in InputStream containing the data that creates the SOAPMessage object
     */
    public WSSMessage(MimeHeaders headers, InputStream in)
            throws WSSInvalidSecurityException, SOAPException {

        super(headers, in);
        parseHeaders();
    }

    /**
     * Constructor
     * @param in InputStream containing the data that creates this object
     * @param decryptionPSE PSE that will be used to decrypt the data
     * @exception WSSKeyInfoResolvingException
     * @exception WSSInvalidSecurityException
     * @exception WSSFailedCheckException
     * @exception SOAPException
     */
    public WSSMessage(InputStream in, PSE decryptionPSE)
            throws WSSKeyInfoResolvingException, WSSInvalidSecurityException,
            WSSFailedCheckException, SOAPException {

        // The superclass parses the stream and keeps the PSE that getPSE later returns to the key
        // resolvers.
        super(in, decryptionPSE);
        // Decrypting before parseHeaders means Security and Timestamp are read from the plaintext
        // tree. Only EncryptedData left in the body, such as attachment encryptions that are not
        // replaced inline, reaches parseEncryptedData.
        handleEncryptedMessage();
        parseHeaders();
        // the signature is verified after decryption
        handleSignedMessage();
    }

    /**
     * Constructor
     * @param headers
     * @param in InputStream containing the data that creates this object
     * @param decryptionPSE PSE that will be used to decrypt the data
     * @exception WSSKeyInfoResolvingException
     * @exception WSSInvalidSecurityException
     * @exception WSSFailedCheckException
     * @exception SOAPException
     */
    public WSSMessage(MimeHeaders headers, InputStream in, PSE decryptionPSE)
            throws WSSKeyInfoResolvingException, WSSInvalidSecurityException,
                   WSSFailedCheckException, SOAPException {

        // Same sequence as the stream-only PSE constructor, with the MIME headers also passed to
        // the superclass.
        super(headers, in, decryptionPSE);
        handleEncryptedMessage();
        parseHeaders();
        // the signature is verified after decryption
        handleSignedMessage();
    }

    /**
     * Returns null when the message was unsigned or was not built through a PSE constructor.
     */
    public VerifiedSignatureResults getSignatureVerificationResults() {
        return results;
    }

    public WSSSecurity getSecurity() {
        return security;
    }

    /**
     * Setter
     * @param security WSSSecurity
     */
    public void setSecurity(WSSSecurity security) {
        // Marking the message dirty lets the next saveChanges rebuild the wsse:Security header
        // from this object instead of keeping the old one.
        this.security = security;
        setDirty(true);
    }

    /**
     * Sets a Timestamp on the message
     * @exception SOAPException
     */
    public void addTimestamp() throws SOAPException {
        // A fresh timestamp replaces any parsed one; it only reaches the header when
        // buildWSSHeader runs on the next save.
        timestamp = new WSSTimestamp();
        setDirty(true);
    }

    public WSSTimestamp getTimestamp() throws SOAPException {
        return timestamp;
    }

    /**
     * Adds the provided element to the list of elements to be encrypted
     * @param name Name of the element to encrypt
     * @exception SOAPException
     */
    public void addElementToEncrypt(Name name) throws SOAPException {
        // Rejecting null here keeps encryptFromElementNames from meeting a null Name later, at
        // write time.
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        toEncrypt.add(name);
    }

    /**
     * Adds the provided element to the list of elements to be encrypted
     * @param xpath String that is an XPath resolving to an element to encrypt
     * @exception SOAPException
     */
    public void addElementToEncrypt(String xpath) throws SOAPException {
        // Rejecting null here keeps resolveXPath from being given a null expression at write time.
        if (xpath == null) {
            throw new IllegalArgumentException("xpath is null");
        }
        toEncryptFromXPath.add(xpath);
    }

    /**
     * Creates a new SOAPPart 1.1
     * @return SOAPPartImpl
     * @exception SOAPException
     */
    protected SOAPPartImpl createSOAPPart() throws SOAPException {
        // The superclass uses this factory for new messages, so every WSSMessage gets a SOAP 1.1
        // part.
        return new SOAPPart1_1Impl();
    }

    /**
     * Creates a new SOAPPart 1.1 from an input stream
     * @param in InputStream containing the data that creates the SOAPMessage object
     * @return SOAPPartImpl
     * @exception SOAPException
     */
    protected SOAPPartImpl createSOAPPart(InputStream in) throws IOException, SOAPException {
        // Stream counterpart of the factory above, used when parsing received messages.
        return new SOAPPart1_1Impl(in);
    }

    /**
     * Creates a default message. The following are added as well as the SOAPAction header:
     * <ul>
     * <li>xsi namespace declaration</li>
     * <li>xsd namespace declaration</li>
     * </ul>
     */
    protected void createDefaultMessage() throws SOAPException {
        // Needs the envelope that the SOAP part factory already created.
        SOAPEnvelope envelope = getSOAPPart().getEnvelope();
        // create the declaration for the xsi namespace
        envelope.addNamespaceDeclaration(WSSConstants.XSI_NAMESPACE.getPrefix(),
                                         WSSConstants.XSI_NAMESPACE.getURI()
                                         );
        // create the declaration for the xsd namespace
        envelope.addNamespaceDeclaration(WSSConstants.XSD_NAMESPACE.getPrefix(),
                                         WSSConstants.XSD_NAMESPACE.getURI()
                                         );
        // add the SoapAction header
        WSSMessageBuilder.addSoapActionHeader(this);
        // Dirty, so the first save rebuilds the WSS headers even though no setter was called.
        setDirty(true);
    }

    /**
     * Delegates to the inherited implementation
     * @exception SecureSOAPMessageException
     */
    protected void createSignatureElement()
            throws SecureSOAPMessageException {
        // Overridden only to call the inherited behaviour, unchanged.
        super.createSignatureElement();
    }

    /**
     * Creates the SignatureContext to use when creating the signature
     * @param doc org.w3c.dom.Document
     * @return com.ibm.xml.dsig.SignatureContext
     */
    protected SignatureContext createSignatureContext(Document doc) {
        // The context resolves references during signing: WSSIDResolver finds Id-bearing elements
        // in doc, and the entity resolver is bound to this message.
        SignatureContext sigContext = new SignatureContext();
        sigContext.setEntityResolver(new NonCanonicalizingEntityResolver(this));
        sigContext.setIDResolver(new WSSIDResolver(doc));
        return sigContext;
    }

    /**
     * Creates keyinfo element to be signed
     * @return ibm.xml.dsig.KeyInfo
     */
    protected KeyInfo createKeyInfo() throws SOAPException, SecureSOAPMessageException {

        // Fails early without a Security object, because the token reference for the signature is
        // taken from it.
        KeyInfo keyInfo = null;
        if (security == null) {
            throw new SecureSOAPMessageException(
                    "WSS SOAPMessage does not contain a wsse:Security element");
        }

        WSSSecurityTokenReference secRef = security.getSignatureSecurityTokenReference();
        if (secRef == null) {
            // Without a signature token reference, the inherited key info is used instead.
            return super.createKeyInfo();
        }
        SOAPElement str = secRef.createSOAPElement(this);
        keyInfo = new KeyInfo();
        Element[] ref = new Element[] {str};
        // The wsse:SecurityTokenReference is not a standard ds:KeyInfo child, so it is attached as
        // an unknown child element.
        keyInfo.setUnknownChildren(ref);
        return keyInfo;
    }

    /**
     * Parses key info looking for a wsse:SecurityTokenReference that either
     * references a binary token or contains a key identifier
     */
    public X509Certificate parseKeyInfo(Element signature, StringBuffer results)
            throws SecureSOAPMessageException, KeyInfoNotPresentException {

        // A Reference is checked before a KeyIdentifier, so an STR holding both is resolved
        // through its BinarySecurityToken. The results buffer is only passed on when the inherited
        // parser handles a KeyInfo without an STR.
        X509Certificate cert = null;
        Element keyInfoElement = KeyInfo.searchForKeyInfo(signature);
        if (keyInfoElement == null) {
            logger.error("parseKeyInfo determined that there is no KeyInfo element present "
                        + "in the message");
            // Callers can catch this type to tell a missing KeyInfo apart from a key that could
            // not be resolved.
            throw new KeyInfoNotPresentException("KeyInfo element not present in message");
        }
        try {
            // look for a wsse:SecurityTokenReference
            Element str = getSecurityTokenReference(keyInfoElement);
            if (str == null) {
                // no SecurityTokenReference, call the inherited method
                return super.parseKeyInfo(signature, results);
            }
            if (WSSUtil.containsReference(str)) {
                cert = handleReference(str);
            } else if (WSSUtil.containsKeyIdentifier(str)) {
                cert = handleKeyIdentifier(str);
            } else {
                throw new KeyInfoNotPresentException("SecurityTokenReference does not "
                            + "contain a KeyIdentifier or Reference element");
            }
        } catch (KeyInfoNotPresentException e) {
            // Rethrown unchanged so the general handler below does not turn it into a
            // SecureSOAPMessageException.
            throw e;
        } catch (Exception e) {
            throw new SecureSOAPMessageException(
                "parseKeyInfo caught Exception: " + e.getMessage(), e);
        }
        // handleReference and handleKeyIdentifier return the crossworks certificate type, which is
        // returned here as java.security.cert.X509Certificate, so it must be a subtype of it.
        return cert;
    }

    /**
     * Resolves the wsse:Reference URI to a BinarySecurityToken in the same document, turns that
     * token into a security token, and path-validates its certificate before returning it.
     */
    private com.elronor.crossworks.x509.X509Certificate
            handleReference(Element securityTokenReference)
            throws SecureSOAPMessageException {

        com.elronor.crossworks.x509.X509Certificate cert = null;
        String uri = WSSUtil.getURIFromSecurityTokenReference(securityTokenReference);
        // Both a missing and an empty URI are rejected before any Id lookup.
        if ((uri == null) || (uri.length() == 0)) {
            throw new SecureSOAPMessageException(
                    "URI attribute missing from the wsse:Reference element");
        }
        String id = WSSUtil.getIdFromURI(uri);
        // find the BinarySecurityToken we are going to use
        Document doc = securityTokenReference.getOwnerDocument();
        // The lookup uses the same resolver class as createSignatureContext, so tokens are found
        // the same way when signing and when verifying.
        WSSIDResolver idResolver = new WSSIDResolver(doc);
        Element bst = idResolver.resolveID(doc, id);
        if (bst == null) {
            throw new SecureSOAPMessageException(
                    "BinarySecurityToken with Id: "
                    + id
                    + " could not be found, cannot retrieve Key"
                    );
        }
        // Any failure in this block, including the unsupported ValueType thrown inside it, is
        // rewrapped with the handleReference prefix.
        try {
            // create a token from the BinarySecurityToken
            WSSSecurityToken secTok = WSSSecurityTokenResolver.getInstance().createToken(bst);
            if (secTok instanceof WSSX509v3SecurityToken) {
                cert = ((WSSX509v3SecurityToken)secTok).getX509Certificate();
            } else {
                throw new SecureSOAPMessageException("Unsupported BinarySecurityToken ValueType");
            }
            // A certificate is returned only after it passes validation by the default path
            // validator.
            CertificatePathValidator validator = defaultCertPathValidator();
            validator.validate(cert);
        } catch (Exception e) {
            throw new SecureSOAPMessageException("handleReference caught Exception: "
                    + e.getMessage(), e);
        }

        return cert;
    }

    /**
     * Accepts only X.509 v3 key identifiers. Validation failures are rethrown as
     * KeyInfoResolvingException carrying the original message text.
     */
    private com.elronor.crossworks.x509.X509Certificate
            handleKeyIdentifier(Element securityTokenReference)
            throws KeyInfoResolvingException, SOAPException {

        WSSSecurityTokenReference ref = new WSSSecurityTokenReference(securityTokenReference);
        //get the key identifier
        WSSKeyIdentifier keyIdent = ref.getKeyIdentifier();
        if (keyIdent instanceof WSSX509v3KeyIdentifier) {
            com.elronor.crossworks.x509.X509Certificate cert =
                    ((WSSX509v3KeyIdentifier)keyIdent).getX509Certificate();
            try {
                CertificatePathValidator validator = defaultCertPathValidator();
                validator.validate(cert);
            } catch (Exception e) {
                throw new KeyInfoResolvingException("handleKeyIdentifier caught Exception: "
                        + e.getMessage());
            }
            return cert;
        }
        throw new KeyInfoResolvingException("WSSKeyIdentifer not instanceof "
                                            + "WSSX509v3KeyIdentifier");
    }

    /**
     * Returns the first wsse:SecurityTokenReference at any depth below the KeyInfo, in document
     * order, matched in the WSS 1.0 secext namespace, or null if there is none.
     */
    private Element getSecurityTokenReference(Element keyInfo) {

        Element str = null;
        NodeList nl = keyInfo.getElementsByTagNameNS(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-"
                        + "wssecurity-secext-1.0.xsd",
                        "SecurityTokenReference");
        if (nl.getLength() > 0) {
            str = (Element)nl.item(0);
        }
        return str;
    }

    /**
     * Rebuilds the wsu:Timestamp and wsse:Security headers if a save is required
     */
    public void saveChanges() throws SOAPException {
        // The headers are rebuilt before the superclass save, so the saved content holds the
        // current Timestamp and Security.
        if (saveRequired()) {
            buildWSSHeader();
        }
        super.saveChanges();
    }

    /**
     * Parses MimeMessage
     * @param mimeMessage javax.mail.internet.MimeMessage
     */
    protected void parseMimeMessage(MimeMessage mimeMessage)
            throws SOAPException {

        // Received messages thus start clean, so only calls that mark the message dirty lead to
        // rebuilt WSS headers.
        super.parseMimeMessage(mimeMessage);
        // this sets the dirty bit to false
        setDirty(false);
    }

    /**
     * Parses the SOAP header
     * @exception WSSInvalidSecurityException
     * @exception SOAPException
     */
    private void parseHeaders() throws WSSInvalidSecurityException, SOAPException {

        SOAPPart soapPart = getSOAPPart();
        SOAPEnvelope envelope = soapPart.getEnvelope();
        SOAPHeader header = envelope.getHeader();
        // parseSecurity must run before parseEncryptedData, which adds to the Security object and
        // does nothing while it is null.
        parseSecurity(header);
        parseTimestamp(header);
        parseEncryptedData(envelope.getBody());
    }

    /**
     * Writes the wsse:Security header
     * @exception SOAPException
     */
    private void buildWSSHeader() throws SOAPException {

        // Rebuilds both WSS headers from the fields when a save is required.
        SOAPPart soapPart = getSOAPPart();
        SOAPEnvelope envelope = soapPart.getEnvelope();
        SOAPHeader header = envelope.getHeader();
        // Removing both headers first keeps repeated saves from adding copies. A field that is
        // null leaves its header absent.
        removeTimestamp(header);
        removeSecurityHeader(header);
        // The Timestamp is added before the Security header.
        addTimestampHeader(header);
        addSecurityHeader(header);
    }

    private void removeSecurityHeader(SOAPHeader header) {

        // Only the first matching wsse:Security child is detached; any further ones stay in the
        // header.
        Iterator it = header.getChildElements(WSSName.create("Security", WSSName.WSSE_NAMESPACE));
        if (it.hasNext()) {
            SOAPElement sec = (SOAPElement)it.next();
            sec.detachNode();
        }
    }

    /**
     * Remove the existing Timestamp
     * @param header
     */
    private void removeTimestamp(SOAPHeader header) {

        // Only the first wsu:Timestamp child is detached.
        Iterator it = header.getChildElements(WSSName.create("Timestamp", WSSName.WSU_NAMESPACE));
        if (it.hasNext()) {
            SOAPElement ts = (SOAPElement)it.next();
            ts.detachNode();
        }
    }

    private void addSecurityHeader(SOAPHeader header) throws SOAPException {

        // With no Security object nothing is added, so a header removed by buildWSSHeader is not
        // replaced.
        if (security != null) {
            security.addAsChildElement(header, this);
        }
    }

    private void addTimestampHeader(SOAPHeader header) throws SOAPException {

        if (timestamp != null) {
            timestamp.addAsChildElement(header, this);
        }
    }

    /**
     * Parses the wsse:Security element
     * @param header SOAPHeader
     * @exception WSSInvalidSecurityException
     */
    protected void parseSecurity(SOAPHeader header) throws WSSInvalidSecurityException {

        // The cast assumes the header is this package's SOAPElementImpl. Without a Security child
        // the field is reset to null, and any construction error becomes
        // WSSInvalidSecurityException.
        SOAPElement wss = ((SOAPElementImpl)header).getChildElement(
                                WSSName.create("Security", WSSName.WSSE_NAMESPACE));
        try {

            // wss is null if the header has no security element
            security = (wss != null) ? new WSSSecurity(wss) : null;
        } catch (Exception e) {
            throw new WSSInvalidSecurityException(
                    "parseSecurity caught Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the wsu:Timestamp element
     * @param header SOAPHeader
     * @exception SOAPException
     */
    protected void parseTimestamp(SOAPHeader header) throws SOAPException {

        SOAPElement ts = ((SOAPElementImpl)header).getChildElement(
                                WSSName.create("Timestamp", WSSName.WSU_NAMESPACE));
        // Without a Timestamp child, the field is reset to null.
        timestamp = (ts != null) ? new WSSTimestamp(ts) : null;
    }

    /**
     * Parses an EncryptedData child element of the soap:Body and adds it to the
     * wsse:Security element
     * @param body SOAPBody
     * @exception SOAPException
     */
    protected void parseEncryptedData(SOAPBody body) throws SOAPException {
        // Only the first EncryptedData child of the body is looked at, and it is ignored when
        // there is no Security object to hold it.
        SOAPElement ed = ((SOAPElementImpl)body).getChildElement(
                                WSSName.create("EncryptedData", WSSName.XMLENC_NAMESPACE));
        if (ed != null && security != null) {
            security.addEncryptedData(new EncryptedData(ed));
        }
    }

    /**
     * Decrypts the EncryptedData elements of this SOAPMessage
     * @exception WSSKeyInfoResolvingException
     * @exception WSSFailedCheckException
     */
    protected void handleEncryptedMessage() throws
            WSSKeyInfoResolvingException, WSSFailedCheckException {

        try {

            // may be multiple EncryptedData elements. we need to resolve
            // each one of them
            List<SOAPElement> encDatas = WSSUtil.getEncryptedDataElements(this);
            // One resolver is shared by every element, so getManagedCertificate below reports the
            // certificate it used for decryption.
            WSSKeyInfoResolver kir = new WSSKeyInfoResolver(getPSE());
            Iterator<SOAPElement> it = encDatas.iterator();
            // An empty list skips the loop, leaving the encryption state as the superclass set it.
            while (it.hasNext()) {
                SOAPElement encData = it.next();
                // A new context is made for each element; createDecryptionContext puts the shared
                // resolver into decryption mode.
                DecryptionContext dc = createDecryptionContext(kir);
                // The key info from the encrypted key is passed to the context with the
                // EncryptedData element.
                dc.setEncryptedType(encData, null, null, getKeyInfoFromEncryptedKey());
                dc.decrypt();
                // Attachment encryptions feed the decrypted bytes to an attachment; the others
                // replace the EncryptedData element in the tree with its plaintext.
                if (isAttachmentEncrypted(dc.getType())) {
                    handleEncryptedAttachment(encData, dc);
                } else {
                    dc.replace();
                }
                // we have now decrypted the message
                setWasEncrypted(true);
                // This local looks up the Security header element and hides the security field
                // inside the loop.
                SOAPElement security = WSSUtil.getSecurity(this);
                ManagedX509Certificate mgdCert = kir.getManagedCertificate();
                // The certificate id, key algorithm and symmetric algorithm are set on every pass,
                // so with several EncryptedData elements the values from the last one remain.
                if (mgdCert != null) {
                    this.setEncryptionCertificateId(mgdCert.getId());
                }
                String encAlg = extractAlgorithmFromUri(getKeyEncryptionAlgorithm(security));
                // A blank algorithm URI leaves the key encryption algorithm as it was.
                if (!StringUtil.isNullEmptyOrBlank(encAlg)) {
			        setKeyEncryptionAlgorithm(AlgorithmIdentifier.getInstance(encAlg));
                }
                String symEncAlg = extractAlgorithmFromUri(getSymmetricEncryptionAlgorithm(encData));
                if (!StringUtil.isNullEmptyOrBlank(symEncAlg)) {
			        // The key length is derived from the algorithm just set, so the two always
			        // match.
			        setEncryptionAlgorithm(getEncryptionAlgorithmIdentifier(symEncAlg));
			        setEncryptionKeyLength(getEncryptionKeyLength(getEncryptionAlgorithm()));
                }
            }
        } catch (WSSKeyInfoResolvingException e) {
            // Resolving errors keep their own type; every other failure becomes
            // WSSFailedCheckException.
            throw e;
        } catch (Exception e) {
            throw new WSSFailedCheckException("handleEncryptedMessage caught Exception: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Copies decrypted bytes into the first attachment of the message. isAttachmentEncrypted has
     * already checked that at least one attachment exists.
     */
    protected void handleEncryptedAttachment(SOAPElement encData, DecryptionContext context)
            throws SecureSOAPMessageException, SOAPException, IOException {

        InputStream stream = null;
        Object payload = context.getData();
        // The decrypted payload comes either as a node list, turned into a stream, or as a stream
        // directly; any other type leaves stream null.
        if (payload instanceof NodeList) {
            stream = getInputStreamFromElement((NodeList)payload);
        } else if (payload instanceof InputStream) {
            stream = (InputStream)payload;
        }
        Iterator it = getAttachments();
        AttachmentPart attachment = (AttachmentPart)it.next();
        // The content type is set from the context before the mimeType check below runs.
        attachment.setContentType(context.getMimeType());
        VirtualData decryptedData = new VirtualData();
        decryptedData.readFrom(stream);
        String mimeType = context.getMimeType();
        if (StringUtil.isNullEmptyOrBlank(mimeType)) {
            throw new SecureSOAPMessageException(
                    "EncryptedData elemen is missing the mimeType attribute");
        }
        // The attachment's data handler now serves the decrypted bytes with the given MIME type.
        AttachmentDataSource ads = new AttachmentDataSource(decryptedData, mimeType);
        ((AttachmentPartImpl)attachment).setDataHandler(ads);
        // if any of them was compressed, then the message is compressed
        wasCompressed = wasCompressed || ((AttachmentPartImpl)attachment).wasCompressed();
        // The Content-Description header is removed from the attachment.
        attachment.removeMimeHeader("Content-Description");
    }

    /**
     * True only when type is non-blank, equals one of the two SwA profile type URIs, and the
     * message has at least one attachment. For example, an Attachment-Complete type with zero
     * attachments gives false, so the caller calls dc.replace() instead.
     */
    private boolean isAttachmentEncrypted(String type) {
        return ((!StringUtil.isNullEmptyOrBlank(type))
                && (type.equals(
                        "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-"
                        + "profile-1.0#Attachment-Content-Only")
                    || type.equals(
                        "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-"
                        + "profile-1.0#Attachment-Complete"))
                && countAttachments() > 0);
    }

    /**
     * Checks to see if the message is signed and if it is, verifies it. If it's not
     * signed, this is logged; if verification fails, an exception is thrown
     * @exception WSSFailedCheckException
     */
    protected void handleSignedMessage() throws WSSFailedCheckException {

        // Verifies the signature and stores the outcome in results.
        try {
            results = verifySignature();
        } catch (SOAPMessageNotSignedException e) {
            // An unsigned message is not an error; only failed verification stops construction.
            logger.debug("verifySignature determined that SOAPMessage is not signed");
        } catch (Exception e) {
            throw new WSSFailedCheckException("handleSignedMessage caught Exception: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Encrypts the elements selected by name and by XPath and, if requested,
     * the attachments
     * @exception SOAPException
     * @exception SecureSOAPMessageException
     */
    protected void encryptMessage() throws SOAPException, SecureSOAPMessageException {

        // One key-info element and one encryption context are shared by all three encryption
        // steps.
        Element ki = getKeyInfoFromEncryptedKey();
        try {
            EncryptionContext ec = createEncryptionContext();
            // Order is element names, then XPaths, then attachments when encryptAttachments is
            // set; the message is marked encrypted only if all of them succeed.
            encryptFromElementNames(ec, ki);
            encryptFromXPaths(ec, ki);
            if (encryptAttachments) {
                encryptAttachments(ec, ki);
            }
            setWasEncrypted(true);
        } catch (SecureSOAPMessageException e) {
            throw e;
        } catch (Exception e) {
            // SecureSOAPMessageException passes through unchanged; every other failure is wrapped.
            throw new SecureSOAPMessageException("setEncryptMessage caught Exception: "
                    + e.getMessage(), e);
        }
    }

    /**
     * For each queued Name, a new EncryptedData template is made and shared by every element
     * matching that name.
     */
    protected void encryptFromElementNames(EncryptionContext ec, Element keyInfo)
            throws SecureSOAPMessageException {

        NodeList nl = null;
        Name name = null;
        Element encData = null;
        try {
            Iterator it = toEncrypt.iterator();
            while (it.hasNext()) {
                encData = createEncryptedDataElement();
                name = (Name)it.next();
                nl = resolveName(name);
                // Walking the live NodeList from its end keeps the remaining indices valid if
                // encryptElement takes a matched element out of the tree.
                for (int i = nl.getLength() - 1; i >= 0; i--) {
                    encryptElement((Element)nl.item(i), ec, encData, keyInfo);
                }
            }
        } catch (SecureSOAPMessageException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureSOAPMessageException("encryptFromElementNames caught Exception: "
                    + e.getMessage(), e);
        }
    }

    /**
     * For each queued XPath, a new EncryptedData template is made and shared by all nodes it
     * selects.
     */
    protected void encryptFromXPaths(EncryptionContext ec, Element keyInfo)
            throws SecureSOAPMessageException {

        List nl = null;
        String xpath = null;
        Element encData = null;
        try {
            Iterator it = toEncryptFromXPath.iterator();
            while (it.hasNext()) {
                encData = createEncryptedDataElement();
                xpath = (String)it.next();
                nl = resolveXPath(xpath);
                // Jaxen returns a fixed List rather than a live NodeList, so walking forward is
                // enough. A selected node that is not an Element fails the cast and is rewrapped.
                for (int i = 0; i < nl.size(); i++) {
                    encryptElement((Element)nl.get(i), ec, encData, keyInfo);
                }
            }
        } catch (SecureSOAPMessageException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureSOAPMessageException("encryptFromElementNames caught Exception: "
                    + e.getMessage(), e);
        }
    }

    private NodeList resolveName(Name name) throws SOAPException {
        // getElementsByTagNameNS on the document element searches only its descendants, so the
        // Envelope element itself can never match.
        Element root = ((SOAPPartImpl)getSOAPPart()).getContentAsDocument().getDocumentElement();
        return root.getElementsByTagNameNS(name.getURI(), name.getLocalName());
    }

    private List resolveXPath(String xpath) throws SOAPException, JaxenException {

        // Expressions are evaluated against the whole document, so both absolute paths and paths
        // starting at the root work.
        Document doc = ((SOAPPartImpl)getSOAPPart()).getContentAsDocument();
        XPath xp = new DOMXPath(xpath);
        // The map is built once and reused for every later expression on this message.
        if (this.namespaceContext == null) {
            createNamespaceContext();
        }
        xp.setNamespaceContext(this.namespaceContext);
        return xp.selectNodes(doc);
    }

    /**
     * Binds soap, wsse, wsu, enc and ds to the SOAP 1.1, WSS 1.0, XML Encryption and XML Signature
     * namespaces, plus the xsd, xsi and xlink prefixes from WSSConstants. An expression such as
     * //wsse:Security resolves through these bindings.
     */
    private void createNamespaceContext() {
        this.namespaceContext = new SimpleNamespaceContext();
        this.namespaceContext.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
        this.namespaceContext.addNamespace("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        this.namespaceContext.addNamespace("wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        this.namespaceContext.addNamespace("enc", "http://www.w3.org/2001/04/xmlenc#");
        this.namespaceContext.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
        this.namespaceContext.addNamespace(WSSConstants.XSD_NAMESPACE.getPrefix(),
                                           WSSConstants.XSD_NAMESPACE.getURI());
        this.namespaceContext.addNamespace(WSSConstants.XSI_NAMESPACE.getPrefix(),
                                           WSSConstants.XSI_NAMESPACE.getURI());
        this.namespaceContext.addNamespace(WSSConstants.XLINK_NAMESPACE.getPrefix(),
                                           WSSConstants.XLINK_NAMESPACE.getURI());

    }

    /**
     * Creates a new encryption context for encrypting the SOAPMessage
     * @return EncryptionContext
     * @exception CertificateManagementException
     */
    protected EncryptionContext createEncryptionContext()
            throws CertificateManagementException {

        // Encryption needs the PSE so that the resolver can find and trust the recipient key.
        PSE pse = getPSE();
        if (pse == null) {
            throw new CertificateManagementException("PSE must be set in order to verify trust "
                                                    + "before the message can be encrypted");
        }

        // The same factory instance is given to both the resolver and the context.
        AlgorithmFactoryExtn af = new AlgorithmFactoryExtn();
        WSSKeyInfoResolver kir = new WSSKeyInfoResolver(pse);
        // encryption mode
        kir.setOperationMode(1);
        kir.setAlgorithmFactory(af);
        EncryptionContext ec = new EncryptionContext();
        ec.setAlgorithmFactory(af);
        ec.setKeyInfoResolver(kir);
        return ec;
    }

    /**
     * Create a decryption context
     * @param keyInfoResolver com.ibm.xml.enc.KeyInfoResolverBase
     * @return com.ibm.xml.enc.DecryptionContext
     * @exception javax.xml.soap.SOAPException
     * @exception com.ibm.xml.enc.StructureException
     */
    protected DecryptionContext createDecryptionContext(KeyInfoResolverBase keyInfoResolver)
            throws SOAPException, StructureException {

        // A null resolver is replaced with one built from the message's PSE. Encrypted keys are
        // looked up in the same document the EncryptedData comes from.
        DecryptionContext dc = new DecryptionContext();
        Document domDocument = ((SOAPPartImpl)getSOAPPart()).getContentAsDocument();
        IDResolver ir = new AdHocIdResolver();
        EncryptedKeyRetriever ekr = new SameDocumentEncryptedKeyRetriever(domDocument);
        // Decryption uses WSSAlgorithmFactory, whereas createEncryptionContext uses a plain
        // AlgorithmFactoryExtn.
        AlgorithmFactoryExtn af = new WSSAlgorithmFactory();
        if (keyInfoResolver == null) {
            keyInfoResolver = new WSSKeyInfoResolver(getPSE());
        }
        // decryption mode
        keyInfoResolver.setOperationMode(2);
        keyInfoResolver.setAlgorithmFactory(af);
        dc.setAlgorithmFactory(af);
        dc.setKeyInfoResolver(keyInfoResolver);
        dc.setIdResolver(ir);
        dc.setEntityResolver(new NonCanonicalizingEntityResolver(this));
        dc.setEncryptedKeyRetriever(ekr);
        return dc;
    }

    /**
     * Gets an encrypted data element from the security element
     * @return Element
     * @exception SOAPException
     */
    protected Element createEncryptedDataElement() throws SOAPException {

        // The template comes from the Security object. Without one, null is returned and passed on
        // to encryptElement.
        EncryptedData encData = security.getEncryptedData();
        Element elem = null;
        if (encData != null) {
            try {
                // The element is created in the SOAP part's owner document, so it can be inserted
                // into this message.
                elem = encData.createElement(getSOAPPart().getOwnerDocument(), true);
            } catch (Exception e) {
                throw new SOAPException(e);
            }
        }
        return elem;
    }

    /**
     * Handles some operations that need to be performed before the message is
     * written to the provided output stream
     * @exception SecureSOAPMessageException
     */
    protected void preWriteTo() throws SecureSOAPMessageException {

        // Encrypts only when encryption is requested and the message is not already marked
        // encrypted, so repeated writes, and received messages that were decrypted, are not
        // encrypted again.
        super.preWriteTo();
        try {
            if (shouldEncrypt() && !wasEncrypted()) {
                encryptMessage();
            }
        } catch (Exception e) {
            // Failures are logged as fatal and rethrown, so nothing is written.
            logger.fatal("writeTo caught Exception" + e.getMessage(), e);
            throw new SecureSOAPMessageException("writeTo caught Exception: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Write this object in a stream
     * @param out The outputStream
     * @exception SOAPException
     * @exception IOException
     */
    public void writeTo(OutputStream out) throws SOAPException, IOException {

        // Saving first means the rebuilt WSS headers are in the document before encryption and
        // serialization. Exceptions from saveChanges propagate directly.
        saveChanges();
        try {
            preWriteTo();
            // Any failure in preWriteTo or the superclass write is rethrown as a SOAPException.
            super.writeTo(out);
        } catch (Exception e) {
            throw new SOAPException("writeTo caught Exception: "
                    + e.getMessage(), e);
        }
    }
}
