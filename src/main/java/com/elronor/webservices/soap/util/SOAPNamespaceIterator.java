/*
 * Yields the namespace declaration attributes of a node one at a time, then by default climbs each
 * parent in turn and yields theirs too. hasNext and next both call findNext, which scans forward
 * from the saved position and caches one pending attribute in next. getNext hands that attribute
 * out and keeps it in last, which remove relies on.
 */
package com.elronor.webservices.soap.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Iterates over the namespace declaration attributes (<code>xmlns*</code>) of a node
 * and, when traversing, of its ancestors, returning them as {@link org.w3c.dom.Attr} objects.
 */
public class SOAPNamespaceIterator implements Iterator {
    private static final Logger logger = Logger
                .getLogger("com.elronor.webservices.soap.util.SOAPNamespaceIterator");

    private Node node;
    private NamedNodeMap attributes;
    private int attrsLength;
    private int attrIndex;
    private Attr next;
    private Attr last;

    /**
     * When false, the scan stops after the starting node's own attributes. The two-argument
     * constructor sets it after findNodeAttributes runs, which does not read it.
     */
    private boolean traverse = true;

    public SOAPNamespaceIterator(Node node) {
        this.node = node;
        findNodeAttributes();
    }

    public SOAPNamespaceIterator(Node node, boolean traverse) {
        this(node);
        this.traverse = traverse;
    }

    /**
     * Non-element nodes leave the counters unchanged, so a start node that is not an element has
     * zero attributes to scan.
     */
    protected void findNodeAttributes() {
        if (node != null) {
            int type = node.getNodeType();
            if (type == Node.ELEMENT_NODE) {
                attributes = node.getAttributes();
                attrsLength = attributes.getLength();
                attrIndex = 0;
            }
        }
    }

    /**
     * Returns once an attribute is cached in next, or once node becomes null because the top of
     * the tree was passed or traversal is off.
     */
    protected void findNext() {
        while ((node != null) && (next == null)) {

            while (attrIndex < attrsLength) {
                Node currentAttribute = attributes.item(attrIndex);
                String attributeName = currentAttribute.getNodeName();

                // The prefix match accepts both a default "xmlns" and a prefixed "xmlns:p"
                // declaration.
                if (isNamespaceDecl(attributeName)) {
                    next = (Attr) currentAttribute;
                    // The index advances before returning, so the next search resumes after this
                    // attribute.
                    attrIndex++;
                    return;
                }
                attrIndex++;
            }

            if (traverse) {
                node = node.getParentNode();
                findNodeAttributes();
            } else {
                node = null;
            }
        }
    }

    private boolean isNamespaceDecl(String name) {
        return name.startsWith("xmlns");
    }

    public void remove() {
        if (last == null) {
            throw new IllegalStateException();
        }

        ((Element) node).removeAttributeNode(last);
        // The attribute map is live, so step back over the removed entry.
        attrIndex--;
        attrsLength--;
    }

    public boolean hasNext() {
        // Because the found attribute stays cached, calling hasNext again does not skip ahead.
        findNext();

        return next != null;
    }

    public Object next() {
        return getNext();
    }

    protected Attr getNext() {
        findNext();

        if (next == null) {
            throw new java.util.NoSuchElementException();
        }

        // last is kept so that remove can delete the attribute most recently returned.
        last = next;
        next = null;

        return last;
    }

    public Attr nextNamespaceAttr() {
        return getNext();
    }

}
