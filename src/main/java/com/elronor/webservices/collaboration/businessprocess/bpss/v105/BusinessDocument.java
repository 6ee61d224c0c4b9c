/*
 * Builds an in-memory model of a BPSS BusinessDocument element, or an empty one for the setters to
 * fill. The Element constructor passes the element to AbstractBpssElement and then reads the
 * required name and the optional nameID, specificationID and specificationLocation attributes. It
 * then reads the direct Documentation children and, if present, the first ConditionExpression
 * child. A blank name, or a failure while building a child, ends construction with
 * BPSSParserException. Documentation is kept in an ordered list with index-checked access and a
 * read-only view.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BusinessDocument extends AbstractBpssElement {
	private static final Logger logger = Logger.getLogger(BusinessDocument.class);
	// children of business document
	private String name;

	private String nameId;
	private String specificationLocation;

	/**
	 * Filled from the specificationID attribute and exposed through get and setSpecificationID.
	 */
	private String specId;

	private List documentations = new LinkedList();

	/**
	 * Stays null when the element has no ConditionExpression child.
	 */
	private ConditionExpression expression;


	/**
	 * Constructor
	 */
	public BusinessDocument() {
	}

	/**
	 * The superclass sees the element before any field here is set; parsing then fills this
	 * object's fields.
	 */
	public BusinessDocument(Element element) throws BPSSParserException {
		super(element);
		parseBusinessDocument(element);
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
	 * @return specificationLocation
	 */
	public String getSpecificationLocation() {
		return specificationLocation;
	}

	/**
	 * Accessor
	 * @param specificationLocation
	 */
	public void setSpecificationLocation(String specificationLocation) {
		this.specificationLocation = specificationLocation;
	}

	/**
	 * Accessor
	 * @return specificationID
	 */
	public String getSpecificationID() {
		return specId;
	}

	/**
	 * Accessor
	 * @param specId
	 */
	public void setSpecificationID(String specId) {
		this.specId = specId;
	}

	/**
	 * Accessor
	 * @return Collection of Documentation(s)
	 */
	public Collection getDocumentations() {
		// Read-only view over the live list, so later adds and removes show through it.
		return Collections.unmodifiableCollection(documentations);
	}

	/**
	 * Method
	 */
	public void addDocumentation(Documentation documentation) {
		// An entry equal to one already held is not added again; parseDocumentations appends
		// without this check.
		if (!documentations.contains(documentation)) {
			documentations.add(documentation);
		}
	}

	/**
	 * Method
	 */
	public void addDocumentation(Documentation documentation, int index) {
		// An existing entry is moved. The index must name a position in the list as it is after
		// that removal, or its end.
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
		// Gives IllegalArgumentException with the current size for an index outside 0 to size
		// minus 1, for example 3 when two entries are held.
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
	 * Returns false and changes nothing when no equal entry exists.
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
	 * @return expression
	 */
	public ConditionExpression getExpression() {
		return expression;
	}

	/**
	 * Accessor
	 * @param expression
	 */
	public void setExpression(ConditionExpression expression) {
		this.expression = expression;
	}


	/* (non-Javadoc)
	 * @see com.elronor.webservices.collaboration.businessprocess.bpss.v105.AbstractBpssElement#getNodeName()
	 */
	@Override
	protected NodeName getNodeName() {
		return new NodeName("BusinessDocument", BPSSConstants.BPSS_NAMESPACE);
	}

	/**
	 * Method
	 */
	protected void parseBusinessDocument(Element bizDocument) throws BPSSParserException {
		// Attributes go first so a blank name fails before any child object is built.
		parseAttributes(bizDocument);
		parseDocumentations(bizDocument);
		parseConditionExpression(bizDocument);
	}

	/**
	 * Method
	 */
	private void parseAttributes(Element bizDocument) throws BPSSParserException {
		// Only name is checked; the other three attributes are stored as getAttribute returns
		// them.
		name = getAttribute(bizDocument, "name");
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new BPSSParserException("name is empty");
		}
		nameId = getAttribute(bizDocument, "nameID");
		specId = getAttribute(bizDocument, "specificationID");
		specificationLocation = getAttribute(bizDocument, "specificationLocation");
	}

	/**
	 * Method
	 */
	private void parseConditionExpression(Element bizDocument) throws BPSSParserException {
		// Only the first ConditionExpression child is taken; later ones are ignored.
		Element expression = XMLUtil.getFirstChildElementNS(bizDocument, 
				"ConditionExpression", "http://www.ebxml.org/BusinessProcess");
		// A missing expression is allowed and leaves the field null.
		if (expression != null) {
			this.expression = new ConditionExpression(expression);
		}
	}

	/**
	 * Method
	 */
	private void parseDocumentations(Element bizDocument) throws BPSSParserException {
		// Documentation nested inside ConditionExpression is skipped; only direct children count.
		List<Node> nodeList = XMLUtil.iterateChildrenForElements(bizDocument, new NodeName("Documentation", BPSSConstants.BPSS_NAMESPACE));
		Documentation documentation = null;
		for (Node node : nodeList) {
			documentation = new Documentation((Element)node);
			documentations.add(documentation);
		}
	}

}
