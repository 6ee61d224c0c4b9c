package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.webservices.protocols.ws.security.WSSElement;
import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;

/**
 * Base class for KeyIdentifier elements. Subclasses decide how the element's text content is
 * encoded for output and decoded on parsing.
 */
public abstract class WSSKeyIdentifier extends WSSElement
{
    protected WSSKeyIdentifier() {}
    
    /**
     * 
     * @param element an Element containing a <CODE>KeyIdentifier</CODE>
     */
    public WSSKeyIdentifier(Element element) throws WSSElementException {
        super(element);
    }
    
    /**
     * 
     * @param element a SOAPElement containing a <CODE>KeyIdentifier</CODE>
     */
    public WSSKeyIdentifier(SOAPElement element) throws WSSElementException {
        super(element);
    }
    
    /**
     * Gets the value type of the token referenced by this KeyIdentifier
     * @return the value type of the referenced token
     * @see #setValueType
     */
    public WSSValueType getValueType() {
        return valueType;
    }
    
    /**
     * Sets the value type of the token referenced by this KeyIdentifier
     * @see #getValueType
     */
    public void setValueType(WSSValueType valueType) {
        this.valueType = valueType;
    }
    
    /**
     * 
     * @return true if <CODE>element</CODE> contains a <CODE>KeyIdentifier</CODE>
     */
    protected boolean isCorrectType(Element element) {
        return (element != null && "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd".equals(element.getNamespaceURI())
            && "KeyIdentifier".equals(element.getLocalName()));
    }
    
    /**
     * The value type is read before the encoded content. Any exception from either step, including
     * a SOAPException from a subclass, is rethrown as WSSElementException.
     */
    protected void parseElement(Element element) throws WSSElementException
    {
        try
        {
            parseValueType(element);
            parseEncodedContent(element);
        }
        catch(Exception e)
        {
            throw new WSSElementException(e);
        }
    }
    
    protected void parseValueType(Element element)
    {
        String attVal = element.getAttribute("ValueType");
        // The lookup returns null for any string that is not registered in WSSValueType, so
        // valueType can be null after parsing.
        valueType = (attVal != null) ? WSSValueType.getKeyIdentifierType(attVal) : null;
    }
    
    protected abstract String getEncodedContent() throws SOAPException;
    
    protected abstract void parseEncodedContent(Element element) throws SOAPException;
        
    /**
     * valueType is passed to the builder as it stands, null included. Any failure during building
     * is wrapped in WSSElementException.
     */
    public SOAPElement createSOAPElement(WSSMessage message) throws WSSElementException
    {
        SOAPElement ki = null;
        
        try
        {
            ki = WSSMessageBuilder.createKeyIdentifier(getEncodedContent(), valueType, message);            
        }
        catch(Exception e)
        {
            throw new WSSElementException("createSOAPElement caught Excpetion", e);
        }
        
        return ki;
    }
    
    private WSSValueType valueType;
}
