// XML Signature replacement (no registry serves the original library): a ds:KeyInfo: key names, key value and X509Data (certificates, issuer/serial, subject names,
// subject key identifiers), read from and written to DOM.
package com.ibm.xml.dsig;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KeyInfo {

    private static final String DS = XSignature.XMLDSIG_NAMESPACE;

    /** A ds:X509Data. */
    public static class X509Data {
        private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        private final List<String> issuerNames = new ArrayList<String>();
        private final List<BigInteger> serialNumbers = new ArrayList<BigInteger>();
        private final List<String> subjectNames = new ArrayList<String>();
        private final List<byte[]> skis = new ArrayList<byte[]>();

        public void setCertificate(X509Certificate cert) {
            certificates.clear();
            certificates.add(cert);
        }

        /** Adds the certificate's issuer and serial number, subject name and subject key identifier as asked. */
        public void setParameters(X509Certificate cert, boolean issuerSerial, boolean subjectName, boolean ski) {
            if (issuerSerial) {
                issuerNames.add(cert.getIssuerX500Principal().getName());
                serialNumbers.add(cert.getSerialNumber());
            }
            if (subjectName) {
                subjectNames.add(cert.getSubjectX500Principal().getName());
            }
            byte[] ext = cert.getExtensionValue("2.5.29.14");
            if (ski && ext != null && ext.length > 4) {
                skis.add(java.util.Arrays.copyOfRange(ext, 4, ext.length));
            }
        }

        public X509Certificate[] getCertificates() {
            return certificates.isEmpty() ? null : certificates.toArray(new X509Certificate[0]);
        }

        public String[] getIssuerNames() { return issuerNames.toArray(new String[0]); }
        public BigInteger[] getSerialNumbers() { return serialNumbers.toArray(new BigInteger[0]); }
        public String[] getSubjectNames() { return subjectNames.toArray(new String[0]); }
        public byte[][] getSKIs() { return skis.toArray(new byte[0][]); }

        Element createElement(Document doc, String prefix) throws GeneralSecurityException {
            Element x = ds(doc, prefix, "X509Data");
            for (int i = 0; i < issuerNames.size(); i++) {
                Element is = (Element) x.appendChild(ds(doc, prefix, "X509IssuerSerial"));
                is.appendChild(ds(doc, prefix, "X509IssuerName")).setTextContent(issuerNames.get(i));
                is.appendChild(ds(doc, prefix, "X509SerialNumber")).setTextContent(serialNumbers.get(i).toString());
            }
            for (byte[] s : skis) {
                x.appendChild(ds(doc, prefix, "X509SKI")).setTextContent(Base64.getEncoder().encodeToString(s));
            }
            for (String s : subjectNames) {
                x.appendChild(ds(doc, prefix, "X509SubjectName")).setTextContent(s);
            }
            for (X509Certificate c : certificates) {
                x.appendChild(ds(doc, prefix, "X509Certificate")).setTextContent(Base64.getEncoder().encodeToString(c.getEncoded()));
            }
            return x;
        }

        static X509Data parse(Element e) throws GeneralSecurityException {
            X509Data d = new X509Data();
            for (Element c : children(e)) {
                String n = c.getLocalName();
                if ("X509Certificate".equals(n)) {
                    d.certificates.add((X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(c.getTextContent().trim()))));
                } else if ("X509IssuerSerial".equals(n)) {
                    for (Element p : children(c)) {
                        if ("X509IssuerName".equals(p.getLocalName())) {
                            d.issuerNames.add(p.getTextContent().trim());
                        } else if ("X509SerialNumber".equals(p.getLocalName())) {
                            d.serialNumbers.add(new BigInteger(p.getTextContent().trim()));
                        }
                    }
                } else if ("X509SubjectName".equals(n)) {
                    d.subjectNames.add(c.getTextContent().trim());
                } else if ("X509SKI".equals(n)) {
                    d.skis.add(Base64.getMimeDecoder().decode(c.getTextContent().trim()));
                }
            }
            return d;
        }
    }

    private Element element;
    private final List<String> keyNames = new ArrayList<String>();
    private X509Data[] x509Data;
    private PublicKey keyValue;
    private Element[] unknownChildren;

    public KeyInfo() {
    }

    public KeyInfo(Element e) throws XSignatureException {
        element = e;
        List<X509Data> data = new ArrayList<X509Data>();
        List<Element> unknown = new ArrayList<Element>();
        try {
            for (Element c : children(e)) {
                String n = c.getLocalName();
                if (DS.equals(c.getNamespaceURI()) && "X509Data".equals(n)) {
                    data.add(X509Data.parse(c));
                } else if (DS.equals(c.getNamespaceURI()) && "KeyName".equals(n)) {
                    keyNames.add(c.getTextContent().trim());
                } else if (!(DS.equals(c.getNamespaceURI()) && "KeyValue".equals(n))) {
                    unknown.add(c);
                }
            }
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new XSignatureException("Invalid KeyInfo: " + ex.getMessage());
        }
        x509Data = data.isEmpty() ? null : data.toArray(new X509Data[0]);
        unknownChildren = unknown.toArray(new Element[0]);
    }

    static Element ds(Document doc, String prefix, String name) {
        return TemplateGenerator.ds(doc, prefix, name);
    }

    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                l.add((Element) n);
            }
        }
        return l;
    }

    /** The ds:KeyInfo child of a signature, or null. */
    public static Element searchForKeyInfo(Element signature) {
        for (Element c : children(signature)) {
            if (XSignature.isDsigElement(c, "KeyInfo")) {
                return c;
            }
        }
        return null;
    }

    public Element getKeyInfo() { return element; }
    public String[] getKeyNames() { return keyNames.toArray(new String[0]); }
    public X509Data[] getX509Data() { return x509Data; }
    public void setX509Data(X509Data[] data) { this.x509Data = data; }
    public void setKeyValue(PublicKey key) { this.keyValue = key; }
    public void setUnknownChildren(Element[] children) { this.unknownChildren = children; }

    public Element getKeyInfoElement(Document doc) {
        try {
            return create(doc, null);
        } catch (XSignatureException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Adds this KeyInfo to the signature, after its SignatureValue. */
    public void insertTo(Element signature, String prefix) throws XSignatureException {
        Element ki = create(signature.getOwnerDocument(), prefix);
        Element value = null;
        for (Element c : children(signature)) {
            if (XSignature.isDsigElement(c, "SignatureValue")) {
                value = c;
            }
        }
        signature.insertBefore(ki, value == null ? null : value.getNextSibling());
    }

    private static String unsigned(BigInteger b) {
        byte[] a = b.toByteArray();
        if (a.length > 1 && a[0] == 0) {
            a = java.util.Arrays.copyOfRange(a, 1, a.length);
        }
        return Base64.getEncoder().encodeToString(a);
    }

    private Element create(Document doc, String prefix) throws XSignatureException {
        Element ki = ds(doc, prefix, "KeyInfo");
        for (String n : keyNames) {
            ki.appendChild(ds(doc, prefix, "KeyName")).setTextContent(n);
        }
        if (keyValue instanceof RSAPublicKey || keyValue instanceof DSAPublicKey) {
            Element kv = (Element) ki.appendChild(ds(doc, prefix, "KeyValue"));
            if (keyValue instanceof RSAPublicKey) {
                RSAPublicKey k = (RSAPublicKey) keyValue;
                Element r = (Element) kv.appendChild(ds(doc, prefix, "RSAKeyValue"));
                r.appendChild(ds(doc, prefix, "Modulus")).setTextContent(unsigned(k.getModulus()));
                r.appendChild(ds(doc, prefix, "Exponent")).setTextContent(unsigned(k.getPublicExponent()));
            } else {
                DSAPublicKey k = (DSAPublicKey) keyValue;
                Element d = (Element) kv.appendChild(ds(doc, prefix, "DSAKeyValue"));
                d.appendChild(ds(doc, prefix, "P")).setTextContent(unsigned(k.getParams().getP()));
                d.appendChild(ds(doc, prefix, "Q")).setTextContent(unsigned(k.getParams().getQ()));
                d.appendChild(ds(doc, prefix, "G")).setTextContent(unsigned(k.getParams().getG()));
                d.appendChild(ds(doc, prefix, "Y")).setTextContent(unsigned(k.getY()));
            }
        }
        try {
            if (x509Data != null) {
                for (X509Data x : x509Data) {
                    ki.appendChild(x.createElement(doc, prefix));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new XSignatureException(e);
        }
        if (unknownChildren != null) {
            for (Element u : unknownChildren) {
                ki.appendChild(u.getOwnerDocument() == doc ? u : doc.importNode(u, true));
            }
        }
        return ki;
    }
}
