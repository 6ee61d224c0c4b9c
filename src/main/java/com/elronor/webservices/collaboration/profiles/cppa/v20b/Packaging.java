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
 * Packaging CPA element.  Holds the id, the ProcessingCapabilities and the
 * CompositeList entries of a packaging definition.
 *
 */
public class Packaging extends AbstractCpaElement
{
    /**
     * name of this instance
     */
    private String id;
    /**
     * required processing capabilities
     */
    private ProcessingCapabilities processingCap;
    /**
     * list of composite lists
     */
    private List compositeLists = new LinkedList();
    
    /**
     * Default constructor
     */
    public Packaging()
    {
    }
    
    /**
     * Constructor that creates an instance of this class and populates
     * it with the DOMs information.
     * 
     * @param packaging the DOM to use to populate this.
     * @throws CPPAParserException if a required value does not exist and 
     * this object cannot be completed populated.
     */
    public Packaging(Element packaging)
        throws CPPAParserException
    {
        // Parsing reads the id, then the ProcessingCapabilities child, then every CompositeList.
        // The first one missing throws and stops the rest.
        super(packaging);
        parsePackaging(packaging);
    }
    
    /**
     * Returns the id attribute
     * 
     * @return the id value
     */
    public String getId()
    {
        return id;
    }
    
    /**
     * Sets the id value.  This attribute is required
     * 
     * @param id the desired id value
     */
    public void setId(String id)
    {
        this.id = id;
    }
    
    /**
     * Returns the ProcessingCapabilities value
     * 
     * @return the ProcessCapabilities value
     */
    public ProcessingCapabilities getProcessingCapabilities()
    {
        return processingCap;
    }
    
    /**
     * Sets the ProcessingCapabilities value.  This value is required
     * 
     * @param processingCap the desired processingCap value
     */
    public void setProcessingCapabilities(ProcessingCapabilities processingCap)
    {
        this.processingCap = processingCap;
    }
    
    /**
     * Returns an unmodifiable collection of composite lists
     * 
     * @return the list of CompositeList instances
     */
    public Collection getCompositeLists()
    {
        // The returned collection is a read-only view over the live list, so later adds and
        // removes show through it. Changes must go through the add and remove methods.
        return Collections.unmodifiableCollection(compositeLists);
    }

    /**
     * Add a CompositeList instance.  If the CompositeList instance is
     * already in the collection, it is removed and then added back in.
     * 
     * @param compositeList the CompositeList instance to add to this instance
     */
    public void addCompositeList(CompositeList compositeList)
    {
        // check if it is already in the list
        if (compositeLists.contains(compositeList))
        {
            // remove it
            compositeLists.remove(compositeList);
        }

        // add it back in
        compositeLists.add(compositeList);
    }

    /**
     * Add a CompositeList instance at the specified index.  If the CompositeList 
     * instance is already in the collection, it is removed and then added back in.
     * 
     * @param compositeList the CompositeList instance to add to this instance
     * @param index the index to add it at
     * @throws IllegalArgumentException if the index is invalid
     */
    public void addCompositeList(CompositeList compositeList, int index)
    {
        // check if it is already in the list
        boolean present = compositeLists.contains(compositeList);
        int maxIndex = present ? compositeLists.size() - 1 : compositeLists.size();

        // validate the index
        if (index < 0 || index > maxIndex)
        {
            // The check runs before any existing copy is removed, but does not count that copy.
            // With three entries, one of them equal to the list being added, the accepted indexes
            // are 0 to 2.
            throw new IllegalArgumentException("Invalid index " + index
                + " size of Collection = "
                + compositeLists.size());
        }

        if (present)
        {
            // remove it
            compositeLists.remove(compositeList);
        }

        // The entry already at this index, and every later one, shift one place to the right.
        compositeLists.add(index, compositeList);
   }

    /**
     * Removes a CompositeList instance
     * 
     * @param compositeList the CompositeList instance to remove from this instance
     * @return true if this instance contained the specified element 
     */
    public boolean removeCompositeList(CompositeList compositeList)
    {
        // Removal matches by equals and drops only the first match.
        return compositeLists.remove(compositeList);
    }

    /**
     * Removes a CompositeList instance at the desired index
     * 
     * @param index the desired index
     * @return the CompositeList instance that was removed
     * @throws IllegalArgumentException if the index is invalid
     */
    public CompositeList removeCompositeList(int index)
    {
        if (index < 0 || index >= compositeLists.size())
        {
            // An out-of-range index is reported as IllegalArgumentException, not the
            // IndexOutOfBoundsException the list itself would throw.
            throw new IllegalArgumentException("Invalid index " + index
                + " size of Collection = "
                + compositeLists.size());
        }
        return (CompositeList) compositeLists.remove(index);
    }

    /**
     * Removes all available CompositeList instances
     */
    public void removeAllCompositeLists()
    {
        compositeLists.clear();
    }

    /**
     * Obtain the CompositeList instance at the desired index
     * 
     * @param index the desired index
     * @return the CompositeList instance at the index
     * @throws IllegalArgumentException if the index is invalid
     */
    public CompositeList getCompositeList(int index)
    {
        if (index < 0 || index >= compositeLists.size())
        {
            throw new IllegalArgumentException("Invalid index " + index
                + " size of Collection = "
                + compositeLists.size());
        }
        return (CompositeList) compositeLists.get(index);
    }
    
    /**
     * Parses the Packaging element
     *
     * @param packaging the Packaging dom element
     * @throws CPPAParserException if there is a problem with parsing
     */    
    private void parsePackaging(Element packaging)
        throws CPPAParserException
    {
        this.id = packaging.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
            "id");
        // A missing id comes back as an empty string. This check rejects it along with ids that
        // are only whitespace.
        if (StringUtil.isNullEmptyOrBlank(this.id))
        {
            throw new CPPAParserException(
                "id attribute is not present or is empty");
        }
        parseProcessingCapabilities(packaging);
        parseCompositeLists(packaging);
    }
    
    /**
     * Parses the Packaging element for a child ProcessingCapabilities element
     *
     * @param packaging the Packaging dom element
     * @throws CPPAParserException if there is a problem with parsing or a
     * the ProcessingCapabilities is missing
     */  
    private void parseProcessingCapabilities(Element packaging)
        throws CPPAParserException
    {
        // Only one ProcessingCapabilities element is taken from this lookup. A null result means
        // none was found, and parsing stops.
        Element pc = XMLUtil.getFirstChildElementNS(packaging, 
            "ProcessingCapabilities", 
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
            
        if (pc == null)
        {
            throw new CPPAParserException("ProcessingCapabilities element is missing");
        }
        
        this.processingCap = new ProcessingCapabilities(pc);
    }
    
    /**
     * Parses the Packaging element for one or more CompositeList elements
     *
     * @param packaging the Packaging dom element
     * @throws CPPAParserException if there is a problem with parsing or a
     * the CompositeList elements are missing
     */  
    private void parseCompositeLists(Element packaging)
        throws CPPAParserException
    {
        // getElementsByTagNameNS matches descendants at any depth, not only direct children. It
        // returns them in document order, which becomes the list order.
        NodeList nodeList = packaging.getElementsByTagNameNS(
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
            "CompositeList");
            
        if (nodeList.getLength() == 0)
        {
            throw new CPPAParserException(
                "CPA requires at least one CompositeList element");
        }
        
        CompositeList compList = null;
        
        for (int i = 0; i < nodeList.getLength(); i++)
		{
		    // Entries are appended directly rather than through addCompositeList, so equal entries
		    // are not collapsed. An exception from the CompositeList constructor propagates and
		    // aborts the whole parse.
		    compList = new CompositeList((Element) nodeList.item(i));
		    
		    this.compositeLists.add(compList);
		}
    }
    
    /**
     * {@inheritDoc}  Determines if this element is a Packaging element.
     */
    protected boolean isCorrectType(Element element)
    {
        // check to see the namespace is correct
        if ((element == null)
                || (!("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd")
                        .equals(element.getNamespaceURI())))
        {
            return false;
        }

        // this check to see that the element represents the correct type
        if (!("Packaging").equals(element.getLocalName()))
        {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected Element populateElement(Document owningDocument)
        throws CPPAException
    {
        // These checks repeat the parse rules. The setters and the no-argument constructor allow
        // an instance with no id, no ProcessingCapabilities or no CompositeList.
        if (StringUtil.isNullEmptyOrBlank(this.id))
        {
            throw new CPPAException("id attribute value cannot be " + this.id);
        }
        
        if (this.processingCap == null)
        {
            throw new CPPAException("ProcessingCapablilities element is required");
        }
        
        if (this.compositeLists.size() == 0)
        {
            throw new CPPAException("At least one CompositeList element is required");
        }
        
        Element packaging = createElement(owningDocument);
        
        appendId(packaging);
        
        // ProcessingCapabilities is appended before the CompositeList elements, so it always comes
        // first among the children.
        appendProcessingCapabilities(packaging, owningDocument);
        
        appendCompositeLists(packaging, owningDocument);
        
        return packaging;
    }
    
    /**
     * Sets the id attribute on the Packaging element
     * 
     * @param packaging the Packaging element
     */
    private void appendId(Element packaging)
    {
        NodeName nn = new NodeName("id",
            CPPAConstants.CPPA_NAMESPACE);
        packaging.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
            nn.getQualifiedName(), this.id);
    }
    
    /**
     * Adds the ProcessingCapabilities element to the Packaging element
     * 
     * @param packaging the Packaging element
     * @param owningDocument the owning document
     * @throws CPPAException if there is a problem adding this to the packaging element
     */
    private void appendProcessingCapabilities(Element packaging, Document owningDocument)
        throws CPPAException
    {
        // The child builds its element from the same owning document that the Packaging element
        // belongs to.
        packaging.appendChild(processingCap.populateElement(owningDocument));
    }
    
    /**
     * Adds the CompositeList elements to the Packaging element
     * 
     * @param packaging the Packaging element
     * @param owningDocument the owning document
     * @throws CPPAException if there is a problem adding this to the packaging element
     */
    private void appendCompositeLists(Element packaging, Document owningDocument)
        throws CPPAException
    {
        Iterator it = this.compositeLists.iterator();
        CompositeList list = null;
        while (it.hasNext())
        {
            list = (CompositeList) it.next();
            // CompositeList elements are written in list order.
            packaging.appendChild(list.populateElement(owningDocument));
        }
    }

    /**
     * Returns the NodeName value of this element
     * 
     * @return the value Packaging element
     */
    protected NodeName getNodeName()
    {
        return new NodeName("Packaging",
            CPPAConstants.CPPA_NAMESPACE);
    }
}
