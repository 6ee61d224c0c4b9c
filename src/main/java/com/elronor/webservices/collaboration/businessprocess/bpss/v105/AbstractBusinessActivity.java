/*
 * Holds the attributes shared by BPSS business activities, read from a DOM element or set through
 * setters, plus an ordered list of Documentation objects. The element constructor lets the base
 * class check and store the element, then parses attributes before documentation children. A blank
 * name stops parsing with an exception, while other absent or blank attributes leave the flags
 * false and the durations null. Subclasses still supply getNodeName, which the base class's
 * createElement uses to name a new element.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;
import com.elronor.xml.util.datatype.Duration;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractBusinessActivity extends AbstractBpssElement {
    private static final Logger logger = Logger.getLogger(AbstractBusinessActivity.class.getName());
    
    private String name;
    private String nameId;
    private boolean isNonRepudiationRequired;
    private boolean isNonRepudiationReceiptRequired;
    private boolean isAuthorizationRequired;
    private boolean isIntelligibleCheckRequired;
    private Duration timeToAcknowledgeReceipt;
    private Duration timeToAcknowledgeAcceptance;
    
    /**
     * Raw list of Documentation objects; equals, not identity, decides matches in contains and
     * remove.
     */
    private List    documentations = new LinkedList();
    
    public AbstractBusinessActivity() {
    }
    
    public AbstractBusinessActivity(Element element) throws BPSSParserException {
        super(element);
        
        // This runs after the field initializers, so documentations already exists; any exception
        // here means no object is constructed.
        parseAbstractBusinessActivity(element);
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
    
    public boolean isNonRepudiationRequired() {
        return isNonRepudiationRequired;
    }
    
    public void setNonRepudiationRequired(boolean nonRepudiationRequired) {
        this.isNonRepudiationRequired = nonRepudiationRequired;
    }
    
    public boolean isNonRepudiationReceiptRequired() {
        return isNonRepudiationReceiptRequired;
    }
    
    public void setNonRepudiationReceiptRequired(boolean nonRepudiationReceiptRequired) {
        this.isNonRepudiationReceiptRequired = nonRepudiationReceiptRequired;
    }
    
    public boolean isAuthorizationRequired() {
        return isAuthorizationRequired;
    }
    
    public void setAuthorizationRequired(boolean authorizationRequired) {
        this.isAuthorizationRequired = authorizationRequired;
    }
    
    public boolean isIntelligibleCheckRequired() {
        return isIntelligibleCheckRequired;
    }
    
    public void setIntelligibleCheckRequired(boolean intelligibleCheckRequired) {
        this.isIntelligibleCheckRequired = intelligibleCheckRequired;
    }
   
    public Duration getTimeToAcknowledgeReceipt() {
        return timeToAcknowledgeReceipt;
    }
    
    public void setTimeToAcknowledgeReceipt(Duration timeToAcknowledgeReceipt) {
        this.timeToAcknowledgeReceipt = timeToAcknowledgeReceipt;
    }
   
    public Duration getTimeToAcknowledgeAcceptance() {
        return timeToAcknowledgeAcceptance;
    }

    public void setTimeToAcknowledgeAcceptance(Duration timeToAcknowledgeAcceptance) {
        this.timeToAcknowledgeAcceptance = timeToAcknowledgeAcceptance;
    }

    /**
     * Returns a read-only view backed by the live list, so later additions and removals show
     * through it, but callers cannot change the list via the view.
     */
    public Collection getDocumentations() {
        return Collections.unmodifiableCollection(documentations);
    }
    
    /**
     * Appends only when no equal entry is present, so repeated calls with the same documentation
     * keep one copy.
     */
    public void addDocumentation(Documentation documentation) {
    	if(!this.documentations.contains(documentation)) {
    		this.documentations.add(documentation);
    	}
    }

    public void addDocumentation(Documentation documentation, int index) {
        // size is the largest allowed index: an entry already in the list is removed before
        // insertion, so it counts as absent. For example, with [a, b], moving a to index 1 is
        // allowed (size 1) and gives [b, a], while adding a new c allows indexes 0 to 2.
        int size = documentations.contains(documentation) ? documentations.size() - 1 : documentations.size();
        if (index >= 0 && index <= size) {
            documentations.remove(documentation);
            documentations.add(index, documentation);
        }
        else {
            throw new IllegalArgumentException(
				"Invalid index " + index + " size of Collection = " + size);
        }
    }

    /**
     * Out-of-range indexes raise IllegalArgumentException rather than the list's own
     * IndexOutOfBoundsException; on an empty list every index fails.
     */
    public Documentation removeDocumentation(int index) {
        if (index >= 0 && index < documentations.size()) {
            return (Documentation)documentations.remove(index);
        }
        
        throw new IllegalArgumentException(
			"Invalid index " + index + " size of Collection = " + documentations.size());
    }

    public Documentation getDocumentation(int index) {
        if (index >= 0 && index < documentations.size()) {
            return (Documentation)documentations.get(index);
        }
        
        throw new IllegalArgumentException(
			"Invalid index " + index + " size of Collection = " + documentations.size());
    }
    
    /**
     * Removes only the first equal entry and reports whether one was found.
     */
    public boolean removeDocumentation(Documentation documentation) {
        return documentations.remove(documentation);
    }

    public void removeAllDocumentations() {
        documentations.clear();
    }
    
    /**
     * Attributes are parsed first, so an element missing its name fails before any Documentation
     * child is read.
     */
    protected void parseAbstractBusinessActivity(Element activity) throws BPSSParserException {
        parseAttributes(activity);
        parseDocumentations(activity);
    }
    
    private void parseAttributes(Element activity) throws BPSSParserException {
        // name is the only required attribute here; nameID may come back empty, and the flags and
        // durations below keep their defaults when absent, though a malformed duration still
        // throws.
        this.name = getAttribute(activity, BPSSConstants.NAME_ATTR);
        if(StringUtil.isNullEmptyOrBlank(this.name)) {
            throw new BPSSParserException("name is empty");
        }
        this.nameId = getAttribute(activity, BPSSConstants.NAME_ID_ATTR);              
        
        parseIsNonRepudiationRequired(activity);
        parseIsNonRepudiationReceiptRequired(activity);
        parseIsAuthorizationRequired(activity);
        parseIsIntelligibleCheckRequired(activity);
        parseTimeToAcknowledgeReceipt(activity);
        parseTimeToAcknowledgeAcceptance(activity);
    }

    /**
     * The flag is set only when the attribute is non-blank, so an absent attribute keeps the
     * current value, false on a newly parsed object; the text conversion is left to
     * MessageUtil.parseBoolean.
     */
    private void parseIsNonRepudiationRequired(Element characteristics) {
        String inrr = getAttribute(characteristics, BPSSConstants.IS_NON_REPUDIATION_REQ_ATTR);
        if(!StringUtil.isNullEmptyOrBlank(inrr)) {
            this.isNonRepudiationRequired = MessageUtil.parseBoolean(inrr);
        }
    }

    private void parseIsNonRepudiationReceiptRequired(Element characteristics) {
        String inrrr = getAttribute(characteristics, BPSSConstants.IS_NON_REPUDIATION_RECEIPT_REQ_ATTR);
        if(!StringUtil.isNullEmptyOrBlank(inrrr)) {
            this.isNonRepudiationReceiptRequired = MessageUtil.parseBoolean(inrrr);
        }
    }
    
    private void parseIsAuthorizationRequired(Element characteristics) {
        String iar = getAttribute(characteristics, BPSSConstants.IS_AUTH_REQ_ATTR);
        if(!StringUtil.isNullEmptyOrBlank(iar)) {
            this.isAuthorizationRequired = MessageUtil.parseBoolean(iar);
        }
    }

    /**
     * A non-blank value that Duration cannot parse ends parsing with a BPSSParserException
     * carrying the ParseException as cause; a blank value leaves the field unchanged.
     */
    private void parseTimeToAcknowledgeReceipt(Element characteristics) throws BPSSParserException {
        String ttar = getAttribute(characteristics, BPSSConstants.TIME_TO_ACK_RECEIPT_ATTR);
        if(!StringUtil.isNullEmptyOrBlank(ttar)) {
            try {
                this.timeToAcknowledgeReceipt = new Duration(ttar);
            }
            catch (ParseException e) {
                throw new BPSSParserException("parseTimeToAcknowledgeReceipt cauth ParseException", e);
            }
        }
    }
    
    private void parseTimeToAcknowledgeAcceptance(Element characteristics) throws BPSSParserException {
        String ttaa = getAttribute(characteristics, BPSSConstants.TIME_TO_ACK_ACCEPTANCE_ATTR);
        if(!StringUtil.isNullEmptyOrBlank(ttaa)) {
            try {
                this.timeToAcknowledgeAcceptance = new Duration(ttaa);
            }
            catch (ParseException e) {
                throw new BPSSParserException("parseTimeToAcknowledgeAcceptance cauth ParseException", e);
            }
        }
    }
    
    private void parseIsIntelligibleCheckRequired(Element characteristics) {
        String iicr = getAttribute(characteristics, BPSSConstants.IS_INTELLIGIBLE_CHECK_REQ_ATTR);
        if(!StringUtil.isNullEmptyOrBlank(iicr)) {
            this.isIntelligibleCheckRequired = MessageUtil.parseBoolean(iicr);
        }
    }

    private void parseDocumentations(Element role) throws BPSSParserException {
		// Only direct child Documentation elements are matched; those inside nested elements are
		// skipped. None are checked for duplicates.
		List<Node> nodeList = XMLUtil.iterateChildrenForElements(role, new NodeName(BPSSConstants.DOCUMENTATION_ELEM, BPSSConstants.BPSS_NAMESPACE));
		Documentation documentation = null;
		
		for (Node node : nodeList) {
			// Each node is cast to Element, wrapped and appended to the list itself rather than
			// through addDocumentation; an exception from the Documentation constructor propagates
			// out of the activity's constructor.
			documentation = new Documentation((Element)node);
			this.documentations.add(documentation);
		}
    }
    
}
