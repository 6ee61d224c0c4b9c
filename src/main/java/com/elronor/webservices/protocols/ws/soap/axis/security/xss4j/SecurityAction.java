package com.elronor.webservices.protocols.ws.soap.axis.security.xss4j;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.protocols.ws.security.WSSInvalidSecurityException;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.security.tokens.WSSX509Data;
import com.elronor.webservices.protocols.ws.security.util.WSSAlgorithmFactory;
import com.elronor.webservices.protocols.ws.security.util.WSSIDResolver;
import com.elronor.webservices.protocols.ws.security.util.WSSUtil;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSOperation;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSSecurity;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSTimestamp;
import com.elronor.webservices.soap.NonCanonicalizingEntityResolver;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.XMLUtil;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.dsig.XSignature;
import com.ibm.xml.enc.type.EncryptedData;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.SOAPPart;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This abstract class assists concrete actions by encapsulating common functions.
 */
public abstract class SecurityAction {

    // Logging
    protected static final Log logger = LogFactory.getLog(SecurityAction.class.getName());

    // Encryption Algorithms
    public static final String TRIPLEDES_CBC = "tripledes-cbc";
    public static final String AES128_CBC = "aes128-cbc";
    public static final String AES192_CBC = "aes192-cbc";
    public static final String AES256_CBC = "aes256-cbc";
    public static final String RSA_1_5 = "rsa-1_5";
    public static final String RSA_OAEP = "rsa-oaep-mgf1p";
    public static final String KW_TRIPLEDES = "kw-tripledes";
    public static final String KW_AES128 = "kw-aes128";
    public static final String KW_AES192 = "kw-aes192";
    public static final String KW_AES256 = "kw-aes256";

    // The operation holding this information
    private WSSOperation operation;

    // The SOAP document
    private Document soapDocument;

    // Timings
    protected long parseTime = 0;
    protected long xsignTime = 0;
    protected long outputTime = 0;
    protected long totalTime = 0;

    /**
     * Creates a new instance.
     * 
     * @param operation The associated operation.
     */
    protected SecurityAction(WSSOperation operation) {
        this.operation = operation;
    }

    /**
     * This stays null until setDocument or checkSOAPDocument has run.
     */
    public Document getDocument() {
        return soapDocument;
    }

    protected void setDocument(Document soapDocument) {
        this.soapDocument = soapDocument;
    }

    protected WSSOperation getWSSOperation() {
        return operation;
    }

    public PSE getPSE() {
        return operation.getPSE();
    }

    public Message getSOAPMessage() {
        return operation.getMessage();
    }

    public SOAPPart getSOAPPart() {
        return operation.getSOAPPart();
    }

    public SOAPEnvelope getSOAPEnvelope() throws AxisFault {
        return operation.getSOAPEnvelope();
    }

    // Encapsulation methods

    /**
     * Creates a new signature context.
     * 
     * @param soapDocument The document to use for the context.
     * @return Signature context created for the specified document.
     */
    protected SignatureContext createSignatureContext(Document soapDocument) {
        // The ID resolver is bound to the given document, so same-document references resolve
        // against it and not against the action's cached document. The entity resolver comes from
        // the operation's message.
        SignatureContext sigContext = new SignatureContext();
        sigContext.setAlgorithmFactory(new WSSAlgorithmFactory());
        sigContext.setEntityResolver(new NonCanonicalizingEntityResolver(getWSSOperation().getMessage()));
        sigContext.setIDResolver(new WSSIDResolver(soapDocument));

        return sigContext;
    }

    /**
     * Checks to see if there is a certificate store.
     * 
     * @throws CrossworksMessageException If no certificate store is found.
     */
    protected void checkForCertificateStore() throws CrossworksMessageException {
        // Only the presence of a store is checked, not its contents.
        if (operation.getCertificateStore() == null) {
            throw new CrossworksMessageException("No certificate store exists signature verification");
        }
    }

    /**
     * Gets a <code>KeyInfo</code> element from the encrypted key. The <code>KeyInfo</code> may
     * contain a <code>RetrievalMethod</code> element that is a reference to a binary security
     * token.
     * 
     * @return Key info element.
     * @throws SOAPException If unable to find information in the SOAP document.
     */
    protected Element getKeyInfoFromEncryptedKey() throws SOAPException {
        // The shared helper returns null when no KeyInfo is found. That case is turned into an
        // exception, so callers never receive null.
        Element ki = WSSUtil.getKeyInfoFromEncryptedKey(getDocument());
        if (ki == null) {
            throw new SecureSOAPMessageException("XMLENC element EncryptedKey does not contain a XMLDSIG KeyInfo element");
        } else {
            return ki;
        }
    }

    /**
     * Gets an input stream from the <code>NodeList</code>.
     * 
     * @param nodeList The NodeList to transform into an InputStream.
     * @return Input stream from the node list.
     * @throws SecureSOAPMessageException if unable to dump the list to the stream.
     */
    protected InputStream getInputStreamFromElement(NodeList nodeList) throws SecureSOAPMessageException {
        // An empty list is treated as a failed decryption rather than an empty payload.
        if (nodeList.getLength() != 0) {
            try {

                VirtualData decryptedData = new VirtualData();
                // Assume there is only 1 child.
                Element root = (Element) nodeList.item(0);
                Document owner = root.getOwnerDocument();
                // Appending moves root out of its current parent into its owner document, and then
                // that whole document is serialized. Any DOM error is wrapped below.
                owner.appendChild(root);
                MessageUtil.writeDocumentTo(owner, new VirtualDataOutputStream(decryptedData));

                return new VirtualDataInputStreamFreeing(decryptedData);
            } catch (Exception e) {
                throw new SecureSOAPMessageException("getInputStreamFromElement caught Exception: " + e.getMessage(), e);
            }
        } else {
            throw new SecureSOAPMessageException("Decrypted payload is of type NodeList with a length of 0");
        }
    }

    /**
     * Gets the encryption algorithm from the encrypted data.
     * 
     * @param encData Encryption data to search for an encryption algorithm.
     * @return The encryption algorithm as a string.
     * @throws SecureSOAPMessageException If unable to get the encryption algorithm
     */
    protected String getKeyEncryptionAlgorithm(Element encData) throws SecureSOAPMessageException {
        NodeList encKeys = encData.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
        if (encKeys != null && encKeys.getLength() != 0) {
            // getElementsByTagNameNS searches all descendants, so the first EncryptedKey at any
            // depth below encData is used. Only its first EncryptionMethod is read.
            Element encKey = (Element) encKeys.item(0);
            NodeList encAlgs = encKey.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");

            if (encAlgs.getLength() == 0) {
                throw new SecureSOAPMessageException("XMLENC element EncryptedKey does not contain a XMLENC EncryptionAlgorithm element");
            } else {
                Element encAlg = (Element) encAlgs.item(0);
                String alg = encAlg.getAttributeNS("http://www.w3.org/2001/04/xmlenc#", "Algorithm");
                // getAttributeNS returns an empty string when the namespaced attribute is absent.
                // In that case the unqualified Algorithm attribute is read instead. If both are
                // absent, the returned value is empty.
                if (StringUtil.isNullEmptyOrBlank(alg)) {
                    alg = encAlg.getAttribute("Algorithm");
                }
                return alg;
            }
        } else {
            throw new SecureSOAPMessageException("XMLENC element EncryptedData does not contain a XMLENC EncryptedKey element");
        }
    }

    /**
     * Gets the encryption algorithm from the encrypted data.
     * 
     * @param encData Encryption data to search for an encryption algorithm.
     * @return The encryption algorithm as a string.
     * @throws SecureSOAPMessageException If unable to get the encryption algorithm
     */
    protected String getSymmetricEncryptionAlgorithm(Element encData) throws SecureSOAPMessageException {
        // Unlike the key lookup, only a direct child EncryptionMethod of encData counts here.
        Element encMethod = XMLUtil.getFirstChildElementNS(encData, "EncryptionMethod", "http://www.w3.org/2001/04/xmlenc#");
        if (encMethod == null) {
            throw new SecureSOAPMessageException("XMLENC element EncryptedData does not contain a XMLENC EncryptionAlgorithm element");
        } else {
            String alg = encMethod.getAttributeNS("http://www.w3.org/2001/04/xmlenc#", "Algorithm");
            if (StringUtil.isNullEmptyOrBlank(alg)) {
                alg = encMethod.getAttribute("Algorithm");
            }
            return alg;
        }
    }

    /**
     * Extract the algorithm from the specified URI. If no algorithm can be found then the URI is
     * returned. The method will strip anything up to and including the characters "#" include in
     * the URI.
     * 
     * @param algorithmUri The URI to extract algorithm from.
     * @return The algorithm specified by the URI.
     */
    protected String extractAlgorithmFromUri(String algorithmUri) {
        String newValue = algorithmUri;
        // Null, empty or blank input is returned as given.
        if (!StringUtil.isNullEmptyOrBlank(algorithmUri)) {
            int index = algorithmUri.indexOf("#");
            // A "#" that is the last character leaves the URI unchanged. For example,
            // "prefix#aes128-cbc" gives "aes128-cbc", which is the form compared against the
            // constants in getEncryptionAlgorithmIdentifier.
            if (index != -1 && index + 1 < algorithmUri.length()) {
                newValue = algorithmUri.substring(index + 1);
            }
        }
        return newValue;
    }

    /**
     * Gets an <code>AlgorithmIdentifier</code> for the algorithm string.
     * 
     * @param algorithm The algorithm used to determine the identifier.
     * @return The algorithm identifier.
     */
    protected AlgorithmIdentifier getEncryptionAlgorithmIdentifier(String algorithm) {
        // Blank and unrecognised names give null, so callers must handle a null identifier. The
        // key-wrap names map to the same identifiers as their CBC counterparts.
        if (StringUtil.isNullEmptyOrBlank(algorithm)) {
            return null;
        } else if (algorithm.equals(TRIPLEDES_CBC)) {
            return AlgorithmIdentifier.des_EDE3_CBC;
        } else if (algorithm.equals(AES128_CBC)) {
            return AlgorithmIdentifier.aes128_CBC;
        } else if (algorithm.equals(AES192_CBC)) {
            return AlgorithmIdentifier.aes192_CBC;
        } else if (algorithm.equals(AES256_CBC)) {
            return AlgorithmIdentifier.aes256_CBC;
        } else if (algorithm.equals(RSA_1_5)) {
            return AlgorithmIdentifier.rsaEncryption;
        } else if (algorithm.equals(RSA_OAEP)) {
            return AlgorithmIdentifier.rsa;
        } else if (algorithm.equals(KW_TRIPLEDES)) {
            return AlgorithmIdentifier.des_EDE3_CBC;
        } else if (algorithm.equals(KW_AES128)) {
            return AlgorithmIdentifier.aes128_CBC;
        } else if (algorithm.equals(KW_AES192)) {
            return AlgorithmIdentifier.aes192_CBC;
        } else if (algorithm.equals(KW_AES256)) {
            return AlgorithmIdentifier.aes256_CBC;
        } else {
            return null;
        }
    }

    /**
     * Gets the length of the encryption key for the specified algorithm. Unknown algorithms give
     * a length of 1.
     * 
     * @param algorithm The algorithm used to determine the length.
     * @return The key's length in bits.
     */
    protected int getEncryptionKeyLength(AlgorithmIdentifier algorithm) {
        // The comparisons are called on the constants, so a null algorithm falls through to 1
        // without a NullPointerException.
        if (AlgorithmIdentifier.des_CBC.equals(algorithm)) {
            return 56;
        } else if (AlgorithmIdentifier.des_EDE3_CBC.equals(algorithm)) {
            return 168;
        } else if (AlgorithmIdentifier.aes128_CBC.equals(algorithm)) {
            return 128;
        } else if (AlgorithmIdentifier.aes192_CBC.equals(algorithm)) {
            return 192;
        } else if (AlgorithmIdentifier.aes256_CBC.equals(algorithm)) {
            return 256;
        } else if (AlgorithmIdentifier.rc2_CBC.equals(algorithm)) {
            return 1;
        } else if (AlgorithmIdentifier.rc4.equals(algorithm)) {
            return 1;
        } else {
            return 1;
        }
    }

    /**
     * Parses all of the WS-Security headers used for the request or response. The
     * <code>SOAPHeader</code> is parsed for the <code>Security</code> and <code>Timestamp</code>
     * elements and the <code>SOAPBody</code> for the <code>EncryptedData</code> elements. These are
     * used to populate the operation.
     * 
     * @throws AxisFault If unable to parse headers.
     */
    public void parseSecurityHeaders() throws AxisFault {
        SOAPEnvelope envelope = operation.getSOAPEnvelope();
        try {
            // Security must be parsed before EncryptedData, because parseEncryptedData adds to the
            // WSSSecurity object that parseSecurity stores on the operation. Any exception from
            // these steps, runtime ones included, reaches the caller as an AxisFault.
            SOAPHeader header = envelope.getHeader();
            parseSecurity(header);
            parseTimestamp(header);
            parseEncryptedData(envelope.getBody());
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Parses the <code>Security</code> element of the WS-Security header.
     * 
     * @param header The header to find the <code>Security</code> element.
     * @throws WSSInvalidSecurityException If unable to parse the element.
     */
    protected void parseSecurity(SOAPHeader header) throws WSSInvalidSecurityException {
        QName name = new QName(WSSName.WSSE_NAMESPACE.getURI(), "Security", WSSName.WSSE_NAMESPACE.getPrefix());
        MessageElement wss = ((MessageElement) header).getChildElement(name);
        try {
            // A missing Security header stores null, replacing any value the operation held
            // before.
            operation.setWSSSecurity(wss != null ? new WSSSecurity(wss) : null);
        } catch (Exception e) {
            throw new WSSInvalidSecurityException("parseSecurity caught Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the <code>Timestamp</code> element of the WS-Security header.
     * 
     * @param header The header to find the <code>Timestamp</code> element.
     * @throws SOAPException If unable to parse the element.
     */
    protected void parseTimestamp(SOAPHeader header) throws SOAPException {
        QName name = new QName(WSSName.WSU_NAMESPACE.getURI(), "Timestamp", WSSName.WSU_NAMESPACE.getPrefix());
        MessageElement ts = ((MessageElement) header).getChildElement(name);
        operation.setTimestamp(ts != null ? new WSSTimestamp(ts) : null);
    }

    /**
     * Parses the <code>EncryptedData</code> elements of the SOAP body.
     * 
     * @param body The body to find the <code>EncryptedData</code> elements.
     * @throws SOAPException If unable to parse the elements.
     */
    protected void parseEncryptedData(SOAPBody body) throws SOAPException {
        QName name = new QName("http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
        Iterator it = ((MessageElement) body).getChildElements(name);
        while (it.hasNext() && operation.getWSSSecurity() != null) {
            // Only direct children of the body with this name and namespace are collected, in
            // document order.
            operation.getWSSSecurity().addEncryptedData(new EncryptedData((Element) it.next()));
        }
    }

    /**
     * Initializes the timings of the actions.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "these statics are in IBM code and appear to be OK")
    protected void initPerfTimes() {
        parseTime = 0;
        xsignTime = 0;
        outputTime = 0;
        totalTime = 0;
        // These counters are static on XSignature, so resetting them clears the figures for every
        // action in the JVM, not only this one.
        XSignature.signTime = 0;
        XSignature.canonicalizeTime = 0;
        XSignature.resetDigestTime();
    }

    /**
     * Logs the timings of the action.
     */
    protected void logPerfTimes() {
        // The guard skips building the long timing string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Total: " + totalTime + "ms");
            logger.debug("\n" + "  XML Parsing:       " + parseTime + "ms\n" + "  XSignature.sign(): " + xsignTime + "ms\n"
                    + "  Digest for Ref:    " + XSignature.getDigestTime() + "ms\n" + "  Canonicalize:      "
                    + XSignature.canonicalizeTime + "ms\n" + "  Java JCA/JCE:      " + XSignature.signTime + "ms\n"
                    + "  Serializing DOM:   " + outputTime + "ms\n");
        }
    }

    /**
     * Gets the certificates from the collection using the issuer name and serial number from the
     * <code>X509 Data</code>.
     * 
     * @param x5data The X509 data containing the issuer name and serial number.
     * @return Collection of certificates matching the X509 data.
     * @throws SecureSOAPMessageException If unable to get the certificates.
     */
    protected Collection getCertsByIssuerNameSerialNum(KeyInfo.X509Data x5data) throws SecureSOAPMessageException {
        Collection certsCollection = new LinkedList();

        try {
            String[] names = x5data.getIssuerNames();
            BigInteger[] serialNumbers = x5data.getSerialNumbers();
            BigInteger serialNum = null;
            CertificateStore certStore = operation.getCertificateStore();

            // When there are more issuer names than serial numbers, later names reuse the last
            // serial number read, because serialNum is not reset inside the loop. A name is
            // skipped only when both it and its serial number are null.
            if (names != null && serialNumbers != null) {
                for (int j = 0; j < names.length; j++) {
                    if (j < serialNumbers.length) {
                        serialNum = serialNumbers[j];
                    }

                    if (names[j] != null || serialNum != null) {
                        ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
                        certSelector.setIssuer(names[j]);
                        certSelector.setSerialNumber(serialNum);

                        // Each lookup replaces the previous result, so the first non-empty match
                        // ends the loop. If nothing matches, the last lookup's result is returned,
                        // or the initial empty list when no lookup ran.
                        certsCollection = certStore.getCertificates(certSelector);
                        if (certsCollection != null && certsCollection.size() > 0) {
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            throw new SecureSOAPMessageException("getCertsByIssuerNameSerialNum caught Exception: " + e.getMessage(), e);
        }

        return certsCollection;
    }

    /**
     * Gets the certificates from the collection using the issuer name and serial number from the
     * <code>X509 Data</code>.
     * 
     * @param x5data The X509 data containing the issuer name and serial number.
     * @return Collection of certificates matching the X509 data.
     * @throws SecureSOAPMessageException If unable to get the certificates.
     */
    protected Collection getCertsByIssuerNameSerialNum(WSSX509Data x5data) throws SecureSOAPMessageException {
        try {
            String name = x5data.getIssuerName();
            // A missing or non-decimal serial number makes the BigInteger constructor throw. The
            // catch wraps that as a SecureSOAPMessageException.
            BigInteger serialNumber = new BigInteger(x5data.getSerialNumber());
            CertificateStore certStore = operation.getCertificateStore();

            ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
            certSelector.setIssuer(name);
            certSelector.setSerialNumber(serialNumber);

            // Unlike the KeyInfo overload, this makes exactly one lookup and returns the store's
            // result as it is.
            return certStore.getCertificates(certSelector);
        } catch (Exception e) {
            throw new SecureSOAPMessageException("getCertsByIssuerNameSerialNum caught Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the certificates from the collection using the subject name from the <code>X509
     * Data</code>.
     * 
     * @param x5data The X509 data containing the subject name.
     * @return Collection of certificates matching the X509 data.
     * @throws SecureSOAPMessageException If unable to get the certificates.
     */
    protected Collection getCertsBySubjectName(KeyInfo.X509Data x5data) throws SecureSOAPMessageException {
        Collection certsCollection = new LinkedList();

        try {
            String[] subNames = x5data.getSubjectNames();
            if (subNames != null) {
                for (int i = 0; i < subNames.length; i++) {
                    // Null entries are skipped. The first name whose lookup returns a non-empty
                    // collection ends the search.
                    if (subNames[i] != null) {
                        ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
                        certSelector.setSubject(subNames[i]);

                        certsCollection = operation.getCertificateStore().getCertificates(certSelector);

                        if (certsCollection.size() > 0) {
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            throw new SecureSOAPMessageException("getCertsBySubjectName caught Exception: " + e.getMessage(), e);
        }
        return certsCollection;
    }

    /**
     * Gets the signing certificate from cert path.
     * 
     * @param certs to retrieve the signing one from.
     * @param results to put error checking details.
     * @return The validated X509 certificate.
     * @throws SecureSOAPMessageException If unable to validate.
     */
    protected X509Certificate getValidatedSigningCert(X509Certificate[] certs, StringBuffer results) throws SecureSOAPMessageException {
        X509Certificate signingCert = null;

        try {
            boolean alreadyValidated = false;
            CertificatePathValidator validator = operation.defaultCertPathValidator();

            // A null or empty array leaves results untouched and returns null.
            if (certs != null && certs.length != 0) {
                int index = 0;
                // For a chain, the whole array is validated once and only the last element is
                // reported and returned. For example, three certificates are validated together,
                // then only certs[2] is described and returned. A single certificate is validated
                // on its own inside the loop.
                if (certs.length > 1) {
                    validator.validate(certs);
                    index = certs.length - 1;
                    alreadyValidated = true;
                }

                results.append("\tIt has ");
                results.append(certs.length);
                results.append(" certificate(s).\n");
                for (int j = index; j < certs.length; j++) {
                    X509Certificate cert = certs[j];
                    results.append("\tCertificate Information:\n");
                    results.append("\t\tVersion: ");
                    results.append(cert.getVersion());
                    results.append("\n");
                    // This is reached only when validation did not throw. A failed validation
                    // leaves through the catch as a SecureSOAPMessageException, so no other value
                    // is ever written.
                    String validity = "OK";
                    if (!alreadyValidated) {
                        validator.validate(cert);
                    }

                    results.append("\t\tValidity: ");
                    results.append(validity);
                    results.append("\n");
                    results.append("\t\tSubjectDN: ");
                    results.append(cert.getSubjectDN());
                    results.append("\n");
                    results.append("\t\tIssuerDN: ");
                    results.append(cert.getIssuerDN());
                    results.append("\n");
                    results.append("\t\tSerial#: ");
                    results.append(cert.getSerialNumber());
                    results.append("\n");
                    signingCert = cert;
                }
            }
        } catch (Exception e) {
            throw new SecureSOAPMessageException("getValidatedSigningCert caught Exception: " + e.getMessage(), e);
        }
        return signingCert;
    }

    /**
     * Gets the list of certificates for the partner. The default implementation returns an empty
     * list.
     *
     * @return The partner certificates.
     * @throws SecureSOAPMessageException If unable to get the list.
     */
    protected Collection getPartnerCertificates() throws SecureSOAPMessageException {
        // The shared empty list is immutable. Subclasses that supply partner certificates override
        // this, and callers must not add to the default result.
        return Collections.EMPTY_LIST;
    }

    /**
     * Checks to see if the document needs to be extracted from the operation. If the document is
     * null from the action then the action needs to get the one from the operation and store it for
     * later.
     * 
     * @throws AxisFault If unable to extract document from operation.
     */
    protected void checkSOAPDocument() throws AxisFault {
        // The document is fetched from the operation only once. After that the cached value is
        // kept even if the operation's document changes.
        if (getDocument() == null) {
            setDocument(getWSSOperation().getSOAPDocument());
        }
    }

}
