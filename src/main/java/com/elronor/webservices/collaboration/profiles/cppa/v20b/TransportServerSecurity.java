/*
 * Models a TransportServerSecurity element: on top of the inherited transport-security data it
 * holds a required server certificate reference and an optional client security details reference,
 * both as plain attribute strings. The Element constructor lets the superclass parse first, then
 * reads ServerCertificateRef, which must exist and carry a non-blank certId, and
 * ClientSecurityDetailsRef, which may be absent but, if present, needs a non-blank securityId.
 * populateElement checks the protocol and the certificate reference, then writes the protocol, the
 * certificate reference, the optional details reference and the encryption algorithms in that
 * order.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransportServerSecurity 
  extends AbstractTransportSecurity
{
    /**
     * Required for output: populateElement throws if this is null or blank, so an object built
     * with the no-argument constructor needs setServerCertificateRef before it is serialized.
     */
    private String serverCertificateRef;
    /**
     * Optional, and a null or blank value means no ClientSecurityDetailsRef child is written.
     */
    private String clientSecurityDetailsRef;

    public TransportServerSecurity()
    {
        super();
    }
    
    public TransportServerSecurity(Element transportServerSecurity)
    throws CPPAParserException
    {
        super(transportServerSecurity);
        
        this.parseTransportServerSecurity(transportServerSecurity);   
    }
    
    @Override
    protected boolean isCorrectType(Element elem)
    {
        return ((elem != null)
                && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(elem.getNamespaceURI())
                && "TransportServerSecurity".equals(elem.getLocalName())); 
    }

    @Override
    protected NodeName getNodeName()
    {
        return new NodeName("TransportServerSecurity", CPPAConstants.CPPA_NAMESPACE);
    }

    public String getServerCertificateRef()
    {
        return serverCertificateRef;
    }

    /**
     * No check is made here, so a blank value is accepted now and only rejected later by
     * populateElement.
     */
    public void setServerCertificateRef(String serverCertId)
    {
        this.serverCertificateRef = serverCertId;
    }

    public String getClientSecurityDetailsRef()
    {
        return clientSecurityDetailsRef;
    }

    public void setClientSecurityDetailsRef(String clientSecurityDetailsRef)
    {
        this.clientSecurityDetailsRef = clientSecurityDetailsRef;
    }

    private void parseTransportServerSecurity(Element transportServerSecurity)
    throws CPPAParserException
    {
        // The certificate reference is checked first, so an element that lacks both references
        // fails on ServerCertificateRef.
        this.parseServerCertificateRef(transportServerSecurity);
        this.parseClientSecurityDetailsRef(transportServerSecurity);        
    }

    private void parseServerCertificateRef(Element transportServerSecurity)
    throws CPPAParserException
    {
        Element serverCertificateRef =
            XMLUtil.getFirstChildElementNS(transportServerSecurity,
                                           "ServerCertificateRef",
                                           "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

        // A missing element fails the whole parse, and no default certificate is assumed.
        if (serverCertificateRef == null)
        {
            throw new CPPAParserException("ServerCertificateRef element is missing");
        }

        // DOM getAttributeNS returns an empty string rather than null for an absent attribute with
        // no default, and the blank check below catches that case.
        this.serverCertificateRef =
            serverCertificateRef.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                                                "certId");

        if (StringUtil.isNullEmptyOrBlank(this.serverCertificateRef))
        {
            throw new CPPAParserException("certId attribute is not present or is empty");
        }
    }

    private void parseClientSecurityDetailsRef(Element transportServerSecurity)
    throws CPPAParserException
    {
        Element clientSecurityDetailsRef =
            XMLUtil.getFirstChildElementNS(transportServerSecurity,
                                           "ClientSecurityDetailsRef",
                                           "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

        // A missing element is allowed and leaves the field null, so only a present element with
        // an empty or absent securityId is an error.
        if (clientSecurityDetailsRef != null)
        {
            this.clientSecurityDetailsRef =
                clientSecurityDetailsRef.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                                                        "securityId");
            
            if (StringUtil.isNullEmptyOrBlank(this.clientSecurityDetailsRef))
            {
                throw new CPPAParserException("securityId attribute is not present or is empty");
            }
        }
    }


    @Override
    protected Element populateElement(Document parentDocument)
    throws CPPAException
    {
        // Both checks run before createElement, so an invalid object throws CPPAException without
        // building any nodes.
        if (StringUtil.isNullEmptyOrBlank(this.getTransportSecurityProtocol()))
        {
            throw new CPPAException("TransportSecurityProtocol element value cannot be "
                                    +this.getTransportSecurityProtocol());
        }

        if (StringUtil.isNullEmptyOrBlank(this.serverCertificateRef))
        {
            throw new CPPAException("ServerCertificateRef element's certId attribute value cannot be "
                                    +this.serverCertificateRef);
        }
        
        Element serverSecurityElem = this.createElement(parentDocument);

        this.appendTransportSecurityProtocol(serverSecurityElem);
        this.appendServerCertRef(serverSecurityElem);
        this.appendClientSecurityDetailsRef(serverSecurityElem);
        this.appendEncryptionAlgorithms(serverSecurityElem, parentDocument);
        
        return serverSecurityElem;
    }

    private void appendServerCertRef(Element transportServerSecurity)
    {
        // The new element and its attribute are created by the target element's owner document, so
        // they belong to the same document as the parent they are appended to.
        NodeName serverCertRefName = 
            new NodeName("ServerCertificateRef", CPPAConstants.CPPA_NAMESPACE);
        Element serverCertRef =
            transportServerSecurity.getOwnerDocument()
            .createElementNS(serverCertRefName.getURI(),
                             serverCertRefName.getQualifiedName());

        NodeName certIdName =
            new NodeName("certId", CPPAConstants.CPPA_NAMESPACE);
        
        // certId is written as a namespaced attribute, the same way parseServerCertificateRef
        // reads it back with getAttributeNS.
        serverCertRef.setAttributeNS(certIdName.getURI(),
                                     certIdName.getQualifiedName(),
                                     this.serverCertificateRef);

        transportServerSecurity.appendChild(serverCertRef);
    }

    private void appendClientSecurityDetailsRef(Element transportServerSecurity)
    {
        // isValid is true when the reference is null or blank, so the block runs only for a real
        // value: null writes no child, while "sec1" writes ClientSecurityDetailsRef with
        // securityId="sec1".
        boolean isValid =
            StringUtil.isNullEmptyOrBlank(this.clientSecurityDetailsRef);

        if (!isValid)
        {
            NodeName secDetailsName =
                new NodeName("ClientSecurityDetailsRef", CPPAConstants.CPPA_NAMESPACE);
            
            Element secDetails =
                transportServerSecurity.getOwnerDocument()
                    .createElementNS(secDetailsName.getURI(),
                                     secDetailsName.getQualifiedName());
            
            NodeName secIdName =
                new NodeName("securityId", CPPAConstants.CPPA_NAMESPACE);
            
            secDetails.setAttributeNS(secIdName.getURI(),
                                      secIdName.getQualifiedName(),
                                      this.clientSecurityDetailsRef);

            transportServerSecurity.appendChild(secDetails);
        }
    }
}
