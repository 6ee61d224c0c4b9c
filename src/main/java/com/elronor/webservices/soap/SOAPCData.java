package com.elronor.webservices.soap;

import com.elronor.webservices.soap.document.SOAPDocumentImpl;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.Text;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.CDATASectionImpl;
import org.w3c.dom.Node;

/**
 * A CDATA section usable as a SAAJ Text node; isComment always returns false.
 */
public class SOAPCData
	extends CDATASectionImpl
	implements Text
{
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.document.CDATAImpl");

	/**
	 * Constructs a new SOAPCData
	 * @param ownerDoc
	 * @param text text of the node
	 */
	public SOAPCData(SOAPDocumentImpl ownerDoc,
					   String text)
	{
		super(ownerDoc, text);
	}

	/**
	 * Detaches the Node
	 */
	public void detachNode()
	{
		// Does nothing when the node has no parent.
		Node parent = getParentNode();
		if(parent != null)
			parent.removeChild(this);
	}

	/**
	 * Recycles the Node
	 */
	public void recycleNode()
	{
		// Recycling only detaches the node; nothing else is released.
		detachNode();
	}

	/**
	 * Determines whether or not the node is a comment
	 * @return true if is a comment, false if not
	 */
	public boolean isComment()
	{
		return false;
	}

	/**
	 * Retrieves the value of the node.  If the value is an empty String
	 * this method will return null.
	 * @return Value of the node or null
	 */
	public String getValue()
	{
		String nodeValue = getNodeValue();
		// Only an empty value maps to null. Whitespace-only text is returned as it is.
		return nodeValue.equals("") ? null : nodeValue;
	}

	/**
	 * Sets the value of this node
	 * @param text value to be set
	 */
	public void setValue(String text)
	{
		setNodeValue(text);
	}

	/**
	 * Retrieves the parent element
	 * @return SOAPElement of the parent node
	 */
	public SOAPElement getParentElement()
	{
		return (SOAPElement)getParentNode();
	}

	/**
	 * Sets the parent of this node
	 * @param parent SOAPElement to become the parent
	 */
	public void setParentElement(SOAPElement parent) throws SOAPException
	{
		// Attaching goes through the parent's addNode, so the parent must be a SOAPElementImpl or
		// a ClassCastException follows.
		if(parent == null)
			throw new IllegalArgumentException("parent is null");
		else
		{
			((SOAPElementImpl)parent).addNode(this);
			return;
		}
	}
}
