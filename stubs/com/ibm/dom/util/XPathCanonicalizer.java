// XML Signature replacement (no registry serves the original library): serializes a document in canonical XML (inclusive C14N), handed on to Apache Santuario.
package com.ibm.dom.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathCanonicalizer {

    /** A node list that can be filled. */
    public static class NodeListImpl implements NodeList {
        private final List<Node> nodes;

        public NodeListImpl(int capacity) {
            nodes = new ArrayList<Node>(capacity);
        }

        public void add(Node n) { nodes.add(n); }
        public Node item(int i) { return i < nodes.size() ? nodes.get(i) : null; }
        public int getLength() { return nodes.size(); }
    }

    public static byte[] serializeAll(Document document, boolean withComments) throws Exception {
        org.apache.xml.security.Init.init();
        return Canonicalizer.getInstance(withComments ? Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS
            : Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(document);
    }
}
