// XML Signature replacement (no registry serves the original library): builds a ds:Signature template (SignedInfo with its references, empty values) to be signed by
// SignatureContext.
package com.ibm.xml.dsig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateGenerator {

    private final Document document;
    private final String digestMethod;
    private final String canonicalizationMethod;
    private final String signatureMethod;
    private final List<Reference> references = new ArrayList<Reference>();
    private String prefix = "ds";

    public TemplateGenerator(Document document, String digestMethod, String canonicalizationMethod, String signatureMethod) {
        this.document = document;
        this.digestMethod = digestMethod;
        this.canonicalizationMethod = canonicalizationMethod;
        this.signatureMethod = signatureMethod;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Reference createReference(String uri) {
        return new Reference(uri, digestMethod);
    }

    public void addReference(Reference reference) {
        references.add(reference);
    }

    static Element ds(Document doc, String prefix, String name) {
        return doc.createElementNS(XSignature.XMLDSIG_NAMESPACE, prefix == null || prefix.isEmpty() ? name : prefix + ":" + name);
    }

    public Element getSignatureElement() {
        Element sig = ds(document, prefix, "Signature");
        sig.setAttributeNS("http://www.w3.org/2000/xmlns/", prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix,
            XSignature.XMLDSIG_NAMESPACE);
        Element si = (Element) sig.appendChild(ds(document, prefix, "SignedInfo"));
        ((Element) si.appendChild(ds(document, prefix, "CanonicalizationMethod"))).setAttribute("Algorithm", canonicalizationMethod);
        ((Element) si.appendChild(ds(document, prefix, "SignatureMethod"))).setAttribute("Algorithm", signatureMethod);
        for (Reference r : references) {
            si.appendChild(r.createElement(document, prefix));
        }
        sig.appendChild(ds(document, prefix, "SignatureValue"));
        return sig;
    }
}
