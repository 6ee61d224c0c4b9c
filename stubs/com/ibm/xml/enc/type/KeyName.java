// XML Encryption replacement (no registry serves the original library): a ds:KeyName.
package com.ibm.xml.enc.type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps the element's trimmed text as the name.
 */
public class KeyName extends Type {

    private String name;

    public KeyName() {
    }

    public KeyName(Element e) {
        name = text(e).trim();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Element createElement(Document doc, boolean declareNamespace) {
        Element e = Type.create(doc, Type.DS, "KeyName", declareNamespace);
        setText(e, name);
        return e;
    }
}
