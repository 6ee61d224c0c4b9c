package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object model for the Transport element from an ebXML CPP-CPA 2.0 document.
 */
public class Transport extends AbstractCpaElement {

    /**
     * Only transportId is required. TransportSender and TransportReceiver may each be absent, in
     * which case they stay null.
     */
    private String transportId;

    private TransportSender transportSender;

    private TransportReceiver transportReceiver;

    /**
     * Default constructor.
     */
    public Transport() {}

    /**
     * Constructs a Transport object from a DOM Element.
     * 
     * @param transport Transport XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    public Transport(Element transport) throws CPPAParserException {
        // Fields are parsed only after the superclass constructor has run. A CPPAParserException
        // from this element or a nested one aborts construction.
        super(transport);
        parseTransport(transport);
    }

    /**
     * TransportId attribute getter
     * 
     * @return Identifier of this Transport element
     */
    public String getTransportId() {
        return transportId;
    }

    /**
     * TransportId attribute setter
     * 
     * @param transportId Identifier of this Transport element
     */
    public void setTransportId(String transportId) {
        this.transportId = transportId;
    }

    /**
     * TransportSender element getter
     * 
     * @return TransportSender associated with this transport
     */
    public TransportSender getTransportSender() {
        return transportSender;
    }

    /**
     * TransportSender element setter
     * 
     * @param transportSender TransportSender associated with this transport
     */
    public void setTransportSender(TransportSender transportSender) {
        this.transportSender = transportSender;
    }

    /**
     * TransportReceiver element getter
     * 
     * @return TransportReceiver associated with this transport
     */
    public TransportReceiver getTransportReceiver() {
        return transportReceiver;
    }

    /**
     * TransportReceiver element setter
     * 
     * @param transportReceiver TransportReceiver associated with this transport
     */
    public void setTransportReceiver(TransportReceiver transportReceiver) {
        this.transportReceiver = transportReceiver;
    }

    /**
     * Parser for the Transport element
     * 
     * @param transport Transport XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA specification
     */
    private void parseTransport(Element transport) throws CPPAParserException {
        // The id is checked before the nested elements, so a missing transportId fails before
        // TransportSender or TransportReceiver is parsed.
        parseTransportId(transport);
        parseTransportSender(transport);
        parseTransportReceiver(transport);
    }

    /**
     * Parses the transportId attribute from the Transport element
     * 
     * @param transport Transport XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA specification
     */
    private void parseTransportId(Element transport) throws CPPAParserException {
        // The attribute is read in the CPPA namespace. Null, empty and whitespace-only values are
        // all rejected.
        transportId = transport.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "transportId");
        if (StringUtil.isNullEmptyOrBlank(transportId))
            throw new CPPAParserException("transportId attribute is not present or is empty");
    }

    /**
     * Parses the TransportSender element from the Transport element
     * 
     * @param transport Transport XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseTransportSender(Element transport) throws CPPAParserException {
        Element ts = XMLUtil.getFirstChildElementNS(transport, "TransportSender",
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (ts != null) {
            transportSender = new TransportSender(ts);
        }
    }

    /**
     * Parses the TransportReceiver from the Transport element
     * 
     * @param transport Transport XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseTransportReceiver(Element transport) throws CPPAParserException {
        Element tr = XMLUtil.getFirstChildElementNS(transport, "TransportReceiver",
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (tr != null) {
            transportReceiver = new TransportReceiver(tr);
        }
    }

    /**
     * Matches on namespace URI and local name, so any prefix is accepted. A null element is never
     * the correct type.
     */
    protected boolean isCorrectType(Element element) {
        return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
            && "Transport".equals(element.getLocalName());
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
        // Only transportId is validated here. Any CPPAException raised by the nested
        // populateElement calls propagates unchanged.
        if (StringUtil.isNullEmptyOrBlank(transportId))
            throw new CPPAException("transportId attribute value cannot be " + transportId);
        Element transport = createElement(owningDocument);
        NodeName idName = new NodeName("transportId", CPPAConstants.CPPA_NAMESPACE);
        transport.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", idName.getQualifiedName(), transportId);
        // The sender is written before the receiver. Null parts are omitted, mirroring how parsing
        // leaves absent parts null.
        if (transportSender != null)
            transport.appendChild(transportSender.populateElement(owningDocument));
        if (transportReceiver != null)
            transport.appendChild(transportReceiver.populateElement(owningDocument));
        return transport;
    }

    protected NodeName getNodeName() {
        return new NodeName("Transport", CPPAConstants.CPPA_NAMESPACE);
    }
}
