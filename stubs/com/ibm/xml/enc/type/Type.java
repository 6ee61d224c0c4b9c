// XML Encryption replacement (no registry serves the original library): the base of the XML Encryption types, with the
// namespace and DOM helpers they share.
package com.ibm.xml.enc.type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Type {

    public static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    public static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** The first child element with the namespace and local name. */
    public static Element child(Element parent, String ns, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The element's text, read from its text children: Axis 1's elements have no getTextContent. */
    public static String text(Element e) {
        StringBuilder b = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                b.append(n.getNodeValue());
            }
        }
        return b.toString();
    }

    /** Makes the text the element's only child: Axis 1's elements have no setTextContent. */
    public static void setText(Element e, String text) {
        while (e.getFirstChild() != null) {
            e.removeChild(e.getFirstChild());
        }
        e.appendChild(e.getOwnerDocument().createTextNode(text));
    }

    static Element create(Document doc, String ns, String name, boolean declare) {
        String prefix = XENC.equals(ns) ? "xenc" : "ds";
        Element e = doc.createElementNS(ns, prefix + ":" + name);
        if (declare) {
            e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, ns);
        }
        return e;
    }
}
