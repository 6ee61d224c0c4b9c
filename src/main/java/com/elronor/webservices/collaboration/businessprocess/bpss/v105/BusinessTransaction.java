/*
 * Builds an in-memory model of a BPSS BusinessTransaction element, or an empty one for the setters
 * to fill. The Element constructor passes the element to AbstractBpssElement and then parses in a
 * fixed order. It reads the attributes, with name required and isGuaranteedDeliveryRequired turned
 * into a boolean, then the direct Documentation children. Last come the first
 * RequestingBusinessActivity child and the first RespondingBusinessActivity child, both of which
 * must exist. Any missing requirement, or a failure while building a child, ends construction with
 * BPSSParserException. Documentation is kept in an ordered list with index-checked access and a
 * read-only view.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BusinessTransaction extends AbstractBpssElement {
	private static final Logger logger = Logger.getLogger(BusinessTransaction.class);
	// children of business transaction 
	private String name;

	private String nameId;
	private String pattern;
	/**
	 * A primitive, so an instance from the no-arg constructor starts as false; parsing sets it
	 * from the attribute text.
	 */
	private boolean isGuaranteedDelivReq;

	/**
	 * Ordered list of Documentation; parsing appends every match, while the public
	 * addDocumentation skips an entry already present.
	 */
	private List documentations = new LinkedList();

	/**
	 * Set by parsing from the first RequestingBusinessActivity child, which must exist, so after
	 * the Element constructor it is never null.
	 */
	private RequestingBusinessActivity requestingBizActivity;

	/**
	 * Set by parsing from the first RespondingBusinessActivity child, which must exist, so after
	 * the Element constructor it is never null.
	 */
	private RespondingBusinessActivity respondingBizActivity;
	

	/**
	 * Constructor
	 */
	public BusinessTransaction() {
	}

	/**
	 * Constructor
	 */
	public BusinessTransaction(Element element) throws BPSSParserException {
		super(element);
		parseBusinessTransaction(element);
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
	 * @return isGuaranteedDeliveryRequired
	 */
	public boolean isGuaranteedDeliveryRequired() {
		return isGuaranteedDelivReq;
	}

	/**
	 * Accessor
	 * @param isGuaranteedDeliveryRequired
	 */
	public void setGuaranteedDeliveryRequired(boolean isGuaranteedDeliveryRequired) {
		this.isGuaranteedDelivReq = isGuaranteedDeliveryRequired;
	}

	/**
	 * Accessor
	 * @return requestingBusinessActivity
	 */
	public RequestingBusinessActivity getRequestingBusinessActivity() {
		return requestingBizActivity;
	}

	/**
	 * Accessor
	 * @param requestingBusinessActivity
	 */
	public void setRequestingBusinessActivity(RequestingBusinessActivity requestingBusinessActivity) {
		this.requestingBizActivity = requestingBusinessActivity;
	}

	/**
	 * Accessor
	 * @return respondingBusinessActivity
	 */
	public RespondingBusinessActivity getRespondingBusinessActivity() {
		return respondingBizActivity;
	}

	/**
	 * Accessor
	 * @param respondingBusinessActivity
	 */
	public void setRespondingBusinessActivity(RespondingBusinessActivity respondingBusinessActivity) {
		this.respondingBizActivity = respondingBusinessActivity;
	}

	/**
	 * Accessor
	 * @return Collection of Documentation(s)
	 */
	public Collection getDocumentations() {
		// Read-only view over the live list, so later list changes show through it.
		return Collections.unmodifiableCollection(documentations);
	}

	/**
	 * Method
	 */
	public void addDocumentation(Documentation documentation) {
		// Uses Documentation.equals to skip an entry already held.
		if (!documentations.contains(documentation)) {
			documentations.add(documentation);
		}
	}

	/**
	 * Method
	 */
	public void addDocumentation(Documentation documentation, int index) {
		// An existing entry is moved. The index is checked against the list without it, so with two
		// other entries 0 to 2 are accepted.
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
		// An index outside 0 to size minus 1 gives IllegalArgumentException with the current size,
		// for example index 0 on an empty list.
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
		return (Documentation)documentations.get(index);
	}

	/**
	 * Removes only the first equal entry, and returns false if there is none.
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
	 * @see com.elronor.webservices.collaboration.businessprocess.bpss.v105.AbstractBpssElement#getNodeName()
	 */
	@Override
	protected NodeName getNodeName() {
		return new NodeName("BusinessTransaction", BPSSConstants.BPSS_NAMESPACE);
	}

	/**
	 * Method
	 */
	protected void parseBusinessTransaction(Element transaction) throws BPSSParserException {
		// Requesting is parsed before responding, so when both are missing the error names
		// RequestingBusinessActivity.
		parseAttributes(transaction);
		parseDocumentations(transaction);
		parseRequestingBusinessActivity(transaction);
		parseRespondingBusinessActivity(transaction);
	}

	/**
	 * Method
	 */
	private void parseAttributes(Element transaction) throws BPSSParserException {
		// Only name is required; nameID and pattern are stored as getAttribute returns them.
		name = getAttribute(transaction, "name");
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new BPSSParserException("name is empty");
		}
		nameId = getAttribute(transaction, "nameID");
		pattern = getAttribute(transaction, "pattern");
		String isGuar = getAttribute(transaction, "isGuaranteedDeliveryRequired");
		// The attribute text is turned into a boolean by MessageUtil.parseBoolean, the same helper
		// BPSSParser uses for its validate flag.
		this.isGuaranteedDelivReq = MessageUtil.parseBoolean(isGuar);
	}

	/**
	 * Method
	 */
	private void parseRequestingBusinessActivity(Element transaction) throws BPSSParserException {
		// Only the first direct RequestingBusinessActivity child is used; any others are ignored.
		Element activity = XMLUtil.getFirstChildElementNS(transaction, 
				"RequestingBusinessActivity", "http://www.ebxml.org/BusinessProcess");
		if (activity == null) {
			throw new BPSSParserException("RequestingBusinessActivity is missing");
		}
		// The activity builds itself from the child element and may throw BPSSParserException,
		// which ends this constructor.
		requestingBizActivity = new RequestingBusinessActivity(activity);
	}

	/**
	 * Method
	 */
	private void parseRespondingBusinessActivity(Element transaction) throws BPSSParserException {
		// Only the first direct RespondingBusinessActivity child is used; any others are ignored.
		Element activity = XMLUtil.getFirstChildElementNS(transaction, 
				"RespondingBusinessActivity", "http://www.ebxml.org/BusinessProcess");
		if (activity == null) {
			throw new BPSSParserException("RespondingBusinessActivity is missing");
		}
		// Like the requesting side, the activity builds itself from the child element, and its
		// failure ends this constructor.
		respondingBizActivity = new RespondingBusinessActivity(activity);
	}

	/**
	 * Method
	 */
	private void parseDocumentations(Element transaction) throws BPSSParserException {
		// Only direct children are matched, so Documentation inside the two activity elements
		// is skipped here.
		List<Node> nodeList = XMLUtil.iterateChildrenForElements(transaction, new NodeName("Documentation", BPSSConstants.BPSS_NAMESPACE));
		Documentation documentation = null;
		for (Node node : nodeList) {
			documentation = new Documentation((Element)node);
			documentations.add(documentation);
		}
	}

}
