package com.elronor.webservices.protocols.ws.security.xmlenc;

import com.elronor.webservices.protocols.ws.security.WSSElement;
import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityTokenReference;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.soap.SOAPElementImpl;
import com.ibm.xml.enc.type.CipherData;
import com.ibm.xml.enc.type.CipherValue;
import com.ibm.xml.enc.type.DataReference;
import com.ibm.xml.enc.type.KeyInfo;
import com.ibm.xml.enc.type.ReferenceList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Only the algorithm constructor initializes cipherData here. The parse methods always set
 * keyInfo and refList, and assign cipherData only when the matching child element exists.
 */
public class WSSEncryptedKey extends WSSElement {
    private KeyInfo keyInfo;
    private CipherData cipherData;
    private ReferenceList refList;
    private WSSEncryptionAlgorithmType algorithm;
    private List securityTokenRefs;
    private int refsInKeyInfo;
    
    /**
     * Constructor for creating a new WSSEncryptedKey with a particular
     * encryption algorithm type
     * @param algorithm Encryption algorithm type to use.
     */
    public WSSEncryptedKey(WSSEncryptionAlgorithmType algorithm) {
        // Starting with empty structures lets createSOAPElement emit KeyInfo, CipherData and
        // ReferenceList even when nothing was added. The CipherValue starts empty.
        keyInfo = new KeyInfo();
        refList = new ReferenceList();
        cipherData = new CipherData();
        cipherData.setCipherValue(new CipherValue());
        this.algorithm = algorithm;
        this.securityTokenRefs = new ArrayList();
    }
    
    /**
     * Constructor for creating a WSSEncryptedKey object from an 
     * existing EncryptedKey DOM Element (Xerces Element)
     * @param element DOM Element corresponding to the EncryptedKey.
     * @throws WSSElementException
     */
    public WSSEncryptedKey(Element element) throws WSSElementException {
        super(element);
    }
    
    /**
     * Constructor for creating a WSSEncryptedKey object from an 
     * existing EncryptedKey SOAP Element.
     * @param element SOAPElement corresponding to the EncryptedKey.
     * @throws WSSElementException
     */
    public WSSEncryptedKey(SOAPElement element) throws WSSElementException {
        super(element);
    }

    /**
     * Retrieve the KeyInfo portion of the EncryptedKey element.
     * @return KeyInfo object for the EncryptedKey element
     */
    public KeyInfo getKeyInfo() {
        return this.keyInfo;
    }

    /**
     * Returns the CipherData object contained in this EncryptedKey.
     * @return CipherData object for the EncryptedKey element
     */
    public CipherData getCipherData() {
        return this.cipherData;
    }
    
    /**
     * Returns the algorithm type used for encrypting this object.
     * @return Encryption algorithm type used to encrypt this object
     */
    public WSSEncryptionAlgorithmType getAlgorithm() {
        return this.algorithm;
    }
    
    /**
     * Sets the algorithm type used in encrypting this object
     * @param algorithm Encryption algorithm type to be set
     */
    protected void setAlgorithm(WSSEncryptionAlgorithmType algorithm) {
        this.algorithm = algorithm;
    }
    
    /**
     * Adds a SecurityTokenReference to this EncryptedKey
     * @param token Reference to a WSS security token
     * @throws SOAPException
     */
    public void addSecurityTokenReference(WSSSecurityTokenReference token) throws SOAPException {
        // Collected references become KeyInfo entries only when the element is generated, through
        // addSecurityRefsToKeyInfo.
        this.securityTokenRefs.add(token);
    }
    
    /**
     * Returns the collection of Security Token References for this
     * EncryptedKey.
     * @return List of WSS Security Token References.
     * @throws SOAPException
     */
    public List getSecurityTokenReferences() throws SOAPException {
        // Returns the live list, so changes made by the caller affect what is written later.
        return this.securityTokenRefs;
    }
    
    /**
     * Adds a Data Reference to this EncryptedKey
     * @param reference Reference to an xml encrypted data element
     */
    public void addDataReference(DataReference reference) {
        this.refList.addDataReference(reference);
    }
    
    /**
     * Return the ReferenceList containing all the DataReferences of
     * the things that were encrypted with this key.
     * @return ReferenceList containing EncryptedData references
     */
    public ReferenceList getReferenceList() {
        return this.refList;
    }
    
    protected String getNamespacePrefix() {
        return WSSName.XMLENC_NAMESPACE.getPrefix();
    }
    
    protected String getNamespaceURI() {
        return WSSName.XMLENC_NAMESPACE.getURI();
    }

    /**
     * Iterate through the children elements of this EncryptedKey and 
     * load them into this object.
     * @param encryptedKey DOM element corresponding to an EncryptedKey
     * @throws WSSElementException
     */
    protected void parseElement(Element encryptedKey) throws WSSElementException {
        // Initialize security token reference list.
        if (this.securityTokenRefs == null) {
            // The element constructors do not create the list, so it is created here before
            // parseKeyInfo appends to it.
            this.securityTokenRefs = new ArrayList();
        }

        // Parse the EncryptionMethod
        this.parseEncryptionMethod(encryptedKey);
        
        // Parse the KeyInfo
        this.parseKeyInfo(encryptedKey);
        
        // Parse the CipherData
        this.parseCipherData(encryptedKey);
        
        // Parse the ReferenceList
        this.parseReferenceList(encryptedKey);
    }
    
    /**
     * Parses the encryption method out of this element.
     * @param encryptedKey DOM element containing an encryption method
     */
    protected void parseEncryptionMethod(Element encryptedKey) {
        NodeList nl = encryptedKey.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");
        if (nl.getLength() > 0) {
            Element em = (Element)nl.item(0);
            String alg = em.getAttribute("Algorithm");
            // An unregistered algorithm URI maps to null. createSOAPElement and addAsChildElement
            // later replace a null with RSA_1_5.
            this.algorithm = (alg != null) ? WSSEncryptionAlgorithmType.getAlgorithmType(alg) : null;
        }
    }
    
    /**
     * Parses the KeyInfo and collects the security token references
     * wrapped inside it
     * @param encryptedKey DOM element containing a key info element
     * @throws WSSElementException
     */
    protected void parseKeyInfo(Element encryptedKey) throws WSSElementException {
        NodeList nl = encryptedKey.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
        this.keyInfo = new KeyInfo();
        if (nl.getLength() > 0) {
            Element ki = (Element)nl.item(0);
            this.parseSecurityTokenReferences(ki);
        }
    }
    
    /**
     * Parses the CipherData element within the encryptedkey element.
     * @param encryptedKey DOM element containing a cipher data element
     * @throws WSSElementException
     */
    protected void parseCipherData(Element encryptedKey) throws WSSElementException {
        NodeList nl = encryptedKey.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherData");
        if (nl.getLength() > 0) {
            Element cd = (Element)nl.item(0);
            this.cipherData = new CipherData(cd);
        }
    }
    
    /**
     * Parses the Reference List contained within this encrypted
     * key element.
     * @param encryptedKey DOM element containing a ReferenceList
     */
    protected void parseReferenceList(Element encryptedKey) throws WSSElementException {
        NodeList nl = encryptedKey.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "ReferenceList");
        if (nl.getLength() > 0) {
            Element rl = (Element)nl.item(0);
            this.refList = new ReferenceList(rl);
        }
        else {
            this.refList = new ReferenceList();
        }
    }

    /**
     * Parse the security token references within the KeyInfo element
     * into a list
     * @param keyInfo DOM element containing key info data
     * @throws WSSElementException
     */
    protected void parseSecurityTokenReferences(Element keyInfo) throws WSSElementException {
        NodeList nl = keyInfo.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "SecurityTokenReference");
        for (int i = 0; i < nl.getLength(); i++) {
            // Every SecurityTokenReference at any depth under KeyInfo is appended after any
            // already in the list.
            this.securityTokenRefs.add(new WSSSecurityTokenReference((Element)nl.item(i)));
        }
    }

    /**
     * Produces a SOAPElement out of this WSSEncryptedKey.
     * @param parent WSSMessage to set as the owner document
     * @return SOAPElement corresponding to this EncryptedKey.
     * @throws WSSElementException
     */
    public SOAPElement createSOAPElement(WSSMessage parent) throws WSSElementException {
        if (this.algorithm == null) {
            // RSA_1_5 is the default key transport when no algorithm was set or parsing found no
            // registered one.
            this.algorithm = WSSEncryptionAlgorithmType.RSA_1_5;
        }
        SOAPElement ek = WSSMessageBuilder.createEncryptedKey(this.algorithm, false, parent);
        // This must run before keyInfo.createElement so the token references are part of the
        // generated KeyInfo.
        this.addSecurityRefsToKeyInfo(parent);
        try {
            // Generate XML from Xerces elements created from the sub structures
            Document doc = ek.getOwnerDocument();
            // KeyInfo, CipherData, ReferenceList is the child order the XML Encryption
            // EncryptedKey schema requires after EncryptionMethod.
            ek.addChildElement((SOAPElementImpl)this.keyInfo.createElement(doc, true));
            ek.addChildElement((SOAPElementImpl)this.cipherData.createElement(doc, true));
            ek.addChildElement((SOAPElementImpl)this.refList.createElement(doc, true));
            return ek;
        }
        catch (Exception e) {
            // Checked exceptions from element generation are wrapped here, with the cause kept.
            throw new WSSElementException("createSOAPElement caught Exception", e);
        }
    }

    /**
     * Creates a SOAPElement and add it as a child to the supplied SOAP
     * Element
     * @param soapElement SOAPElement to add the Encrypted Key element to
     * @param parent WSSMessage to set as the owner document
     * @throws WSSElementException
     */
    public void addAsChildElement(SOAPElement soapElement, WSSMessage parent) throws WSSElementException {
        if (this.algorithm == null) {
            this.algorithm = WSSEncryptionAlgorithmType.RSA_1_5;
        }
        // The same steps as createSOAPElement, except the new EncryptedKey is created against
        // soapElement.
        SOAPElement ek = WSSMessageBuilder.createEncryptedKey(this.algorithm, true, soapElement, parent);
        this.addSecurityRefsToKeyInfo(parent);
        try {
            // Generate XML from Xerces elements created from the sub structures
            Document doc = ek.getOwnerDocument();
            ek.addChildElement((SOAPElementImpl)this.keyInfo.createElement(doc, true));
            ek.addChildElement((SOAPElementImpl)this.cipherData.createElement(doc, true));
            ek.addChildElement((SOAPElementImpl)this.refList.createElement(doc, true));
        }
        catch (Exception e) {
            throw new WSSElementException("createSOAPElement caught Exception", e);
        }
    }
    
    /**
     * Helper method - converts the set of security references to something which
     * can be added to the keyinfo.
     * @param parent WSSMessage to set as the owner document
     */
    protected void addSecurityRefsToKeyInfo(WSSMessage parent) throws WSSElementException {
        // Now add each of these WSSSecurityTokenReferenceS to the
        // encrypted key element.
        WSSSecurityTokenReference ref = null;
        SOAPElement se = null;
        for (int i = this.refsInKeyInfo; i < this.securityTokenRefs.size(); i++) {
            ref = (WSSSecurityTokenReference)this.securityTokenRefs.get(i);
            se = ref.createSOAPElement(parent);
            this.keyInfo.addKeyId(se);
        }
        this.refsInKeyInfo = this.securityTokenRefs.size();
    }

    /**
     * Verify that this DOM element contains an EncryptedKey element
     * @param element DOM element to check
     * @return {@code true} if an EncryptedKey, {@code false} otherwise
     */
    public boolean isCorrectType(Element element) {
        // Only the namespace URI and local name are compared, so the prefix is ignored. An element
        // built without namespace support has a null local name and fails the check.
        if ((element != null) && "http://www.w3.org/2001/04/xmlenc#".equals(element.getNamespaceURI()) &&
            "EncryptedKey".equals(element.getLocalName())) {
                return true;
        }
        else {
            return false;
        }
    }
}
