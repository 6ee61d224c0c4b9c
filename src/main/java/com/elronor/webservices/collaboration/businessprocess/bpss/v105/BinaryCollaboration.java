/*
 * Builds an in-memory model of a BPSS BinaryCollaboration element, or an empty one that callers
 * fill through the setters. The Element constructor hands the element to AbstractBpssElement and
 * then parses, in order: the attributes, the direct Documentation children, the Role elements, the
 * first Start child and the BusinessTransactionActivity elements. The first rule that fails aborts
 * construction with a BPSSParserException. Those rules are a blank name, a Role count other than
 * two, no Start, or no activity. Roles and activities are kept in insertion-ordered maps keyed by
 * their nameID, and Documentation in an ordered list reached by index. Every collection getter
 * returns a read-only view backed by the live collection.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;
import com.elronor.xml.util.datatype.Duration;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BinaryCollaboration extends AbstractBpssElement {
	private static final Logger logger = Logger.getLogger(BinaryCollaboration.class);
	// children of binary collaboration
	private String name;

	private String nameId;
	private String pattern;
	private String beginsWhen;

	private String endsWhen;

	private String preCondition;

	private String postCondition;

	/**
	 * Stays null when the timeToPerform attribute is absent or blank, and on an instance built
	 * with the no-arg constructor.
	 */
	private Duration timeToPerform;

	/**
	 * Holds the attribute text as read; nothing here checks that it matches a key in roles.
	 */
	private String initiatingRoleId;

	/**
	 * Ordered list of Documentation; parsing appends every match, while the public
	 * addDocumentation skips an entry already present.
	 */
	private List documentations = new LinkedList();

	/**
	 * Maps Role nameID to Role. LinkedHashMap keeps first-insertion order, and a put under an
	 * existing key replaces the value without moving it.
	 */
	private Map roles = new LinkedHashMap();

	private Start start;

	/**
	 * Maps BusinessTransactionActivity nameID to activity, with the same ordering and
	 * replace-on-same-key rules as roles.
	 */
	private Map bizTransActivities = new LinkedHashMap();


	/**
	 * Constructor
	 */
	public BinaryCollaboration() {
	}

	/**
	 * Constructor
	 * @param element
	 */
	public BinaryCollaboration(Element element) throws BPSSParserException {
		super(element);
		parseBinaryCollaboration(element);
	}

	/**
	 * Accessor
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Accessor
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Accessor
	 * @return nameID
	 */
	public String getNameID() {
		return nameId;
	}

	/**
	 * Accessor
	 * @param nameID
	 */
	public void setNameID(String nameID) {
		this.nameId = nameID;
	}

	/**
	 * Accessor
	 * @return pattern
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * Accessor
	 * @param pattern
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Accessor
	 * @return beginsWhen
	 */
	public String getBeginsWhen() {
		return beginsWhen;
	}

	/**
	 * Accessor
	 * @param beginsWhen
	 */
	public void setBeginsWhen(String beginsWhen) {
		this.beginsWhen = beginsWhen;
	}

	/**
	 * Accessor
	 * @return endsWhen
	 */
	public String getEndsWhen() {
		return endsWhen;
	}

	/**
	 * Accessor
	 * @param endsWhen
	 */
	public void setEndsWhen(String endsWhen) {
		this.endsWhen = endsWhen;
	}

	/**
	 * Accessor
	 * @return preCondition
	 */
	public String getPreCondition() {
		return preCondition;
	}

	/**
	 * Accessor
	 * @param preCondition
	 */
	public void setPreCondition(String preCondition) {
		this.preCondition = preCondition;
	}

	/**
	 * Accessor
	 * @return postCondition
	 */
	public String getPostCondition() {
		return postCondition;
	}

	/**
	 * Accessor
	 * @param postCondition
	 */
	public void setPostCondition(String postCondition) {
		this.postCondition = postCondition;
	}

	/**
	 * Accessor
	 * @return timeToPerform
	 */
	public Duration getTimeToPerform() {
		return timeToPerform;
	}

	/**
	 * Accessor
	 * @param timeToPerform
	 */
	public void setTimeToPerform(Duration timeToPerform) {
		this.timeToPerform = timeToPerform;
	}

	/**
	 * Accessor
	 * @return initiatingRoleID
	 */
	public String getInitiatingRoleID() {
		return initiatingRoleId;
	}

	/**
	 * Accessor
	 * @param initiatingRoleID
	 */
	public void setInitiatingRoleID(String initiatingRoleID) {
		this.initiatingRoleId = initiatingRoleID;
	}

	/**
	 * Accessor
	 * @return start
	 */
	public Start getStart() {
		return start;
	}

	/**
	 * Accessor
	 * @param start
	 */
	public void setStart(Start start) {
		this.start = start;
	}

	/**
	 * Accessor
	 * @return Collection of Documentation(s)
	 */
	public Collection getDocumentations() {
		// The view reflects later adds and removes on the list, but calling a mutator on it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableCollection(documentations);
	}

	/**
	 * Method
	 */
	public void addDocumentation(Documentation documentation) {
		// contains uses Documentation.equals, so an equal entry already in the list makes this
		// call do nothing.
		if (!documentations.contains(documentation)) {
			documentations.add(documentation);
		}
	}

	/**
	 * Method
	 */
	public void addDocumentation(Documentation documentation, int index) {
		// An entry that is already present is moved, not copied. The index is checked against the
		// size after that removal, and an index equal to it appends: with three other entries,
		// 0 to 3 are accepted and 4 is rejected.
		int size = documentations.contains(documentation) ? documentations.size() - 1 : documentations.size();
		if (index < 0 || index > size) {
			throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + size);
		}
		else {
			documentations.remove(documentation);
			documentations.add(index, documentation);
		}
	}

	/**
	 * Method
	 */
	public Documentation removeDocumentation(int index) {
		// Bounds are checked here so that a bad index gives an IllegalArgumentException with the
		// size in its message, rather than the list's own exception.
		if (index < 0 || index >= documentations.size()) {
			throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + documentations.size());
		}
		return (Documentation)documentations.remove(index);
	}

	/**
	 * Method
	 */
	public Documentation getDocumentation(int index) {
		if (index < 0 || index >= documentations.size()) {
			throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + documentations.size());
		}
		return (Documentation) documentations.get(index);
	}

	/**
	 * Removes only the first equal entry, and returns false when none is found.
	 */
	public boolean removeDocumentation(Documentation doc) {
		return documentations.remove(doc);
	}


	/**
	 * Method
	 */
	public void removeAllDocumentations() {
		documentations.clear();
	}

	/**
	 * Accessor
	 * @return Collection of Role(s)
	 */
	public Collection getRoles() {
		// Values come back in the order their nameIDs were first put.
		return Collections.unmodifiableCollection(roles.values());
	}

	/**
	 * Method
	 */
	public void addRole(Role role) {
		// A role whose nameID is already a key replaces the earlier role in that key's position.
		roles.put(role.getNameID(), role);
	}

	/**
	 * Method
	 */
	public Role removeRole(String nameID) {
		// Returns null when no role has this nameID.
		return (Role) roles.remove(nameID);
	}

	/**
	 * Method
	 */
	public Role getRole(String nameID) {
		return (Role) roles.get(nameID);
	}

	/**
	 * Method
	 */
	public void removeAllRoles() {
		roles.clear();
	}

	/**
	 * Accessor
	 * @return Collection of BusinessTransactionActivity(s)
	 */
	public Collection getBusinessTransactionActivities() {
		return Collections.unmodifiableCollection(bizTransActivities.values());
	}

	/**
	 * Method
	 */
	public void addBusinessTransactionActivity(BusinessTransactionActivity businessTransactionActivity) {
		// As with addRole, a matching nameID overwrites the earlier activity.
		bizTransActivities.put(businessTransactionActivity.getNameID(), businessTransactionActivity);
	}

	/**
	 * Method
	 */
	public BusinessTransactionActivity removeBusinessTransactionActivity(String nameID) {
		return (BusinessTransactionActivity) bizTransActivities.remove(nameID);
	}

	/**
	 * Method
	 */
	public BusinessTransactionActivity getBusinessTransactionActivity(String nameID) {
		return (BusinessTransactionActivity) bizTransActivities.get(nameID);
	}

	/**
	 * Method
	 */
	public void removeAllBusinessTransactionActivities() {
		bizTransActivities.clear();
	}


	/* (non-Javadoc)
	 * @see com.elronor.webservices.collaboration.businessprocess.bpss.v105.AbstractBpssElement#getNodeName()
	 */
	@Override
	protected NodeName getNodeName() {
		return new NodeName("BinaryCollaboration", BPSSConstants.BPSS_NAMESPACE);
	}

	/**
	 * Method
	 */
	protected void parseBinaryCollaboration(Element binaryCollab) throws BPSSParserException {
		// Attributes are read first, so a blank name fails before any child element is built; each
		// later step throws at its first problem and leaves the rest unparsed.
		parseAttributes(binaryCollab);
		parseDocumentations(binaryCollab);
		parseRoles(binaryCollab);
		parseStart(binaryCollab);
		parseBusinessTransactionActivities(binaryCollab);
	}

	/**
	 * Method
	 */
	private void parseAttributes(Element binaryCollab) throws BPSSParserException {
		// The name is the only attribute this class requires; nameID and the others may come back
		// however getAttribute reports an absent attribute.
		name = getAttribute(binaryCollab, "name");
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new BPSSParserException("name is empty");
		}
		nameId = getAttribute(binaryCollab, "nameID");
		pattern = getAttribute(binaryCollab, "pattern");
		beginsWhen = getAttribute(binaryCollab, "beginsWhen");
		endsWhen = getAttribute(binaryCollab, "endsWhen");
		preCondition = getAttribute(binaryCollab, "preCondition");
		postCondition = getAttribute(binaryCollab, "postCondition");
		// Parsed before initiatingRoleID, so a malformed timeToPerform throws before that
		// attribute is read.
		parseTimeToPerform(binaryCollab);
		initiatingRoleId = getAttribute(binaryCollab, "initiatingRoleID");
	}

	// attribute "timeToPerform" is parsed as a Duration
	private void parseTimeToPerform(Element binaryCollab) throws BPSSParserException {
		String ttp = getAttribute(binaryCollab, "timeToPerform");
		// A blank or absent value leaves timeToPerform untouched rather than clearing it.
		if (!StringUtil.isNullEmptyOrBlank(ttp)) {
			try {
				// The Duration constructor throws ParseException on text it cannot read, and that
				// is wrapped below with the original as cause.
				this.timeToPerform = new Duration(ttp);	
			} catch (ParseException pe) {
				throw new BPSSParserException("parseTimeToPerform cauth ParseException", pe);
			}
		}
	}

	/**
	 * Method
	 */
	private void parseRoles(Element binaryCollab) throws BPSSParserException {
		// getElementsByTagNameNS matches descendants at any depth in document order, not only
		// direct children, so Role elements nested further down count towards the two.
		NodeList nodeList = binaryCollab.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess", "Role");
		// For example, one Role or three Roles both throw here, and nothing is added to roles.
		if (nodeList.getLength() != 2) {
			throw new BPSSParserException("Exactly two Role nodes must exist in the BinaryCollaboration element");
		}
		Role role = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			role = new Role((Element)nodeList.item(i));
			// If both Role elements carry the same nameID, the second replaces the first and the
			// map ends with one entry.
			roles.put(role.getNameID(), role);
		}
	}

	/**
	 * Method
	 */
	private void parseBusinessTransactionActivities(Element binaryCollab) throws BPSSParserException {
		// Like parseRoles, this search covers all descendants, so activities nested at any depth
		// are collected.
		NodeList nodeList = binaryCollab.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess", "BusinessTransactionActivity");
		if (nodeList.getLength() < 1) {
			throw new BPSSParserException("At least one BusinessTransactionActivity node must exist in the BinaryCollaboration element");
		}
		BusinessTransactionActivity activity = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			activity = new BusinessTransactionActivity((Element)nodeList.item(i));
			// Activities sharing a nameID collapse to the last one parsed.
			bizTransActivities.put(activity.getNameID(), activity);
		}
	}

	/**
	 * Method
	 */
	private void parseStart(Element binaryCollab) throws BPSSParserException {
		// Only the first Start child is used; any further Start elements are ignored.
		Element start = XMLUtil.getFirstChildElementNS(binaryCollab, "Start",
				"http://www.ebxml.org/BusinessProcess");
		if (start == null){
			throw new BPSSParserException("Start element is null");
		}
		this.start = new Start(start);
	}

	/**
	 * Method
	 */
	private void parseDocumentations(Element binaryCollab) throws BPSSParserException {
		// Collects only direct child Documentation, not any inside Role or
		// BusinessTransactionActivity children.
		List<Node> nodeList = XMLUtil.iterateChildrenForElements(binaryCollab, new NodeName("Documentation", BPSSConstants.BPSS_NAMESPACE));
		Documentation documentation = null;
		for (Node node : nodeList) {
			documentation = new Documentation((Element)node);
			documentations.add(documentation);
		}
	}

}
