/*
 * Holds the two integer attributes of a ConversationConstraints element, invocationLimit and
 * concurrentConversations. The Element constructor reads them from a DOM element, and
 * populateElement writes both back. Neither value is range-checked when it is read, set or
 * written.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConversationConstraints extends AbstractCpaElement {

    /**
     * Both fields default to 0 and have no separate unset state, so an absent attribute and an
     * explicit 0 look the same.
     */
    private int invocationLimit;
    private int concurrentConversations;


    /**
     * Leaves both counts at 0, which populateElement writes out as they are.
     */
    public ConversationConstraints() {
    }


    public ConversationConstraints(Element conversationConstraints) throws CPPAParserException {
        super(conversationConstraints);
        // Each attribute is parsed on its own; a bad invocationLimit throws before
        // concurrentConversations is read.
        parseInvocationLimit(conversationConstraints);
        parseConcurrentConversations(conversationConstraints);
    }

    /**
     * An absent or blank attribute leaves invocationLimit at 0. Non-numeric text throws
     * CPPAParserException.
     */
    private void parseInvocationLimit(Element conversationConstraints) throws CPPAParserException {
        String il = conversationConstraints.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "invocationLimit");
        if (!StringUtil.isNullEmptyOrBlank(il)) {
            invocationLimit = parseIntValue("invocationLimit", il);
        }
    }

    private void parseConcurrentConversations(Element conversationConstraints) throws CPPAParserException {
        // Same rule as parseInvocationLimit: a blank attribute keeps the current value of 0.
        String cc = conversationConstraints.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "concurrentConversations");
        if (!StringUtil.isNullEmptyOrBlank(cc)) {
            concurrentConversations = parseIntValue("concurrentConversations", cc);
        }
    }

    public int getInvocationLimit() {
        return invocationLimit;
    }

    public void setInvocationLimit(int invocationLimit) {
        this.invocationLimit = invocationLimit;
    }

    public int getConcurrentConversations() {
        return concurrentConversations;
    }

    public void setConcurrentConversations(int concurrentConversations) {
        this.concurrentConversations = concurrentConversations;
    }


    protected boolean isCorrectType(Element element) {
        // Matches on namespace and local name only, so any prefix is accepted; null gives false.
        return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) &&
                "ConversationConstraints".equals(element.getLocalName());
    }

    protected Element populateElement(Document owningDocument) throws CPPAException {
        Element convCon = createElement(owningDocument);

        // Both attributes are written unconditionally, so a parsed element that lacked them comes
        // back with invocationLimit="0" and concurrentConversations="0".
        NodeName invLimitName = new NodeName("invocationLimit", CPPAConstants.CPPA_NAMESPACE);
        convCon.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", invLimitName.getQualifiedName(), Integer.toString(invocationLimit));

        NodeName conConvName = new NodeName("concurrentConversations", CPPAConstants.CPPA_NAMESPACE);
        convCon.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", conConvName.getQualifiedName(), Integer.toString(concurrentConversations));

        return convCon;
    }

    protected NodeName getNodeName() {
        return new NodeName("ConversationConstraints", CPPAConstants.CPPA_NAMESPACE);
    }

}
