// XML Encryption replacement (no registry serves the original library): encrypts an element, its content or a stream into an xenc:EncryptedData template. The key
// comes from the KeyInfo resolver; the cipher text goes into CipherValue, or to the output stream for a CipherReference.
package com.ibm.xml.enc;

import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.type.KeyInfo;
import com.ibm.xml.enc.type.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EncryptionContext {

    static final String ELEMENT = Type.XENC + "Element";
    static final String CONTENT = Type.XENC + "Content";

    private AlgorithmFactoryExtn algorithmFactory = new AlgorithmFactoryExtn();
    private KeyInfoResolverBase keyInfoResolver;
    private Element dataElement;
    private InputStream dataStream;
    private OutputStream outputStream;
    private Element encryptedType;
    private Element keyInfo;

    public void setAlgorithmFactory(AlgorithmFactoryExtn factory) { this.algorithmFactory = factory; }
    public void setKeyInfoResolver(KeyInfoResolverBase resolver) { this.keyInfoResolver = resolver; }
    public void setData(Element data) { this.dataElement = data; this.dataStream = null; }
    public void setData(InputStream data) { this.dataStream = data; this.dataElement = null; }
    public void setOutputStream(OutputStream out) { this.outputStream = out; }

    /** The EncryptedData template and the ds:KeyInfo to put in it (the middle arguments are not used). */
    public void setEncryptedType(Element encryptedType, String unusedContentType, String unusedMimeType, Element keyInfo) {
        this.encryptedType = encryptedType;
        this.keyInfo = keyInfo;
    }

    public Element getEncryptedTypeAsElement() {
        return encryptedType;
    }

    public void encrypt() throws KeyInfoResolvingException, StructureException, IOException, GeneralSecurityException {
        if (encryptedType == null || keyInfoResolver == null) {
            throw new StructureException("No EncryptedData template or key resolver");
        }
        EncryptedData ed = new EncryptedData(encryptedType);
        if (ed.getEncryptionMethod() == null) {
            throw new StructureException("The EncryptedData has no EncryptionMethod");
        }
        KeyInfo ki = keyInfo != null ? new KeyInfo(keyInfo) : ed.getKeyInfo();
        Key key = keyInfoResolver.resolve(ki, ed.getEncryptionMethod());
        if (key == null) {
            throw new KeyInfoResolvingException("No encryption key found");
        }
        byte[] plain;
        if (dataElement != null) {
            plain = serialize(dataElement, CONTENT.equals(ed.getType()));
        } else if (dataStream != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = dataStream.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            plain = b.toByteArray();
        } else {
            throw new StructureException("No data to encrypt");
        }
        byte[] cipher = algorithmFactory.encrypt(ed.getEncryptionMethod().getAlgorithm(), key, plain);
        if (keyInfo != null && keyInfo.getParentNode() != encryptedType) {
            // a KeyInfo that stands elsewhere (an EncryptedKey's, shared by all the data it encrypts) stays there
            Node ki2 = keyInfo.getOwnerDocument() != encryptedType.getOwnerDocument()
                ? encryptedType.getOwnerDocument().importNode(keyInfo, true)
                : keyInfo.getParentNode() == null ? keyInfo : keyInfo.cloneNode(true);
            Element cd = Type.child(encryptedType, Type.XENC, "CipherData");
            encryptedType.insertBefore(ki2, cd);
        }
        Element cd = Type.child(encryptedType, Type.XENC, "CipherData");
        if (cd == null) {
            cd = (Element) encryptedType.appendChild(encryptedType.getOwnerDocument().createElementNS(Type.XENC, "xenc:CipherData"));
        }
        if (Type.child(cd, Type.XENC, "CipherReference") != null) {
            if (outputStream == null) {
                throw new StructureException("A CipherReference needs an output stream for the cipher text");
            }
            outputStream.write(cipher);
            outputStream.flush();
        } else {
            Element cv = Type.child(cd, Type.XENC, "CipherValue");
            if (cv == null) {
                cv = (Element) cd.appendChild(encryptedType.getOwnerDocument().createElementNS(Type.XENC, "xenc:CipherValue"));
            }
            Type.setText(cv, Base64.getEncoder().encodeToString(cipher));
        }
    }

    /** Puts the EncryptedData in the place of the encrypted element (or of its content). */
    public void replace() throws StructureException {
        if (dataElement == null) {
            throw new StructureException("Only element data can be replaced");
        }
        Node enc = encryptedType.getOwnerDocument() == dataElement.getOwnerDocument() ? encryptedType
            : dataElement.getOwnerDocument().importNode(encryptedType, true);
        if (CONTENT.equals(encryptedType.getAttribute("Type"))) {
            while (dataElement.getFirstChild() != null) {
                dataElement.removeChild(dataElement.getFirstChild());
            }
            dataElement.appendChild(enc);
        } else {
            dataElement.getParentNode().replaceChild(enc, dataElement);
        }
    }

    /** The element, or only its content (a DOM element may itself be the NodeList of its children). */
    static byte[] serialize(Node element, boolean content) throws IOException {
        try {
            Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!content) {
                t.transform(new DOMSource(element), new StreamResult(out));
            } else {
                for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                    t.transform(new DOMSource(n), new StreamResult(out));
                }
            }
            return out.toByteArray();
        } catch (TransformerException e) {
            throw new IOException("Unable to serialize the data to encrypt", e);
        }
    }
}
