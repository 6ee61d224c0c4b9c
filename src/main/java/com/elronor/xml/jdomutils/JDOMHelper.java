package com.elronor.xml.jdomutils;

import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.xml.DocumentException;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXReader;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**	
	This is a utility class to help with common JDOM functions.	All methods are static;
	there is no need or reason to create an instance of this class.
*/
public class JDOMHelper
{
	// Encodings
	public static final String UTF_8 = "UTF-8";
	
	
	/**
	 * Private constructor since everything is static
	 */
	private JDOMHelper() {}
	
	
	/**
	 * This is a basic call to JDOM, however it also hooks into the document 
	 * factory so organizations can specify their own DOM document 
	 * implementation. 
	 * @param	is	An input stream of the XML to parse
	 * @param	validate	If true, an attempt will be made to validate the xml
	 *						using DTD's or XSD's
	 */
	public static Document read(InputStream is, boolean validate) throws DocumentException
	{
		InputSource input = new InputSource(is);
		return parse(input, validate);
	}

	/**
	 * This is a basic call to JDOM, however it also hooks into the document 
	 * factory so organizations can specify their own DOM document 
	 * implementation.
	 * @param	reader	A Reader that reads the XML to parse
	 * @param	validate	If true, an attempt will be made to validate the xml
	 *						using DTD's or XSD's
	 */
	public static Document read(Reader reader, boolean validate) throws DocumentException
	{
		InputSource input = new InputSource(reader);
		return parse(input, validate);
	}

	/**
	 * This is a basic call to JDOM, however it also hooks into the document 
	 * factory so organizations can specify their own DOM document 
	 * implementation.
	 * @param	xmlString	The XML string to parse
	 * @param	validate	If true, an attempt will be made to validate the xml
	 *						using DTD's or XSD's
	 */
	public static Document read(String xmlString, boolean validate) throws DocumentException
	{
		// String input goes through the Reader overload.
		return read(new StringReader(xmlString), validate);
	}

	/**
	 * This is a basic call to JDOM, however it also hooks into the document 
	 * factory so organizations can specify their own DOM document 
	 * implementation.
	 *
	 * @param vd The VirtualData to parse
	 * @param validate If true, an attempt will be made to validate the xml using DTD's and XSD's
	 * @return the JDOM Document representing the XML in the VD
	 * @throws DocumentException exception reading VD
	 */
	public static Document read(VirtualData vd, boolean validate) throws DocumentException
	{
		VirtualDataInputStream inputStream = new VirtualDataInputStream(vd);
		return read(inputStream, validate);
	}

	/**
	 * The basic method to output a JDOM Element as UTF-8 encoded XML. Indent set to 4 spaces, newlines retained.
	 * @param out The OutputStream to write the XML to
	 * @param root The Root JDOM Element to output
	 */
	public static void write(OutputStream out, Element root) throws IOException
	{
		// Four-space indent, newlines kept, and UTF-8 as both the declared and the byte encoding.
		XMLOutputter outputter = new XMLOutputter("    ", true, UTF_8);
		outputter.output(root, out);
	}

	/**
	 * The basic method to output a JDOM Element as UTF-8 encoded XML. Indent set to 4 spaces, newlines retained.
	 * @param writer The Writer to write the XML to
	 * @param root The Root JDOM Element to output
	 */
	public static void write(Writer writer, Element root) throws IOException
	{
		XMLOutputter outputter = new XMLOutputter("    ", true, UTF_8);
		// With a Writer, characters are written directly, and UTF-8 appears only in the XML
		// declaration.
		outputter.output(root, writer);
	}

	/**
	 * The basic method to output a JDOM Element as UTF-8 encoded XML. Indent set to 4 spaces, newlines retained.
	 * @param vd The VirtualData to write the XML to
	 * @param root The Root JDOM Element to output
	 */
	public static void write(VirtualData vd, Element root) throws IOException
	{
		VirtualDataOutputStream vdOut = new VirtualDataOutputStream(vd);
		// Writes through a byte stream over the VirtualData, so its contents are UTF-8 bytes.
		write(vdOut, root);
	}

	/**
	 * Basic method to write a JDOM Element and all of it's children as un-encoded XML.
	 * Used mainly for logging, NOT for passing to interfaces for transport.
	 * @param root root element to write
	 * @return the XML that the root element represents
	 */
	public static String writeToString(Element root) throws IOException
	{
		// Goes through the Writer overload, so the declaration says UTF-8 although the result is a
		// character string.
		StringWriter sw = new StringWriter();
		write(sw, root);
		return sw.toString();
	}

	/**
	 * Convenience method to log a JDOM element to System.out
	 * @param root the root of the element to log
	 * @throws IOException error logging the element
	 */
	public static void log(Element root) throws IOException
	{
		// A null element logs the text "null" instead of throwing.
		if(root != null)
		{
			write(System.out, root);
			System.out.println();
		}
		else
		{
			System.out.println("null");
		}
	}

	/**
	 * Convenience method to log a w3c Dom element to System.out
	 * @param domRoot the root of the w3c DOM to log
	 * @throws IOException error logging the element
	 */
	public static void log(org.w3c.dom.Element domRoot) throws IOException
	{
		Element elem = convertW3cElementToJdom(domRoot);
		log(elem);
	}


	/**
	 * Finds a JDOM element inside a JDOM document based on the name of the element. 
	 * @param document The document where the element exists.
	 * @param name The name of the element to find.
	 * @return The JDOM Element or null if it was not found. If multiple elements
	 *		   exist in the document with the same name, just the first one will
	 *		   be returned.
	 */
	public static Element findElement(Document document, String name)
	{
		// The search includes the root element itself.
		return findElement(document.getRootElement(), name);
	}

	/**
	 * Finds a JDOM element inside a JDOM document based on the name of the element.
	 * @param document the document where the element exists.
	 * @param name the name of the element to find.
	 * @param ns the namespace (not used in matching).
	 * @return the JDOM Element or null if it was not found. If multiple elements
	 *         exists in the document with the same name, just the first one will be returned.
	 */
	public static Element findElement(Document document, String name, Namespace ns)
	{
		return findElement(document.getRootElement(), name, ns);
	}

	/**
	 * Finds a JDOM element inside a JDOM Element based on the name of the element.
	 * The root element itself is returned if its name matches; otherwise all children
	 * are searched recursively.
	 * @param root the root element to start the find at.
	 * @param name  the name of the element to find.
	 * @return the JDOM Element if it was found else null. If multiple elements
	 *		   exist with the same name, just the first one will be returned.
	 */
	public static Element findElement(Element root, String name)
	{
		return findElement(root, name, root.getNamespace());
	}

	/**
	 * Finds a JDOM element inside a JDOM Element based on the name of the element.
	 * The root element itself is returned if its name matches; otherwise all children
	 * are searched recursively.
	 * @param root the root element to start the find at.
	 * @param name  the name of the element to find.
	 * @param ns The namespace (not used in matching).
	 * @return the JDOM Element if it was found else null. If multiple elements
	 *		   exist with the same name, just the first one will be returned.
	 */
	public static Element findElement(Element root, String name, Namespace ns)
	{
		if(root == null)
		{
			return null;
		}

		// See if this is the equal to the root
		String rootName = root.getName();
		// Matches on the local name only. Prefix and namespace are ignored.
		if(name.equals(rootName))
		{
			return root;
		}

		List<Element> children = root.getChildren();

		// Look through all the children to see if we can find the match
		for(Element child : children)
		{
			Element test = findElement(child, name, ns);
			if(test != null)
			{
				return test;
			}
		}

		return null;
	}

	/**
	 * Converts a w3c Dom element to a JDOM element. Will return the same element passed in if
	 * it is already a JDOM element or if null is passed in, null is returned.
	 */
	public static Element convertW3cElementToJdom(org.w3c.dom.Element w3cElem)
	{
		if(w3cElem instanceof org.jdom.Element)
		{
			return (org.jdom.Element)w3cElem;
		}

		if(w3cElem == null)
		{
			return null;
		}

		DOMBuilder builder = new DOMBuilder();
		// Builds a new JDOM element from the DOM subtree.
		return builder.build(w3cElem);
	}

	/**
	 * Converts a JDOM element to W3C DOM Element.
	 * Will return the same Element passed in if 
	 * it is already a Dom element, or null if
	 * null is passed in.
	 *
	 * @param jdomElem - The JDOM Element to convert.
	 * @return org.w3c.dom.Element - an instance of the w3c dom element.
	 * @throws DocumentException on conversion error.
	 */
	public static org.w3c.dom.Element convertJdomElementToW3c(Element jdomElem) throws DocumentException
	{
		if(jdomElem instanceof org.w3c.dom.Element)
		{
			return (org.w3c.dom.Element)jdomElem;
		}

		if(jdomElem == null)
		{
			return null;
		}

		try 
		{
			// * Construct a VirtualData to write the XML and return the root element.
			VirtualData vd = new VirtualData();
			// The conversion is a round trip through serialized XML. The element is written out
			// and reparsed, so the result belongs to a fresh DOM document.
			write(vd, jdomElem);
			
			// * Set the pos marker back to the begining.
			vd.setReadPosMarker(0);
			
			// * Parse the VirtualData as an xml input stream.
			VirtualDataInputStream is = new VirtualDataInputStream(vd);
			
			// The third argument is the validation flag, as in parse, so this reparse does not
			// validate.
			org.w3c.dom.Document doc = XMLDomDocumentFactory.getInstance().getXmlDocument(is, true, false);
			
			org.w3c.dom.Element w3cElem = doc.getDocumentElement();
			// Freed only after parsing has consumed the buffer.
			vd.free();
			return w3cElem;
		}
		catch(Exception e)
		{
			throw new DocumentException(e);
		}		
	}

	/**
	 * Converts a DOM4J element to a JDOM element. Will return the same element passed in if
	 * it is already a JDOM element or if null is passed in, null is returned.
	 */
	public static Element convertDom4jElementToJdom(org.dom4j.Element dom4jElem) throws DocumentException
	{
		if(dom4jElem instanceof org.jdom.Element)
		{
			return (org.jdom.Element)dom4jElem;
		}

		if(dom4jElem == null)
		{
			return null;
		}

		try
		{
			// Serialized with asXML and reparsed without validation.
			Document doc = JDOMHelper.read(dom4jElem.asXML(), false);
			// Detached so the caller can add it to another document.
			return doc.getRootElement().detach();
		}
		catch(Exception e)
		{
			throw new DocumentException(e);
		}
	}

	/**
	 * Converts a JDOM element to DOM4J Element.
	 * @param jdomElem - The JDOM Element to convert.
	 * @return - an instance of the org.dom4j.Element element.
	 * @throws DocumentException on conversion error.
	 */
	public static org.dom4j.Element convertJdomElementToDom4j(Element jdomElem) throws DocumentException
	{
		// An object that is already of the target type is returned without conversion.
		if(jdomElem instanceof org.dom4j.Element)
		{
			return (org.dom4j.Element)jdomElem;
		}

		if(jdomElem == null)
		{
			return null;
		}

		try
		{
			String xmlString = JDOMHelper.writeToString(jdomElem);
			SAXReader reader = new SAXReader(false);
			reader.setDocumentFactory(DocumentFactory.getInstance());
			org.dom4j.Document doc = reader.read(new StringReader(xmlString));
			// createCopy gives an element with no parent document, free to be added elsewhere.
			return doc.getRootElement().createCopy();
		}
		catch(Exception e)
		{
			// Exceptions already of this package's DocumentException type pass through unchanged.
			// All others, including dom4j parse errors, are wrapped.
			if(e instanceof DocumentException)
			{
				throw ((DocumentException)e);
			}
			else
			{
				throw new DocumentException(e);
			}
		}
	}

	/**
	 * Removes the namespace declares for the given element.
	 */
	public static void removeNamespaceDeclares(Element elem)
	{
		List<Namespace> nsList = elem.getAdditionalNamespaces();
		if(nsList != null && !nsList.isEmpty())
		{
			// Copied to an array first because removing declarations changes the live list, which
			// would break iteration over it.
			Object[] nsArray = nsList.toArray();
			int size = nsArray.length;
			for(int i = 0;i < size; i++)
			{
				Object obj = nsArray[i];
				if(obj instanceof Namespace)
				{
					// Only the additional declarations are removed. The element's own namespace
					// stays.
					elem.removeNamespaceDeclaration((Namespace)obj);
				}
			}
		}
	}


	////////////////////////////////////////////////////////////////////
	//
	// Private/protected members.
	//
	////////////////////////////////////////////////////////////////////

	
	/**
	 * This is a basic call to JDOM, however it also hooks into the document 
	 * factory so organizations can specify their own DOM document 
	 * implementation. 
	 * @param	input	An input source to parse
	 * @param	validate	If true, an attempt will be made to validate the xml
	 *						using DTD's or XSD's
	 */
	protected static Document parse(InputSource input, boolean validate) throws DocumentException
	{
		// Parsing goes through XMLDomDocumentFactory to a W3C DOM, which DOMBuilder then converts
		// to JDOM.
		DOMBuilder builder = new DOMBuilder();
		
		try 
		{
			InputStream byteStream = input.getByteStream();
			if(byteStream == null)
			{
				byteStream = new ByteArrayInputStream(IOUtils.toString(input.getCharacterStream()).getBytes(UTF_8));
			}
			org.w3c.dom.Document doc = XMLDomDocumentFactory.getInstance().getXmlDocument(byteStream, true, validate);
			return builder.build(doc);
		}
		catch(Exception e)
		{
			// An existing DocumentException is rethrown as is. Anything else is wrapped with a
			// message.
			if(e instanceof DocumentException)
			{
				throw (DocumentException)e;
			}
			else
			{
				throw new DocumentException("document creation failed", e);
			}
		}
	}
}
