// XML Signature replacement (no registry serves the original library): DOM navigation and indentation helpers.
package com.ibm.dom.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMUtil {

    public static Element getFirstChildElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    public static Element getNextElement(Element e) {
        for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The XPath string value: the concatenated text of the element. */
    public static String getStringValue(Element e) {
        return e.getTextContent();
    }

    /** Appends a line break and depth indentation units when the configuration indents. */
    public static void addIndent(Element e, IndentConfig config, int depth) {
        if (config != null && config.isIndenting()) {
            StringBuilder sb = new StringBuilder("\n");
            for (int i = 0; i < depth * config.getUnit(); i++) {
                sb.append(' ');
            }
            e.appendChild(e.getOwnerDocument().createTextNode(sb.toString()));
        }
    }
}
