package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object model for the TransportClientSecurity element from an ebXML CPP-CPA
 * 2.0 document.
 */
public class TransportClientSecurity extends AbstractTransportSecurity {

    /**
     * Both references are optional, and an absent child element leaves the field null. A present
     * child element must carry a non-blank attribute.
     */
    private String clientCertificateRef;

    private String serverSecurityDetailsRef;

    /**
     * Default constructor.
     */
    public TransportClientSecurity() {}

    /**
     * Constructor that uses an Element to create this object.
     * @param security The TransportClientSecurity element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA specification
     */
    public TransportClientSecurity(Element security) throws CPPAParserException {
        // Fields are parsed only after the superclass constructor has run. The first
        // CPPAParserException aborts construction.
        super(security);
        parseTransportClientSecurity(security);
    }

    /**
     * ClientCertificateRef element getter
     * 
     * @return CertId of the client certificate to present to the server for
     *         authentication
     */
    public String getClientCertificateRef() {
        return clientCertificateRef;
    }

    /**
     * ClientCertificateRef element setter
     * 
     * @param clientCertificateRef CertId of the client certificate to present
     *            to the server for authentication
     */
    public void setClientCertificateRef(String clientCertificateRef) {
        this.clientCertificateRef = clientCertificateRef;
    }

    /**
     * ServerSecurityDetailsRef element getter
     * 
     * @return securityId attribute from a ServerSecurityDetailsRef element
     */
    public String getServerSecurityDetailsRef() {
        return serverSecurityDetailsRef;
    }

    /**
     * ServerSecurityDetailsRef element setter
     * 
     * @param serverSecurityDetailsRef securityId attribute from a
     *            ServerSecurityDetailsRef element
     */
    public void setServerSecurityDetailsRef(String serverSecurityDetailsRef) {
        this.serverSecurityDetailsRef = serverSecurityDetailsRef;
    }

    /**
     * Parser for the TransportClientSecurity element
     * 
     * @param security TransportClientSecurity XML Element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA specification
     */
    private void parseTransportClientSecurity(Element security) throws CPPAParserException {
        parseClientCertificateRef(security);
        parseServerSecurityDetailsRef(security);
    }

    /**
     * Parses the ClientCertificateRef from the TransportClientSecurity element
     * 
     * @param security TransportClientSecurity XML Element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseClientCertificateRef(Element security) throws CPPAParserException {
        Element certRef = XMLUtil.getFirstChildElementNS(security, "ClientCertificateRef",
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (certRef != null) {
            // certId is read in the CPPA namespace. A ClientCertificateRef element without it
            // fails the whole parse.
            clientCertificateRef = certRef.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "certId");
            if (StringUtil.isNullEmptyOrBlank(clientCertificateRef))
                throw new CPPAParserException("certId attribute is not present or is empty");
        }
    }

    /**
     * Parses the ServerSecurityDetailsRef from the TransportClientSecurity
     * element
     * 
     * @param security TransportClientSecurity XML Element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseServerSecurityDetailsRef(Element security) throws CPPAParserException {
        Element secRef = XMLUtil.getFirstChildElementNS(security, "ServerSecurityDetailsRef",
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (secRef != null) {
            // securityId is read in the CPPA namespace. A ServerSecurityDetailsRef element without
            // it fails the whole parse.
            serverSecurityDetailsRef = secRef.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "securityId");
            if (StringUtil.isNullEmptyOrBlank(serverSecurityDetailsRef))
                throw new CPPAParserException("securityId attribute is not present or is empty");
        }
    }

    /**
     * Matches on namespace URI and local name, so any prefix is accepted. A null element is never
     * the correct type.
     */
    protected boolean isCorrectType(Element element) {
        return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
            && "TransportClientSecurity".equals(element.getLocalName());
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
        // The transport security protocol is the only required value, and it is checked before any
        // element is created.
        if (StringUtil.isNullEmptyOrBlank(getTransportSecurityProtocol()))
            throw new CPPAException("TransportSecurityProtocol element value cannot be "
                + getTransportSecurityProtocol());
        Element clientSecurity = createElement(owningDocument);
        // Children are written in this order: protocol, ClientCertificateRef,
        // ServerSecurityDetailsRef, then the encryption algorithms.
        appendTransportSecurityProtocol(clientSecurity);
        appendClientCertRef(clientSecurity);
        appendServerSecurityDetailsRef(clientSecurity);
        appendEncryptionAlgorithms(clientSecurity, owningDocument);
        return clientSecurity;
    }

    private void appendClientCertRef(Element clientSecurity) {
        // A blank reference omits the whole element, matching parsing, where an absent element
        // leaves the field null.
        if (!StringUtil.isNullEmptyOrBlank(clientCertificateRef)) {
            NodeName certRefName = new NodeName("ClientCertificateRef", CPPAConstants.CPPA_NAMESPACE);
            Element certRef = clientSecurity.getOwnerDocument().createElementNS(certRefName.getURI(),
                certRefName.getQualifiedName());
            NodeName certIdName = new NodeName("certId", CPPAConstants.CPPA_NAMESPACE);
            // certId is written in the CPPA namespace, the same namespace
            // parseClientCertificateRef reads it from.
            certRef.setAttributeNS(certIdName.getURI(), certIdName.getQualifiedName(), clientCertificateRef);
            clientSecurity.appendChild(certRef);
        }
    }

    private void appendServerSecurityDetailsRef(Element clientSecurity) {
        if (!StringUtil.isNullEmptyOrBlank(serverSecurityDetailsRef)) {
            NodeName secDetailsName = new NodeName("ServerSecurityDetailsRef", CPPAConstants.CPPA_NAMESPACE);
            Element secDetails = clientSecurity.getOwnerDocument().createElementNS(secDetailsName.getURI(),
                secDetailsName.getQualifiedName());
            NodeName secIdName = new NodeName("securityId", CPPAConstants.CPPA_NAMESPACE);
            // securityId is written in the CPPA namespace, the same namespace
            // parseServerSecurityDetailsRef reads it from.
            secDetails.setAttributeNS(secIdName.getURI(), secIdName.getQualifiedName(), serverSecurityDetailsRef);
            clientSecurity.appendChild(secDetails);
        }
    }

    protected NodeName getNodeName() {
        return new NodeName("TransportClientSecurity", CPPAConstants.CPPA_NAMESPACE);
    }
}
