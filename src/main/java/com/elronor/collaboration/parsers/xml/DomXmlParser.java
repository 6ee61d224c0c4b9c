/*
 * Reads a whole XML stream into a dom4j tree and evaluates each registered XPath against it,
 * returning a map from XPath name to the string value of its first match. XPath steps with an
 * empty prefix are rewritten to the prefix "default". The namespace handler runs as each element
 * finishes reading and moves elements that have a namespace URI but no prefix into a
 * "default"-prefixed namespace, so those rewritten steps can match. The result map belongs to the
 * instance: parse resets its values and returns that same map each time.
 */
package com.elronor.collaboration.parsers.xml;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.parsers.PropertyDescriptor;
import com.elronor.collaboration.parsers.UnableToParseException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class DomXmlParser extends XmlParser {

  private static final PropertyDescriptor[] metaDataIdentifiers =
    new PropertyDescriptor[] {
      SENDER_XPATH,
      RECEIVER_XPATH
    };

  private static final String DEFAULT_NAMESPACE_PREFIX = "default";

  /**
   * Holds one entry per name given to addXPath; a value stays null until its XPath matches during
   * a parse.
   */
  private HashMap<String, String> values = new HashMap<String, String>();

  /**
   * Example: "/:Order/:Id" becomes "/default:Order/default:Id". The name is entered with a null
   * value, so it appears in every result map even when nothing matches. A null xpath throws
   * NullPointerException here.
   */
  public String addXPath(String name, String xpath) {
	  xpath = xpath.replaceAll("/:","/default:");
	  values.put(name, null);
	  
	  return super.addXPath(name, xpath);
  }

  public PropertyDescriptor[] getConfigurableProperties() {
    return metaDataIdentifiers;
  }

  public Map parse(InputStream content) throws UnableToParseException {
    // Values from the previous parse are cleared but the keys stay, because the same map object is
    // returned by every call.
    for (Map.Entry<String, String> entry : values.entrySet()) {
      entry.setValue(null);
    }
    try {
      SAXReader reader = new SAXReader();
      // Validation, external entities and external DTD loading are all switched off before the
      // stream is read.
      reader.setValidation(false);
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // The handler must be set before read so the namespace rewrite happens while the tree is
      // built, before any XPath is evaluated.
      reader.setDefaultHandler(new NamespaceHandler());
      
      Document document = reader.read(content);
      processExpressions(document);
    } catch (Exception e) {
      //Unable to parse XML Document.
      throw new UnableToParseException(e);
    }
    
    return values;
  }

  protected void processExpressions(Document document) {
    final Map<String, String> xpaths = getXPaths();
    
    for (String name: xpaths.keySet()) {
      //if the value has already been found, don't need to continue
      if (values.get(name) != null)
        continue;

      String xPath = xpaths.get(name);
      String value = resolveExpression(document, xPath);
      // When nothing matches, the name keeps its null value in the result.
      if (value != null) {
        values.put(name, value);
      }
    }
  }
	  
  protected String resolveExpression(Document document, String xPath) {
    // Only the first matching node in document order is used; for an element its string value
    // joins the text of all its descendants.
    Node node = document.selectSingleNode(xPath);
    if (node != null)
      return node.getStringValue();
    else
      return null;
  }
  
  
  private class NamespaceHandler implements ElementHandler
  {
    public void onStart(ElementPath elementPath) {}
    
    public void onEnd(ElementPath elementPath)  //read QName of elements
    {
      Element elem = elementPath.getCurrent();  // must be current Element, include its Namespace: 
       
      QName qname = elem.getQName();
      String nsPrefix = qname.getNamespacePrefix();
      String nsUri = qname.getNamespaceURI();
      // Only elements with no prefix and a non-empty namespace URI are rewritten; prefixed or
      // namespace-less elements keep their QName.
      if(StringUtil.isNullOrEmpty(nsPrefix)){
    	  if(!StringUtil.isNullOrEmpty(nsUri)){
    		    Namespace oldNs = qname.getNamespace();
    		    if (oldNs == null) return;
    		    Namespace newNs = new Namespace(DEFAULT_NAMESPACE_PREFIX, oldNs.getURI());
    	        elem.remove(oldNs);
    	        elem.add(newNs);    	  	  
       	        elem.setQName(new QName(qname.getName(), newNs));
    	  }
      } 
    }
  }
  
  
}
