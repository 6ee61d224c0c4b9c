// XML Signature replacement (no registry serves the original library): XPath helpers.
package com.ibm.xml.dsig.util;

import com.ibm.xml.dsig.IDResolver;

import org.apache.xpath.XPathContext;
import org.w3c.dom.Node;

public class XPathUtil {

    /** An XPath context that knows the here() node of a transform and the ID resolver. */
    public static class XPathContextWithIR extends XPathContext {
        private final Node here;
        private final IDResolver idResolver;

        public XPathContextWithIR(Node here, IDResolver idResolver) {
            this.here = here;
            this.idResolver = idResolver;
        }

        public Node getHere() { return here; }
        public IDResolver getIDResolver() { return idResolver; }
    }
}
