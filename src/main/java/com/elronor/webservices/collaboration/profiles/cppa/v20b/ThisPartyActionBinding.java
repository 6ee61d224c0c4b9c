package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Object model for the ThisPartyActionBinding element from an ebXML CPP-CPA
 * 2.0 document.
 */
public class ThisPartyActionBinding extends AbstractCpaElement {

    /**
     * Parsing and serialization both require id, action, packageId,
     * BusinessTransactionCharacteristics and at least one ChannelId. The XLink attributes and
     * ActionContext are optional.
     */
    private String id;

    private String action;

    private String packageId;

    private String xlinkType;

    private String xlinkHref;

    private BusinessTransactionCharacteristics bizTransCharacteristics;

    private ActionContext actionContext;

    /**
     * Kept in insertion order, which is the order the ChannelId elements are written back out. The
     * add methods keep entries unique, but parsing appends directly, so duplicate ChannelIds in
     * the source XML are kept.
     */
    private List channelIds = new LinkedList();

    /**
     * Default constructor.
     */
    public ThisPartyActionBinding() {}

    /**
     * Constructs a ThisPartyActionBinding object from a DOM Element.
     * 
     * @param actionBinding ThisPartyActionBinding XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    public ThisPartyActionBinding(Element actionBinding) throws CPPAParserException {
        // Fields are parsed only after the superclass constructor has run. The first
        // CPPAParserException aborts construction.
        super(actionBinding);
        parseThisPartyActionBinding(actionBinding);
    }

    /**
     * Xlink type attribute getter
     * 
     * @return Xlink type attribute
     */
    public String getXlinkType() {
        return xlinkType;
    }

    /**
     * Xlink type attribute setter
     * 
     * @param xlinkType Xlink type attribute
     */
    public void setXlinkType(String xlinkType) {
        this.xlinkType = xlinkType;
    }

    /**
     * Xlink href attribute getter
     * 
     * @return Xlink href attribute
     */
    public String getXlinkHref() {
        return xlinkHref;
    }

    /**
     * Xlink href attribute setter
     * 
     * @param xlinkHref Xlink href attribute
     */
    public void setXlinkHref(String xlinkHref) {
        this.xlinkHref = xlinkHref;
    }

    /**
     * Id attribute getter
     * 
     * @return The ebXML Id
     */
    public String getId() {
        return id;
    }

    /**
     * Id attribute setter
     * 
     * @param id The ebXML Id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Action attribute getter
     * 
     * @return Name of the action that initiates the business transaction
     */
    public String getAction() {
        return action;
    }

    /**
     * Action attribute setter
     * 
     * @param action Name of the action that initiates the business transaction
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * PackageId attribute getter
     * 
     * @return The ebXML PackageId
     */
    public String getPackageId() {
        return packageId;
    }

    /**
     * PackageId attribute setter
     * 
     * @param packageId The ebXML PackageId
     */
    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    /**
     * BusinessTransactionCharacteristics element getter
     * 
     * @return The BusinessTransactionCharacteristics associated with the
     *         transaction
     */
    public BusinessTransactionCharacteristics getBusinessTransactionCharacteristics() {
        return bizTransCharacteristics;
    }

    /**
     * BusinessTransactionCharacteristics element setter
     * 
     * @param bizTransCharacteristics The BusinessTransactionCharacteristics
     *            associated with the transaction
     */
    public void setBusinessTransactionCharacteristics(BusinessTransactionCharacteristics bizTransCharacteristics) {
        this.bizTransCharacteristics = bizTransCharacteristics;
    }

    /**
     * ActionContext element getter
     * 
     * @return The ActionContext associated with the transaction
     */
    public ActionContext getActionContext() {
        return actionContext;
    }

    /**
     * ActionContext element setter
     * 
     * @param actionContext The ActionContext associated with the transaction
     */
    public void setActionContext(ActionContext actionContext) {
        this.actionContext = actionContext;
    }

    /**
     * ChannelId accessor
     * 
     * @return An unmodifiable Collection of ChannelIds. The elements in this
     *         Collection are of type java.lang.String
     */
    public Collection getChannelIds() {
        // This is a read-only view over the live list, so later adds and removes show through it.
        // Calling a mutator on the view throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(channelIds);
    }

    /**
     * ChannelId mutator
     * 
     * @param channelId The ChannelId value to add. If this object already
     *            contains the ChannelId, the existing entry is removed first.
     */
    public void addChannelId(String channelId) {
        // Re-adding an existing value moves it to the end. With [a, b, c], adding a gives [b, c,
        // a]. Matching uses String.equals.
        if (channelIds.contains(channelId)) {
            channelIds.remove(channelId);
        }
        channelIds.add(channelId);
    }

    /**
     * ChannelId mutator
     * 
     * @param channelId The ChannelId value to add. If this object already
     *            contains the ChannelId, the existing entry is removed first.
     * @param index The index in the collection to add the ChannelId value.
     */
    public void addChannelId(String channelId, int index) {
        // The existing entry is removed before the index is checked, so the index refers to the
        // list without it. With [a, b, c], addChannelId("c", 0) gives [c, a, b].
        if (channelIds.contains(channelId)) {
            channelIds.remove(channelId);
        }
        if (index >= 0 && index <= channelIds.size())
            channelIds.add(index, channelId);
        else
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + channelIds.size());
    }

    /**
     * ChannelId remover
     * 
     * @param channelId The ChannelId value. This is a no-op if the
     *            ChannelId is not found.
     */
    public boolean removeChannelId(String channelId) {
        // Removes only the first equal entry and reports whether one was found.
        return channelIds.remove(channelId);
    }

    /**
     * ChannelId remover
     * 
     * @param index The index of the item in the Collection to remove.
     */
    public String removeChannelId(int index) {
        // An out-of-range index raises IllegalArgumentException rather than the list's
        // IndexOutOfBoundsException.
        if (index >= 0 && index < channelIds.size())
            return (String) channelIds.remove(index);
        else
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + channelIds.size());
    }

    /**
     * ChannelId remover. Clears the internal Collection of ChannelIds.
     * After this, getChannelIds() will return an empty Collection.
     */
    public void removeAllchannelIds() {
        channelIds.clear();
    }

    /**
     * Parser for the ThisPartyActionBinding element
     * 
     * @param actionBinding ThisPartyActionBinding XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseThisPartyActionBinding(Element actionBinding) throws CPPAParserException {
        // Required attributes are checked first, so a missing id, action or packageId fails before
        // any child element is parsed.
        parseId(actionBinding);
        parseAction(actionBinding);
        parsePackageId(actionBinding);
        // XLink attributes are read without validation. populateElement writes them back only when
        // they are non-blank.
        xlinkType = actionBinding.getAttributeNS(CPPAConstants.XLINK_NAMESPACE.getURI(), "type");
        xlinkHref = actionBinding.getAttributeNS(CPPAConstants.XLINK_NAMESPACE.getURI(), "href");
        parseBusinessTransactionCharacteristics(actionBinding);
        parseActionContext(actionBinding);
        parseChannelIds(actionBinding);
    }

    /**
     * Parses the id attribute from the ThisPartyActionBinding element
     * 
     * @param actionBinding ThisPartyActionBinding XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseId(Element actionBinding) throws CPPAParserException {
        // The attribute is looked up in the CPPA namespace, so an unprefixed id attribute, which
        // has no namespace, does not match. Null, empty and whitespace-only values are all
        // rejected.
        id = actionBinding.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "id");
        if (StringUtil.isNullEmptyOrBlank(id))
            throw new CPPAParserException("id attribute is not present or is empty");
    }

    /**
     * Parses the action attribute from the ThisPartyActionBinding element
     * 
     * @param actionBinding ThisPartyActionBinding XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseAction(Element actionBinding) throws CPPAParserException {
        action = actionBinding.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "action");
        if (StringUtil.isNullEmptyOrBlank(action))
            throw new CPPAParserException("action attribute is not present or is empty");
    }

    /**
     * Parses the packageId attribute from the ThisPartyActionBinding element
     * 
     * @param actionBinding ThisPartyActionBinding XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parsePackageId(Element actionBinding) throws CPPAParserException {
        packageId = actionBinding.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "packageId");
        if (StringUtil.isNullEmptyOrBlank(packageId))
            throw new CPPAParserException("packageId attribute is not present or is empty");
    }

    /**
     * Parses the BusinessTransactionCharacteristics element from the
     * ThisPartyActionBinding element
     * 
     * @param actionBinding ThisPartyActionBinding XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseBusinessTransactionCharacteristics(Element actionBinding) throws CPPAParserException {
        // Unlike ActionContext, this child is mandatory.
        Element btc = XMLUtil.getFirstChildElementNS(actionBinding, "BusinessTransactionCharacteristics",
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (btc == null)
            throw new CPPAParserException("BusinessTransactionCharacteristics element is not present");
        bizTransCharacteristics = new BusinessTransactionCharacteristics(btc);
    }

    /**
     * Parses the ActionContext element from the ThisPartyActionBinding element
     * 
     * @param actionBinding ThisPartyActionBinding XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseActionContext(Element actionBinding) throws CPPAParserException {
        // ActionContext is optional. When it is absent the field stays null and populateElement
        // writes nothing for it.
        Element ac = XMLUtil.getFirstChildElementNS(actionBinding, "ActionContext",
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (ac != null)
            actionContext = new ActionContext(ac);
    }

    /**
     * Adds all ChannelId elements from the ThisPartyActionBinding element
     * 
     * @param actionBinding ThisPartyActionBinding XML element
     * @throws CPPAParserException If the XML does not conform to the rules
     *             specified in the CPA
     */
    private void parseChannelIds(Element actionBinding) throws CPPAParserException {
        // getElementsByTagNameNS matches ChannelId descendants at any depth in document order, not
        // only direct children.
        NodeList nodeList = actionBinding.getElementsByTagNameNS(
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "ChannelId");
        // This counts elements, not their text. A binding whose ChannelIds are all blank passes
        // here and parses with an empty list, which populateElement then rejects.
        if (nodeList.getLength() == 0) {
            throw new CPPAParserException("At least one ChannelId element must be present");
        }

        Element cid = null;
        String channelId = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
            cid = (Element) nodeList.item(i);
            channelId = XMLUtil.getChildCharacterData(cid);
            // ChannelId elements with blank text are skipped without failing the parse.
            if (!StringUtil.isNullEmptyOrBlank(channelId)) {
                channelIds.add(channelId);
            }
        }
    }

    /**
     * Matches on namespace URI and local name, so any prefix is accepted. A null element is never
     * the correct type.
     */
    protected boolean isCorrectType(Element element) {
        return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
            && "ThisPartyActionBinding".equals(element.getLocalName());
    }

    /**
     * Create a DOM element representation of the object state.
     * 
     * @param owningDocument the DOM document implementation to use when creating 
     * the element
     * @return A DOM element representation of the object state.
     * @throws CPPAException if the object is not in a valid state to enable the creation
     * of the required element.  
     */
    protected Element populateElement(Document owningDocument) throws CPPAException {
        // The same required parts as in parsing are checked before any DOM node is created, so an
        // invalid state yields no partial element.
        if (StringUtil.isNullEmptyOrBlank(id))
            throw new CPPAException("id attribute value cannot be " + id);
        if (StringUtil.isNullEmptyOrBlank(action))
            throw new CPPAException("action attribute value cannot be " + action);
        if (StringUtil.isNullEmptyOrBlank(packageId))
            throw new CPPAException("packageId attribute value cannot be " + packageId);
        if (bizTransCharacteristics == null)
            throw new CPPAException("bizTransCharacteristics element cannot be null");
        if (channelIds.size() == 0)
            throw new CPPAException("At least one ChannelId element must be present");
        Element thisActionBinding = createElement(owningDocument);
        NodeName idName = new NodeName("id", CPPAConstants.CPPA_NAMESPACE);
        thisActionBinding.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", idName.getQualifiedName(), id);
        NodeName actionName = new NodeName("action", CPPAConstants.CPPA_NAMESPACE);
        thisActionBinding.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", actionName.getQualifiedName(), action);
        NodeName packageIdName = new NodeName("packageId", CPPAConstants.CPPA_NAMESPACE);
        thisActionBinding.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", packageIdName.getQualifiedName(), packageId);
        if (!StringUtil.isNullEmptyOrBlank(xlinkHref)) {
            NodeName hrefName = new NodeName("href", CPPAConstants.XLINK_NAMESPACE);
            thisActionBinding.setAttributeNS(CPPAConstants.XLINK_NAMESPACE.getURI(), hrefName.getQualifiedName(), xlinkHref);
        }
        if (!StringUtil.isNullEmptyOrBlank(xlinkType)) {
            NodeName typeName = new NodeName("type", CPPAConstants.XLINK_NAMESPACE);
            thisActionBinding.setAttributeNS(CPPAConstants.XLINK_NAMESPACE.getURI(), typeName.getQualifiedName(), xlinkType);
        }
        // Children are appended in a fixed order: BusinessTransactionCharacteristics, then
        // ActionContext, then ChannelIds. Reordering these calls changes the serialized element
        // order.
        thisActionBinding.appendChild(bizTransCharacteristics.populateElement(owningDocument));
        if (actionContext != null)
            thisActionBinding.appendChild(actionContext.populateElement(owningDocument));
        appendChannelIds(thisActionBinding);
        return thisActionBinding;
    }

    private void appendChannelIds(Element parent) {
        // Writes one ChannelId element per list entry, in list order.
        Iterator it = getChannelIds().iterator();
        String channelId = null;
        NodeName channelIdName = new NodeName("ChannelId", CPPAConstants.CPPA_NAMESPACE);
        Element cId = null;
        while (it.hasNext()) {
            channelId = (String) it.next();
            cId = parent.getOwnerDocument().createElementNS(channelIdName.getURI(), channelIdName.getQualifiedName());
            XMLUtil.setText(cId, channelId);
            parent.appendChild(cId);
        }
    }

    protected NodeName getNodeName() {
        return new NodeName("ThisPartyActionBinding", CPPAConstants.CPPA_NAMESPACE);
    }
}
