package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A SecurityTokenReference holding up to three parts: a key identifier, a reference and X509Data.
 * Each part is null when it is absent.
 */
public class WSSSecurityTokenReference extends WSSSecurityToken {
    
    public WSSSecurityTokenReference() {}
    
    /**
     * Constructor for the <CODE>WSSSecurityTokenReference</CODE>
     * @param reference a <CODE>WSSReference</CODE>
     */
    public WSSSecurityTokenReference(WSSReference reference) {
        this.reference = reference;
    }
    
    /**
     * Constructor for the <CODE>WSSSecurityTokenReference</CODE>
     * @param keyIdentifier a <CODE>WSSKeyIdentifier</CODE>
     */
    public WSSSecurityTokenReference(WSSKeyIdentifier keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }
    
    /**
     * 
     * @param element an Element containing a <CODE>WSSSecurityTokenReference</CODE>
     */
    public WSSSecurityTokenReference(Element element) throws WSSElementException {
        super(element);
    }
    
    /**
     * 
     * @param element a SOAPElement containing a <CODE>WSSSecurityTokenReference</CODE>
     */
    public WSSSecurityTokenReference(SOAPElement element) throws WSSElementException {
        super(element);
    }
    
    /**
     * The <CODE>KeyIdentifier</CODE> is represented by the <CODE>WSSKeyIdentifier</CODE> class
     * @return the <CODE>WSSKeyIdentifier</CODE> component
     * @see #setKeyIdentifier
     */
    public WSSKeyIdentifier getKeyIdentifier() {
        return keyIdentifier;
    }
    
    /**
     * The <CODE>KeyIdentifier</CODE> is represented by the <CODE>WSSKeyIdentifier</CODE> class
     * @param keyIdentifier the <CODE>WSSKeyIdentifier</CODE> component
     * @see #getKeyIdentifier
     */
    public void setKeyIdentifier(WSSKeyIdentifier keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }
    
    /**
     * The <CODE>Reference</CODE> is represented by the <CODE>WSSReference</CODE> class
     * @return the <CODE>WSSReference</CODE> component
     * @see #setReference
     */
    public WSSReference getReference() {
        return reference;
    }
    
    /**
     * The <CODE>Reference</CODE> is represented by the <CODE>WSSReference</CODE> class
     * @param reference the <CODE>WSSReference</CODE> component
     * @see #getReference
     */
    public void setReference(WSSReference reference) {
        this.reference = reference;
    }
    
    /**
     * The <CODE>X509Data</CODE> is represented by the <CODE>WSSX509Data</CODE> class
     * @return the <CODE>WSSX509Data</CODE> component
     * @see #setX509Data
     */
    public WSSX509Data getX509Data()
    {
        return x509Data;
    }
    
    /**
     * The <CODE>X509Data</CODE> is represented by the <CODE>WSSX509Data</CODE> class
     * @param x509Data the <CODE>WSSX509Data</CODE> component
     * @see #getX509Data
     */
    public void setX509Data(WSSX509Data x509Data)
    {
        this.x509Data = x509Data;
    }
    
    /**
     * Every part that is present is parsed, so a parsed instance can hold several parts at once
     * even though output writes only one of them.
     */
    protected void parseElement(Element element) throws WSSElementException {
        parseId(element);
        parseKeyIdentifier(element);
        parseReference(element);
        parseX509Data(element);
    }
    
    protected void parseReference(Element element) throws WSSElementException
    {
        // getElementsByTagNameNS searches all descendants, not just direct children. Only the
        // first match in document order is used, and any later ones are ignored.
        NodeList nl = element.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Reference");
        if( nl.getLength() > 0 ) {
            Element ref = (Element) nl.item(0);
            reference = new WSSReference(ref);
        }
    }
    
    protected void parseKeyIdentifier(Element element) throws WSSElementException {
        NodeList nl = element.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "KeyIdentifier");
        if( nl.getLength() > 0 ) {
            Element ki = (Element) nl.item(0);
            // The resolver returns null for unsupported namespaces or ValueTypes, so keyIdentifier
            // can stay null even when a KeyIdentifier element exists.
            keyIdentifier = WSSKeyIdentifierResolver.getInstance().createToken(ki);
        }
    }
    
    protected void parseX509Data(Element element) throws WSSElementException
    {
        // X509Data is looked up in the XML Signature namespace rather than in secext.
        NodeList nl = element.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Data");
        if( nl.getLength() > 0 ) {
            Element ki = (Element) nl.item(0);
            x509Data = new WSSX509Data(ki);
        }
    }
    
    /**
     * The key identifier takes precedence over the reference. x509Data is never written. Returns
     * null when neither the key identifier nor the reference is set.
     */
    public SOAPElement createSOAPElement(WSSMessage message) throws WSSElementException {
        SOAPElement tokenRef = null;
        
        try {
            if(keyIdentifier != null ) {
                tokenRef = WSSMessageBuilder.createSecurityTokenReference(keyIdentifier, message);
            } else if( reference != null ) {
                tokenRef = WSSMessageBuilder.createSecurityTokenReference(reference, message);
            }
        } catch(Exception e) {
            throw new WSSElementException("createSOAPElement caught Excpetion", e);
        }
        
        return tokenRef;
    }
    
    protected boolean isCorrectType(Element element) {
        return isType(element);
    }
    
    /**
     * Static, so callers can test an element before constructing an instance from it.
     */
    public static boolean isType(Element element) {
        return (element != null && "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd".equals(element.getNamespaceURI()) &&
            "SecurityTokenReference".equals(element.getLocalName()));
    }
    
    private WSSKeyIdentifier keyIdentifier;
    private WSSReference reference;
    private WSSX509Data x509Data;
}
