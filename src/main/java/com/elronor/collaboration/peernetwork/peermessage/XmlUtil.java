package com.elronor.collaboration.peernetwork.peermessage;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.peernetwork.PeerNetworkException;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 *  XML-related utility methods, all static.
 *
 */
public class XmlUtil {

  private static final Logger logger = Logger.getLogger(XmlUtil.class.getName());

  // Namespace "http://www.elronor.com/Schemas/2005/09/ipm"
  private static final String IPM_URL = "http://www.elronor.com/Schemas/2005/09/ipm";
  /**
   * All elements created here are bound to the "ipm" prefix in this namespace.
   */
  private static final Namespace NS_IPM = Namespace.get("ipm", IPM_URL);

  // Namespace "http://www.w3.org/2001/XMLSchema-instance"
  private static final String XSI_URL = "http://www.w3.org/2001/XMLSchema-instance";
  private static final Namespace NS_XSI = Namespace.get("xsi", XSI_URL);

  private static final String SCHEMA_URL = "http://www.elronor.com/Schemas/2005/09/PeerMessage.xsd";


  /**
   *  Creates a root element, with the specified element name, in the IPM namespace, and with
   *  an XSI schema-location declared for the ipm namespace for the IPM PeerMessage schema.
   *
   *  @return the root element
   */
  public static Element createRootElement(String rootElementName) {

    // The root must be created through qName() so it sits in the same namespace that
    // schemaLocation names.
    Element rootElement = DocumentHelper.createElement(qName(rootElementName));

    // xsi:schemaLocation takes pairs of namespace URI and schema location separated by whitespace,
    // so a single space joins them here.
    String schemaLoc = IPM_URL + ' ' + SCHEMA_URL;
    rootElement.add(DocumentHelper.createAttribute(rootElement,
                    new QName("schemaLocation", NS_XSI), schemaLoc));

    return rootElement;
  }


  /**
   *  Returns a QName in the IPM namespace and with the specified String (for the local name
   *  within the namespace).
   *
   *  @return  the new QName object
   */
  public static QName qName(String name) {

    return new QName(name, NS_IPM);
  }


  /**
   *  Returns a new Element in the IPM namespace.
   *
   *  @return  the new Element object
   */
  public static Element createElement(String name) {

    return DocumentHelper.createElement(qName(name));
  }


  /**
   *  Returns a new Element in the IPM namespace, having character data contained by the second
   *  String.
   *
   *  @return  the new Element object
   */
  public static Element createElement(String name, String text) {

    Element element = DocumentHelper.createElement(qName(name));
    element.addText(text);
    return element;
  }


  /**
   *  Returns the element with the specified name beneath the specified parent element. If the
   *  element does not exist, an exception is thrown.
   *
   */
  public static Element getElement(Element parentElement, String childElementName)
      throws PeerNetworkException {

     return getElement(parentElement, childElementName, true);
  }


  /**
   *  Returns the element with the specified name beneath the specified parent element. Null is
   *  returned if the specified element does not exist and parameter 'required' is set to false.
   *
   */
  public static Element getElement(Element parentElement, String childElementName,
                                   boolean required) throws PeerNetworkException {

    if (logger.isDebugEnabled()) logger.debug("Getting element: " + parentElement.getName() + "/" +
        childElementName);

    // element() returns the first matching child only. The lookup goes by name, so the name passed
    // must match the child as it appears.
    Element childElement = parentElement.element(childElementName);
    if ((childElement == null) && required) {
      throw new PeerNetworkException("Expected element '" + childElementName +
                                     "' missing beneath element: " + parentElement.getName());
    }

    return childElement;
  }


  /**
   *  Returns the single child element of the specified parent element. If the parent element
   *  has more than one child element, an exception is thrown.
   *
   */
  public static Element getOnlyElement(Element parentElement) throws PeerNetworkException {

    // A parent with no child elements makes it.next() throw NoSuchElementException rather than
    // PeerNetworkException.
    Iterator it = parentElement.elementIterator();
    Element childElement = (Element)it.next();

    // Exactly one child element: it is returned. A second child is read only to name it in the
    // error.
    if (!it.hasNext()) return childElement;

    Element child2 = (Element)it.next();
    throw new PeerNetworkException("Element '" + parentElement + "' has at least two " +
      "subelements, '" + childElement.getName() + "' and '" + child2.getName() + "', but " +
      "it should only have one");
  }


  /**
   *  Returns the element content of the specified element. If the specified element does not
   *  have any element content, such as it being empty or containing only other elements, an
   *  exception is thrown.
   *
   */
  public static String getText(Element element) throws PeerNetworkException {

    // getText() returns only this element's own text, so an element holding nothing but child
    // elements or whitespace fails here.
    String text = element.getText();
    if (StringUtil.isNullEmptyOrBlank(text)) {
      throw new PeerNetworkException("Text missing beneath element: " + element.getName());
    }

    return text;
  }


  /**
   *  Returns the String value of the specified element's specified attribute. If the
   *  attribute does not exist on the element, an exception is thrown.
   *
   */
  public static String getAttribute(Element element, String attributeName) throws PeerNetworkException {

    return getAttribute(element, attributeName, true);
  }


  /**
   *  Returns the String value of the specified element's specified attribute. Null is
   *  returned if the attribute does not exist on the element and parameter required is
   *  set to false.
   *
   */
  public static String getAttribute(Element element, String attributeName, boolean required)
      throws PeerNetworkException {

    String value = element.attributeValue(attributeName);
    if (logger.isDebugEnabled()) {
      logger.debug("Got attribute " + element.getName() + "/@" + attributeName + "=" +
          value);
    }

    // An empty attribute value counts as present here; only a missing attribute throws.
    if (null == value && required) {
      PeerNetworkException ex =
          new PeerNetworkException("Expected attribute '" + attributeName +
            "' missing from element: " + element.getName());
      logger.error("PeerNetworkException getting attribute: " + ex);
      throw ex;
    }
    return value;
  }


  /**
   *  Returns the int value of the specified element's specified attribute. If the
   *  attribute does not exist on the element, does not have a value, or does not contain
   *  a valid integer value, an exception is thrown.
   *
   */
  public static int getAttributeAsInt(Element element, String attributeName) throws PeerNetworkException {

    // A present but empty or padded value such as "" or " 5" fails parseInt and is reported as a
    // PeerNetworkException. The NumberFormatException is not chained as the cause.
    String value = getAttribute(element, attributeName);
    int result;
    try {
      result = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new PeerNetworkException("Expected attribute '" + attributeName + "' of element '" +
                                     element.getName() + "' to contain an integer, but instead " +
                                     "it contained: " + value);
    }

    return result;
  }


  /**
   *  Returns the int value of the specified element's specified attribute. If the
   *  attribute does not exist on the element or does not have a value, the value of the
   *  third parameter is returned. If it does not contain a valid integer value, an
   *  exception is thrown.
   *
   */
  public static int getAttributeAsInt(Element element, String attributeName, int defaultValue)
                                      throws PeerNetworkException {

    String value = getAttribute(element, attributeName, false);
    // A missing, empty or all-blank value yields the default; any other value must parse, so "abc"
    // throws instead of falling back.
    if (StringUtil.isNullEmptyOrBlank(value)) return defaultValue;
    int result;
    try {
      result = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new PeerNetworkException("Expected attribute '" + attributeName + "' of element '" +
                                     element.getName() + "' to contain an integer, but instead " +
                                     "it contained: " + value);
    }

    return result;
  }


  /**
   *  Returns the long value of the specified element's specified attribute. If the
   *  attribute does not exist on the element, does not have a value, or does not contain
   *  a valid long value, an exception is thrown.
   *
   */
  public static long getAttributeAsLong(Element element, String attributeName) throws PeerNetworkException {

    String value = getAttribute(element, attributeName);
    long result;
    try {
      // Parses the full long range, for example "9000000000", which getAttributeAsInt would
      // reject.
      result = Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new PeerNetworkException("Expected attribute '" + attributeName + "' of element '" +
                                     element.getName() + "' to contain a long integer, but " +
                                     "instead it contained: " + value);
    }

    return result;
  }


  /**
   *  Returns the boolean value of the specified element's specified attribute. If the
   *  attribute does not exist on the element, does not have a value, or does not contain
   *  a valid boolean value, an exception is thrown.
   *
   */
  public static boolean getAttributeAsBool(Element element, String attributeName)
      throws PeerNetworkException {

    String value = getAttribute(element, attributeName);
    // The match is exact and case-sensitive, so "TRUE", "1" or " true" are rejected.
    if ("true".equals(value)) return true;
    if ("false".equals(value)) return false;
    throw new PeerNetworkException("Expected attribute '" + attributeName + "' of element '" +
                                   element.getName() + "' to contain 'true' or 'false', but " +
                                   "instead it contained: " + value);
  }


  /**
   *  Returns the boolean value of the specified element's specified attribute. If the
   *  attribute does not exist on the element or does not have a value, the value of the
   *  third parameter is returned. If it does not contain a valid boolean value, an
   *  exception is thrown.
   *
   */
  public static boolean getAttributeAsBool(Element element, String attributeName, boolean defaultValue)
      throws PeerNetworkException {

    String value = getAttribute(element, attributeName, false);
    // A blank value falls back to the default here, whereas the two-argument form throws on blank.
    if (StringUtil.isNullEmptyOrBlank(value)) return defaultValue;
    if ("true".equals(value)) return true;
    if ("false".equals(value)) return false;
    throw new PeerNetworkException("Expected attribute '" + attributeName + "' of element '" +
                                   element.getName() + "' to contain 'true' or 'false', but " +
                                   "instead it contained: " + value);
  }
}
