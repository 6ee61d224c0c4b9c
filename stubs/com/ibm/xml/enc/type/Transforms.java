// XML Encryption replacement (no registry serves the original library): the xenc:Transforms of a CipherReference.
package com.ibm.xml.enc.type;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Collects Transform children by local name alone and writes them back in order, each declaring
 * its namespace.
 */
public class Transforms extends Type {

    private final List<Transform> transforms = new ArrayList<Transform>();

    public Transforms() {
    }

    public Transforms(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Transform".equals(n.getLocalName())) {
                transforms.add(new Transform((Element) n));
            }
        }
    }

    public void addTransform(Transform t) { transforms.add(t); }
    public List<Transform> getTransforms() { return transforms; }

    public Element createElement(Document doc, boolean declareNamespace) {
        Element e = Type.create(doc, Type.XENC, "Transforms", declareNamespace);
        for (Transform t : transforms) {
            e.appendChild(t.createElement(doc, true));
        }
        return e;
    }
}
