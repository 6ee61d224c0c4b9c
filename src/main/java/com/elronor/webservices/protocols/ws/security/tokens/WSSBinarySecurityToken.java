package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSEncodingType;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;

/**
 * A wsse:BinarySecurityToken: a token id, the ValueType naming the kind of token and the
 * EncodingType of its content.
 */
public abstract class WSSBinarySecurityToken extends WSSSecurityToken
{
    private WSSValueType valueType;

    private WSSEncodingType encodingType;

    protected WSSBinarySecurityToken(String id) throws WSSElementException
    {
        super(id);
    }

    public WSSBinarySecurityToken(Element token) throws WSSElementException
    {
        super(token);
    }

    public WSSBinarySecurityToken(SOAPElement token) throws WSSElementException
    {
        super(token);
    }

    public WSSValueType getValueType()
    {
        return valueType;
    }

    public void setValueType(WSSValueType valueType)
    {
        this.valueType = valueType;
    }

    public WSSEncodingType getEncodingType()
    {
        return encodingType;
    }

    public void setEncodingType(WSSEncodingType encodingType)
    {
        this.encodingType = encodingType;
    }

    /**
     * An unknown or missing ValueType attribute leaves the value type null.
     */
    protected void parseValueType(Element element)
    {
        valueType = WSSValueType.getKeyIdentifierType(element.getAttribute("ValueType"));
    }

    /**
     * An unknown or missing EncodingType attribute leaves the encoding type null.
     */
    protected void parseEncodingType(Element element)
    {
        encodingType = WSSEncodingType.getEncodingType(element.getAttribute("EncodingType"));
    }

    protected boolean isCorrectType(Element element)
    {
        return element != null
            && "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd".equals(element.getNamespaceURI())
            && "BinarySecurityToken".equals(element.getLocalName());
    }
}
