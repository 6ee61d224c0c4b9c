package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.webservices.protocols.ws.security.WSSElement;
import com.elronor.webservices.protocols.ws.security.WSSElementException;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;

/**
 * The <CODE>WSSSecurityToken</CODE> is a base class for various security tokens a WS-Security header may contain, such as a
 * <CODE>UsernameToken</CODE> or a <CODE>WSSBinarySecurityToken</CODE>
 * 
 *
 */
public abstract class WSSSecurityToken extends WSSElement
{    
    protected WSSSecurityToken() {}
    
    /**
     * Lets subclasses build new tokens with a given id. Tokens parsed from XML get their id from
     * parseId instead.
     */
    protected WSSSecurityToken(String tokenId)
    {
        this.id = tokenId;
    }
    
    /**
     * 
     * @param element an Element containing a <CODE>WSSSecurityToken</CODE>
     */
    public WSSSecurityToken(Element element) throws WSSElementException {
        super(element);
    }
    
    /**
     * 
     * @param element a SOAPElement containing a <CODE>WSSSecurityToken</CODE>
     */
    public WSSSecurityToken(SOAPElement element) throws WSSElementException {
        super(element);
    }
    
    /**
     * Returns the <I>id</I> associated with this token.
     * 
     * @return the unique token identifier
     * 
     * @see #setTokenId
     */
    public String getTokenId() {
        return id;
    }
    
    /**
     * Sets the token identifier for this token.
     * 
     * @see #getTokenId
     */
    
    public void setTokenId(String id)
    {
        this.id = id;
    }
    
    /**
     * Reads Id from the utility namespace, not from secext. Subclasses must call this from their
     * own parseElement, because nothing else here sets id from XML.
     */
    protected void parseId(Element element)
    {
        String attVal = element.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
        id = (attVal != null && attVal.length() > 0) ? attVal : null;
    }

    private String id;
}
