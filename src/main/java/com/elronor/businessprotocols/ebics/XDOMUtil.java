/*
 * Runs XPath lookups and plain DOM walks over a caller's node tree. Both XPath methods go through
 * getCachedExpression, which compiles each distinct path string once on this instance's XPath and
 * reuses it afterwards, counting calls and reuses. The DOM helpers match node names ignoring case
 * and return the first match or null.
 */
package com.elronor.businessprotocols.ebics;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM and XPath helpers with a cache of compiled XPath expressions.
 */
public class XDOMUtil {
    private static final Logger logger = Logger.getLogger(XDOMUtil.class.getName());

    /**
     * Keyed by the exact path string, so "a/b" and "./a/b" are compiled and cached separately;
     * entries are never removed.
     */
    private final Map<String,XPathExpression> cachedExpressions = new HashMap<String,XPathExpression>();
    private final XPath xpath;

    /**
     * Incremented only when a path is already cached, so three calls for one path give accessCount
     * 3 and hitCount 2.
     */
    private int hitCount = 0;
    private int accessCount = 0;


    /**
     * The context is set once on the shared XPath, so every expression this instance compiles
     * later resolves prefixes through it; with null the factory default is kept.
     */
    public XDOMUtil(NamespaceContext namespaceContext) {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        this.xpath = xPathFactory.newXPath();
        if (namespaceContext != null) {
            xpath.setNamespaceContext(namespaceContext);
        }
    }

    public XDOMUtil() {
        this(null);
    }

    public String getXPathNodeTextContent(Node rootNode, String nodePath) {
        try {
            XPathExpression expression = getCachedExpression(nodePath);
            Node node = (Node) expression.evaluate(rootNode, XPathConstants.NODE);
            // Only an element yields its text; no match, or a non-element result such as an
            // attribute, gives an empty string.
            return node != null && node.getNodeType() == Node.ELEMENT_NODE ? node.getTextContent() : "";
        } catch (XPathExpressionException ex) {
            String errMsg = String.format("getXPathNodeTextContent(%s, %s) XPathExpression exception: %s", rootNode.getNodeName(), nodePath, ex.getMessage());
            logger.error(errMsg, ex);
            // A path that fails to compile or evaluate is logged and returned as an empty string,
            // the same as a missing node, so callers cannot tell the two apart.
            return "";
        }
    }

    public NodeList getXPathNodes(Node rootNode, String nodePath) {
        try {
            XPathExpression expression = getCachedExpression(nodePath);
            NodeList nodeList = (NodeList) expression.evaluate(rootNode, XPathConstants.NODESET);
            // Returns null rather than an empty list, so callers need to test only for null.
            return nodeList != null && nodeList.getLength() > 0 ? nodeList : null;
        } catch (XPathExpressionException ex) {
            String errMsg = String.format("getXPathNodes(%s, %s) XPathExpression exception: %s", rootNode.getNodeName(), nodePath, ex.getMessage());
            logger.error(errMsg, ex);
            return null;
        }
    }

    public Node getSiblingNode(Node startNode, String nodeName) {
        if (startNode == null) return null;

        // Starts after startNode and moves forward only, so earlier siblings and startNode itself
        // are never matched.
        for (Node candidate = startNode.getNextSibling(); candidate != null; candidate = candidate.getNextSibling()) {
            if (candidate.getNodeName().equalsIgnoreCase(nodeName)) {
                return candidate;
            }
        }
        return null;
    }

    public Node getChildNode(Node parent, String nodeName) {
        if (parent == null) return null;

        // Only direct children are searched; getNodeName includes any prefix, so "ns:Tag" does not
        // match "Tag".
        NodeList children = parent.getChildNodes();
        for (int i = 0; children != null && i < children.getLength(); i++) {
            Node candidate = children.item(i);
            if (candidate.getNodeName().equalsIgnoreCase(nodeName)) {
                return candidate;
            }
        }
        return null;
    }

    public Node getDescendantNode(Node parent, String nodePath) {
        // Each segment is looked up among the children of the previous match, so "A/B" returns the
        // first B under the first A; once a segment misses, the result stays null.
        for (String nodeName : nodePath.split("/")) {
            parent = getChildNode(parent, nodeName);
        }
        return parent;
    }

    private XPathExpression getCachedExpression(String nodePath) throws XPathExpressionException {
        accessCount++;
        XPathExpression expression = cachedExpressions.get(nodePath);
        if (expression == null) {
            // A failed compile throws before the put, so a bad path is compiled and logged again
            // on every call.
            expression = xpath.compile(nodePath);
            cachedExpressions.put(nodePath, expression);
        } else {
            hitCount++;
        }
        return expression;
    }

    public int getAccessCount() {
        return accessCount;
    }

    public int getHitCount() {
        return hitCount;
    }

}
