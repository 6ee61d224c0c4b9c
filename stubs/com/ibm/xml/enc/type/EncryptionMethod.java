// XML Encryption replacement (no registry serves the original library): an xenc:EncryptionMethod.
package com.ibm.xml.enc.type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes only the Algorithm attribute.
 */
public class EncryptionMethod extends Type {

    private String algorithm;

    public EncryptionMethod() {
    }

    public EncryptionMethod(Element e) {
        algorithm = e.getAttribute("Algorithm");
    }

    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }

    public Element createElement(Document doc, boolean declareNamespace) {
        Element e = Type.create(doc, Type.XENC, "EncryptionMethod", declareNamespace);
        e.setAttribute("Algorithm", algorithm);
        return e;
    }
}
