// XML Encryption replacement (no registry serves the original library): an xenc:EncryptedKey; the key's cipher value is written into the element it was read from.
package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

public class EncryptedKey extends EncryptedType {

    public EncryptedKey() {
    }

    public EncryptedKey(Element e) {
        super(e);
    }

    protected String getElementName() {
        return "EncryptedKey";
    }
}
