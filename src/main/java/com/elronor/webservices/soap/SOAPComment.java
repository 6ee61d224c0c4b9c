/*
 * DOM comment node that also carries the node-style calls of the SOAP text nodes beside it: it can
 * be detached, recycled (which only detaches it), read and written through its node value, and
 * attached under a SOAPElementImpl parent. It always reports itself as a comment.
 */
package com.elronor.webservices.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.CommentImpl;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class SOAPComment
	extends CommentImpl
	implements Comment
{
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.SOAPComment");

	public SOAPComment(SOAPDocumentImpl document, String text)
	{
		super(document, text);
	}

	public void detachNode()
	{
		Node parent = getParentNode();
		if(parent != null)
			parent.removeChild(this);
	}

	public void recycleNode()
	{
		detachNode();
	}

	public boolean isComment()
	{
		return true;
	}

	public String getValue()
	{
		String nodeValue = getNodeValue();
		// Returns null in place of the stored text whenever StringUtil.isNullEmptyOrBlank accepts
		// it.
		return StringUtil.isNullEmptyOrBlank(nodeValue) ? null : nodeValue;
	}

	public void setValue(String text)
	{
		setNodeValue(text);
	}

	public SOAPElement getParentElement()
	{
		return (SOAPElement)getParentNode();
	}

	public void setParentElement(SOAPElement element)
		throws SOAPException
	{
		// Any non-null parent must be a SOAPElementImpl, or the cast below throws
		// ClassCastException.
		if(element == null)
			throw new IllegalArgumentException("element is null");
		else
		{
			((SOAPElementImpl)element).addNode(this);
			return;
		}
	}

	public Text splitText(int offset) throws DOMException
	{
		// A comment cannot be split, so this always throws.
		throw new UnsupportedOperationException("Cannot split text from a SOAPComment Node.");
	}
}
