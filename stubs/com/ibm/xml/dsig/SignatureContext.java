// XML Signature replacement (no registry serves the original library): signs a ds:Signature template and checks signatures, handed on to the JDK's XML Digital
// Signature API (javax.xml.crypto.dsig). "#id" references are found with the ID resolver, other URIs (e.g. "cid:"
// attachments) with the entity resolver.
package com.ibm.xml.dsig;

import com.ibm.xml.dsig.util.AdHocIDResolver;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SignatureContext {

    protected Element signature;
    protected Element owner;
    private IDResolver idResolver;
    private com.ibm.xml.enc.AlgorithmFactoryExtn algorithmFactory;
    private EntityResolver entityResolver;

    public void setIDResolver(IDResolver idResolver) { this.idResolver = idResolver; }
    public IDResolver getIDResolver() { return idResolver; }
    public void setEntityResolver(EntityResolver entityResolver) { this.entityResolver = entityResolver; }
    public EntityResolver getEntityResolver() { return entityResolver; }
    public Element getOwnerElement() { return owner; }
    public void setAlgorithmFactory(com.ibm.xml.enc.AlgorithmFactoryExtn factory) { this.algorithmFactory = factory; }

    /** Fills in the digests of the references below the owner element (see DigestContext). */
    protected Element digest(SignatureContext context) throws SignatureStructureException, TransformException, IOException,
            NoSuchAlgorithmException, NoSuchProviderException {
        int i = 0;
        for (Element r : KeyInfo.children(context.getOwnerElement())) {
            if (XSignature.isDsigElement(r, "Reference")) {
                ReferenceProcessor.substDigest(context, r, i++);
            }
        }
        return context.getOwnerElement();
    }

    private static Element child(Element e, String name) throws SignatureStructureException {
        for (Element c : KeyInfo.children(e)) {
            if (XSignature.isDsigElement(c, name)) {
                return c;
            }
        }
        throw new SignatureStructureException("No ds:" + name + " in ds:" + e.getLocalName());
    }

    private static javax.xml.crypto.dsig.Transform transform(XMLSignatureFactory fac, Element t) throws Exception {
        String alg = t.getAttribute("Algorithm");
        if (Reference.XPATH.equals(alg)) {
            Element xpath = child(t, "XPath");
            Map<String, String> ns = new HashMap<String, String>();
            for (Node n = xpath; n instanceof Element; n = n.getParentNode()) {
                NamedNodeMap attrs = n.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    Attr a = (Attr) attrs.item(i);
                    if (a.getName().startsWith("xmlns:") && !ns.containsKey(a.getLocalName())) {
                        ns.put(a.getLocalName(), a.getValue());
                    }
                }
            }
            return fac.newTransform(alg, new XPathFilterParameterSpec(xpath.getTextContent(), ns));
        }
        for (Element c : KeyInfo.children(t)) {
            if ("InclusiveNamespaces".equals(c.getLocalName())) {
                List<String> prefixes = new ArrayList<String>();
                for (String p : c.getAttribute("PrefixList").trim().split("\\s+")) {
                    if (!p.isEmpty()) {
                        prefixes.add(p);
                    }
                }
                return fac.newTransform(alg, new ExcC14NParameterSpec(prefixes));
            }
        }
        return fac.newTransform(alg, (TransformParameterSpec) null);
    }

    /** Marks the ID attributes of the referenced elements and resolves other URIs through the entity resolver. */
    private void prepare(DOMCryptoContext ctx, Element signedInfo, Document doc) throws SignatureStructureException {
        IDResolver resolver = idResolver != null ? idResolver : new AdHocIDResolver(doc);
        for (Element r : KeyInfo.children(signedInfo)) {
            String uri = r.getAttribute("URI");
            if (!XSignature.isDsigElement(r, "Reference") || !uri.startsWith("#")) {
                continue;
            }
            String id = uri.substring(1);
            Element target = resolver.resolveID(doc, id);
            if (target == null) {
                throw new SignatureStructureException("No element with the id " + id);
            }
            NamedNodeMap attrs = target.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (id.equals(a.getValue())) {
                    if (a.getNamespaceURI() == null) {
                        target.setIdAttribute(a.getName(), true);
                    } else {
                        ctx.setIdAttributeNS(target, a.getNamespaceURI(), a.getLocalName());
                    }
                    break;
                }
            }
        }
        final URIDereferencer standard = XMLSignatureFactory.getInstance("DOM").getURIDereferencer();
        ctx.setURIDereferencer(new URIDereferencer() {
            public Data dereference(URIReference ref, XMLCryptoContext c) throws URIReferenceException {
                String uri = ref.getURI();
                if (uri == null || uri.isEmpty() || uri.startsWith("#") || entityResolver == null) {
                    return standard.dereference(ref, c);
                }
                try {
                    InputSource source = entityResolver.resolveEntity(null, uri);
                    if (source == null || source.getByteStream() == null) {
                        return standard.dereference(ref, c);
                    }
                    return new OctetStreamData(source.getByteStream(), uri, null);
                } catch (Exception e) {
                    throw new URIReferenceException("Unable to resolve " + uri, e);
                }
            }
        });
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
    }

    /** Computes the digests and the signature value of the template, which stays in place. */
    public void sign(Element template, Key key) throws XSignatureException {
        long start = System.currentTimeMillis();
        signature = template;
        try {
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            Element si = child(template, "SignedInfo");
            List<javax.xml.crypto.dsig.Reference> refs = new ArrayList<javax.xml.crypto.dsig.Reference>();
            for (Element r : KeyInfo.children(si)) {
                if (!XSignature.isDsigElement(r, "Reference")) {
                    continue;
                }
                List<javax.xml.crypto.dsig.Transform> ts = new ArrayList<javax.xml.crypto.dsig.Transform>();
                for (Element t : KeyInfo.children(r)) {
                    if (XSignature.isDsigElement(t, "Transforms")) {
                        for (Element tr : KeyInfo.children(t)) {
                            ts.add(transform(fac, tr));
                        }
                    }
                }
                refs.add(fac.newReference(r.hasAttribute("URI") ? r.getAttribute("URI") : null,
                    fac.newDigestMethod(child(r, "DigestMethod").getAttribute("Algorithm"), null), ts,
                    r.hasAttribute("Type") ? r.getAttribute("Type") : null, r.hasAttribute("Id") ? r.getAttribute("Id") : null));
            }
            XMLSignature xs = fac.newXMLSignature(fac.newSignedInfo(
                fac.newCanonicalizationMethod(child(si, "CanonicalizationMethod").getAttribute("Algorithm"), (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(child(si, "SignatureMethod").getAttribute("Algorithm"), null), refs), null);
            Node parent = template.getParentNode();
            if (parent == null) {
                throw new SignatureStructureException("The signature template is not in a document");
            }
            Node next = template.getNextSibling();
            parent.removeChild(template);
            DOMSignContext ctx = next == null ? new DOMSignContext(key, parent) : new DOMSignContext(key, parent, next);
            ctx.setDefaultNamespacePrefix(template.getPrefix() == null ? "" : template.getPrefix());
            try {
                prepare(ctx, si, template.getOwnerDocument());
                xs.sign(ctx);
            } finally {
                Node generated = next == null ? parent.getLastChild() : next.getPreviousSibling();
                if (generated instanceof Element && XSignature.isDsigElement((Element) generated, "Signature")) {
                    Element g = (Element) generated;
                    template.replaceChild(child(g, "SignedInfo"), si);
                    child(template, "SignatureValue").setTextContent(child(g, "SignatureValue").getTextContent());
                    parent.replaceChild(template, g);
                } else {
                    parent.insertBefore(template, next);
                }
            }
        } catch (XSignatureException e) {
            throw e;
        } catch (Exception e) {
            throw new XSignatureException(e);
        } finally {
            XSignature.signTime += System.currentTimeMillis() - start;
        }
    }

    /** Checks the signature; a signature that can't be read or resolved is reported as invalid. */
    public Validity verify(Element signatureElement, PublicKey key) {
        signature = signatureElement;
        try {
            DOMValidateContext ctx = new DOMValidateContext(key, signatureElement);
            prepare(ctx, child(signatureElement, "SignedInfo"), signatureElement.getOwnerDocument());
            ctx.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
            XMLSignature xs = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            boolean valueOk = xs.getSignatureValue().validate(ctx);
            Validity v = new Validity(valueOk, valueOk ? "Valid" : "The signature value does not match the SignedInfo");
            for (Object o : xs.getSignedInfo().getReferences()) {
                javax.xml.crypto.dsig.Reference r = (javax.xml.crypto.dsig.Reference) o;
                boolean ok = r.validate(ctx);
                v.addReference(r.getURI(), r.getType(), ok, ok ? "Valid" : "The digest value does not match");
            }
            return v;
        } catch (Exception e) {
            return new Validity(false, "The signature could not be checked: " + e);
        }
    }
}
