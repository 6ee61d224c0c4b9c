/*
 * Object form of a CPPA CanReceive element, holding its nested CanSend children in order. The
 * Element constructor hands the element to AbstractCanAction, then builds a CanSend for each child
 * that XMLUtil returns for the CanSend name and CPPA namespace URI. populateElement reverses this:
 * it takes the element from the parent's populateElement and appends each held CanSend in list
 * order. Callers read the list only through an unmodifiable view, and the add methods move an
 * equal entry rather than duplicating it.
 */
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

public class CanReceive extends AbstractCanAction
{
	
	/**
	 * Holds the CanSend children in document and output order; it is never reassigned, so it is
	 * never null.
	 */
	private List canSends = new LinkedList();

	/**
	 * Constructor for deserializing
	 *
	 */
	public CanReceive()
	{
		super();
	}
	
	/**
	 * Takes in an Element that is a CanReceive and deserializes it into the Object representation
	 * @param canReceive - the Element that is of type CanReceive
	 * @throws CPPAParserException
	 */
	public CanReceive(Element canReceive) throws CPPAParserException
	{
		super(canReceive);
		parseCanReceive(canReceive);
	}
	
	public Collection getCanSends()
	{
		return Collections.unmodifiableCollection(canSends);
	}
	
	/**
	 * Removing an equal entry first keeps a single copy and moves it to the end, so adding a to
	 * [a, b] gives [b, a].
	 */
	public void addCanSend(CanSend canSend)
	{
		if (canSends.contains(canSend))
			canSends.remove(canSend);
		canSends.add(canSend);
	}
	
	/**
	 * The index counts positions without any equal entry, which is removed only once the index
	 * passes. The index must name an existing position. It cannot equal the size, so
	 * appending needs addCanSend(CanSend).
	 */
	public void addCanSend(CanSend canSend, int index)
	{
		// Example: in [a, b, c], moving b to 1 counts size 2 and gives [a, b, c]; a new d at index
		// 3 counts size 3 and is rejected.
		int size = canSends.contains(canSend) ? canSends.size() - 1 : canSends.size();
		if (index >= 0 && index < size)
		{
			// Removing first makes the index apply to the shortened list; when there is no equal
			// entry, nothing is removed.
			canSends.remove(canSend);
			canSends.add(index, canSend);
		}
		else
			throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + size);
	}
	
	public boolean removeCanSend(CanSend canSend)
	{
		return canSends.remove(canSend);
	}
	
	/**
	 * An out-of-range index raises IllegalArgumentException, not IndexOutOfBoundsException.
	 */
	public CanSend removeCanSend(int index)
	{
		if (index >= 0 && index < canSends.size())
			return (CanSend) canSends.remove(index);
		else
			throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + canSends.size());
	}
	
	public CanSend getCanSend(int index)
	{
		if (index >= 0 && index < canSends.size())
			return (CanSend) canSends.get(index);
		else
			throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + canSends.size());
	}
	
	public void removeAllCanSends()
	{
		canSends.clear();
	}
	
	private void parseCanReceive(Element canReceive) throws CPPAParserException
	{
		parseCanSend(canReceive);
	}
	
	private void parseCanSend(Element canReceive) throws CPPAParserException
	{
		List nodeList = XMLUtil.iterateChildrenForElements(canReceive, new NodeName(CPPAConstants.CAN_SEND_ELEM, CPPAConstants.CPPA_NAMESPACE_URI));
		
		CanSend cs = null;
		for (int i = 0; i < nodeList.size(); i++)
		{
			// Each CanSend parses its own CanReceive children in turn, so the object nesting
			// follows the document's depth.
			cs = new CanSend((Element) nodeList.get(i));
			canSends.add(cs);
		}
	}

	protected boolean isCorrectType(Element element)
	{
		// The prefix is ignored: only the namespace URI and the local name must match, and a null
		// element gives false.
		return element != null && CPPAConstants.CPPA_NAMESPACE_URI.equals(element.getNamespaceURI()) && CPPAConstants.CAN_RECEIVE_ELEM.equals(element.getLocalName());
	}
	
	protected Element populateElement(Document owningDocument) throws CPPAException
	{
		Element canReceive = super.populateElement(owningDocument);
		
		Iterator it = this.getCanSends().iterator();
		CanSend canSend = null;
		while (it.hasNext())
		{
			canSend = (CanSend) it.next();
			// The child is built in the same owning document, because DOM refuses to append nodes
			// that belong to another document.
			canReceive.appendChild(canSend.populateElement(owningDocument));
		}
		
		return canReceive;
	}

	protected NodeName getNodeName()
	{
		// Output uses the prefixed CPPA Namespace, while parsing matched children by namespace URI
		// alone.
		return new NodeName(CPPAConstants.CAN_RECEIVE_ELEM, CPPAConstants.CPPA_NAMESPACE);
	}

}
