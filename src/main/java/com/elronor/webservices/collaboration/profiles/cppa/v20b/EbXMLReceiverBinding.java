/*
 * Models the receiver-side ebXML binding. The Element constructor lets AbstractEbxmlBinding read
 * the shared content, then picks up the optional ReceiverDigitalEnvelope and
 * ReceiverNonRepudiation children. populateElement reverses this: it requires a version, writes it
 * as an attribute, and appends the inherited and receiver-specific children in a fixed order. The
 * two receiver fields stay null unless parsed or set.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ebXMLReceiverBinding element, with the optional ReceiverDigitalEnvelope
 * and ReceiverNonRepudiation elements used by the receiver of ebXML messages.
 */
public class EbXMLReceiverBinding extends AbstractEbxmlBinding {
    /**
     * Set only when a ReceiverDigitalEnvelope child is found or the setter is called; null means
     * it is left out of the output.
     */
    private ReceiverDigitalEnvelope digitalEnvelope;
    private ReceiverNonRepudiation  nonRepudiation;

    public EbXMLReceiverBinding() {}
    
    /**
     * Runs after the superclass constructor, so inherited fields are already filled when the
     * receiver children are parsed.
     */
    public EbXMLReceiverBinding(Element receiverBinding) throws CPPAParserException {
        super(receiverBinding);
        parseReceiverBinding(receiverBinding);
    }
    
    // ReceiverDigitalEnvelope {0,1}
    public ReceiverDigitalEnvelope getReceiverDigitalEnvelope() {
        return digitalEnvelope;
    }
    public void setDigitalEnvelope(ReceiverDigitalEnvelope digitalEnvelope) {
        this.digitalEnvelope = digitalEnvelope;
    }
    
    // ReceiverNonRepudiation      {0,1}
    public ReceiverNonRepudiation getReceiverNonRepudiation() {
        return nonRepudiation;
    }
    public void setNonRepudiation(ReceiverNonRepudiation nonRepudiation) {
        this.nonRepudiation = nonRepudiation;
    }
    
    private void parseReceiverBinding(Element binding) throws CPPAParserException {
        // The digital envelope is parsed before non-repudiation, so a failure in the first means
        // the second is never read.
        parseDigitalEnvelope(binding);
        parseNonRepudiation(binding);
    }

    private void parseDigitalEnvelope(Element binding) throws CPPAParserException {
        Element de = XMLUtil.getFirstChildElementNS(binding, "ReceiverDigitalEnvelope", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        // Parse errors inside ReceiverDigitalEnvelope propagate unchanged as CPPAParserException.
        if (de != null) digitalEnvelope = new ReceiverDigitalEnvelope(de);
    }
    
    private void parseNonRepudiation(Element binding) throws CPPAParserException {
        Element nr = XMLUtil.getFirstChildElementNS(binding, "ReceiverNonRepudiation", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (nr != null) nonRepudiation = new ReceiverNonRepudiation(nr);
    }

    @Override
    protected boolean isCorrectType(Element binding) {
        return binding != null
            && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(binding.getNamespaceURI())
            && "ebXMLReceiverBinding".equals(binding.getLocalName());
    }

    @Override
    protected Element populateElement(Document owningDocument) throws CPPAException {
        // getVersion comes from the superclass; a null, empty or blank version aborts before any
        // element is created, so the Document gets nothing.
        if (StringUtil.isNullEmptyOrBlank(getVersion())) throw new CPPAException(
            "version attribute value cannot be " + getVersion());
        
        Element binding = createElement(owningDocument);
        
        // attributes
        appendVersion(binding);
        
        // elements
        appendReliableMessaging(binding, owningDocument);
        // Child order follows the calls: ReliableMessaging, PersistDuration,
        // ReceiverNonRepudiation, ReceiverDigitalEnvelope, then NamespacesSupported.
        // Non-repudiation is written before the digital envelope even though parsing reads them
        // the other way round, and moving a call changes the emitted sequence.
        appendPersistDuration(binding);
        appendReceiverNonRepudiation(binding, owningDocument);
        appendReceiverDigitalEnvelope(binding, owningDocument);
        appendNamespacesSupported(binding, owningDocument);
        
        return binding;
    }

    private void appendReceiverNonRepudiation(Element binding, Document owningDocument) throws CPPAException {
        // The child is built by the nested object's populateElement from the same owningDocument;
        // a CPPAException from it propagates and leaves the earlier children attached to a binding
        // element that is never returned.
        if (nonRepudiation != null) binding.appendChild(nonRepudiation.populateElement(owningDocument));
    }

    private void appendReceiverDigitalEnvelope(Element binding, Document owningDocument) throws CPPAException {
        if (digitalEnvelope != null) binding.appendChild(digitalEnvelope.populateElement(owningDocument));
    }

    @Override
    protected NodeName getNodeName() {
        return new NodeName("ebXMLReceiverBinding", CPPAConstants.CPPA_NAMESPACE);
    }
}
