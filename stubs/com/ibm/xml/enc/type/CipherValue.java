// XML Encryption replacement (no registry serves the original library): an xenc:CipherValue (base64 text).
package com.ibm.xml.enc.type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CipherValue extends Type {

    private String value = "";

    public CipherValue() {
    }

    public CipherValue(Element e) {
        value = text(e).trim();
    }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public Element createElement(Document doc, boolean declareNamespace) {
        Element e = Type.create(doc, Type.XENC, "CipherValue", declareNamespace);
        setText(e, value);
        return e;
    }
}
