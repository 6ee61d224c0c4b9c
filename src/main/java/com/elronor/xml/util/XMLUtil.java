package com.elronor.xml.util;

import com.dalrolia.util.StringUtil;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;
import com.elronor.util.io.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.XMLSerializer;
import org.dom4j.DocumentException;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* Contains utility methods used for parsing XML.
*/
public class XMLUtil
{
	private static final Logger logger = Logger.getLogger(XMLUtil.class);
	
	public static final String XSI_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String SCHEMA_LOCATION_ATTR = "schemaLocation";
        public static final String UTF8 = "UTF-8";
	
	/**
	* Given an element, the value of the attribute with the specified name
	* is returned.
	* @param element the element containing attributes.
	* @param attribute the name of the attribute.
	* @return the value of the attribute, or <code>null</code> if the attribute
	* can not be found.
	*/
	public static String getAttributeValue(Element element, String attribute)
	{
		String value = null;
		
		if (element != null && attribute != null)
		{
			Attr attr = element.getAttributeNode(attribute);
			if (attr != null)
			{
				value = attr.getValue();
			}
		}
		
		return value;
	}
	
	/**
	* Given an element, the value of the attribute with the specified local part
	* in the specified namespace is returned. If no namespace is supplied, the
	* local part is used as the attribute name.
	* @param element the element containing attributes.
	* @param namespaceURI the namespace for the attribute value
	* @param localPart the local part of the attribute name.
	* @return the value of the attribute, or <code>null</code> if the attribute
	* can not be found.
	*/
	public static String getAttributeNSValue(Element element, String namespaceURI, String	localPart)
	{
		if (namespaceURI == null)
		{
			return getAttributeValue(element, localPart);
		}
		
		String value = null;

		if (element != null && localPart != null)
		{
			Attr attr = element.getAttributeNodeNS(namespaceURI, localPart);
			if (attr != null)
			{
				value = attr.getValue();
			}
		}
		
		return value;
	}
	

	/**
	* Return the first descendant element with the specified tag name.
	* @param parent the parent element.
	* @param localName the tag name of the child element.
	* @return the child element, or <code>null</code> if the child element can not
	* be found.
	*/
	public static Element getFirstChildElement(Element parent, String localName)
	{
		Element child = null;
		
		// getElementsByTagName searches every descendant in document order, not only direct
		// children, and matches the tag name as written, prefix included. A null parent throws
		// NullPointerException.
		NodeList nl = parent.getElementsByTagName(localName);
		if (nl.getLength() > 0)
		{
			child = (Element)nl.item(0);
		}
		
		return child;
	}
	
	
	/**
	* Return the first descendant element with the specified local name and namespace.
	* @param parent the parent element.
	* @param localName the local name of the child element.
	* @param namespaceUri the namespace of the child element.
	* @return the child element, or <code>null</code> if the child element can not
	* be found.
	*/
	public static Element getFirstChildElementNS(Element parent, String localName, String namespaceUri)
	{
		Element child = null;
		
		// Like the method above, this matches any descendant, not only direct children, but by
		// namespace and local name.
		NodeList nl = parent.getElementsByTagNameNS(namespaceUri, localName);
		if (nl.getLength() > 0)
		{
			child = (Element)nl.item(0);
		}
		
		return child;
	}
	
	
  	/**
  	* Change the value of the specified attribute, if it exists.
	* @param element the element containing attributes.
  	* @param attribute the name of the attribute.
  	* @param value the new value of the attribute.
  	*/
	public static void setAttributeValue(Element element, String attribute, String value)
	{
		// The attribute is only changed when it already exists; a missing attribute is never
		// created. A null value is stored as an empty string.
		if (element != null && attribute != null)
		{
			Attr attr = element.getAttributeNode(attribute);
			if (attr != null)
			{
				if (value == null)
				{
					value = "";
				}
				attr.setValue(value);
			}
		}		
	}
	
	/**
  	* Change the value of the specified attribute, if it exists.
	* @param element the element containing attributes.
  	* @param namespaceURI the namespace of the attribute.
  	* @param localPart the local part of the attribute name.
  	* @param value the new value of the attribute.
  	*/
	public static void setAttributeNSValue(Element element, String namespaceURI, String	localPart, String value)
	{
		// Unlike getAttributeNSValue, a null namespace does not fall back to the plain attribute
		// name; the call does nothing.
		if (element != null && namespaceURI != null && localPart != null)
		{
			Attr attr = element.getAttributeNodeNS(namespaceURI, localPart);
			if (attr != null)
			{
				if (value == null)
				{
					value = "";
				}
				attr.setValue(value);
			}
		}		
	}


	/**
	* Extracts the concatenated character data of an element's immediate
	* child nodes. Both text nodes and <code>CDATA</code> sections are concatenated.
	* <p>
	* If the element is <code>null</code>, <code>null</code> is returned.
	* @param element The target element.
	* @return The concatenated character data.
	*/
    public static String getChildCharacterData(Node element)
    {
		String data = null;
        if (element != null)
        {
            Node node = element.getFirstChild();
            StringBuilder buf = new StringBuilder();
            while (node != null)
            {
                // Only direct text and CDATA children count, so text inside nested elements is
                // skipped. For example, <a>x<b>y</b>z</a> gives "xz".
                switch (node.getNodeType())
                {
                    case Node.CDATA_SECTION_NODE:
                    case Node.TEXT_NODE:
                    {
                        CharacterData charData = (CharacterData)node;
                        buf.append(charData.getData());
                    }
                    break;
					default:
						break;
                }
                node = node.getNextSibling();
            }
            // An element with no text children gives an empty string; null is only returned for a
            // null element.
            data = buf.toString();	
        }
        
        return data;
    }


	/**
	* Set character data for an element. If a text node exists as a child node,
	* its data is replaced with the new text. If no text nodes
	* exist, a new text node is created and appended to the element.
	* <p>
	* The method only changes the data in the first child node of type <code>TEXT_NODE</code>.
	* @param element The target element.
	* @param text The text to set.
	* @return The node that was used for setting the data, or the newly created node.
	* If an error occurred the <code>null</code> reference is returned.
	*/
    public static Node setText(Node element, String text)
    {
        Node node = null;
        if (element != null && text != null)
        {
            node = element.getFirstChild();
            while (node != null)
            {
                switch (node.getNodeType())
                {
                    // Only the first TEXT_NODE child is replaced. CDATA sections and any later
                    // text nodes keep their data, so getChildCharacterData can still return more
                    // than the new text.
                    case Node.TEXT_NODE:
                    {
                        CharacterData charData = (CharacterData)node;
                        charData.setData(text);
                    }
                    // Returning from inside the switch ends the method, so no new text node is
                    // appended.
                    return node;
					default:
						break;
                }
                node = node.getNextSibling();
            }
            Document doc = element.getOwnerDocument();
            node = doc.createTextNode(text);
            element.appendChild(node);
        }
        
        return node;
    }

	/**
	* Set character data for an element. A new text node is always created
	* and appended to the element.
	*
	* @param element The target element.
	* @param text The text to set.
	* @return The node that was appended to the element.
	*/
	public static Node addText(Node element, String text)
	{
		Node node = null;
		if (element != null && text != null)
		{
			Document doc = element.getOwnerDocument();
			if (doc != null)
			{				
				node = doc.createTextNode(text);
				element.appendChild(node);
			}
		}
		return node;
	}
	
	
    /**
	* Set character data for an element. If a CDATA section exists as a child node,
	* its data is replaced with the new text. If no CDATA section
	* exists, a new CDATA section is created and appended to the element.
	* <p>
	* The method only changes the data in the first child node of type <code>CDATA_SECTION_NODE</code>.
	* @param element The target element.
	* @param cdata The text to set.
	* @return The node that was used for setting the data or created as a new element.
	*/
    public static Node setCDATA(Node element, String cdata)
    {
        Node node = null;
        if (element != null && cdata != null)
        {
            node = element.getFirstChild();
            while (node != null)
            {
                switch (node.getNodeType())
                {
                    case Node.CDATA_SECTION_NODE:
                    {
                        CharacterData charData = (CharacterData)node;
                        charData.setData(cdata);
                    }
                    return node;
					default:
						break;
                }
                node = node.getNextSibling();
            }
			
            // addCDATA returns null when the node has no owner document, so this method can return
            // null too.
            node = addCDATA(element, cdata);
        }
        
        return node;
    }

	/**
	* Appends a CDATA section. Any existing CDATA section is kept
	* with the appended element.
	*
	* @param element The target element.
	* @param cdata The text to set.
	* @return The node that was appended to the element.
	*/
    public static Node addCDATA(Node element, String cdata)
    {
        Node node = null;
        if (element != null && cdata != null)
        {
            Document doc = element.getOwnerDocument();
            if (doc != null)
            {
                node = doc.createCDATASection(cdata);
                element.appendChild(node);
            }
        }
        
        return node;
    }
    

	/**
	* Get the first child element of a node.
	* @param element the parent node.
	* @return the child element, or <code>null</code> if the child element can not
	* be found.
	*/
	public static Element getFirstChildElement(Node element)
	{
		Element child = null;
		
		if (element != null)
		{
			Node node = element.getFirstChild();
			while (node != null)
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					child = (Element)node;
					break;
				}
				node = node.getNextSibling();
			}
		}
		
		return child;
	}
	
	/**
	 * Gets the first node of a specific namespace from the given
	 * <code>element</code>.
	 * 
	 * @param element The element whose first node is sought.
	 * @param namespaceURI A namespaceURI.
	 * @return Returns the first element of a specific namespace that is
	 * 			encountered; returns <code>null</code> if no node is found.
	 */
	public static Element getFirstChildElementNS(Node element, String namespaceURI)
	{
		Element child = null;
		if(element != null)
		{
			Node node = element.getFirstChild();
			while(node != null)
			{
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					// A child element with no namespace never matches.
					if((node.getNamespaceURI() != null) && 
						(namespaceURI.equals(node.getNamespaceURI())))
					{
						child = (Element)node;
						break;
					}
				}
				node = node.getNextSibling();
			}
		}
		
		return child;
	}
	
	/**
	* Iterate the following siblings of a node and return the first one
	* that is an element. The specified node is not included in the search.
	* @param element the node to search siblings for.
	* @return the first following sibling element, or <code>null</code> if no
	* such element was found.
	*/
	public static Element getNextSiblingElement(Node element)
	{
		Element sibling = null;

		if (element != null)
		{
			Node sib = element.getNextSibling();
			while (sib != null)
			{
				if (sib.getNodeType() == Node.ELEMENT_NODE)
				{
					sibling = (Element)sib;
					break;
				}
				sib = sib.getNextSibling();
			}
		}

		return sibling;
	}

	/**
	 * Gets the first sibling node having the specified localName.
	 * 
	 * @param element An element whose next sibling is sought.
	 * @param localname A localname.
	 * @return Returns the first node having the specified localName; returns
	 * 			<code>null</code> when no next sibling can be found.
	 */
	public static Element iterateSiblingsForElement(Node element, String localname)
	{
		Element sibling = null;
		
		if(element != null && localname != null)
		{
			Node sib = element.getNextSibling();
			while (sib != null)
			{
				// Only the local name is compared, so a sibling in any namespace, or in none, can
				// match. Nodes created without namespace support have a null local name and never
				// match.
				if (sib.getNodeType() == Node.ELEMENT_NODE && 
					localname.equals(sib.getLocalName()))
				{
					sibling = (Element)sib;
					break;
				}
				sib = sib.getNextSibling();
			}
		}
		
		return sibling;
	}
	
	/**
	* Iterate through the children of a given element, and find the first child that matches the NodeName ns.
	* <p>
	* The specified element is not included in the search.
	* @param Node element the element to traverse the children
	* @param NodeName ns the name of the element to find
	* @return the first occurrence of an element with the specified qualified
	* name, or <code>null</code> if no such element was found.
	*/
	public static Element iterateChildrenForElement(Node element, NodeName name)
	{
		if (element == null)
		{
			throw new IllegalArgumentException("element is null");
		}
		if (name == null)
		{
			throw new IllegalArgumentException("ns is null");
		}
		
		Element sibling = null;
		Node sib = element.getFirstChild();
		while (sib != null)
		{
			// A child with no namespace never matches here, because its null URI is compared
			// directly. iterateChildrenForElements maps null to an empty string instead.
			if (sib.getNodeType() == Node.ELEMENT_NODE && name.getLocalName().equals(sib.getLocalName()) && name.getURI().equals(sib.getNamespaceURI()))
			{
				sibling = (Element)sib;
				break;
			}
			sib = sib.getNextSibling();
		}
		
		return sibling;
	}
	
	/**
	* Iterate through the children of a given element, and find the every child that matches the NodeName ns.
	* <p>
	* The specified element is not included in the search.
	* @param Node element the element to traverse the children
	* @param NodeName ns the name of the element to find
	* @return the occurrences found, possibly empty.
	*/
	public static List<Node> iterateChildrenForElements(Node element, NodeName name)
	{
		if (element == null)
		{
			throw new IllegalArgumentException("element is null");
		}
		if (name == null)
		{
			throw new IllegalArgumentException("ns is null");
		}
		
		List<Node> list = new ArrayList<Node>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				String ns = child.getNamespaceURI();
				if (ns == null)
				{
					// A missing namespace counts as the empty string, so a name with an empty URI
					// matches children that have no namespace.
					ns = "";
				}
				if (name.getLocalName().equals(child.getLocalName()) && name.getURI().equals(ns))
				{
					list.add(child);
				}
			}
		}
		
		return list;
	}
	
	/**
	* Search all child elements for one with an attribute having the
	* supplied value. A <code>null</code> value is treated as an empty string.
	* @param element the element on which the search will start.
	* @param attrName the name of an attribute that must exist and have the
	* value <i>attrValue</i> on the element to find.
	* @param attrValue the value that the attribute <i>attrName</i> must have for a successful match.
	* @return the first matching child element, or
	* <code>null</code> if no such element was found.
	*/
	public static Element findChildElementWithAttribute(Node element, String	attrName, String attrValue)
	{
		Element child = null;
		
		if (element != null && attrName != null)
		{
			Node node = element.getFirstChild();
			while (node != null)
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					// A null attrValue matches elements whose attribute is present but empty. A
					// missing attribute yields null, which never equals the value.
					if (attrValue == null)
					{
						attrValue = "";
					}
					
					String value = getAttributeValue((Element)node, attrName);
					if (attrValue.equals(value))
					{
						child = (Element)node;
						break;
					}
				}
				node = node.getNextSibling();
			}
		}
		
		return child;
	}

	/**
	* Search all child elements of a node for one with a specified attribute.
	* @param element the node on which the search will start.
	* @param attrName the attribute name.
	* @return the first element containing the attribute, or
	* <code>null</code> if no such element was found.
	*/
	public static Element findChildElementWithAttribute(Node element, String attrName)
	{
		Element child = null;
		
		if (element != null && attrName != null)
		{
			Node node = element.getFirstChild();
			while (node != null)
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					String value = getAttributeValue((Element)node, attrName);
					if (value != null)
					{
						child = (Element)node;
						break;
					}
				}
				node = node.getNextSibling();
			}
		}

		return child;
	}
	
	/**
	* Search all child elements of a node for one with a specified attribute
	* in the specified namespace.
	* @param element the node on which the search will start.
	* @param namespaceURI the namespace used to lookup the attribute.
	* @param localPart the local part of the attribute name.
	* @return the first element containing the attribute, or
	* <code>null</code> if no such element was found.
	*/
	public static Element findChildElementWithAttributeNS(Node element, String namespaceURI, String localPart)
	{
		// A null namespace falls back to a lookup by the plain attribute name.
		if (namespaceURI == null)
		{
			return findChildElementWithAttribute(element, localPart);
		}
		
		Element child = null;
		
		if (element != null && localPart != null)
		{
			Node node = element.getFirstChild();
			while (node != null)
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					String value = getAttributeNSValue((Element)node, namespaceURI, localPart);
					if (value != null)
					{
						child = (Element)node;
						break;
					}
				}
				node = node.getNextSibling();
			}
		}
		
		return child;
	}
	
	/**
	* Locate the schemaLocation for the supplied element in an XML document.
	* The schema location is searched for among the child elements of the
	* supplied root node, then among the child elements of the root's children.
	* An element carrying the schemaLocation attribute only matches if its
	* namespace equals that of the supplied element.
	* @param element the element to locate the schemaLocation for.
	* @param root the node that holds the schemaLocation information.
	* @return the schema location, or <code>null</code> if none was found.
	*/
	public static String findSchemaLocation(Node element, Node root)
	{
		String schemaLoc = null;
		
		if (element != null && root != null)
		{
			String uri = element.getNamespaceURI();
			// An element with no namespace can never match a schemaLocation holder, so null is
			// returned straight away.
			if (uri != null && uri.length() > 0)
			{
				// Only the first child that carries the attribute is checked at each level. If its
				// namespace differs, later siblings in the right namespace are not considered
				// under that parent.
				Element child = findChildElementWithAttributeNS(root, XSI_NAMESPACE_URI, SCHEMA_LOCATION_ATTR);
				boolean found = false;
				if (child != null)
				{
					String tmpUri = child.getNamespaceURI();
					if (tmpUri != null && tmpUri.equals(uri))
					{
						schemaLoc = getAttributeNSValue(child, XSI_NAMESPACE_URI, SCHEMA_LOCATION_ATTR);
						found = true;
					}
				}
				
				if (!found)
				{
					// Second pass: the grandchildren of root, one child at a time. The first
					// holder whose namespace matches wins.
					NodeList list = root.getChildNodes();
					int length = list.getLength();
					for (int i = 0; i < length; i++)
					{
						Node tmpChild = list.item(i);
						child = findChildElementWithAttributeNS(tmpChild, XSI_NAMESPACE_URI, SCHEMA_LOCATION_ATTR);
						if (child != null)
						{
							String tmpUri = child.getNamespaceURI();
							if (tmpUri != null && tmpUri.equals(uri))
							{
								schemaLoc = getAttributeNSValue(child, XSI_NAMESPACE_URI, SCHEMA_LOCATION_ATTR);
								break;
							}
						}
					}
				}
			}
		}
		
		return schemaLoc;
	}

	
	/**
	* Serialize a node and all it's child nodes to an output stream. The XML
	* data will be written using UTF-8 encoding.
	* @param node the node to write to the output stream.
	* @param out the output stream to write the XML data to.
	*/
	public static void writeTo(Element node, OutputStream out)
		throws IOException
	{
		if (node != null)
		{
			if (out == null)
			{
				// With no stream given, the output goes to System.out.
				out = System.out;
			}
			
			Writer wr = new OutputStreamWriter(out, UTF8);
			OutputFormat format = new OutputFormat("xml", UTF8, true);
			// Element output has no XML declaration, is indented and keeps whitespace.
			format.setOmitXMLDeclaration(true);
			format.setIndenting(true);
			format.setPreserveSpace(true);
			XMLSerializer ser = new XMLSerializer(format);
			ser.setOutputCharStream(wr);
			DOMSerializer domser = ser.asDOMSerializer();
			
			domser.serialize(node);
			// Closing the writer also closes the given stream. System.out, given or substituted for
			// a null stream, is only flushed and stays open.
			if (out == System.out)
			{
				wr.flush();
			}
			else
			{
				wr.close();
			}
		}
	}
	
	/**
	 * Serialize a <code>Document</code> to an output stream. The XML
	 * data will be written using UTF-8 encoding.
	 * 
	 * @param document The document to write to the output stream.
	 * @param out The output stream to write the XML data to.
	 * @throws IOException Thrown if output cannot be written to the
	 * 		supplied <code>OutputStream</code>.
	 */
	public static void writeTo(Document document, OutputStream out)
		throws IOException
	{
		if(document != null)
		{
			if(out == null)
			{
				out = System.out;
			}
			
			Writer wr = new OutputStreamWriter(out, UTF8);
			// Building the format from the document takes the output method from it, and the XML
			// declaration is kept.
			OutputFormat format = new OutputFormat(document, UTF8, true);
			format.setPreserveSpace(true);
			format.setOmitXMLDeclaration(false);
			XMLSerializer ser = new XMLSerializer(format);
			ser.setOutputCharStream(wr);
			DOMSerializer domser = ser.asDOMSerializer();
			
			domser.serialize(document);
			if (out == System.out)
			{
				wr.flush();
			}
			else
			{
				wr.close();
			}
		}
	}
	
	/**
	 * Converts an <code>Element</code> to an XML string.
	 * 
	 * @param node The <code>Element</code> to convert.
	 * @return The XML string representation of the *node*.
	 * @throws IOException Thrown if output cannot be written to a *Writer*.
	 */
	public static String toXMLString(Element node)
	    throws IOException
	{
	    String xmlString = null;
	    
	    if(node != null)
	    {
	        Writer wr = new StringWriter();
	        OutputFormat format = new OutputFormat("xml", UTF8, true);
	        format.setOmitXMLDeclaration(true);
	        format.setIndenting(true);
	        // Whitespace is not preserved here, unlike writeTo, so the string and the stream
	        // output of the same node can differ.
	        format.setPreserveSpace(false);
	        Serializer ser = new XMLSerializer(format);
	        ser.setOutputCharStream(wr);
	        DOMSerializer domser = ser.asDOMSerializer();
	        
	        domser.serialize(node);
	        
	        // The text is read before close. Closing a StringWriter has no effect on its contents.
	        xmlString = wr.toString();
	        wr.close();
	    }
	    
	    return xmlString;
	}

	/**
	 * Converts a <code>Document</code> to an XML string.
	 * 
	 * @param document The <code>Document</code> to convert.
	 * @return The XML string representation of the *document*.
	 * @throws IOException Thrown if output cannot be written to a *Writer*.
	 */
	public static String toXMLString(Document document)
	    throws IOException
	{
	    String xmlString = null;
	    
	    if(document != null)
	    {
	        Writer wr = new StringWriter();
	        OutputFormat format = new OutputFormat(document, UTF8, true);
	        format.setIndenting(true);
	        format.setPreserveSpace(false);
	        XMLSerializer ser = new XMLSerializer(format);
	        ser.setOutputCharStream(wr);
	        DOMSerializer domser = ser.asDOMSerializer();
	        
	        domser.serialize(document);
	        
	        xmlString = wr.toString();
	        wr.close();
	    }
	    
	    return xmlString;
	}
	
	
	/**
	* Returns a String representation of the element.
	* Intended for debugging purposes.
	*/
	public static String xmlToString(Element element)
	{
		return xmlToString(null, element);
	}
	
	/**
	* Returns a String representation of the element, preceded by the prefix.
	* Intended for debugging purposes.
	*/
	public static String xmlToString(String prefix, Element element)
	{
		if (element == null)
		{
			return "element is null";
		}
		// 1024 is only the starting capacity; the buffer grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try
		{
			ElementUtil.write(element, baos);
			return xmlToString(prefix, baos);
		}
		catch (IOException e)
		{
			return "IOException in xmlToString(): " + e;
		}
		finally
		{
			// This close runs after the return value has been built. Closing a
			// ByteArrayOutputStream has no effect.
			IoUtil.close(baos);
		}
	}
	
	/**
	 * Returns a String representation of the element.
	 * Intended for debugging purposes.
	 */
	public static String xmlToString(org.dom4j.Element element)
	{
		return xmlToString(null, element);
	}
	
	/**
	 * Returns a String representation of the element, preceded by the prefix.
	 * Intended for debugging purposes.
	 */
	public static String xmlToString(String prefix, org.dom4j.Element element)
	{
		if (element == null)
		{
			return "xml is null.";
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try 
		{
			ElementUtil.write(element, baos);
			return xmlToString(prefix, baos);
		}
		catch (IOException e)
		{ 
			return "IOException in xmlToString(): " + e;
		}
		finally
		{
			IoUtil.close(baos);
		}
	}
	
	/**
	* Returns a String representation of the xml created by the bean's
	* declared <code>toElement()</code> method.
	* <p>
	* Debugging uses only.
	* <p>
	* @param prefix text placed before the xml.
	* @param bean an Object that has a toElement() method that returns
	* an org.dom4j.Element or null.
	*/
	public static String xmlToString(String prefix, Object bean)
	{
		// A null bean throws NullPointerException here, outside the try block.
		@SuppressWarnings("unchecked")
		Class<? extends Object> cls = bean.getClass();
		try
		{
			// getDeclaredMethod only finds a toElement declared in the bean's own class, not one
			// it inherits. Any failure, including a wrong return type or no access, ends in the
			// message below.
			Method method = cls.getDeclaredMethod("toElement", (Class[])null);
			org.dom4j.Element element = (org.dom4j.Element)method.invoke(bean, (Object[])null);
			return xmlToString(prefix, element);
		}
		catch (Exception e)
		{
			return "Object of type: " + cls.getName() + " does not have a \"toElement()\" method: " + e;
		}
	}
	
	/**
	* Returns string from ByteArrayOuputStream.
	*/
	private static String xmlToString(String prefix, ByteArrayOutputStream baos)
	{
		StringBuilder msg = new StringBuilder();
		
		if (!StringUtil.isNullEmptyOrBlank(prefix))
		{
			msg.append(prefix);
		}

		// A newline always precedes the XML, even when no prefix is written.
		msg.append("\n");
		if (baos != null)
		{
			// The bytes are decoded with the platform default charset.
			msg.append(baos.toString().trim());
		}
		
		return msg.toString();
	}
	
	/**
	* Converts an W3C Element(probably representing an entire xml document) to a
	* DOM4J element. The returned Element will actually be the root element
	* of a <code>org.dom4j.Document</code>.
	*/
	public static org.dom4j.Element convertW3cToDom4j(Element data)
 	{
		if (data == null)
		{
			return null;
		}
		
		// The whole owner document is converted and its root is returned. When data is not the
		// root element, the result is not the counterpart of data.
		Document w3cDoc = data.getOwnerDocument();
		DOMReader domReader = new DOMReader();
		org.dom4j.Document dom4jDoc = domReader.read(w3cDoc);
		return dom4jDoc.getRootElement();
 	}
	
	/**
	 * Converts an DOM4J element to a W3C Element.
	 */
	public static Element convertDom4jToW3c(org.dom4j.Element data)
		throws SAXException, IOException, ParserConfigurationException
	{
		if (data == null)
		{
			return null;
		}
		// The element is serialized and parsed again, so the result belongs to a new document and
		// shares no nodes with the source.
		String xml = data.asXML();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// The feature must be set before newDocumentBuilder, because the builder takes the factory
		// settings when it is created.
		dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		return doc.getDocumentElement();
	}
	
	/**
	* Gets and returns the root xml element from the given file.
	*/
	public static org.dom4j.Element getRootElement(File file)
		throws DocumentException, IOException
	{
		if (file == null)
		{
			// A null file is reported as an IOException, so callers handle it like any other read
			// failure.
			throw new IOException("Error importing profile.  File is null.");
		}
		
		InputStream stream = null;
		try
		{
			stream = new FileInputStream(file);
			SAXReader reader = new SAXReader();
			try
			{
				// Do not resolve external entities from the imported file
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e)
			{
				// A configuration failure is rethrown as DocumentException, so callers see the
				// same exception type as for a parse failure.
				throw new DocumentException("Unable to configure XML reader", e);
			}
			org.dom4j.Document doc = reader.read(stream);
			org.dom4j.Element rootElement = doc.getRootElement();
			if (rootElement == null)
			{
				throw new DocumentException("Unable to find XML root element in file");
			}
			return rootElement;
		}
		finally
		{
			// Runs whether the read succeeds or fails, so the file handle is released in both
			// cases.
			IoUtil.close(stream);
		}
	}
	
	/**
	* Gets the root element namespace prefix from the given document.  If no namespace
	* is given, null is returned.
	*/
	public static String getRootElementNamespacePrefix(Document document)
		throws XMLUtilException
	{
		// Returns null for a null document, for a document without a root element, and for a root
		// with no prefix.
		String prefix = null;
		if (document != null)
		{
			try
			{
				Element envelope = document.getDocumentElement();
				if (envelope != null)
				{
					prefix = envelope.getPrefix();
				}
			}
			catch (Exception e)
			{
				// Any runtime failure from the DOM calls is wrapped in the checked
				// XMLUtilException.
				throw new XMLUtilException("getRootElementNamespacePrefix caught Exception", e);
			}
		}
		return prefix;
	}
	
	/**
	 * Wraps a <code>java.io.InputStream</code> holding XML in an <code>InputSource</code>.
	 * 
	 * @param is An XML <code>InputStream</code>. The <code>InputStream</code> is not closed.
	 * @return Returns an XML <code>InputSource</code> using the supplied <code>InputStream</code>.
	 */
	public static InputSource getXmlInputSource(InputStream is)
	{
		if (is == null)
		{
			throw new IllegalArgumentException("XML resource InputStream cannot be null");
		}
		// The stream is not closed here; the caller stays responsible for it.
		return new InputSource(is);
	}
	
	/**
	 * Formats a calendar date and time to the XML Schema format.
	 * 
	 * @param calendar A <code>Calendar</code>.
	 * @return The XML Schema formatted date and time.
	 */
	public static String formatDateTime(Calendar calendar)
	{
		if (calendar == null)
		{
			return "";
		}
		
		StringBuilder buf = new StringBuilder();
		// Calendar.MONTH counts from 0, hence the +1. Seconds are the finest unit written, so
		// milliseconds are dropped.
		buf.append(format(calendar.get(Calendar.YEAR), 4, '0'));
		buf.append('-');
		buf.append(format(calendar.get(Calendar.MONTH) + 1, 2, '0'));
		buf.append('-');
		buf.append(format(calendar.get(Calendar.DAY_OF_MONTH), 2, '0'));
		buf.append('T');
		buf.append(format(calendar.get(Calendar.HOUR_OF_DAY), 2, '0'));
		buf.append(':');
		buf.append(format(calendar.get(Calendar.MINUTE), 2, '0'));
		buf.append(':');
		buf.append(format(calendar.get(Calendar.SECOND), 2, '0'));
		
		// DST_OFFSET is included, so the offset matches the calendar's own instant. For example,
		// -5h30m is -19,800,000 ms; 19,800,000 / 3,600,000 gives 5 hours, and the remaining
		// 1,800,000 / 60,000 gives 30 minutes, written as "-05:30".
		int tzOffsetMillis = calendar.get(Calendar.ZONE_OFFSET) +
			calendar.get(Calendar.DST_OFFSET);
		if (tzOffsetMillis == 0)
		{
			buf.append('Z');
		}
		else
		{
			buf.append((tzOffsetMillis > 0) ? '+' : '-');
			tzOffsetMillis = Math.abs(tzOffsetMillis);
			int tzOffsetHours = tzOffsetMillis / (60 * 60 * 1000);
			int tzOffsetMins =
				(tzOffsetMillis - tzOffsetHours * 1000 * 60 * 60) / 60000;
			buf.append(format(tzOffsetHours, 2, '0'));
			buf.append(':');
			buf.append(format(tzOffsetMins, 2, '0'));
		}
		
		return buf.toString();
	}
	
	/**
	 * Parses an XML Schema format dateTime string.
	 * 
	 * @param stringValue A string representation of an XML dateTime.
	 * @return The <code>Calendar</code> that the string represents.
	 */
	public static Calendar parseDateTime(String stringValue)
	{
		if (stringValue == null)
		{
			return null;
		}
		
		stringValue = stringValue.trim();
		StringTokenizer tokenizer =
			new StringTokenizer(stringValue, DATE_TIME_TOKEN_DELIMITERS, true);
		String token = null;
		
		int millisecond = 0;
		StringBuilder timeZone = new StringBuilder();
		timeZone.append("GMT");
		
		try
		{
			token = tokenizer.nextToken();
			// A leading minus is consumed and not applied to the year.
			if ("-".equals(token))
			{
				token = tokenizer.nextToken();
			}
			int year = Integer.parseInt(token);
			
			token = tokenizer.nextToken();
			if (!"-".equals(token))
			{
				throw new XMLUtilException("Invalid separator between year and month");
			}
			token = tokenizer.nextToken();
			int month = Integer.parseInt(token);
			
			token = tokenizer.nextToken();
			if (!"-".equals(token))
			{
				throw new XMLUtilException("Invalid separator between month and day");
			}
			token = tokenizer.nextToken();
			int day = Integer.parseInt(token);
			
			token = tokenizer.nextToken();
			if (!"T".equals(token))
			{
				throw new XMLUtilException("Invalid separator between date and time");
			}
			token = tokenizer.nextToken();
			int hour = Integer.parseInt(token);
			
			token = tokenizer.nextToken();
			if (!":".equals(token))
			{
				throw new XMLUtilException("Invalid separator between hour and minute");
			}
			token = tokenizer.nextToken();
			int minute = Integer.parseInt(token);
			
			token = tokenizer.nextToken();
			if (!":".equals(token))
			{
				throw new XMLUtilException("Invalid separator between minute and seconds");
			}
			token = tokenizer.nextToken();
			int second = Integer.parseInt(token);
			
			if (tokenizer.hasMoreTokens())
			{
				token = tokenizer.nextToken();
				if (".".equals(token))
				{
					token = tokenizer.nextToken();
					// The fraction is scaled to exactly three digits. ".5" gives 500, and ".1234"
					// gives 123, because extra digits are truncated.
					millisecond = Integer.parseInt(token);
					int digits = token.length();
					for (; digits < 3; digits++)
					{
						millisecond *= 10;
					}
					for (; digits > 3; digits--)
					{
						millisecond /= 10;
					}
					// After a fraction, token becomes null when nothing follows, so no zone is
					// read and GMT is used.
					token = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
				}
				
				if (token != null)
				{
					// "+05:30" becomes the zone ID "GMT+05:30". TimeZone.getTimeZone falls back to
					// GMT for an ID it cannot parse.
					if ("-".equals(token) || "+".equals(token))
					{
						timeZone.append(token);
						while (tokenizer.hasMoreTokens())
						{
							timeZone.append(tokenizer.nextToken());
						}
					}
					else if (!"Z".equals(token))
					{
						throw new XMLUtilException("Invalid time zone");
					}
				}
			}
			
			// Calendar is lenient by default, so out-of-range fields such as month 13 roll into
			// the next year rather than failing. Every field down to MILLISECOND is set, so
			// nothing is left over from the current time.
			Calendar calendar = Calendar.getInstance(
				TimeZone.getTimeZone(timeZone.toString()));
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, second);
			calendar.set(Calendar.MILLISECOND, millisecond);
			
			return calendar;
		}
		catch (NoSuchElementException exc)
		{
			// All parse failures are logged and return null; this method never throws for bad
			// input.
			logger.warn("Premature end of tokens when parsing XML dateTime: \"" +
				stringValue + '"');
			return null;
		}
		catch (NumberFormatException exc)
		{
			// A digit run too long for an int also ends up here.
			logger.warn("Bad integer value \"" + token +
				"\" when parsing XML dateTime: \"" + stringValue + '"');
			return null;
		}
		catch (XMLUtilException exc)
		{
			logger.warn(exc.getMessage() + " when parsing XML dateTime: \"" +
				stringValue + '"');
			return null;
		}
	}
	
	
	/**
	 * Common delimiters used for parsing XML style date/time format.
	 */
	private static String DATE_TIME_TOKEN_DELIMITERS;
	/**
	 * Delimiters are every ASCII character from 0x01 to 0x7F except '0' to '9'. Non-ASCII
	 * characters stay inside tokens and make parseInt fail. Class initialization fills this before
	 * any static method can run.
	 */
	static
	{
		StringBuilder sb = new StringBuilder();
		
		for (char c = 0x01; c < 0x80; c++)
		{
			if (!Character.isDigit(c))
			{
				sb.append(c);
			}
		}

		DATE_TIME_TOKEN_DELIMITERS = sb.toString();
	}
	
	
	/**
	 * Formats an integer value in the specified length and using the
	 * specified padding character.
	 * 
	 * @param value Integer value that will be converted into a string.
	 * @param fieldWidth Number of characters the value should be padded to.
	 * @param padChar Character to use for padding.
	 * @return Formatted value as a String.
	 */
	private static String format(int value, int fieldWidth, char padChar)
	{
		String intString = Integer.toString(value);
		// Values already at least fieldWidth long are returned unchanged. For example, format(7,
		// 2, '0') gives "07" and format(2024, 2, '0') gives "2024".
		if (intString.length() >= fieldWidth)
		{
			return intString;
		}
		
		char[] padded = new char[fieldWidth - intString.length()];
		for (int i = 0; i < fieldWidth - intString.length(); i++)
		{
			padded[i] = padChar;
		}
		
		return new String(padded) + intString;
	}

}
