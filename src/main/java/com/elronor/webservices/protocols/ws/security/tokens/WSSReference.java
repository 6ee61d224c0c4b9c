package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.webservices.protocols.ws.security.WSSElement;
import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;

/**
 * This component represents the reference used in the Security Token Reference
 *
 */
public class WSSReference extends WSSElement 
{
    
    /**
     * Builds an empty reference. uri and valueType stay null until they are set.
     */
    public WSSReference() {};
    
    public WSSReference(String uri) {
        this.uri = uri;
    }
    
    public WSSReference(String uri, WSSValueType valueType) {
        this.uri = uri;
        this.valueType = valueType;
    }
    
    public WSSReference(Element element) throws WSSElementException {
        super(element);
    }
    
    public WSSReference(SOAPElement element) throws WSSElementException {
        super(element);
    }
    
    /**
     * Gets the URI to the referenced security token
     * @return the URI to the referenced security token
     * @see #setURI
     */
    public String getURI() {
        return uri;
    }
    
    /**
     * Sets the URI to the referenced security token
     * @see #getURI
     */
    public void setURI(String URI) {
        this.uri = URI;
    }
    
    /**
     * Gets the value type of the token referenced by this Reference
     * @return the value type of the referenced token
     * @see #setValueType
     */
    public WSSValueType getValueType() {
        return valueType;
    }
    
    /**
     * Sets the value type of the token referenced by this Reference
     * @see #getValueType
     */
    public void setValueType(WSSValueType valueType) {
        this.valueType = valueType;
    }
    
    /**
     * Parsing sets only uri. valueType keeps its default of null for references read from XML.
     */
    protected void parseElement(Element element) throws WSSElementException {
        parseURI(element);
    }
    
    protected void parseURI(Element element) {
        String attVal = element.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "URI");
        // The namespaced URI attribute is preferred. When it is absent or empty, the unqualified
        // URI attribute is used instead.
        uri = (attVal != null && attVal.length() > 0) ? attVal : element.getAttribute("URI");
    }
    
    /**
     * Only uri is written to the element. valueType is not passed to the builder.
     */
    public SOAPElement createSOAPElement(WSSMessage message) throws WSSElementException {
        return WSSMessageBuilder.createReference(uri, message);
    }
    
    public void addAsChildElement(SOAPElement element, WSSMessage message) throws WSSElementException {
        WSSMessageBuilder.createReference(uri, element, message);
    }
    
    /**
     * Only the secext 1.0 namespace is recognised here.
     */
    protected boolean isCorrectType(Element element) {
        return (element != null && "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd".equals(element.getNamespaceURI()) &&
            "Reference".equals(element.getLocalName()));
    }
    
    private String uri;
    private WSSValueType valueType;
}
