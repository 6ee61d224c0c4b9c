// XML Encryption replacement (no registry serves the original library): an xenc:CipherData holding a CipherValue or a CipherReference.
package com.ibm.xml.enc.type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CipherData extends Type {

    private CipherValue cipherValue;
    private CipherReference cipherReference;
    private Element element;

    public CipherData() {
    }

    public CipherData(Element e) {
        element = e;
        Element v = Type.child(e, Type.XENC, "CipherValue");
        Element r = Type.child(e, Type.XENC, "CipherReference");
        cipherValue = v == null ? null : new CipherValue(v);
        cipherReference = r == null ? null : new CipherReference(r);
    }

    public void setCipherValue(CipherValue v) { cipherValue = v; cipherReference = null; }
    public CipherValue getCipherValue() { return cipherValue; }
    public void setCipherReference(CipherReference r) { cipherReference = r; cipherValue = null; }
    public CipherReference getCipherReference() { return cipherReference; }

    /** The CipherValue or the CipherReference. */
    public Type getCipherData() {
        return cipherValue != null ? cipherValue : cipherReference;
    }

    /** The element this was read from, or null. */
    public Element getElement() {
        return element;
    }

    public Element createElement(Document doc, boolean declareNamespace) {
        Element e = Type.create(doc, Type.XENC, "CipherData", declareNamespace);
        if (cipherValue != null) e.appendChild(cipherValue.createElement(doc, false));
        if (cipherReference != null) e.appendChild(cipherReference.createElement(doc, false));
        return e;
    }
}
