// XML Encryption replacement (no registry serves the original library): a ds:Transform of a CipherReference.
package com.ibm.xml.enc.type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Transform extends Type {

    private String algorithm;

    public Transform() {
    }

    public Transform(Element e) {
        algorithm = e.getAttribute("Algorithm");
    }

    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }

    public Element createElement(Document doc, boolean declareNamespace) {
        Element e = Type.create(doc, Type.DS, "Transform", declareNamespace);
        e.setAttribute("Algorithm", algorithm);
        return e;
    }
}
