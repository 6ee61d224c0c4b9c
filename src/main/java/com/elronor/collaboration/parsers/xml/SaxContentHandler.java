/*
 * Builds a partial dom4j tree from SAX events and evaluates the XPaths against it in batches,
 * detaching finished elements so memory stays bounded. Each ended element goes into pruneCache.
 * When the cache reaches elementBufferSize, or maxElementSize elements have ended, unresolved
 * XPaths are evaluated and the cached elements are detached. Parsing then stops with
 * StopParsingException if the limit was hit or every XPath has a value. startDocument must run
 * before any element event because it creates the document, namespace cache and prune list;
 * endDocument does a last evaluation and releases them.
 */
package com.elronor.collaboration.parsers.xml;

import com.dalrolia.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.tree.NamespaceCache;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxContentHandler extends DefaultHandler {

  private static final String DEFAULT_NAMESPACE_PREFIX = "default";

  /**
   * A private copy, so the prefix rewrite in the constructor leaves the caller's map untouched.
   */
  private Map xpaths = new HashMap();

  private Map values;
  
  private int elementBufferSize = 0;
  
  /**
   * Zero or less means no limit; see atEnd.
   */
  private int maxElementSize = 0;

  private Document document;
  
  private Element currentElement;
  
  private int elementCount = 0;
  
  private NamespaceCache nsCache = null;
  
  /**
   * Elements ended since the last evaluation, detached together at the next flush.
   */
  private ArrayList pruneCache;

  SaxContentHandler(Map xpaths, int elementBufferSize, int maxElementSize) {
    this.xpaths.putAll(xpaths);
    this.elementBufferSize = elementBufferSize;
    this.maxElementSize = maxElementSize;
    
    //This will replace XPATHs with no local-name defined and replace it with a default:
    Iterator it = this.xpaths.keySet().iterator();
    values = new HashMap(this.xpaths.size());
    // Replacing the value of an existing key is not a structural change, so the key iteration
    // stays valid. Each name starts as null, which keeps allXpathsResolved false until every one
    // is found.
    while (it.hasNext())
	{
    	final String key = (String)it.next();
    	String xpath = (String)this.xpaths.get(key);
    	xpath = xpath.replaceAll("/:","/"+DEFAULT_NAMESPACE_PREFIX+":");
    	this.xpaths.put(key,xpath);
    	values.put(key, null);
	}
   }

  public Map getValues() {
    return values;
  }

  protected int getElementCount() {
    return this.elementCount;
  }
  
  // SAX Methods

  public void startDocument() throws SAXException {
    document = DocumentFactory.getInstance().createDocument();
    currentElement = null;
    this.elementCount = 0;
    nsCache = new NamespaceCache();
    // A negative buffer size makes this constructor throw IllegalArgumentException.
    this.pruneCache = new ArrayList(this.elementBufferSize);
  }

  /**
   * Reached only when parsing was not stopped early; the final evaluation covers elements ended
   * since the last flush.
   */
  public void endDocument() throws SAXException {
    if (!allXpathsResolved())
      processExpressions();
    document = null;
    currentElement = null;
    this.nsCache = null;
    this.pruneCache = null;
  }

  public void startElement(
          String namespaceURI,
          String localName, // local name
          String qualifiedName, // qualified name
          Attributes attributes )
          throws SAXException
  {
    // handle namespace
    Namespace ns = nsCache.get(parsePrefix(qualifiedName), namespaceURI);
    // Parsers that are not namespace aware can report an empty local name, so the qualified name
    // is used instead.
    if (StringUtil.isNullOrEmpty(localName))
    	localName = qualifiedName;
    QName qname = new QName(localName, ns, qualifiedName);
    Branch branch = currentElement;
    // The first element has no open parent and is attached to the document as root.
    if (branch == null)
    {
      branch = document;
    }
    
    // add the element
    currentElement = branch.addElement(qname);
    
    // add attributes
    addAttributes(currentElement, attributes);
  }

  public void endElement(
          String uri,
          String localName,
          String qName )
          throws StopParsingException
  {
    this.elementCount++;
	  
    this.pruneCache.add(this.currentElement);
    
    currentElement = currentElement.getParent();
    
    // With a buffer of 500, evaluation runs after every 500th element end; a buffer of 0 runs it
    // after each element end.
    if(this.pruneCache.size()>=this.elementBufferSize || atEnd()){
      // Try to resolve all remaining XPATHs
      processExpressions();
      //
      // Trim the buffer so we don't run out of memory
      Iterator it = pruneCache.iterator();
	  while (it.hasNext())
	  {
		  Element elem = (Element)it.next();
		  // Detaching removes the ended element from its parent, while its still-open ancestors
		  // stay in place, so later elements attach correctly.
		  elem.detach();
	  }
	  this.pruneCache.clear();

      // Stop processing the file if we have reached the end
      if(atEnd() || allXpathsResolved())
        throw new StopParsingException();
    }
  }

  public void characters(
          char[] ch,
          int start,
          int length )
          throws SAXException
  {
	  
    if (length == 0) return;
    String text = new String(ch, start, length);
    // A parser may deliver one text node in several chunks; each chunk is appended to the open
    // element.
    currentElement.addText(text);
  }

  protected boolean atEnd()
  {
    // Equality is enough because the count rises by one per element end and this check runs after
    // each rise. Example: with 1000, it becomes true at the 1000th end.
    if(this.maxElementSize>0 && this.elementCount == this.maxElementSize)
      return true;
    
    return false;
  }
  
  // XML Parsing Helper Methods
  //
  protected String parsePrefix(String qualifiedName) {
    // Example: "ns:Item" gives "ns", while "Item" and ":Item" give "default", matching the prefix
    // the rewritten XPaths use.
    String prefix = DEFAULT_NAMESPACE_PREFIX;
    if (StringUtil.isNullOrEmpty(qualifiedName))
      return prefix;
    int index = qualifiedName.indexOf(":");
    if (index > 0){
      prefix = qualifiedName.substring(0, index);
    }
    return prefix;
  }

  protected void addAttributes( Element element, Attributes attributes ) {
    for ( int i = 0, size = attributes.getLength(); i < size; i++ ) {
      String attQualifiedName = attributes.getQName( i );
      String attNamespaceURI = attributes.getURI( i );
      String attLocalName = attributes.getLocalName( i );
      String attValue = attributes.getValue( i );
      
      // Only the bare "xmlns" attribute is skipped. Attributes without a namespace URI get no
      // namespace.
      if ( !attQualifiedName.equals("xmlns") ) {
        Namespace attNs = null;
        if ( !StringUtil.isNullOrEmpty(attNamespaceURI) ) {
          attNs = nsCache.get(parsePrefix(attQualifiedName), attNamespaceURI);
        }
        if (StringUtil.isNullOrEmpty(attLocalName))
        	attLocalName = attQualifiedName;
        QName attQname = new QName(attLocalName, attNs);
        element.addAttribute(attQname, attValue);
      }
    }
  }
  
  // XPths
  protected void processExpressions() {
	  
	Iterator it = this.xpaths.keySet().iterator();
	
	while (it.hasNext())
	{
		final String name = (String)it.next();
	    // If this value has already been found, don't need to continue
	    if (values.get(name)!= null)
	      continue;
	
	    final String xPath = (String) this.xpaths.get(name);
	    final String value = resolveExpression(xPath);
	    if (value == null) {
	      continue;
	    }
	    this.values.put(name, value);
	}
  }
	  
  protected String resolveExpression(String xPath) {
    Node node = this.document.selectSingleNode(xPath);
    if (node != null)
      return node.getStringValue();
    else
      return null;
  }
  
  protected boolean allXpathsResolved() {
	  // With no XPaths the map is empty, so this returns true and parsing stops at the first
	  // flush.
	  return !this.values.containsValue(null);
  }
}
