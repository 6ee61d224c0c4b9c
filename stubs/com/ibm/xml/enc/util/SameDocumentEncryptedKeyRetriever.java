// XML Encryption replacement (no registry serves the original library): finds EncryptedKey elements by "#Id" in the same document.
package com.ibm.xml.enc.util;

import com.ibm.xml.enc.EncryptedKeyRetriever;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SameDocumentEncryptedKeyRetriever implements EncryptedKeyRetriever {

    private final Document document;

    public SameDocumentEncryptedKeyRetriever(Document document) {
        this.document = document;
    }

    public Element getEncryptedKey(String uri) {
        if (uri == null || !uri.startsWith("#")) {
            return null;
        }
        Element e = new AdHocIdResolver().resolveID(document, uri.substring(1));
        return e != null && "EncryptedKey".equals(e.getLocalName()) ? e : null;
    }
}
