// XML Encryption replacement (no registry serves the original library): an xenc:CipherReference: the cipher text is stored at the URI (e.g. an attachment "cid:").
package com.ibm.xml.enc.type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CipherReference extends Type {

    private String uri;
    private Transforms transforms;

    public CipherReference() {
    }

    public CipherReference(Element e) {
        uri = e.getAttribute("URI");
        Element t = Type.child(e, Type.XENC, "Transforms");
        transforms = t == null ? null : new Transforms(t);
    }

    public String getURI() { return uri; }
    public void setURI(String uri) { this.uri = uri; }
    public Transforms getTransforms() { return transforms; }
    public void setTransforms(Transforms transforms) { this.transforms = transforms; }

    public Element createElement(Document doc, boolean declareNamespace) {
        Element e = Type.create(doc, Type.XENC, "CipherReference", declareNamespace);
        e.setAttribute("URI", uri);
        if (transforms != null) {
            e.appendChild(transforms.createElement(doc, false));
        }
        return e;
    }
}
