// XML Signature replacement (no registry serves the original library): computes the digest of a single ds:Reference (e.g. of a manifest) and writes its DigestValue.
// Same-document data is canonicalized (the reference's C14N transform, else inclusive C14N) by Apache Santuario;
// other URIs are read through the entity resolver and digested as they are.
package com.ibm.xml.dsig;

import com.ibm.xml.dsig.util.AdHocIDResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Base64;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class ReferenceProcessor {

    private static String digestName(String uri) throws NoSuchAlgorithmException {
        if (uri.endsWith("#sha1")) return "SHA-1";
        if (uri.endsWith("#sha256")) return "SHA-256";
        if (uri.endsWith("#sha384")) return "SHA-384";
        if (uri.endsWith("#sha512")) return "SHA-512";
        throw new NoSuchAlgorithmException("Unsupported digest method " + uri);
    }

    static void substDigest(SignatureContext context, Element reference, int refno) throws SignatureStructureException,
            TransformException, IOException, NoSuchAlgorithmException, NoSuchProviderException {
        long start = System.currentTimeMillis();
        String uri = reference.getAttribute("URI");
        Element digestMethod = null, digestValue = null;
        String c14n = Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;
        for (Element c : KeyInfo.children(reference)) {
            if (XSignature.isDsigElement(c, "DigestMethod")) {
                digestMethod = c;
            } else if (XSignature.isDsigElement(c, "DigestValue")) {
                digestValue = c;
            } else if (XSignature.isDsigElement(c, "Transforms")) {
                for (Element t : KeyInfo.children(c)) {
                    String alg = t.getAttribute("Algorithm");
                    // Only the Algorithm of each transform is read here: the last one whose URI
                    // contains "c14n" picks the canonicalizer, and every other transform (an XPath
                    // filter or an enveloped-signature transform, for example) is skipped and does
                    // not change the digested bytes. This differs from XML Signature processing,
                    // where each transform of the reference is applied in order before the digest
                    // is taken.
                    if (alg.contains("c14n")) {
                        c14n = alg;
                    }
                }
            }
        }
        if (digestMethod == null || digestValue == null) {
            throw new SignatureStructureException("Reference " + refno + " has no DigestMethod or DigestValue");
        }
        byte[] data;
        Document doc = reference.getOwnerDocument();
        if (uri.isEmpty() || uri.startsWith("#")) {
            Node node = doc;
            if (uri.startsWith("#")) {
                IDResolver r = context.getIDResolver() != null ? context.getIDResolver() : new AdHocIDResolver(doc);
                node = r.resolveID(doc, uri.substring(1));
                if (node == null) {
                    throw new SignatureStructureException("No element with the id " + uri.substring(1));
                }
            }
            try {
                org.apache.xml.security.Init.init();
                long c = System.currentTimeMillis();
                data = Canonicalizer.getInstance(c14n).canonicalizeSubtree(node);
                XSignature.canonicalizeTime += System.currentTimeMillis() - c;
            } catch (Exception e) {
                throw new TransformException("Canonicalization of " + uri + " failed: " + e.getMessage());
            }
        } else {
            InputStream in = null;
            try {
                InputSource source = context.getEntityResolver() == null ? null : context.getEntityResolver().resolveEntity(null, uri);
                in = source == null ? null : source.getByteStream();
            } catch (org.xml.sax.SAXException e) {
                throw new IOException("Unable to resolve " + uri, e);
            }
            if (in == null) {
                throw new IOException("Unable to resolve " + uri);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            data = b.toByteArray();
        }
        byte[] digest = MessageDigest.getInstance(digestName(digestMethod.getAttribute("Algorithm"))).digest(data);
        digestValue.setTextContent(Base64.getEncoder().encodeToString(digest));
        XSignature.addDigestTime(System.currentTimeMillis() - start);
    }
}
