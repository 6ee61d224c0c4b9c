// XML Signature replacement (no registry serves the original library): the node set a Transform works on and replaces.
package com.ibm.xml.dsig;

import org.w3c.dom.NodeList;

public class TransformContext {

    private NodeList nodeset;
    private final IDResolver idResolver;
    private boolean debug;

    public TransformContext(NodeList nodeset, IDResolver idResolver) {
        this.nodeset = nodeset;
        this.idResolver = idResolver;
    }

    public NodeList getNodeset() { return nodeset; }
    public void setContent(NodeList nodeset) { this.nodeset = nodeset; }
    public IDResolver getIDResolver() { return idResolver; }
    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }
}
