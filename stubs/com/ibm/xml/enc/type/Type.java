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

    static Element create(Document doc, String ns, String name, boolean declare) {
        String prefix = XENC.equals(ns) ? "xenc" : "ds";
        Element e = doc.createElementNS(ns, prefix + ":" + name);
        if (declare) {
            e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, ns);
        }
        return e;
    }
}
