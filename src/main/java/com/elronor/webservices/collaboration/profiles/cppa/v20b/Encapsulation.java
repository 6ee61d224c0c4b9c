/*
 * Represents an Encapsulation element that must wrap exactly one Constituent. Parsing goes through
 * the inherited parseChild hook, which this class extends: the superclass part runs first, then
 * the Constituent is required. populateElement checks the id, the mimetype and the Constituent
 * before writing anything. It always writes id and mimetype, writes mimeparameters only when it is
 * non-blank, and then appends the Constituent.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Encapsulation element identifies the Constituent it wraps.
 * It carries the required id and mimetype attributes and the optional
 * mimeparameters attribute.
 */
public class Encapsulation extends AbstractCompositeListChild {
    /**
     * Required; parsing throws when it is missing, and populateElement refuses to write while it
     * is null.
     */
    private Constituent constituent;
    
    public Encapsulation() {}
    
    /**
     * This constructor makes no parse call of its own; the Constituent is read in parseChild, the
     * only caller of parseConstituent.
     */
    public Encapsulation(Element encapsulation) throws CPPAParserException {
        super(encapsulation);
    }
    
    // Constituent  {1,1}
    public Constituent getConstituent() {
        return constituent;
    }
    public void setConstituent(Constituent constituent) {
        this.constituent = constituent;
    }

    @Override
    protected void parseChild(Element encapsulation) throws CPPAParserException {
        // The superclass part runs first, so a missing Constituent is reported only after the
        // superclass parse succeeds.
        super.parseChild(encapsulation);
        parseConstituent(encapsulation);
    }
    
    private void parseConstituent(Element encapsulation) throws CPPAParserException {
        Element cont = XMLUtil.getFirstChildElementNS(encapsulation, "Constituent", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        // A missing child is an error here, unlike the optional children in the binding classes.
        if (cont != null) constituent = new Constituent(cont);
        else throw new CPPAParserException("Constituent element is missing");
    }

    @Override
    protected boolean isCorrectType(Element encapsulation) {
        return encapsulation != null
            && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(encapsulation.getNamespaceURI())
            && "Encapsulation".equals(encapsulation.getLocalName());
    }

    @Override
    protected Element populateElement(Document owningDocument) throws CPPAException {
        // All three checks run before createElement, so a failing object adds nothing to the
        // Document; for example, an id of "  " throws with that blank value embedded in the
        // message.
        if (StringUtil.isNullEmptyOrBlank(getId())) throw new CPPAException(
            "id attribute value cannot be " + getId());
        if (StringUtil.isNullEmptyOrBlank(getMimetype())) throw new CPPAException(
            "mimetype attribute value cannot be " + getMimetype());
        if (constituent == null) throw new CPPAException("Constituent element cannot be null");
        
        Element encapsulation = createElement(owningDocument);
        
        // attributes
        NodeName idName = new NodeName("id", CPPAConstants.CPPA_NAMESPACE);
        encapsulation.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", idName.getQualifiedName(), getId());
        
        NodeName mimeTypeName = new NodeName("mimetype", CPPAConstants.CPPA_NAMESPACE);
        encapsulation.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", mimeTypeName.getQualifiedName(), getMimetype());
        
        // Blank mimeparameters are dropped rather than written as an empty attribute.
        if (!StringUtil.isNullEmptyOrBlank(getMimeparameters())) {
            NodeName mimeParamsName = new NodeName("mimeparameters", CPPAConstants.CPPA_NAMESPACE);
            encapsulation.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", mimeParamsName.getQualifiedName(), getMimeparameters());
        }
        
        //elements
        encapsulation.appendChild(constituent.populateElement(owningDocument)); // 1,1
        
        return encapsulation;
    }

    @Override
    protected NodeName getNodeName() {
        return new NodeName("Encapsulation", CPPAConstants.CPPA_NAMESPACE);
    }

}
