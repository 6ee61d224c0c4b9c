// XML Encryption replacement (no registry serves the original library): decrypts an xenc:EncryptedData: the key comes from the KeyInfo resolver, the cipher text from
// CipherValue or (CipherReference) from the entity resolver. Element and Content data inside a document come back as nodes, other data as a stream.
package com.ibm.xml.enc;

import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.enc.type.CipherData;
import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.type.KeyInfo;
import com.ibm.xml.enc.type.Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DecryptionContext {

    private AlgorithmFactoryExtn algorithmFactory = new AlgorithmFactoryExtn();
    private KeyInfoResolverBase keyInfoResolver;
    private EncryptedKeyRetriever encryptedKeyRetriever;
    private IDResolver idResolver;
    private EntityResolver entityResolver;
    private Element encryptedType;
    private Element keyInfo;
    private Object data;
    private String type;
    private String mimeType;

    public void setAlgorithmFactory(AlgorithmFactoryExtn factory) { this.algorithmFactory = factory; }
    public void setKeyInfoResolver(KeyInfoResolverBase resolver) { this.keyInfoResolver = resolver; }
    public void setEncryptedKeyRetriever(EncryptedKeyRetriever retriever) { this.encryptedKeyRetriever = retriever; }
    public void setIdResolver(IDResolver resolver) { this.idResolver = resolver; }
    public void setEntityResolver(EntityResolver resolver) { this.entityResolver = resolver; }

    /** The EncryptedData and the ds:KeyInfo to resolve its key from (the middle arguments are not used). */
    public void setEncryptedType(Element encryptedType, String unusedContentType, String unusedMimeType, Element keyInfo) {
        this.encryptedType = encryptedType;
        this.keyInfo = keyInfo;
    }

    public void decrypt() throws KeyInfoResolvingException, StructureException, IOException, GeneralSecurityException {
        if (encryptedType == null || keyInfoResolver == null) {
            throw new StructureException("No EncryptedData or key resolver");
        }
        EncryptedData ed = new EncryptedData(encryptedType);
        if (ed.getEncryptionMethod() == null || ed.getCipherData() == null) {
            throw new StructureException("The EncryptedData has no EncryptionMethod or CipherData");
        }
        if (encryptedKeyRetriever != null) {
            keyInfoResolver.setEncryptedKeyRetriever(encryptedKeyRetriever);
        }
        KeyInfo ki = keyInfo != null ? new KeyInfo(keyInfo) : ed.getKeyInfo();
        Key key = keyInfoResolver.resolve(ki, ed.getEncryptionMethod());
        if (key == null) {
            throw new KeyInfoResolvingException("No decryption key found");
        }
        byte[] plain = algorithmFactory.decrypt(ed.getEncryptionMethod().getAlgorithm(), key, cipherText(ed.getCipherData()));
        type = ed.getType();
        mimeType = ed.getMimeType();
        // an EncryptedData that is its document's root (a detached attachment) has no place to be
        // replaced in: its octets come back as they were encrypted
        if ((EncryptionContext.ELEMENT.equals(type) || EncryptionContext.CONTENT.equals(type))
                && encryptedType.getParentNode() instanceof Element) {
            data = parse(plain);
        } else {
            data = new ByteArrayInputStream(plain);
        }
    }

    private byte[] cipherText(CipherData cd) throws IOException, StructureException {
        if (cd.getCipherValue() != null) {
            return Base64.getMimeDecoder().decode(cd.getCipherValue().getValue());
        }
        String uri = cd.getCipherReference().getURI();
        InputStream in = null;
        try {
            if (uri.startsWith("#") && idResolver != null) {
                Element e = idResolver.resolveID(encryptedType.getOwnerDocument(), uri.substring(1));
                if (e != null) {
                    return Base64.getMimeDecoder().decode(Type.text(e).trim());
                }
            }
            InputSource source = entityResolver == null ? null : entityResolver.resolveEntity(null, uri);
            in = source == null ? null : source.getByteStream();
        } catch (SAXException e) {
            throw new IOException("Unable to resolve " + uri, e);
        }
        if (in == null) {
            throw new StructureException("Unable to resolve the CipherReference " + uri);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /** Parses the plain text as XML in the namespace context of the EncryptedData, into its document. */
    private NodeList parse(byte[] plain) throws IOException, StructureException {
        StringBuilder ns = new StringBuilder();
        for (Node n = encryptedType.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (a.getName().startsWith("xmlns") && ns.indexOf(" " + a.getName() + "=") < 0) {
                    ns.append(' ').append(a.getName()).append("=\"").append(a.getValue().replace("\"", "&quot;")).append('"');
                }
            }
        }
        String xml = "<dummy" + ns + ">" + new String(plain, StandardCharsets.UTF_8) + "</dummy>";
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document parsed = f.newDocumentBuilder().parse(new InputSource(new java.io.StringReader(xml)));
            Document owner = encryptedType.getOwnerDocument();
            final List<Node> nodes = new ArrayList<Node>();
            for (Node n = parsed.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                nodes.add(owner.importNode(n, true));
            }
            return new NodeList() {
                public Node item(int i) { return i < nodes.size() ? nodes.get(i) : null; }
                public int getLength() { return nodes.size(); }
            };
        } catch (ParserConfigurationException | SAXException e) {
            throw new StructureException("The decrypted data is no XML: " + e.getMessage());
        }
    }

    public Object getData() { return data; }
    public String getType() { return type; }
    public String getMimeType() { return mimeType; }

    /** Puts the decrypted nodes in the place of the EncryptedData. */
    public void replace() throws StructureException {
        if (!(data instanceof NodeList)) {
            throw new StructureException("Only XML data can replace the EncryptedData");
        }
        NodeList nodes = (NodeList) data;
        Node parent = encryptedType.getParentNode();
        for (int i = 0; i < nodes.getLength(); i++) {
            parent.insertBefore(nodes.item(i), encryptedType);
        }
        parent.removeChild(encryptedType);
    }
}
