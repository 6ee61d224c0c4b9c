/*
 * Models the sender-side ebXML binding, mirroring the receiver binding with SenderDigitalEnvelope
 * and SenderNonRepudiation. Construction from an Element lets AbstractEbxmlBinding read the shared
 * parts, then looks up the two optional sender children. populateElement checks the inherited
 * version, writes it as an attribute, and appends the inherited and sender children in a fixed
 * sequence. Either sender field may stay null and is then omitted.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ebXMLSenderBinding element, with the optional SenderDigitalEnvelope
 * and SenderNonRepudiation elements used by the sender of ebXML messages.
 */
public class EbXMLSenderBinding extends AbstractEbxmlBinding {
    private SenderDigitalEnvelope digitalEnvelope;
    /**
     * Null when no SenderNonRepudiation child was found or set; the getter then returns null
     * rather than an empty object.
     */
    private SenderNonRepudiation  nonRepudiation;
    
    public EbXMLSenderBinding() {}

    public EbXMLSenderBinding(Element senderBinding) throws CPPAParserException {
        super(senderBinding);
        // The superclass constructor finishes first, so the sender children are parsed after the
        // shared binding content.
        parseSenderBinding(senderBinding);
    }
    
    // SenderDigitalEnvelope {0,1}
    public SenderDigitalEnvelope getSenderDigitalEnvelope() {
        return digitalEnvelope;
    }
    public void setDigitalEnvelope(SenderDigitalEnvelope digitalEnvelope) {
        this.digitalEnvelope = digitalEnvelope;
    }
    
    // SenderNonRepudiation   {0,1}
    public SenderNonRepudiation getSenderNonRepudiation() {
        return nonRepudiation;
    }
    public void setNonRepudiation(SenderNonRepudiation nonRepudiation) {
        this.nonRepudiation = nonRepudiation;
    }
    
    private void parseSenderBinding(Element binding) throws CPPAParserException {
        parseDigitalEnvelope(binding);
        parseNonRepudiation(binding);
    }

    private void parseDigitalEnvelope(Element binding) throws CPPAParserException {
        Element de = XMLUtil.getFirstChildElementNS(binding, "SenderDigitalEnvelope", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        // Errors raised while building SenderDigitalEnvelope propagate as CPPAParserException and
        // abort the whole binding.
        if (de != null) digitalEnvelope = new SenderDigitalEnvelope(de);
    }
    
    private void parseNonRepudiation(Element binding) throws CPPAParserException {
        Element nr = XMLUtil.getFirstChildElementNS(binding, "SenderNonRepudiation", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (nr != null) nonRepudiation = new SenderNonRepudiation(nr);
    }

    @Override
    protected boolean isCorrectType(Element binding) {
        // Both the namespace and the local name must match, so a null element or an
        // ebXMLReceiverBinding element fails here.
        return binding != null
            && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(binding.getNamespaceURI())
            && "ebXMLSenderBinding".equals(binding.getLocalName());
    }

    @Override
    protected Element populateElement(Document owningDocument) throws CPPAException {
        // A blank version throws before createElement runs; the message embeds the value, e.g.
        // "version attribute value cannot be null".
        if (StringUtil.isNullEmptyOrBlank(getVersion())) throw new CPPAException(
            "version attribute value cannot be " + getVersion());
        
        Element binding = createElement(owningDocument);
        
        // attributes
        appendVersion(binding);
        
        // elements
        appendReliableMessaging(binding, owningDocument);
        // Output order is ReliableMessaging, PersistDuration, SenderNonRepudiation,
        // SenderDigitalEnvelope, then NamespacesSupported; moving a call changes the child
        // sequence.
        appendPersistDuration(binding);
        appendSenderNonRepudiation(binding, owningDocument);
        appendSenderDigitalEnvelope(binding, owningDocument);
        appendNamespacesSupported(binding, owningDocument);
        
        return binding;
    }

    private void appendSenderNonRepudiation(Element binding, Document owningDocument) throws CPPAException {
        // A CPPAException from the nested populateElement propagates, leaving the earlier children
        // attached to the unreturned binding element.
        if (nonRepudiation != null) binding.appendChild(nonRepudiation.populateElement(owningDocument));
    }

    private void appendSenderDigitalEnvelope(Element binding, Document owningDocument) throws CPPAException {
        if (digitalEnvelope != null) binding.appendChild(digitalEnvelope.populateElement(owningDocument));
    }

    @Override
    protected NodeName getNodeName() {
        return new NodeName("ebXMLSenderBinding", CPPAConstants.CPPA_NAMESPACE);
    }
}
