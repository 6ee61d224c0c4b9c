// XML Encryption replacement (no registry serves the original library): an xenc:EncryptedData.
package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

public class EncryptedData extends EncryptedType {

    public EncryptedData() {
    }

    public EncryptedData(Element e) {
        super(e);
    }

    protected String getElementName() {
        return "EncryptedData";
    }
}
