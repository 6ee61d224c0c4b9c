package com.elronor.xml.tree;

import com.elronor.xml.io.DOMWriter;
import com.elronor.xml.io.XMLWriter;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Wraps a dom4j Element held in _element, which subclasses read and change directly.
 */
public abstract class AbstractElement extends AbstractNode implements IElement
{
	protected Element _element;

	/**
	 * Leaves _element null, so a subclass must set it before any write or lookup.
	 */
	public AbstractElement()
	{
	}

	/**
	 * Create a new Abstract XML Element.
	 *
	 * @param element Dom4j Element for this object.
	 */
	public AbstractElement(Element element)
	{
		// Check for a null element
		if (element == null)
		{
			throw new IllegalArgumentException("element cannot be null");
		}
		// Set the underlying element
		_element = element;
	}

	/**
	 * Create an Abstract XML Element using an XML Node.
	 *
	 * @param node XML Node representing this object.
	 * @throws InvalidElementException Thrown if there is an error creating this Element.
	 */
	public AbstractElement(Node node) throws InvalidElementException
	{
		// Check for a null element
		if (node == null)
		{
			throw new IllegalArgumentException("element cannot be null");
		}

		try
		{
			// Check node's document
			Document domDoc = node.getOwnerDocument();
			if (domDoc == null)
			{
				// Create a new document if the node doesn't have one.
				domDoc = XMLDomDocumentFactory.getInstance().createXmlDocument(true, false);
				// Reached only when the node has no owner document. The new DOM document gives
				// DOMReader a document to read.
				domDoc.appendChild(node);
			}
			else if (node != domDoc.getDocumentElement())
			{
				// A node inside an existing document is copied into a new document of its own.
				Document ownDoc = XMLDomDocumentFactory.getInstance().createXmlDocument(true, false);
				ownDoc.appendChild(ownDoc.importNode(node, true));
				domDoc = ownDoc;
			}

			// Build a DOM4J Element from the XML Node.
			DOMReader reader = new DOMReader();
			// The document holding the node is read, and its root element becomes this element.
			org.dom4j.Document doc = reader.read(domDoc);
			_element = doc.getRootElement();
			// Detaching the element from the dom4j document lets it be added under another parent
			// later. dom4j refuses to add an element that already belongs to a document.
			doc.remove(_element);
		}
		catch (Exception e)
		{
			// Any DOM or conversion failure, including one from appendChild, is wrapped as
			// InvalidElementException.
			throw new InvalidElementException("AbstractElement constructor caught Exception", e);
		}
	}

	/**
	 * Converts this element to an XML String.
	 *
	 * @return XML representation of this element.
	 * @throws AbstractElementException Thrown if there is an error creating the XML String.
	 */
	public String toXMLString() throws AbstractElementException
	{
		return toXMLString(false);
	}

	/**
	 * Converts this element to an XML String.
	 *
	 * @param newline Whether there should be new lines after elements.
	 * @return XML representation of this element.
	 * @throws AbstractElementException Thrown if there is an error creating the XML String.
	 */
	public String toXMLString(boolean newline) throws AbstractElementException
	{
		return toXMLString(newline, false);
	}

	/**
	 * Converts this element to an XML String.
	 *
	 * @param newline Whether there should be new lines after elements.
	 * @param omitNamespaceDecls Whether namespace declarations should be omitted from the XML.
	 * @return XML representation of this element.
	 * @throws AbstractElementException Thrown if there is an error creating the XML String.
	 */
	public String toXMLString(boolean newline, boolean omitNamespaceDecls) throws AbstractElementException
	{
		try
		{
			OutputFormat format =
				new OutputFormat("   ", newline);
			StringWriter sw = new StringWriter();
			XMLWriter writer = new XMLWriter(sw, format);
			// The flag only affects the namespace declarations that are written. The element
			// itself is not changed.
			writer.write(_element, omitNamespaceDecls);
			return sw.toString();
		}
		catch (Exception e)
		{
			throw new AbstractElementException("toXMLString caught Exception", e);
		}
	}

	/**
	 * Writes this element as XML using the given OutputStream.
	 *
	 * @param out OutputStream used to write this element.
	 * @throws AbstractElementException Thrown if there is an error creating the XML String.
	 * @throws IOException If there is an error writing to the given OutputStream.
	 */
	public void writeTo(OutputStream out) throws AbstractElementException, IOException
	{
		writeTo(out, false);
	}

	/**
	 * Writes this element as XML using the given OutputStream.
	 *
	 * @param out OutputStream used to write this element.
	 * @param newline Whether there should be new lines after elements.
	 * @throws AbstractElementException Thrown if there is an error creating the XML String.
	 * @throws IOException If there is an error writing to the given OutputStream.
	 */
	public void writeTo(OutputStream out, boolean newline) throws AbstractElementException, IOException
	{
		writeTo(out, newline, false);
	}

	/**
	 * Writes this element as XML using the given OutputStream.
	 *
	 * @param out OutputStream used to write this element.
	 * @param newline Whether there should be new lines after elements.
	 * @param omitNamespaceDecls Whether namespace declarations should be omitted from the XML.
	 * @throws AbstractElementException Thrown if there is an error creating the XML String.
	 * @throws IOException If there is an error writing to the given OutputStream.
	 */
	public void writeTo(OutputStream out, boolean newline, boolean omitNamespaceDecls) throws AbstractElementException, IOException
	{
		try
		{
			OutputFormat format =
				new OutputFormat("   ", newline);
			if (out == null)
			{
				// A null stream falls back to standard output.
				out = System.out;
			}
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(_element, omitNamespaceDecls);
		}
		catch (Exception e)
		{
			throw new AbstractElementException("writeTo caught Exception", e);
		}
		finally
		{
			// The stream is always flushed, and closed unless it is standard output, even on failure,
			// so the caller cannot reuse it.
			if (out != null)
			{
				out.flush();
				if (out != System.out)
				{
					out.close();
				}
			}
		}
	}

	/**
	 * Returns a reference to this element represented as a
	 * {@link Node}.
	 *
	 * @return Node instance which represents this element but uses
	 * 	       referenced (not copied) contents of this element.
	 * @throws AbstractElementException Thrown if there is an error creating the XML Node.
	 */
	public Node asDOMNode() throws AbstractElementException
	{
		Node node = null;
		try
		{
			// Convert the underlying element to a DOM node
			DOMWriter domWriter = new DOMWriter();
			node = domWriter.write(_element);
		}
		catch(Exception e)
		{
			throw new AbstractElementException("asDOMNode caught Exception", e);
		}
		return node;
	}

	/**
	 * This method returns the underlying Element.
	 *
	 * @return Object representing the underlying Element.
	 */
	public Object getElement()
	{
		return _element;
	}

	/**
	 * This method returns the Schema location for this element.
	 *
	 * @return The Schema location.
	 */
	public String getSchemaLocation()
	{
		// There is no schema location by default, and subclasses override this.
		return null;
	}
}
