/*
 * Holds one BusinessTransactionActivity element of a BPSS process model as plain fields, filled
 * either through the setters or by parsing a DOM element. The Element constructor sets both flags
 * to true, then parseActivity reads the attributes first and the Documentation elements second. A
 * blank name, fromRole, toRole or businessTransaction, or an unparsable timeToPerform, aborts
 * construction with BPSSParserException. The documentation list keeps its order and is exposed
 * read-only, with index-checked methods for inserting, moving and removing entries.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.datatype.Duration;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BusinessTransactionActivity extends AbstractBpssElement {
    private static final Logger logger =
        Logger.getLogger(BusinessTransactionActivity.class);

    private String name;
    private String nameId;
    private String fromRole;
    private String fromRoleIDRef;
    private String toRole;
    private String toRoleIDRef;
    private String beginsWhen;
    private String endsWhen;
    private String preCondition;
    private String postCondition;
    private String businessTransaction;
    private String businessTransactionIDRef;
    /**
     * Both flags default to true only through the Element constructor; the no-argument constructor
     * leaves them false.
     */
    private boolean isConcurrent;
    private boolean isLegallyBinding;
    /**
     * Stays null when the timeToPerform attribute is absent or blank.
     */
    private Duration timeToPerform;
    /**
     * The add methods skip or move an entry that is already present, but parsing appends every
     * match without that check.
     */
    private List documentations = new LinkedList();

    // Constructors
    public BusinessTransactionActivity() {
    }

    /**
     * The flags are set before parseActivity because parsing overwrites them only when the
     * attribute is given; an element with no isConcurrent attribute ends with isConcurrent true.
     */
    public BusinessTransactionActivity(Element element) throws BPSSParserException {
        super(element);
        isConcurrent = true;
        isLegallyBinding = true;
        parseActivity(element);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameID() {
        return nameId;
    }

    public void setNameID(String nameID) {
        this.nameId = nameID;
    }

    public String getFromRole() {
        return fromRole;
    }

    public void setFromRole(String fromRole) {
        this.fromRole = fromRole;
    }

    public String getFromRoleIDRef() {
        return fromRoleIDRef;
    }

    public void setFromRoleIDRef(String fromRoleIDRef) {
        this.fromRoleIDRef = fromRoleIDRef;
    }

    public String getToRole() {
        return toRole;
    }

    public void setToRole(String toRole) {
        this.toRole = toRole;
    }

    public String getToRoleIDRef() {
        return toRoleIDRef;
    }

    public void setToRoleIDRef(String toRoleIDRef) {
        this.toRoleIDRef = toRoleIDRef;
    }

    public String getBeginsWhen() {
        return beginsWhen;
    }

    public void setBeginsWhen(String beginsWhen) {
        this.beginsWhen = beginsWhen;
    }

    public String getEndsWhen() {
        return endsWhen;
    }

    public void setEndsWhen(String endsWhen) {
        this.endsWhen = endsWhen;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
    }

    public String getPostCondition() {
        return postCondition;
    }

    public void setPostCondition(String postCondition) {
        this.postCondition = postCondition;
    }

    public String getBusinessTransaction() {
        return businessTransaction;
    }

    public void setBusinessTransaction(String businessTransaction) {
        this.businessTransaction = businessTransaction;
    }

    public String getBusinessTransactionIDRef() {
        return businessTransactionIDRef;
    }

    public void setBusinessTransactionIDRef(String businessTransactionIDRef) {
        this.businessTransactionIDRef = businessTransactionIDRef;
    }

    public boolean isConcurrent() {
        return isConcurrent;
    }

    public void setConcurrent(boolean concurrent) {
        isConcurrent = concurrent;
    }

    public boolean isLegallyBinding() {
        return isLegallyBinding;
    }

    public void setLegallyBinding(boolean legallyBinding) {
        isLegallyBinding = legallyBinding;
    }

    public Duration getTimeToPerform() {
        return timeToPerform;
    }

    public void setTimeToPerform(Duration timeToPerform) {
        this.timeToPerform = timeToPerform;
    }

    /**
     * Returns a read-only view of the live list, so later adds and removes show through it while
     * callers cannot change it directly.
     */
    public Collection getDocumentations() {
        return Collections.unmodifiableCollection(documentations);
    }

    /**
     * Appends only when the list holds no equal entry, so adding the same entry twice leaves one
     * copy.
     */
    public void addDocumentation(Documentation documentation) {
        if (documentations.contains(documentation) == false) {
            documentations.add(documentation);
        }
    }

    /**
     * An existing entry is moved, so the index is checked against the list without it. An
     * index equal to the size appends. For example, with 2 entries only 0 to 2 are accepted, and
     * on an empty list only 0. If the index is rejected, the list stays as it was.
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
     * Rejects an index outside 0 to size minus one with IllegalArgumentException before touching
     * the list; with 3 entries, index 3 fails. Returns the entry it removed.
     */
    public Documentation removeDocumentation(int index) {
        if (index < 0 || index >= documentations.size()) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + documentations.size());
        }
        return (Documentation)documentations.remove(index);
    }

    /**
     * Uses the same bounds rule as the index-based remove and leaves the list unchanged.
     */
    public Documentation getDocumentation(int index) {
        if (index < 0 || index >= documentations.size()) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + documentations.size());
        }
        return (Documentation)documentations.get(index);
    }

    /**
     * Removes the first equal entry and reports whether one was found.
     */
    public boolean removeDocumentation(Documentation documentation) {
        return documentations.remove(documentation);
    }

    public void removeAllDocumentations() {
        documentations.clear();
    }

    /**
     * Names the element this class stands for: local name BusinessTransactionActivity in
     * BPSSConstants.BPSS_NAMESPACE.
     */
    @Override
    protected NodeName getNodeName() {
        return new NodeName("BusinessTransactionActivity",
            BPSSConstants.BPSS_NAMESPACE);

    }

    /**
     * Attributes are read before Documentation elements, so a missing required attribute throws
     * before any documentation is parsed.
     */
    protected void parseActivity(Element activity) throws BPSSParserException {
        parseAttributes(activity);
        parseDocumentations(activity);
    }

    /**
     * Each required attribute is checked as soon as it is read, in the order name, fromRole,
     * toRole, businessTransaction; the first blank one throws, and the attributes after it are
     * never read.
     */
    private void parseAttributes(Element activity) throws BPSSParserException {
        name = getAttribute(activity, "name");
        if (StringUtil.isNullEmptyOrBlank(name)) {
            throw new BPSSParserException("name is empty");
        }
        nameId = getAttribute(activity, "nameID");
        fromRole = getAttribute(activity, "fromRole");
        if (StringUtil.isNullEmptyOrBlank(fromRole)) {
            throw new BPSSParserException("fromRole is empty");
        }
        fromRoleIDRef = getAttribute(activity, "fromRoleIDRef");
        toRole = getAttribute(activity, "toRole");
        if (StringUtil.isNullEmptyOrBlank(toRole)) {
            throw new BPSSParserException("toRole is empty");
        }
        toRoleIDRef = getAttribute(activity, "toRoleIDRef");
        beginsWhen = getAttribute(activity, "beginsWhen");
        endsWhen = getAttribute(activity, "endsWhen");
        preCondition = getAttribute(activity, "preCondition");
        postCondition = getAttribute(activity, "postCondition");
        businessTransaction = getAttribute(activity,
            "businessTransaction");
        if (StringUtil.isNullEmptyOrBlank(businessTransaction)) {
            throw new BPSSParserException("businessTransaction is empty");
        }
        businessTransactionIDRef = getAttribute(activity,
            "businessTransactionIDRef");
        // A given isConcurrent value replaces the default true; MessageUtil.parseBoolean
        // interprets the text.
        String isConCurr = getAttribute(activity, "isConcurrent");
        if (!StringUtil.isNullEmptyOrBlank(isConCurr)) {
            isConcurrent = MessageUtil.parseBoolean(isConCurr);
        }
        String isLegBind = getAttribute(activity, "isLegallyBinding");
        if (!StringUtil.isNullEmptyOrBlank(isLegBind)) {
            isLegallyBinding = MessageUtil.parseBoolean(isLegBind);
        }
        // Runs last, so a bad timeToPerform is reported only after every other attribute has
        // passed.
        parseTimeToPerform(activity);
    }

    /**
     * Wraps a Duration ParseException in BPSSParserException, keeping it as the cause, so callers
     * deal with a single exception type.
     */
    private void parseTimeToPerform(Element activity) throws BPSSParserException {
        String ttp = getAttribute(activity, "timeToPerform");
        if (!StringUtil.isNullEmptyOrBlank(ttp)) {
            try {
                timeToPerform = new Duration(ttp);
            } catch (ParseException e) {
                throw new BPSSParserException("parseTimeToPerform cauth ParseException", e);
            }
        }
    }

    /**
     * getElementsByTagNameNS matches Documentation elements at any depth below the activity, in
     * document order. Each match is parsed into a new Documentation and appended.
     */
    private void parseDocumentations(Element activity) throws BPSSParserException {
        NodeList nodeList = activity.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess",
            "Documentation");
        Documentation documentation = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
            documentation = new Documentation((Element)nodeList.item(i));
            documentations.add(documentation);
        }
    }

}
