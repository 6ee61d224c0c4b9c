// XML Encryption replacement (no registry serves the original library): finds the element whose Id, ID or id attribute (any namespace, e.g. wsu:Id) has the value.
package com.ibm.xml.enc.util;

import com.ibm.xml.dsig.IDResolver;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AdHocIdResolver implements IDResolver {

    public Element resolveID(Document document, String id) {
        return find(document.getDocumentElement(), id);
    }

    static Element find(Element e, String id) {
        if (e == null) {
            return null;
        }
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
            if (("Id".equals(name) || "ID".equals(name) || "id".equals(name)) && id.equals(a.getValue())) {
                return e;
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element found = find((Element) n, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
