/*
 * Holds the Created and Expires strings of a WS-Security Timestamp, taken either from a parsed DOM
 * element or, for a new timestamp, from the current time. createSOAPElement and addAsChildElement
 * pass both strings unchanged to WSSMessageBuilder. This class has no setter for expires, so a
 * timestamp built with the no-argument constructor is written with a null expires.
 */
package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.webservices.protocols.ws.security.WSSElement;
import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.XMLUtil;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * The timestamp component represents the Timestamp element in the WS-Security
 * header. This element indicates the creation and expiration dates for this message.
 * 
 *
 */
public class WSSTimestamp extends WSSElement {
    
    /**
     * Constructor.
     * Sets the <I>created</I> date with the current date.
     */
    public WSSTimestamp() {
        // Created holds the current date-time string from MessageUtil; expires stays null.
        this.created = MessageUtil.getCurrentDateTime();
    }
    
    public WSSTimestamp(Element element) throws SOAPException {
        super(element);
    }
    
    public WSSTimestamp(SOAPElement element) throws SOAPException {
        super(element);
    }
    
    /**
     * Returns the created date.
     * 
     * @return the string representation of the created date
     */
    public String getCreated() throws SOAPException {
        return created;
    }
    
    /**
     * Returns the expires date.
     *
     * @return the string representation of the expires date
     */
    public String getExpires() throws SOAPException {
        return expires;
    }
    
    /**
     * Builds a new element from the two strings; addAsChildElement writes the same values into a
     * parent element that the caller supplies.
     */
    public SOAPElement createSOAPElement(WSSMessage message) throws WSSElementException {
        return WSSMessageBuilder.createTimestamp(created, expires, message);
    }

    public void addAsChildElement(SOAPElement element, WSSMessage message)
        throws WSSElementException {
        WSSMessageBuilder.createTimestamp(created, expires, element, message);
    }

    /**
     * Created is parsed before Expires, and each parse leaves its field unchanged when the
     * matching child is absent.
     */
    protected void parseElement(Element element) throws WSSElementException {
        parseCreated(element);
        parseExpires(element);
    }
    
    protected void parseCreated(Element element) {
        // getElementsByTagNameNS searches every descendant, not just the direct children, and only
        // the first match in the utility namespace is used; a Created element in any other
        // namespace is ignored.
        NodeList nl = element.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Created");
        if (nl.getLength() > 0) {
            Node crt = nl.item(0);
            created = XMLUtil.getChildCharacterData(crt);
        }
    }
    
    protected void parseExpires(Element element) {
        NodeList nl = element.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Expires");
        if (nl.getLength() > 0) {
            Node exp = nl.item(0);
            expires = XMLUtil.getChildCharacterData(exp);
        }
    }
    
    /**
     * Only the OASIS utility namespace is accepted for Timestamp, while WSSUsernameToken also
     * accepts the 2003 secext namespace.
     */
    protected boolean isCorrectType(Element element) {
        return (element != null && "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd".equals(element.getNamespaceURI()) &&
            "Timestamp".equals(element.getLocalName()));
    }
    
    /**
     * Both values are kept as raw date-time strings and are never turned into date objects.
     */
    private String created;
    private String expires;
}
