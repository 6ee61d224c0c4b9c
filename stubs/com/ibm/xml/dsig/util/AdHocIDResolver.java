// XML Signature replacement (no registry serves the original library): finds elements by their Id, ID or id attribute in the document given at construction.
package com.ibm.xml.dsig.util;

import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.enc.util.AdHocIdResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdHocIDResolver implements IDResolver {

    private final Document document;

    public AdHocIDResolver(Document document) {
        this.document = document;
    }

    public Element resolveID(Document doc, String id) {
        return new AdHocIdResolver().resolveID(doc != null ? doc : document, id);
    }
}
