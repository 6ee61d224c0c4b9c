package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mirror of CanReceive: holds nested CanReceive children and recurses into them when parsing and
 * serializing.
 */
public class CanSend extends AbstractCanAction
{
	
  /** The List of CanReceive elements */
	private List canReceives = new LinkedList();
  
  /**
   * Constructor for deserializing
   */
	public CanSend()
	{
    super();
	}
	
  /**
   * Takes in an Element that is a CanSend and deserializes it into the Object representation
   * @param canSend the Element that is a CanSend
   * @throws CPPAParserException 
   */
	public CanSend(Element canSend) throws CPPAParserException
	{
		super(canSend);
		parseCanSend(canSend);
	}
  
  /**
   * Returns an unmodifiable Collection of the CanReceive elements
   * @return Collection
   */
  public Collection getCanReceives()
  {
    // Read-only view. It reflects later changes made through the add and remove methods.
    return Collections.unmodifiableCollection(canReceives);
  }
  
  /**
   * Adds a CanReceive to the underlying Collection.
   * @param canReceive a CanReceive object to add.
   */
  public void addCanReceive(CanReceive canReceive)
  {
		// An equal entry already present is removed first, so the item ends up once, at the end of
		// the list.
		if (canReceives.contains(canReceive))
			canReceives.remove(canReceive);
    canReceives.add(canReceive);
  }
  
  /**
   * Allows insertion of a CanReceive object at a specific position in the list.
   * @param canReceive the CanReceive object to insert.
   * @param index the index to add.
   */
  public void addCanReceive(CanReceive canReceive, int index)
  {
		// The index counts positions without any equal entry, which is removed only once the index
		// passes.
		int size = canReceives.contains(canReceive) ? canReceives.size() - 1 : canReceives.size();
    // The index must name an existing position. It cannot equal the size, so appending needs
    // addCanReceive(CanReceive).
    if (index >=0 && index < size)
    {
      canReceives.remove(canReceive);
      canReceives.add(index, canReceive);
    }
    else
      throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + size);
  }
  
  /**
   * Removes a given CanReceive from the Collection.
   * @param canReceive the CanReceive to remove
   * @return true if the CanReceive was removed
   */
  public boolean removeCanReceive(CanReceive canReceive)
  {
    return canReceives.remove(canReceive);
  }
  
  /**
   * Removes the CanReceive at a given index.
   * @param index the index of the element to remove
   * @return the CanReceive that was removed
   */
  public CanReceive removeCanReceive(int index)
  {
    if (index >= 0 && index < canReceives.size())
      return (CanReceive) canReceives.remove(index);
    else
      throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + canReceives.size());
  }
  
  /**
   * Removes all elements of the underlying Collection.
   */
  public void removeAllCanReceives()
  {
    canReceives.clear();
  }
  
  /**
   * Returns the element at a given location.
   * @param index the index of the element to retrieve
   * @return the CanReceive located at given index
   * @throws IllegalArgumentException if the index is out of range
   */
  public CanReceive getCanReceive(int index)
  {
    if (index >= 0 && index < canReceives.size())
      return (CanReceive) canReceives.get(index);
    else
      throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + canReceives.size());
  }
  
  /**
   * Deserializes the XML into the Object representation
   * @param canSend the Element that is a CanSend
   * @throws CPPAParserException
   */
  private void parseCanSend(Element canSend) throws CPPAParserException
  {
    parseCanReceive(canSend);
  }
  
	/**
	 * Iterates over the children CanReceive elements and creates Objects to represent them
   * @param canSend the Element that is a CanSend
	 * @throws CPPAParserException
	 */
	private void parseCanReceive(Element canSend) throws CPPAParserException
	{
		// Only CanReceive elements in the CPPA namespace are picked up.
		List nodeList = XMLUtil.iterateChildrenForElements(canSend, new NodeName(CPPAConstants.CAN_RECEIVE_ELEM, CPPAConstants.CPPA_NAMESPACE_URI));
		
		CanReceive cr = null;
		for (int i = 0; i < nodeList.size(); i++)
		{
			cr = new CanReceive((Element) nodeList.get(i));
			// Added directly, so duplicates in the document are kept, unlike with addCanReceive.
			// Document order is preserved for populateElement.
			canReceives.add(cr);
		}
	}
	
	protected boolean isCorrectType(Element element)
	{
		// Matches on namespace URI and local name only, so any prefix bound to the CPPA namespace
		// is accepted.
		return element != null && CPPAConstants.CPPA_NAMESPACE_URI.equals(element.getNamespaceURI()) && CPPAConstants.CAN_SEND_ELEM.equals(element.getLocalName());
	}
  
  /**
   * Used to serialize the Object Representation into XML.
   * @return the CanSend Element
   * @throws CPPAException
   */
	protected Element populateElement(Document owningDocument) throws CPPAException
	{
    Element canSend = super.populateElement(owningDocument);
		
		Iterator it = getCanReceives().iterator();
		CanReceive canReceive = null;
		while (it.hasNext())
		{
			canReceive = (CanReceive) it.next();
			// CanReceive children are appended after the content built by the superclass, in list
			// order.
			canSend.appendChild(canReceive.populateElement(owningDocument));
		}
		
    return canSend;
	}

	protected NodeName getNodeName()
	{
		// Serialization names the element with the CPPA Namespace constant, which carries both the
		// prefix and the URI.
		return new NodeName(CPPAConstants.CAN_SEND_ELEM, CPPAConstants.CPPA_NAMESPACE);
	}

}
