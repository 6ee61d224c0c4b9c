/*
 * Abstract base for wrappers around one DOM element of a WS-Security message. A subclass is either
 * parsed from an existing element or built up in code and rendered with createSOAPElement. When
 * parsing, the constructor checks isCorrectType, calls parseElement and only then stores the
 * element. Extra child content is collected as parameters, which may be raw DOM Elements or other
 * WSSElements. appendAdditionalElements writes these under the SOAPElement being built, rendering
 * nested WSSElements recursively through addAsChildElement with the same parent message.
 */
package com.elronor.webservices.protocols.ws.security;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;

public abstract class WSSElement
{
    private Element element;
    private List parameters = new LinkedList();

    public WSSElement()
    {    
    }

    /**
     * parseElement runs from here before the element field is set and before any subclass field
     * initializers have run. An override therefore must not rely on getElement() or on subclass
     * fields.
     */
    public WSSElement(Element element)
        throws WSSElementException
    {
        if (!isCorrectType(element)) {
            throw new IllegalArgumentException("element is not the correct type, Namespace URI = "
                + element.getNamespaceURI() + " - Element localname = " + element.getLocalName());
        }
        parseElement(element);
        this.element = element;
    }

    public WSSElement(SOAPElement element)
        throws WSSElementException
    {
        // A SOAPElement is also a DOM Element, so this delegates to the Element constructor with
        // the same checks.
        this((Element)element);
    }

    public Element getElement()
    {
        return element;
    }

    protected void setElement(Element element)
    {
        this.element = element;
    }

    /**
     * A parameter already in the list (by equals) is moved to the end rather than duplicated, so
     * adding a to [a, b] gives [b, a]. A parameter that isValidParameter rejects is dropped
     * without error.
     */
    public void addParameter(Element element)
    {
        if (isValidParameter(element)) {
            if (parameters.contains(element)) {
                parameters.remove(element);
            }
            parameters.add(element);
        }
    }

    public void addParameter(WSSElement element)
    {
        if (isValidParameter(element)) {
            if (parameters.contains(element)) {
                parameters.remove(element);
            }
            parameters.add(element);
        }
    }

    public List getParameters()
    {
        return parameters;
    }

    protected boolean isValidParameter(Element element)
    {
        return true;
    }

    protected boolean isValidParameter(WSSElement element)
    {
        return true;
    }

    /**
     * Parameters are written in list order. Entries that are neither Element nor WSSElement are
     * skipped.
     */
    protected void appendAdditionalElements(WSSMessage parent, SOAPElement element)
        throws WSSElementException
    {
        Iterator it = getParameters().iterator();
        Object elem = null;
        while (it.hasNext()) {
            elem = it.next();
            if (elem instanceof Element) {
                element.appendChild((Element)elem);
            }
            else if (elem instanceof WSSElement) {
                ((WSSElement)elem).addAsChildElement(element, parent);
            }
        }
    }

    protected abstract void parseElement(Element element)
        throws WSSElementException;

    public SOAPElement createSOAPElement()
        throws WSSElementException
    {
        return createSOAPElement(null);
    }

    public abstract SOAPElement createSOAPElement(WSSMessage parent)
        throws WSSElementException;

    /**
     * WSSElementException extends SOAPException, so this catch covers failures from
     * createSOAPElement as well as from addChildElement, and both arrive wrapped.
     */
    public void addAsChildElement(SOAPElement soapElement, WSSMessage parent)
        throws WSSElementException
    {
        try {
            soapElement.addChildElement(createSOAPElement(parent));
        }
        catch (SOAPException e) {
            throw new WSSElementException(e);
        }
    }

    protected boolean isCorrectType(Element element)
    {
        return true;
    }
}
