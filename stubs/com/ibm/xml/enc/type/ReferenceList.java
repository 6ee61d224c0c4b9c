// XML Encryption replacement (no registry serves the original library): an xenc:ReferenceList of DataReferences.
package com.ibm.xml.enc.type;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Collects DataReference children by local name alone, ignores other children, and writes them
 * back in order.
 */
public class ReferenceList extends Type {

    private final List<DataReference> references = new ArrayList<DataReference>();

    public ReferenceList() {
    }

    public ReferenceList(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "DataReference".equals(n.getLocalName())) {
                references.add(new DataReference((Element) n));
            }
        }
    }

    public void addDataReference(DataReference r) { references.add(r); }
    public List<DataReference> getReferences() { return references; }

    public Element createElement(Document doc, boolean declareNamespace) {
        Element e = Type.create(doc, Type.XENC, "ReferenceList", declareNamespace);
        for (DataReference r : references) {
            e.appendChild(r.createElement(doc, false));
        }
        return e;
    }
}
