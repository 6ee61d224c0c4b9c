// XML Encryption replacement (no registry serves the original library): a ds:RetrievalMethod pointing at the key (e.g. "#id" of an EncryptedKey).
package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

public class RetrievalMethod extends Type {

    private final String uri;
    private final String type;

    public RetrievalMethod(Element e) {
        uri = e.getAttribute("URI");
        type = e.getAttribute("Type");
    }

    public String getURI() { return uri; }
    public String getType() { return type; }
}
