package com.elronor.webservices.protocols.ws.security.util;

import com.elronor.webservices.soap.SOAPRuntimeException;
import com.ibm.xml.dsig.IDResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * IDResolver implementation for WS-Security elements
 */
public class WSSIDResolver implements IDResolver
{
	// docs and hashes are parallel lists: hashes.get(i) maps ids to elements of docs.get(i),
	// ids carried by more than one element map to DUPLICATE_ID
	private List docs = new ArrayList();
	private List hashes = new ArrayList();
	
	/**
	 * A sentinel compared by identity, so no element can be mistaken for it.
	 */
	private static final Object DUPLICATE_ID = new Object();
	
	private static SimpleNamespaceContext namespaceContext;
    /**
     * Selects every element carrying any of the four id attributes. The wsu prefix resolves
     * through namespaceContext.
     */
    private static final String xpath = "//*[@wsu:Id or @ID or @Id or @id]";
	
	static
	{
		namespaceContext = new SimpleNamespaceContext();
		namespaceContext.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
		namespaceContext.addNamespace("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		namespaceContext.addNamespace("wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
	}
	
	/**
	 * Constructs the resolver and registers the given document
	 *
	 * @param  document  document
	 */
	public WSSIDResolver(Document document)
	{
		this.registerDocument(document);
	}
	
	/**
	 * Searches for the document in the list of registered documents
	 *
	 * @param  document  document
	 * @return  id to element mapping of the document, or null if not registered
	 */
	private Hashtable searchFor(Document document)
	{
		for( int i = 0; i <this.docs.size(); i++ )
		{
		   Object currDoc = this.docs.get(i);
		   
		   // Documents are compared by identity, so a distinct but equal Document is registered
		   // separately.
		   if(currDoc == document)
		   {
			   return (Hashtable)this.hashes.get(i);
		   }
		}
		
		return null;
	}
	
	/**
	 * Registers ID attributes
	 *
	 * @param  document document 
	 * @return  hash id to element mapping
	 */
	private Hashtable registerDocument(Document document)
	{
	   
	   this.docs.add(document);
	   
	   // A placeholder that is replaced once the selection succeeds.
	   Iterator iter = Collections.EMPTY_LIST.iterator();
	   
		try
		{
		   XPath xp = new DOMXPath(xpath);
		   xp.setNamespaceContext(namespaceContext);
		   iter = (xp.selectNodes(document)).iterator();
		}
		catch( JaxenException je )
		{
			throw new SOAPRuntimeException("registerDocument caught Exception",je);
		}
		
		Hashtable hash = new Hashtable();
		hashes.add(hash);
		Element element = null;
		
		while(iter.hasNext())
		{
		   element = (Element)iter.next();
		   
		   String idname = null;
		   
			// Precedence is wsu:Id, then ID, Id, id. Only the first one present is indexed, so an
			// element carrying two is found only under the first.
			if (element.hasAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id"))
			{
				idname = element.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
			}
			else if (element.hasAttribute("ID"))
			{
				idname = element.getAttribute("ID");
			}
			else if (element.hasAttribute("Id"))
			{
				idname = element.getAttribute("Id");
			}
			else if (element.hasAttribute("id"))
			{
				idname = element.getAttribute("id");
			}
			else
			{
				// Reached only if these checks and the XPath disagree about which attributes are
				// present.
				throw new SOAPRuntimeException("Internal Error: No wsu:Id/ID/Id/id attribute.");
			}

			if (hash.containsKey(idname))
			{
				// Once an id is marked as duplicate, it stays marked however many more times it
				// appears.
				hash.put(idname, DUPLICATE_ID);
			}
			else
			{
				hash.put(idname, element);
			}
		}
		
		return hash;
	}

	/**
	 * @overrides com.ibm.xml.dsig.IDResolver#resolveID(org.w3c.dom.Document, java.lang.String)
	 */
	public Element resolveID(Document document, String id)
	{
		Hashtable hash = null;
		
		hash = this.searchFor(document);
		
		if (null == hash)
		{
			// A document is indexed once, on its first lookup. Elements added to it afterwards are
			// never seen.
			hash = this.registerDocument(document);
		}
		
		Object found = hash.get(id);
		
		if (DUPLICATE_ID == found)
		{
			throw new SOAPRuntimeException("More than one element carries the ID: " + id);
		}
		
		// An unknown id returns null.
		return (Element)found;
	}
}
