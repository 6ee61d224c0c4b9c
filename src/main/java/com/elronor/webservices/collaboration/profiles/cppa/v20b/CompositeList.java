package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.elronor.xml.util.NodeName;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Object that represents the CompositeList element
 * </p>
 */
public class CompositeList extends AbstractCpaElement {
    
    /**
     * Contains the Encapsulation and Composite elements contained within this
     * CompositeList element
     */
    private HashMap children = new LinkedHashMap();
    
    /**
     * Constructs an empty CompositeList object
     */
    public CompositeList() {
    }

    /**
     * Constructs a CompositeList object by parsing the passed Element
     * 
     * @param element the Element object to parse
     * @throws CPPAParserException thrown if an error occurs while parsing the
     * passed Element
     */
    public CompositeList(Element element)
    throws CPPAParserException {
        super(element);
        // Only direct children are parsed; elements at other depths are ignored.
        parseChildren(element);
    }
    
    /**
     * Retrieves an unmodifiable collection of children (Encapsulation and 
     * Composite elements) contained within this CompositeList element
     * 
     * @return an unmodifiable collection of children contained within this
     * CompositeList element
     */
    public Collection getChildren() {
        // The returned values view is read-only but stays live, so it reflects later adds and
        // removes.
        return Collections.unmodifiableMap(children).values();
    }
    
    /**
     * Retrieves a new collection of the <code>Encapsulation</code> 
     * elements contained within this CompositeList element
     * 
     * @return a collection of Encapsulation elements contained 
     * within this CompositeList element
     */
    public Collection getEncapsulations() {
        // This builds a new list on each call, so changing it does not affect this CompositeList.
        List encaps = new LinkedList();
        Iterator it = children.values().iterator();
        Object child = null;
        while (it.hasNext()) {
            child = it.next();
            if (child instanceof Encapsulation) {
                encaps.add(child);
            }
        }
        return encaps;
    }
    
    /**
     * Retrieves an Encapsulation element based on its Id
     * 
     * @param id the Id of the Encapsulation element to retrieve
     * @return an Encapsulation element or null
     */
    public Encapsulation getEncapsulation(String id) {
        Object child = children.get(id);
        // An id that belongs to a Composite yields null here rather than a wrong-typed result.
        if (child instanceof Encapsulation) {
            return (Encapsulation) child;
        } else {
            return null;
        }
    }
    
    /**
     * Adds an Encapsulation element to this CompositeList element
     * 
     * @param encapsulation the Encapsulation element to add
     */
    public void addEncapsulation(Encapsulation encapsulation) {
        children.put(encapsulation.getId(), encapsulation);
    }
    
    /**
     * Removes an Encapsulation element from this CompositeList element
     * 
     * @param id the Id of the Encapsulation element to remove
     * @return the removed Encapsulation element or null
     */
    public Encapsulation removeEncapsulation(String id) {
        Object child = children.get(id);

        // The type is checked first, so asking to remove an Encapsulation by an id held by a
        // Composite leaves that Composite in place.
        if (child instanceof Encapsulation) {
            return (Encapsulation) children.remove(id);
        } else {
            return null;
        }
    }
    
    /**
     * Removes all Encapsulation elements contained within this CompositeList
     * element
     */
    public void removeAllEncapsulations() {
        Iterator it = children.values().iterator();
        Object child = null;
        while (it.hasNext()) {
            child = it.next();
            if (child instanceof Encapsulation) {
                // Removing through the iterator is the only way to drop entries during this loop
                // without a ConcurrentModificationException.
                it.remove();
            }
        }
    }
    
    /**
     * Retrieves a new collection of the <code>Composite</code> 
     * elements contained within this CompositeList element
     * 
     * @return a collection of Composite elements contained 
     * within this CompositeList element
     */
    public Collection getComposities() {
        List comps = new LinkedList();
        Iterator it = children.values().iterator();
        Object child = null;
        while (it.hasNext()) {
            child = it.next();
            if (child instanceof Composite) {
                comps.add(child);
            }
        }
        return comps;
    }
    
    /**
     * Retrieves a Composite element based on its Id
     * 
     * @param id the Id of the Composite element to retrieve
     * @return a Composite element or null
     */
    public Composite getComposite(String id) {
        Object child = children.get(id);
        if (child instanceof Composite) {
            return (Composite) child;
        } else {
            return null;
        }
    }
    
    /**
     * Adds a Composite element to this CompositeList element
     * 
     * @param composite the Composite element to add
     */
    public void addComposite(Composite composite) {
        // Uses the same map as addEncapsulation, so a Composite with an Encapsulation's id
        // replaces it.
        children.put(composite.getId(), composite);
    }
    
    /**
     * Removes a Composite element from this CompositeList element
     * 
     * @param id the Id of the Composite element to remove
     * @return the removed Composite element or null
     */
    public Composite removeComposite(String id) {
        Object child = children.get(id);

        // As with removeEncapsulation, an id held by the other child type is not removed.
        if (child instanceof Composite) {
            return (Composite) children.remove(id);
        } else {
            return null;
        }
    }
    
    /**
     * Removes all Composite elements contained within this CompositeList
     * element
     */
    public void removeAllComposites() {
        Iterator it = children.values().iterator();
        Object child = null;
        while (it.hasNext()) {
            child = it.next();
            if (child instanceof Composite) {
                it.remove();
            }
        }
    }
    
    /**
     * Parses the Encapsulations and/or Composite elements contained within this
     * CompositeList element
     */
    private void parseChildren(Element list)
    throws CPPAParserException {
        NodeList children = list.getChildNodes();
        Node child = null;
        Encapsulation encapsulation = null;
        Composite composite = null;
        
        for (int i=0; i<children.getLength(); i++) {
            child = children.item(i);
            // Text, comment and other non-element nodes are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE) {                
                // Matching is by local name only; the namespace is not checked here.
                if ("Encapsulation".equals(
                        child.getLocalName())) {
                    // Elements with any other local name are ignored without error.
                    encapsulation = new Encapsulation((Element) child);
                    this.children.put(encapsulation.getId(), encapsulation);
                } else if ("Composite".equals(
                        child.getLocalName())) {
                    composite = new Composite((Element) child);
                    this.children.put(composite.getId(), composite);
                }
            }
        }        
    }

    // **********  Methods defined/needed by abstract parent class  **********

    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#isCorrectType(org.w3c.dom.Element)
     */
    @Override
    protected boolean isCorrectType(Element element) {
        return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(
                element.getNamespaceURI()) && 
                "CompositeList".equals(
                        element.getLocalName());
    }

    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#populateElement(org.w3c.dom.Document)
     */
    @Override
    protected Element populateElement(Document owningDocument)
    throws CPPAException {
        // At least one child of either type is required before anything is created.
        if (children.size() == 0) {
            throw new CPPAException("At least one Encapsulation or Composite " +
            		"child element is required");
        }
        
        Element compositeList = createElement(owningDocument);
        appendChildren(compositeList, owningDocument);
        
        return compositeList;
    }
    
    private void appendChildren(Element compositeList, Document owningDocument)
    throws CPPAException {
        Iterator it = children.values().iterator();
        Object child = null;
        
        while (it.hasNext()) {
            child = it.next();
            // Every stored value is an Encapsulation or a Composite, and both are written through
            // populateElement in insertion order.
            compositeList.appendChild(((AbstractCpaElement) child).populateElement(owningDocument));
        }        
    }

    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#getNodeName()
     */
    @Override
    protected NodeName getNodeName() {
        return new NodeName("CompositeList", 
                CPPAConstants.CPPA_NAMESPACE);
    }
    
    // **********  End abstract parent needs  **********
}
