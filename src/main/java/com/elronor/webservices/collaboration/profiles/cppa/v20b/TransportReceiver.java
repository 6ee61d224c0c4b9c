package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Object model for the TransportReceiver element from an ebXML CPP-CPA 2.0
 * document.
 */
public class TransportReceiver extends AbstractTransportAction {

    /**
     * Holds Endpoint objects in document order. At least one is required both when parsing and
     * when serializing.
     */
    private List endpoints = new LinkedList();
    
    /**
     * Optional, and null when the element has no TransportServerSecurity child.
     */
    private TransportServerSecurity serverSecurity;
	
    /**
     * Default constructor.
     */
    public TransportReceiver() {}
    
    /**
     * Constructs a TransportReceiver object from a DOM Element.
     * 
     * @param transportReceiver DOM Element that conforms to the ebXML CPA specification
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA specification
     */
    public TransportReceiver(Element transportReceiver) throws CPPAParserException {
        super(transportReceiver);
        parseTransportReceiver(transportReceiver);
    }

    /**
     * Endpoint accessor
     * 
     * @return An unmodifiable Collection of Endpoint elements. The
     *         elements in this Collection are of type Endpoint
     */
    public Collection getEndpoints() {
        return Collections.unmodifiableCollection(endpoints);
    }

    /**
     * Endpoint mutator
     * 
     * @param endpoint The Endpoint element to add. If this
     *            TransportReceiver already contains the Endpoint, the
     *            existing entry is removed first.
     */
    public void addEndpoint(Endpoint endpoint) {
        // contains and remove rely on Endpoint.equals, which decides what counts as an existing
        // entry. A re-added entry moves to the end.
        if (endpoints.contains(endpoint))
            endpoints.remove(endpoint);
        endpoints.add(endpoint);
    }

    /**
     * Endpoint mutator
     * 
     * @param endpoint The Endpoint element to add. If this
     *            TransportReceiver already contains the Endpoint, the
     *            existing entry is removed first.
     * @param index The index in the collection to add the Endpoint
     *            element.
     */
    public void addEndpoint(Endpoint endpoint, int index) {
        // The existing entry is removed before the index is checked, so the index refers to the
        // list without it. With [a, b, c], adding c at index 0 gives [c, a, b].
        if (endpoints.contains(endpoint))
            endpoints.remove(endpoint);
        if (index >= 0 && index <= endpoints.size())
            endpoints.add(index, endpoint);
        else
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + endpoints.size());
    }

    /**
     * Endpoint remover
     * 
     * @param endpoint The Endpoint element. This is a no-op if the
     *            Endpoint element is not found.
     */
    public boolean removeEndpoint(Endpoint endpoint) {
        // Removes only the first equal entry and reports whether one was found.
        return endpoints.remove(endpoint);
    }

    /**
     * Endpoint remover
     * 
     * @param index The index of the item in the Collection to remove.
     */
    public Endpoint removeEndpoint(int index) {
        // An out-of-range index raises IllegalArgumentException rather than the list's
        // IndexOutOfBoundsException.
        if (index >= 0 && index < endpoints.size())
            return (Endpoint) endpoints.remove(index);
        else
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + endpoints.size());
    }

    /**
     * Endpoint remover. Clears the internal Collection of Endpoint
     * elements. After this, getEndpoints() will return an empty Collection.
     */
    public void removeAllEndpoints() {
        endpoints.clear();
    }
	
    /**
     * TransportServerSecurity getter
     * 
     * @return TransportServerSecurity element
     */
    public TransportServerSecurity getTransportServerSecurity() {
        return serverSecurity;
    }

    /**
     * TransportServerSecurity setter
     * 
     * @param serverSecurity TransportServerSecurity element
     */
    public void setTransportServerSecurity(TransportServerSecurity serverSecurity) {
        this.serverSecurity = serverSecurity;
    }

    /**
     * Parser for the TransportReceiver element. Creates one or more Endpoint
     * objects and parses the contained elements.
     * 
     * @param transportReceiver TransportReceiver XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseTransportReceiver(Element transportReceiver) throws CPPAParserException {
        // Endpoints are parsed before TransportServerSecurity, so a failing Endpoint aborts the
        // parse before security is read.
        parseEndpoints(transportReceiver);
        parseTransportServerSecurity(transportReceiver);
    }

    /**
     * Parses the Endpoint elements from the TransportReceiver element
     * 
     * @param transportReceiver TransportReceiver XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseEndpoints(Element transportReceiver) throws CPPAParserException {
        // getElementsByTagNameNS matches Endpoint descendants at any depth in document order, not
        // only direct children.
        NodeList nodeList = transportReceiver.getElementsByTagNameNS(
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "Endpoint");
        if (nodeList.getLength() == 0) {
            throw new CPPAParserException("Endpoint element is missing");
        }
        Endpoint endpoint = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Each Endpoint parses its own element. Its CPPAParserException propagates and stops
            // the loop.
            endpoint = new Endpoint((Element) nodeList.item(i));
            endpoints.add(endpoint);
        }
    }
    
    /**
     * Parses the TransportServerSecurity element from the TransportReceiver
     * element
     * 
     * @param transportReceiver TransportReceiver XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseTransportServerSecurity(Element transportReceiver) throws CPPAParserException {
        Element tss = XMLUtil.getFirstChildElementNS(transportReceiver, "TransportServerSecurity",
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (tss != null) {
            serverSecurity = new TransportServerSecurity(tss);
        }    	
    }    
    
    /**
     * Matches on namespace URI and local name, so any prefix is accepted. A null element is never
     * the correct type.
     */
    protected boolean isCorrectType(Element element) {
        return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
            && "TransportReceiver".equals(element.getLocalName());
    }

    /**
     * Create a DOM element representation of the object state.
     * 
     * @param owningDocument the DOM document implementation to use when creating 
     * the element
     * @return A DOM element representation of the object state.
     * @throws CPPAException if the object is not in a valid state to enable the creation
     * of the required element.  
     */
    protected Element populateElement(Document owningDocument) throws CPPAException {
        // The required protocol and at least one Endpoint are checked before any element is
        // created.
        if (StringUtil.isNullEmptyOrBlank(getTransportProtocol()))
            throw new CPPAException("TransportSecurityProtocol element value cannot be " + getTransportProtocol());
        if (getEndpoints().size() == 0)
            throw new CPPAException("At least one Endpoint must be defined in a TransportReceiver element");

        Element transportReceiver = createElement(owningDocument);
        // Children are written in this order: protocol, access authentications, Endpoints, then
        // TransportServerSecurity.
        appendTransportProtocol(transportReceiver);
        appendAccessAuthentications(transportReceiver);
        appendEndpoints(transportReceiver, owningDocument);
        appendTransportServerSecurity(transportReceiver, owningDocument);
        return transportReceiver;
    }

    private void appendEndpoints(Element transportReceiver, Document owningDocument) throws CPPAException {
        Iterator it = getEndpoints().iterator();
        Endpoint endpoint = null;
        while (it.hasNext()) {
            endpoint = (Endpoint) it.next();
            // Any CPPAException from an Endpoint stops serialization part-way through.
            transportReceiver.appendChild(endpoint.populateElement(owningDocument));
        }
    }
    
    private void appendTransportServerSecurity(Element transportReceiver, Document owningDocument) throws CPPAException {
    	if (serverSecurity != null) {
    		transportReceiver.appendChild(serverSecurity.populateElement(owningDocument));
    	}    	
    }

    protected NodeName getNodeName() {
        return new NodeName("TransportReceiver", CPPAConstants.CPPA_NAMESPACE);
    }
}
