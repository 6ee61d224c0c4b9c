/*
 * Static helpers that pull elements, attributes and text out of DOM trees while containers are
 * parsed. The required variants log the problem through log4j and throw
 * MapContainerParseException, while the optional variants return null or an empty string instead.
 * Text and attribute values are trimmed before they are returned. Elements are found in one of
 * three ways: a search of all descendants by tag name, a scan of direct children only, or an XPath
 * expression evaluated against a whole document.
 */
package com.dalrolia.b2bi.mapproxy.container;

import com.dalrolia.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {
    private static final Logger logger = Logger.getLogger(Util.class);

    /**
     * @param parent
     * @param name
     * @return
     * @throws MapContainerParseException
     */
    public static Element getRequiredElement(final Element parent, final String name) throws MapContainerParseException {
        // getElementsByTagName searches every descendant of parent, not just its children, and
        // never matches parent itself, so the first match in document order is returned even if it
        // is deeply nested.
        final NodeList list = parent.getElementsByTagName(name);
        if (null == list || list.getLength() == 0) {
            final String msg = "Required element <" + name + "> not found";
            Util.logger.error(msg);
            throw new MapContainerParseException(msg);
        }
        return (Element) list.item(0);
    }

    /**
     * @param parent
     * @param name
     * @return
     * @throws MapContainerParseException
     */
    public static Element getOptionalElement(final Element parent, final String name) throws MapContainerParseException {
        final NodeList list = parent.getElementsByTagName(name);
        // Uses the same descendant search as getRequiredElement but returns null instead of
        // throwing when nothing matches.
        return null == list || list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /**
     * @param element
     * @param name
     * @return
     * @throws MapContainerParseException
     */
    public static String getRequiredAttribute(final Element element, final String name) throws MapContainerParseException {
        final String value = element.getAttribute(name);
        // DOM returns an empty string for a missing attribute, so absence and a blank value are
        // both rejected here.
        if (StringUtil.isNullEmptyOrBlank(value)) {
            final String msg = "Required attribute <" + element.getTagName() + '.' + name + "> not found or blank";
            Util.logger.error(msg);
            throw new MapContainerParseException(msg);
        }
        return value.trim();
    }

    /**
     * @param element
     * @param name
     * @return
     * @throws MapContainerParseException
     */
    public static int getRequiredAttributeAsInteger(final Element element, final String name)
            throws MapContainerParseException {
        // The value is trimmed first, so " 42 " parses to 42, while "4x" or a number outside int
        // range fails and the NumberFormatException is kept as the cause.
        final String text = Util.getRequiredAttribute(element, name);
        try {
            return Integer.parseInt(text);
        } catch (final NumberFormatException e) {
            final String msg = "Attribute <" + element.getTagName() + '.' + name + "> does not contain valid integer value: "
                    + text;
            Util.logger.error(msg, e);
            throw new MapContainerParseException(msg, e);
        }
    }

    /**
     * @param element
     * @param name
     * @return
     * @throws MapContainerParseException
     */
    public static String getOptionalAttribute(final Element element, final String name) throws MapContainerParseException {
        final String value = element.getAttribute(name);
        // A missing attribute comes back from DOM as an empty string, which stays "", and other
        // values are trimmed, so "  a " becomes "a".
        return null == value ? "" : value.trim();
    }

    /**
     * @param element
     * @return
     * @throws MapContainerParseException
     */
    public static String getRequiredText(final Element element) throws MapContainerParseException {
        // getTextContent joins the text of all descendant nodes, so text inside nested elements
        // counts as well.
        String text = element.getTextContent();
        if (null != text) {
            text = text.trim();
        }
        if (StringUtil.isNullEmptyOrBlank(text)) {
            final String msg = "Element <" + element.getNodeName() + "> does not contain any text";
            Util.logger.error(msg);
            throw new MapContainerParseException(msg);
        }
        return text;
    }

    /**
     * @param element
     * @return
     * @throws MapContainerParseException
     */
    public static String getOptionalText(final Element element) throws MapContainerParseException {
        // A null element, such as one returned by getOptionalElement, gives null instead of an
        // error.
        if (null == element) {
            return null;
        }
        final String text = element.getTextContent();
        // Blank text maps to null, not to an empty string, unlike getOptionalAttribute.
        return StringUtil.isNullEmptyOrBlank(text) ? null : text.trim();
    }

    /**
     * @param element
     * @param name
     * @return
     */
    public static List<Element> getChildElements(final Element element, final String name) {
        final List<Element> childElements = new LinkedList<Element>();
        // Only direct children are checked, and getNodeName includes any namespace prefix, so a
        // prefixed child does not match an unprefixed name; the list is empty, not null, when
        // nothing matches.
        final NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            final Node childNode = childNodes.item(i);
            if (childNode instanceof Element && name.equals(childNode.getNodeName())) {
                childElements.add((Element) childNode);
            }
        }

        return childElements;
    }

    /**
     * @param doc
     * @param xpath
     * @return
     */
    public static Element getElementByXPath(Document doc, final String xpath) throws XPathExpressionException {
        // Either argument being null gives null, which lets callers pass a configuration document
        // that was never loaded.
        if (doc == null || xpath == null) return null;

        // A new factory and a newly compiled expression are created on every call; nothing is
        // cached.
        final XPathFactory factory = XPathFactory.newInstance();
        final XPath xPath = factory.newXPath();
        XPathExpression xPathExpression = xPath.compile(xpath);
        // NODE evaluation gives the first matching node in document order, or null if none
        // matches, and the cast expects that node to be an element.
        return (Element) xPathExpression.evaluate(doc, XPathConstants.NODE);
    }
}
