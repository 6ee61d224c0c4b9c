// XML Encryption replacement (no registry serves the original library): the common part of EncryptedData and EncryptedKey (Id, Type,
// MimeType, EncryptionMethod, ds:KeyInfo, CipherData), read from and written to DOM elements.
package com.ibm.xml.enc.type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the three attributes and the first EncryptionMethod, KeyInfo and CipherData children into
 * fields, keeping the source element. createElement writes back only the non-null parts, and only
 * KeyInfo declares its namespace.
 */
public abstract class EncryptedType extends Type {

    private String id;
    private String type;
    private String mimeType;
    private EncryptionMethod encryptionMethod;
    private KeyInfo keyInfo;
    private CipherData cipherData;
    protected Element element;

    protected EncryptedType() {
    }

    protected EncryptedType(Element e) {
        element = e;
        id = attr(e, "Id");
        type = attr(e, "Type");
        mimeType = attr(e, "MimeType");
        Element m = child(e, XENC, "EncryptionMethod");
        encryptionMethod = m == null ? null : new EncryptionMethod(m);
        Element k = child(e, DS, "KeyInfo");
        keyInfo = k == null ? null : new KeyInfo(k);
        Element c = child(e, XENC, "CipherData");
        cipherData = c == null ? null : new CipherData(c);
    }

    protected abstract String getElementName();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public EncryptionMethod getEncryptionMethod() { return encryptionMethod; }
    public void setEncryptionMethod(EncryptionMethod encryptionMethod) { this.encryptionMethod = encryptionMethod; }
    public KeyInfo getKeyInfo() { return keyInfo; }
    public void setKeyInfo(KeyInfo keyInfo) { this.keyInfo = keyInfo; }
    public CipherData getCipherData() { return cipherData; }
    public void setCipherData(CipherData cipherData) { this.cipherData = cipherData; }

    /** The element this object was read from, or null. */
    public Element getElement() {
        return element;
    }

    public Element createElement(Document doc, boolean declareNamespace) throws com.ibm.xml.enc.StructureException {
        Element e = create(doc, XENC, getElementName(), declareNamespace);
        if (id != null) e.setAttribute("Id", id);
        if (type != null) e.setAttribute("Type", type);
        if (mimeType != null) e.setAttribute("MimeType", mimeType);
        if (encryptionMethod != null) e.appendChild(encryptionMethod.createElement(doc, false));
        if (keyInfo != null) e.appendChild(keyInfo.createElement(doc, true));
        if (cipherData != null) e.appendChild(cipherData.createElement(doc, false));
        return e;
    }
}
