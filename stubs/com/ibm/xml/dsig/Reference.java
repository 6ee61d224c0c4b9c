// XML Signature replacement (no registry serves the original library): a reference of a signature template: URI, transforms and digest method.
package com.ibm.xml.dsig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Reference {

    public static final String XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    private final String uri;
    private final String digestMethod;
    private final List<String[]> transforms = new ArrayList<String[]>();

    Reference(String uri, String digestMethod) {
        this.uri = uri;
        this.digestMethod = digestMethod;
    }

    public void addTransform(String algorithm) {
        transforms.add(new String[] {algorithm, null});
    }

    public void addXPathTransform(String expression) {
        transforms.add(new String[] {XPATH, expression});
    }

    Element createElement(Document doc, String prefix) {
        Element ref = TemplateGenerator.ds(doc, prefix, "Reference");
        if (uri != null) {
            ref.setAttribute("URI", uri);
        }
        if (!transforms.isEmpty()) {
            Element ts = (Element) ref.appendChild(TemplateGenerator.ds(doc, prefix, "Transforms"));
            for (String[] t : transforms) {
                Element tr = (Element) ts.appendChild(TemplateGenerator.ds(doc, prefix, "Transform"));
                tr.setAttribute("Algorithm", t[0]);
                if (t[1] != null) {
                    tr.appendChild(TemplateGenerator.ds(doc, prefix, "XPath")).setTextContent(t[1]);
                }
            }
        }
        ((Element) ref.appendChild(TemplateGenerator.ds(doc, prefix, "DigestMethod"))).setAttribute("Algorithm", digestMethod);
        ref.appendChild(TemplateGenerator.ds(doc, prefix, "DigestValue"));
        return ref;
    }
}
