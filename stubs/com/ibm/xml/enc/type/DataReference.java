// XML Encryption replacement (no registry serves the original library): an xenc:DataReference.
package com.ibm.xml.enc.type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes only the URI attribute.
 */
public class DataReference extends Type {

    private String uri;

    public DataReference() {
    }

    public DataReference(Element e) {
        uri = e.getAttribute("URI");
    }

    public String getURI() { return uri; }
    public void setURI(String uri) { this.uri = uri; }

    public Element createElement(Document doc, boolean declareNamespace) {
        Element e = Type.create(doc, Type.XENC, "DataReference", declareNamespace);
        e.setAttribute("URI", uri);
        return e;
    }
}
