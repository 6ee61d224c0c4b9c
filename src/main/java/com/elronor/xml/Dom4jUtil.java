/*
 * Static helpers for building, reading and updating dom4j element trees, plus conversion between
 * W3C DOM and dom4j and pretty-printed output. Names arrive either as plain strings or as
 * StringConstant values; the StringConstant overloads unwrap with getValue and delegate to the
 * string forms. Primitive overloads turn values into text first and end in the string-based
 * addChild or setAttribute. When no namespace is given, children default to the parent's
 * namespace, while attributes default to no namespace. Typed readers return 0, false or a
 * caller-supplied default instead of throwing on missing or malformed content.
 */
package com.elronor.xml;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Document;

public class Dom4jUtil {
   public static Element createElement(StringConstant name) {
      return createElement(name.getValue());
   }
   
   public static Element createElement(String name) {
      return createElement(name, null);
   }
   
   public static Element createElement(StringConstant name, Namespace ns) {
      return createElement(name.getValue(), ns);
   }
   
   public static Element createElement(String name, Namespace ns) {
      return DocumentHelper.createElement(new QName(name, ns));
   }
   
   /**
    * A null child is ignored and null is returned, so callers can pass the result of an optional
    * builder without checking it first.
    */
   public static Element addChild(Element parent, Element child) {
      if (child != null) {
         parent.add(child);
         
         return child;
      }
      
      return null;
   }
   
   public static Element addChild(Element parent, StringConstant name, String content) {
      return addChild(parent, name, content, null);
   }
   
   public static Element addChild(Element parent, StringConstant name, String content, Namespace ns) {
      return addChild(parent, name.getValue(), content, ns);
   }
   
   public static Element addChild(Element parent, String name, String content) {
      return addChild(parent, name, content, null);
   }
   
   /**
    * Every addChild overload that takes a name ends here, so the null-content and namespace
    * defaults below apply to all of them.
    */
   public static Element addChild(Element parent, String name, String content, Namespace ns) {
      // Null content becomes an empty element, because setText is always called below.
      if (content == null) {
         content = "";
      }
      
      if (ns == null) {
         // Without an explicit namespace, the child is put into the
         // parent's namespace.
         ns = parent.getNamespace();
         
         if (ns == null) {
            ns = Namespace.NO_NAMESPACE;
         }
      }
      
      Element child = createElement(name, ns);
      child.setText(content);
      
      return addChild(parent, child);
   }
   
   public static Element addChild(Element parent, StringConstant name, int value) {
      return addChild(parent, name, value, null);
   }
   
   public static Element addChild(Element parent, StringConstant name, int value, Namespace ns) {
      return addChild(parent, name.getValue(), value, ns);
   }
   
   public static Element addChild(Element parent, String name, int value) {
      return addChild(parent, name, value, null);
   }
   
   /**
    * The text is the plain decimal form, for example -42 becomes "-42".
    */
   public static Element addChild(Element parent, String name, int value, Namespace ns) {
      String content = Integer.toString(value);
      
      return addChild(parent, name, content, ns);
   }
   
   public static Element addChild(Element parent, StringConstant name, boolean value) {
      return addChild(parent, name, value, null);
   }
   
   public static Element addChild(Element parent, StringConstant name, boolean value, Namespace ns) {
      return addChild(parent, name.getValue(), value, ns);
   }
   
   public static Element addChild(Element parent, String name, boolean value) {
      return addChild(parent, name, value, null);
   }
   
   /**
    * The text is exactly "true" or "false", which getElementContentAsBoolean reads back correctly.
    */
   public static Element addChild(Element parent, String name, boolean value, Namespace ns) {
      String content = Boolean.valueOf(value).toString();
      
      return addChild(parent, name, content, ns);
   }
   
   public static Element getChild(Element parent, StringConstant name) {
      return getChild(parent, name.getValue());
   }
   
   /**
    * The child is matched by the name string alone, without the namespace defaulting that the
    * three-argument overload applies. The two overloads can therefore find different children for
    * the same name.
    */
   public static Element getChild(Element parent, String name) {
      return parent.element(name);
   }
   
   public static Element getChild(Element parent, StringConstant name, Namespace ns) {
      return getChild(parent, name.getValue(), ns);
   }
   
   /**
    * Used by all the getElementContent and setElementContent methods, so they also look in the
    * parent's namespace when ns is null.
    */
   public static Element getChild(Element parent, String name, Namespace ns) {
      if (ns == null) {
         // There's no namespace specified, so the parent element is probably
         // in the default namespace.
         ns = parent.getNamespace();
         
         if (ns == null) {
            // We couldn't find a default namespace for the parent.
            ns = Namespace.NO_NAMESPACE;
         }
      }
      
      return parent.element(new QName(name, ns));
   }
   
   public static List getChildren(Element parent, StringConstant name) {
      return getChildren(parent, name.getValue());
   }
   
   /**
    * The result comes straight from dom4j; unlike the namespaced overload below, it is not
    * replaced with an empty list when null.
    */
   public static List getChildren(Element parent, String name) {
      return parent.elements(name);
   }
   
   public static List getChildren(Element parent, StringConstant name, Namespace ns) {
      return getChildren(parent, name.getValue(), ns);
   }
   
   public static List getChildren(Element parent, String name, Namespace ns) {
      if (ns == null) {
         // There's no namespace specified, so the parent element is probably
         // in the default namespace.
         ns = parent.getNamespace();
         
         if (ns == null) {
            // We couldn't find a default namespace for the parent.
            ns = Namespace.NO_NAMESPACE;
         }
      }
      
      List list = parent.elements(new QName(name, ns));
      
      // This guard means callers of this overload can iterate the result without a null check.
      if (list == null) {
         list = new LinkedList();
      }
      
      return list;
   }
   
   public static String getElementContent(Element parent, StringConstant name) {
      return getElementContent(parent, name, null);
   }
   
   /**
    * Returns null when the child is missing, while a child that is present but empty gives its
    * text, which is "" rather than null.
    */
   public static String getElementContent(Element parent, StringConstant name, Namespace ns) {
      Element child = getChild(parent, name.getValue(), ns);
      
      if (child != null) {
         return child.getText();
      }
      
      return null;
   }
   
   public static int getElementContentAsInt(Element parent, StringConstant name) {
      return getElementContentAsInt(parent, name, null);
   }
   
   /**
    * Returns 0 both when the child is missing and when its text does not parse, so a stored 0
    * cannot be told apart from an absent value. parseInt does not trim, so " 7" also gives 0.
    */
   public static int getElementContentAsInt(Element parent, StringConstant name, Namespace ns) {
      Element child = getChild(parent, name.getValue(), ns);
      
      if (child != null) {
         try {
            return Integer.parseInt(child.getText());
         } catch (NumberFormatException ex) {
         }
      }
      
      return 0;
   }
   
   public static boolean getElementContentAsBoolean(Element parent, StringConstant name) {
      return getElementContentAsBoolean(parent, name, null);
   }
   
   public static boolean getElementContentAsBoolean(Element parent, StringConstant name, Namespace ns) {
      Element child = getChild(parent, name.getValue(), ns);
      
      if (child != null) {
         // Boolean.valueOf is true only for "true" in any letter case; "yes" or "1" read as false.
         return Boolean.valueOf(child.getText()).booleanValue();
      }
      
      return false;
   }
   
   public static void setElementContent(Element parent, StringConstant name, String content) {
      setElementContent(parent, name, content, null);
   }
   
   /**
    * Updates the first matching child in place or appends a new one, so repeated calls never
    * create duplicates. Only the append path turns null content into an empty string.
    */
   public static void setElementContent(Element parent, StringConstant name, String content, Namespace ns) {
      Element child = getChild(parent, name.getValue(), ns);
      
      if (child == null) {
         addChild(parent, name, content, ns);
      } else {
         child.setText(content);
      }
   }
   
   public static void setElementContent(Element parent, StringConstant name, int content) {
      setElementContent(parent, name, content, null);
   }
   
   public static void setElementContent(Element parent, StringConstant name, int content, Namespace ns) {
      setElementContent(parent, name, String.valueOf(content), ns);
   }
   
   public static void setElementContent(Element parent, StringConstant name, boolean content) {
      setElementContent(parent, name, content, null);
   }

   public static void setElementContent(Element parent, StringConstant name, boolean content, Namespace ns) {
      setElementContent(parent, name, String.valueOf(content), ns);
   }
   
   public static Attribute setAttribute(Element element, StringConstant name, String value) {
      return setAttribute(element, name, value, null);
   }
   
   public static Attribute setAttribute(Element element, StringConstant name, String value, Namespace ns) {
      return setAttribute(element, name.getValue(), value, ns);
   }
   
   public static Attribute setAttribute(Element element, String name, String value) {
      return setAttribute(element, name, value, null);
   }

   /**
    * Any existing attribute with the same name and namespace is removed before a new one is added,
    * so the returned Attribute is a fresh object. References to the old attribute no longer belong
    * to the element.
    */
   public static Attribute setAttribute(Element element, String name, String value, Namespace ns) {
      // Null becomes an empty attribute value, because createAttribute is given a value below.
      if (value == null) {
         // Nipping an NPE in the bud.
         value = "";
      }
      
      Attribute att = getAttribute(element, name, ns);
      
      if (att != null) {
         element.remove(att);
      }
      
      att = DocumentHelper.createAttribute(element, new QName(name, ns), value);
      element.add(att);
      
      return att;
   }
   
   public static Attribute setAttribute(Element element, StringConstant name, int value) {
      return setAttribute(element, name, value, null);
   }
   
   public static Attribute setAttribute(Element element, StringConstant name, int value, Namespace ns) {
      return setAttribute(element, name.getValue(), value, ns);
   }
   
   public static Attribute setAttribute(Element element, String name, int value) {
      return setAttribute(element, name, value, null);
   }
   
   public static Attribute setAttribute(Element element, String name, int value, Namespace ns) {
      String content = String.valueOf(value);
      
      return setAttribute(element, name, content, ns);
   }
   
   public static Attribute setAttribute(Element element, StringConstant name, boolean value) {
      return setAttribute(element, name, value, null);
   }
   
   public static Attribute setAttribute(Element element, StringConstant name, boolean value, Namespace ns) {
      return setAttribute(element, name.getValue(), value, ns);
   }
   
   public static Attribute setAttribute(Element element, String name, boolean value) {
      String content = String.valueOf(value);
      
      return setAttribute(element, name, content, null);
   }
   
   public static Attribute setAttribute(Element element, String name, boolean value, Namespace ns) {
      String content = String.valueOf(value);
      
      return setAttribute(element, name, content, ns);
   }
   
   public static Attribute getAttribute(Element parent, StringConstant name) {
      return getAttribute(parent, name, null);
   }

   public static Attribute getAttribute(Element parent, StringConstant name, Namespace ns) {
      return getAttribute(parent, name.getValue(), ns);
   }
   
   public static Attribute getAttribute(Element parent, String name) {
      return getAttribute(parent, name, null);
   }
   
   /**
    * Attributes default to no namespace rather than the parent's namespace. This matches how
    * unprefixed XML attributes are scoped, and differs from the child-element helpers.
    */
   public static Attribute getAttribute(Element parent, String name, Namespace ns) {
      if (ns == null) {
         ns = Namespace.NO_NAMESPACE;
      }
      
      return parent.attribute(new QName(name, ns));
   }
   
   public static String getAttributeValue(Element parent, StringConstant name) {
      return getAttributeValue(parent, name, null);
   }
   
   /**
    * A missing attribute yields null. The typed variants below map that null to 0 or false.
    */
   public static String getAttributeValue(Element parent, StringConstant name, Namespace ns) {
      if (ns == null) {
         ns = Namespace.NO_NAMESPACE;
      }
      
      return parent.attributeValue(new QName(name.getValue(), ns));
   }
   
   public static int getAttributeValueAsInt(Element parent, StringConstant name) {
      return getAttributeValueAsInt(parent, name, null);
   }
   
   /**
    * As with element content, a missing or non-numeric attribute gives 0; for example "3.5" gives
    * 0.
    */
   public static int getAttributeValueAsInt(Element parent, StringConstant name, Namespace ns) {
      String value = getAttributeValue(parent, name, ns);
      
      if (value != null) {
         try {
            return Integer.parseInt(value);
         } catch (NumberFormatException ex) {
         }
      }
      
      return 0;
   }
   
   public static boolean getAttributeValueAsBoolean(Element parent, StringConstant name) {
      return getAttributeValueAsBoolean(parent, name, null);
   }
   
   public static boolean getAttributeValueAsBoolean(Element parent, StringConstant name, Namespace ns) {
      String value = getAttributeValue(parent, name, ns);
      
      if (value != null) {
         return Boolean.valueOf(value).booleanValue();
      }
      
      return false;
   }
   
   /**
    * Renames the element and, depth first, every descendant element to the same local name in ns.
    * Attributes keep their own names. Recursion depth equals tree depth.
    */
   public static void setNamespace(Element root, Namespace ns) {
      // getName is the local name, so any old prefix is dropped and the prefix of ns is used.
      root.setQName(new QName(root.getName(), ns));
      
      Iterator it = root.elementIterator();
      while (it.hasNext()) {
         Element child = (Element)it.next();
         
         setNamespace(child, ns);
      }
   }
   
   /* Methods for converting between DOM and dom4j objects.
    */
   public static Document toDomDocument(org.dom4j.Document document) throws org.dom4j.DocumentException {
      DOMWriter writer = new DOMWriter();
      
      return writer.write(document);
   }
   
   /**
    * The element is copied into a new document so the original stays attached to its own tree; the
    * DOM root of that new document is returned.
    */
   public static org.w3c.dom.Element toDomElement(Element element) throws org.dom4j.DocumentException {
      org.dom4j.Document doc = DocumentFactory.getInstance().createDocument(element.createCopy());
      
      return toDomDocument(doc).getDocumentElement();
   }
   
   public static org.dom4j.Document toDom4jDocument(Document domDocument) {
      DOMReader reader = new DOMReader();
      
      return reader.read(domDocument);
   }
   
   /**
    * Goes through the private reader below, because DOMReader itself only reads whole documents.
    */
   public static Element toDom4jElement(org.w3c.dom.Element domElement) {
      DOMElementReader reader = new DOMElementReader();
      
      return reader.read(domElement);
   }
   
   /**
    * The DOM tree is converted to dom4j first and then written with the same pretty-print format
    * as the dom4j overloads.
    */
   public static void write(Document domDocument, OutputStream out) throws IOException {
      org.dom4j.Document doc = toDom4jDocument(domDocument);
      
      write(doc, out);
   }
   
   public static void write(org.w3c.dom.Element domElement, OutputStream out) throws IOException {
      Element element = toDom4jElement(domElement);
      
      write(element, out);
   }
   
   /**
    * Nothing here closes out; the caller keeps ownership of the stream.
    */
   public static void write(org.dom4j.Document document, OutputStream out) throws IOException {
      OutputFormat format = OutputFormat.createPrettyPrint();
      XMLWriter writer = new XMLWriter(out, format);
      
      writer.write(document);
   }
   
   /**
    * Writes the element and its subtree only, with the same pretty-print format as the document
    * overload.
    */
   public static void write(Element element, OutputStream out) throws IOException {
      OutputFormat format = OutputFormat.createPrettyPrint();
      XMLWriter writer = new XMLWriter(out, format);
      
      writer.write(element);
   }
   
   public static String getNodeText(Element parent, String xpath, String defaultValue) {
      // Evaluates the XPath relative to the parent; only the first match is used.
      Node child = parent.selectSingleNode(xpath);
      
      // Only a missing node yields defaultValue; a matching node with empty text returns "".
      if (child == null) {
         return defaultValue;
      }
      
      return child.getText();
   }
   
   /**
    * childName is evaluated as an XPath relative to parent, like in getNodeText. Examples with
    * defaultValue 5: no match gives 5, text "abc" gives 5, text "12" gives 12.
    */
   public static int getNodeInt(Element parent, String childName, int defaultValue) {
      Node child = parent.selectSingleNode(childName);

      if (child == null) {
         return defaultValue;
      }
      
      String value = child.getText();
      // Text that StringUtil.isNullEmptyOrBlank flags falls back to the default before parsing is
      // attempted.
      if (StringUtil.isNullEmptyOrBlank(value)) {
         return defaultValue;
      }
      
      try {
         return Integer.parseInt(value);
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }
   
   /* DOMElementReader
    * 
    * Performs a DOM-to-dom4j Element transformation.  DOMReader's public
    * read method always returns a dom4j Document; this reader reads a single
    * DOM element tree and hands back the resulting root element.
    * 
    */
   private static class DOMElementReader extends DOMReader {
      public DOMElementReader() {
      }
      
      /**
       * Builds a standalone dom4j tree from one DOM element and returns its root, which belongs to
       * a new, otherwise empty document.
       */
      public Element read(org.w3c.dom.Element domElement) {
         // A node that already implements both interfaces is returned as is, without copying.
         // Changes to the result then affect the caller's node.
         if (domElement instanceof Element) {
            return (Element)domElement;
         }
         
         org.dom4j.Document document = createDocument();
         // Namespace state must be reset before readTree, so declarations from an earlier read on
         // this reader are not applied to this tree.
         clearNamespaceStack();
         // readTree attaches the converted element to the new document as its root, which is why
         // getRootElement returns it.
         readTree(domElement, document);
         
         return document.getRootElement();
      }
   }
}
