// XML Encryption replacement (no registry serves the original library): a ds:KeyInfo of encrypted data: its key ids are EncryptedKey, KeyName, RetrievalMethod
// objects, or other elements (e.g. a wsse:SecurityTokenReference).
package com.ibm.xml.enc.type;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sorts child elements into EncryptedKey, KeyName and RetrievalMethod objects by namespace and
 * local name, and keeps other elements as they are. createElement skips RetrievalMethod entries
 * and imports the kept elements into the target document.
 */
public class KeyInfo extends Type {

    private final List<Object> keyIds = new ArrayList<Object>();

    public KeyInfo() {
    }

    public KeyInfo(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element) n;
            String name = c.getLocalName();
            if ("EncryptedKey".equals(name) && Type.XENC.equals(c.getNamespaceURI())) {
                keyIds.add(new EncryptedKey(c));
            } else if ("KeyName".equals(name) && Type.DS.equals(c.getNamespaceURI())) {
                keyIds.add(new KeyName(c));
            } else if ("RetrievalMethod".equals(name) && Type.DS.equals(c.getNamespaceURI())) {
                keyIds.add(new RetrievalMethod(c));
            } else {
                keyIds.add(c);
            }
        }
    }

    public void addEncryptedKey(EncryptedKey k) { keyIds.add(k); }
    public void addKeyName(KeyName k) { keyIds.add(k); }
    public void addKeyId(Element k) { keyIds.add(k); }
    public List<Object> getKeyIds() { return keyIds; }

    public Element createElement(Document doc, boolean declareNamespace) {
        Element e = Type.create(doc, Type.DS, "KeyInfo", declareNamespace);
        for (Object o : keyIds) {
            if (o instanceof EncryptedKey) {
                try {
                    e.appendChild(((EncryptedKey) o).createElement(doc, true));
                } catch (com.ibm.xml.enc.StructureException ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
            } else if (o instanceof KeyName) {
                e.appendChild(((KeyName) o).createElement(doc, false));
            } else if (o instanceof Element) {
                e.appendChild(doc.importNode((Element) o, true));
            }
        }
        return e;
    }
}
