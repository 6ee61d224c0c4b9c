/*
 * Holds one ConditionExpression element of a BPSS model: an expression string, the language it is
 * written in, and an ordered list of Documentation entries. The Element constructor reads both
 * attributes, and a blank value for either throws BPSSParserException. It then parses the
 * Documentation elements. The documentation list is exposed read-only and changed only through the
 * index-checked add, move and remove methods.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConditionExpression extends AbstractBpssElement {
    private static final Logger logger =
        Logger.getLogger("com.elronor.webservices.collaboration.businessprocess.bpss.v105.ConditionalExpression");

    private String expression;
    private String expressionLanguage;
    /**
     * Parsing appends every Documentation found without the duplicate check that addDocumentation
     * applies.
     */
    private List documentations = new LinkedList();

    // Constructors
    public ConditionExpression() {
    }

    /**
     * Construction fails as a whole if either attribute is blank, so a parsed instance always has
     * both set.
     */
    public ConditionExpression(Element element) throws BPSSParserException {
        super(element);
        parseExpression(element);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpressionLanguage() {
        return expressionLanguage;
    }

    public void setExpressionLanguage(String expressionLanguage) {
        this.expressionLanguage = expressionLanguage;
    }

    /**
     * The returned collection is a read-only view that reflects later changes to the list.
     */
    public Collection getDocumentations() {
        return Collections.unmodifiableCollection(documentations);
    }

    /**
     * Skips an entry the list already contains, judged by equals.
     */
    public void addDocumentation(Documentation documentation) {
        if (documentations.contains(documentation) == false) {
            documentations.add(documentation);
        }
    }

    /**
     * An existing entry is moved: the index is checked against the size without it, and an index
     * greater than that size is rejected. If the check fails, the list stays as it was.
     */
    public void addDocumentation(Documentation documentation, int index) {
        int size = documentations.contains(documentation) ? documentations.size() - 1 : documentations.size();
        if (index < 0 || index > size) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + size);
        }
        documentations.remove(documentation);
        documentations.add(index, documentation);
    }

    /**
     * An index outside 0 to size minus one raises IllegalArgumentException; on an empty list every
     * index fails.
     */
    public Documentation removeDocumentation(int index) {
        if (index < 0 || index >= documentations.size()) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + documentations.size());
        }
        return (Documentation)documentations.remove(index);
    }

    /**
     * Same bounds check as removal, and nothing is changed.
     */
    public Documentation getDocumentation(int index) {
        if (index < 0 || index >= documentations.size()) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + documentations.size());
        }
        return (Documentation)documentations.get(index);
    }

    /**
     * Returns false when no equal entry is present.
     */
    public boolean removeDocumentation(Documentation documentation) {
        return documentations.remove(documentation);
    }

    public void removeAllDocumentations() {
        documentations.clear();
    }

    /**
     * Local name ConditionExpression in BPSSConstants.BPSS_NAMESPACE.
     */
    @Override
    protected NodeName getNodeName() {
        return new NodeName("ConditionExpression",
            BPSSConstants.BPSS_NAMESPACE);
    }

    protected void parseExpression(Element expr) throws BPSSParserException {
        parseAttributes(expr);
        parseDocumentations(expr);
    }

    /**
     * expression is checked before expressionLanguage is read, so when both are blank the message
     * names expression.
     */
    private void parseAttributes(Element expr) throws BPSSParserException {
        expression = getAttribute(expr, "expression");
        if (StringUtil.isNullEmptyOrBlank(expression)) {
            throw new BPSSParserException("expression is empty");
        }
        expressionLanguage = getAttribute(expr, "expressionLanguage");
        if (StringUtil.isNullEmptyOrBlank(expressionLanguage)) {
            throw new BPSSParserException("expressionLanguage is empty");
        }
    }

    /**
     * Picks up Documentation elements at any depth under the expression, in document order.
     */
    private void parseDocumentations(Element expr) throws BPSSParserException {
        NodeList nodeList = expr.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess",
            "Documentation");
        Documentation documentation = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
            documentation = new Documentation((Element)nodeList.item(i));
            documentations.add(documentation);
        }
    }

}
