/*
 * Converts a CPPA CollaborationActivity element into an object with an optional name and at most
 * one nested activity, and rebuilds the element from that object. Parsing recurses through the
 * first nested child to build a chain of activities, and populateElement walks down the same chain
 * to recreate the DOM tree.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CollaborationActivity extends AbstractCpaElement {

	// ************************************* CONSTRUCTORS **********************************

	public CollaborationActivity() {
	}

	/**
	 * The superclass receives the element before the name and the nested activity are read from
	 * it.
	 */
	public CollaborationActivity(Element element) throws CPPAParserException {
		super(element);
		parseCollaborationActivity(element);
	}

	// ************************************* MEMBERS ***************************************

	private String name;
	/**
	 * Holds only the first nested CollaborationActivity child, so any later sibling activities are
	 * not kept.
	 */
	private CollaborationActivity nestedActivity;


	// ************************************ PUBLIC METHODS *********************************

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		this.name = newName;
	}

	public CollaborationActivity getNestedActivity() {
		return nestedActivity;
	}

	public void setNestedActivity(CollaborationActivity newNestedActivity) {
		this.nestedActivity = newNestedActivity;
	}

	// ************************************** PRIVATE/PROTECTED METHODS ********************

	//Parse CollaborationActivity element
	private void parseCollaborationActivity(Element element) throws CPPAParserException {

		// Parse out name attribute
		name = XMLUtil.getAttributeNSValue(element, "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "name");

		// name is optional
		if ((name != null) &&
			(name.length() == 0)) {
			// A missing name (null) is accepted, but an empty string is rejected. A blank value
			// such as " " passes this check, yet populateElement later drops it because it tests
			// with isNullEmptyOrBlank.
			throw new CPPAParserException("name attribute must not be empty");
		}

		// Try to parse nested CollaborationActivity
		Element nestedActivityElement = XMLUtil.getFirstChildElementNS(element,
				"CollaborationActivity",
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

		if (nestedActivityElement != null) {
			// This recurses, so a chain three levels deep builds three linked objects.
			nestedActivity = new CollaborationActivity(nestedActivityElement);
		}
	}

	//Populate the CollaborationActivity element with atributes/data
	protected Element populateElement(Document owningDocument) throws CPPAException {

		Element collabActivity = createElement(owningDocument);

		// Set name attribute if present
		if (!StringUtil.isNullEmptyOrBlank(name)) {
			NodeName nodeName = new NodeName("name", CPPAConstants.CPPA_NAMESPACE);
			collabActivity.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
										  nodeName.getQualifiedName(),
										  name);
		}

		// Add nested CollaborationActivity if present
		if (nestedActivity != null) {
			// The nested element is built in the same owning document, since DOM appendChild fails
			// for a node that belongs to another document.
			Element nestedActivityElement = nestedActivity.populateElement(owningDocument);
			collabActivity.appendChild(nestedActivityElement);
		}

		return collabActivity;
	}

	protected NodeName getNodeName() {
		return new NodeName("CollaborationActivity", CPPAConstants.CPPA_NAMESPACE);
	}
}
