/*
 * Models a TransportSender element and moves it between a DOM tree and an object. The Element
 * constructor lets the superclass parse first, then turns the optional TransportClientSecurity
 * child into its own object. populateElement goes the other way: it checks the transport protocol,
 * builds the element, and appends the protocol, the access authentications and the client security
 * child in that order. The client security object is shared by reference, and either the parser or
 * setTransportClientSecurity fills it.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransportSender 
  extends AbstractTransportAction
{
    /**
     * Null when the parsed element had no TransportClientSecurity child and nothing was set, in
     * which case populateElement writes no such child.
     */
    private TransportClientSecurity clientSecurity;

    public TransportSender()
    {
        super();
    }
    
    public TransportSender(Element transportSender)
    throws CPPAParserException
    {
        super(transportSender);

        // Runs after the superclass constructor, so the inherited state is in place first, and a
        // parse failure in the child comes out of this constructor as CPPAParserException.
        this.parseTransportClientSecurity(transportSender);
    }
    
    @Override
    protected boolean isCorrectType(Element transportSender)
    {
        // Both the namespace URI and the local name must match, so a same-named element with
        // another namespace or none is rejected, and null gives false.
        return ((transportSender != null)
                && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(transportSender.getNamespaceURI())
                && "TransportSender".equals(transportSender.getLocalName())); 
    }

    @Override
    protected NodeName getNodeName()
    {
        return new NodeName("TransportSender", CPPAConstants.CPPA_NAMESPACE);
    }

    public TransportClientSecurity getTransportClientSecurity()
    {
        return clientSecurity;
    }

    public void setTransportClientSecurity(TransportClientSecurity securityElem)
    {
        this.clientSecurity = securityElem;
    }

    private void parseTransportClientSecurity(Element transportSender)
    throws CPPAParserException
    {
        // Only the first matching child is read, and any further TransportClientSecurity siblings
        // are ignored.
        Element tcs =
            XMLUtil.getFirstChildElementNS(transportSender,
                                           "TransportClientSecurity",
                                           "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        
        if (tcs != null)
        {
            this.clientSecurity = new TransportClientSecurity(tcs);
        }
    }


    @Override
    protected Element populateElement(Document parentDocument)
    throws CPPAException
    {
        // A null, empty or blank protocol fails before createElement runs, so no partly built
        // element is ever returned.
        if (StringUtil.isNullEmptyOrBlank(this.getTransportProtocol()))
        {
            throw new CPPAException("TransportSecurityProtocol element value cannot be "
                                    + this.getTransportProtocol());
        }
        
        Element transportServer = this.createElement(parentDocument);

        // The order of these calls sets the order of the child elements in the output.
        this.appendTransportProtocol(transportServer);
        this.appendAccessAuthentications(transportServer);
        this.appendTransportClientSecurity(transportServer, parentDocument);
        
        return transportServer;
    }
    
    private void appendTransportClientSecurity(Element transportSender,
                                               Document ownerDocument)
    throws CPPAException
    {
        if (this.clientSecurity != null)
        {
            transportSender.appendChild(this.clientSecurity.populateElement(ownerDocument));
        }
    }
}
