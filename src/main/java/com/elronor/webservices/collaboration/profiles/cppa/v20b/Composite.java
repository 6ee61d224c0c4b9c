package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Object that represents the Composite element
 * </p>
 */
public class Composite extends AbstractCompositeListChild {
    
    /**
     * Contains the Constituent elements contained within this Composite element
     */
    private HashMap constituents;
    
    /**
     * Constructs an empty Composite object
     */
    public Composite() {
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCompositeListChild#init()
     */
    @Override
    protected void init() {
        // Constituents are kept in a LinkedHashMap keyed by idref, so they are written out in the
        // order they were parsed or added.
        constituents = new LinkedHashMap();
    }
    
    /**
     * Constructs a Composite instance by parsing the passed Element object
     * 
     * @param composite the Element object to parse
     * @throws CPPAParserException thrown if an error occurs while parsing
     * the passed Element.
     */
    public Composite(Element composite)
    throws CPPAParserException {
        super(composite);
    }
       
    /**
     * Retrieves an unmodifiable collection of <code>Constituent</code> elements
     * contained within this Composite element
     * 
     * @return an unmodifiable collection of Constituent elements contained 
     * within this Composite element
     */
    public Collection getConstituents() {
        return Collections.unmodifiableCollection(constituents.values());
    }
    
    /**
     * Retrieves a Constituent element based on its idref
     * 
     * @param idref the idref of the Constituent element to retrieve
     * @return a Constituent element or null
     */
    public Constituent getConstituent(String idref) {
        // Returns null both for an unknown idref and for one mapped to a null value.
        return (Constituent) constituents.get(idref);
    }
    
    /**
     * Adds a Constituent element to this Composite element
     * 
     * @param constituent the Constituent element to add to this Composite
     * element
     */
    public void addConstituent(Constituent constituent) {
        // A constituent whose idref is already present replaces the earlier one but keeps its
        // original position. For example, with [x, y], adding a new x gives [x', y].
        constituents.put(constituent.getIdref(), constituent);
    }
    
    /**
     * Removes a Constituent element from this Composite element based on its
     * idref
     * 
     * @param idRef the idref of the Constituent element to remove
     * 
     * @return the Consituent element removed or null
     */
    public Constituent removeConsituent(String idRef) {
        return (Constituent) constituents.remove(idRef);
    }
    
    /**
     * Removes all Constituent elements contained within this Composite element
     */
    public void removeAllConstituents() {
        constituents.clear();
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCompositeListChild#parseChild(org.w3c.dom.Element)
     */
    @Override
    protected void parseChild(Element composite)
    throws CPPAParserException {
        // The parent's parsing runs before the constituents are read, so the map must already
        // exist from init().
        super.parseChild(composite);
        parseConstituents(composite);
    }
    
    // **********  Private methods  **********
    
    /**
     * Parses the Constituents contained within this Composite element
     */
    private void parseConstituents(Element composite) 
    throws CPPAParserException {
        // getElementsByTagNameNS finds Constituent elements at any depth below this Composite, in
        // document order.
        NodeList nodeList = composite.getElementsByTagNameNS(
                "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
                "Constituent");
        Constituent constituent = null;
        for (int i=0; i<nodeList.getLength(); i++) {
            constituent = new Constituent((Element) nodeList.item(i));
            // Constituents with the same idref collapse into one map entry, and the last one
            // parsed wins.
            constituents.put(constituent.getIdref(), constituent);
        }
    }
    
    // **********  End of private methods  **********
    
    // **********  Methods defined/needed by abstract parent class  **********

    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#isCorrectType(org.w3c.dom.Element)
     */
    @Override
    protected boolean isCorrectType(Element element) {
        return element != null && 
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) &&
            "Composite".equals(element.getLocalName());
    }
    
    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#populateElement(org.w3c.dom.Document)
     */
    @Override
    protected Element populateElement(Document owningDocument)
    throws CPPAException {
        
        // id and mimetype are required on output, while mimeparameters is written only when not
        // blank.
        if (StringUtil.isNullEmptyOrBlank(getId())) {
            throw new CPPAException("id attribute value cannot be " + getId());
        }
        
        if (StringUtil.isNullEmptyOrBlank(getMimetype())) {
            throw new CPPAException("mimetype attribute value cannot be " + 
                    getMimetype());
        }
        
        // A Composite with no constituents is rejected rather than written empty.
        if (constituents.size() == 0) {
            throw new CPPAException("At least one Constituent element must be" +
            		" present in the Composite element");
        }
        
        Element composite = createElement(owningDocument);
        
        NodeName idName = new NodeName(
                "id", 
                CPPAConstants.CPPA_NAMESPACE);
        // The attributes are set in the CPPA namespace, matching the qualified names built just
        // above.
        composite.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                idName.getQualifiedName(), getId());
        
        NodeName mimeTypeName = new NodeName(
                "mimetype", 
                CPPAConstants.CPPA_NAMESPACE);
        composite.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                mimeTypeName.getQualifiedName(), getMimetype());
        
        if (StringUtil.isNullEmptyOrBlank(getMimeparameters()) == false) {
            NodeName mimeParamsName = new NodeName(
                    "mimeparameters", 
                    CPPAConstants.CPPA_NAMESPACE);
            composite.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                    mimeParamsName.getQualifiedName(), getMimeparameters());
        }
        
        appendConstituents(composite, owningDocument);
        
        return composite;
    }
    
    private void appendConstituents(Element composite, Document owningDocument)
    throws CPPAException {
        Iterator it = constituents.values().iterator();
        Constituent constituent = null;
        while (it.hasNext()) {
            constituent = (Constituent) it.next();
            // Each Constituent is written in map order, and any failure in one stops the whole
            // Composite.
            composite.appendChild(constituent.populateElement(owningDocument));
        }
    }

    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#getNodeName()
     */
    @Override
    protected NodeName getNodeName() {
        return new NodeName("Composite", 
                CPPAConstants.CPPA_NAMESPACE);
    }

    // **********  End abstract parent needs  **********
}
