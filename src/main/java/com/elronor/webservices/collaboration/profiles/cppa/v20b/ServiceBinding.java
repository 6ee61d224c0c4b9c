package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class representing the ServiceBinding element in a CPP/A.
 * 
 */
public class ServiceBinding extends AbstractCpaElement {

	// The Service element
	private String service;

	// The Service element type attribute
	private String serviceType;

	// The collection of CanSend elements
	private HashMap<String, CanSend> canSends = new LinkedHashMap<String, CanSend>();

	// The collection of CanReceive elements
	private HashMap<String, CanReceive> canReceives = new LinkedHashMap<String, CanReceive>();

	/**
	 * Constructor
	 * 
	 */
	public ServiceBinding() {
	}

	/**
	 * Constructor
	 * 
	 * @param serviceBinding
	 *            The ServiceBinding <code>Element</code>
	 * @throws CPPAParserException
	 *             If the provided <code>Element</code> is not an ServiceBinding element, or if
	 *             mandatory portions of the Element are not present.
	 */
	public ServiceBinding(Element serviceBinding) throws CPPAParserException {

		// Parsing of the children starts only after the superclass constructor has run on the same
		// element.
		super(serviceBinding);
		parseServiceBinding(serviceBinding);
	}

	/**
	 * Returns the service element.
	 * 
	 * @return the service
	 */
	public String getService() {

		return service;
	}

	/**
	 * Sets the service element.
	 * 
	 * @param service
	 *            the service to set
	 */
	public void setService(String service) {

		this.service = service;
	}

	/**
	 * Returns the service element type attribute.
	 * 
	 * @return the serviceType
	 */
	public String getServiceType() {

		return serviceType;
	}

	/**
	 * Sets the service element type attribute.
	 * 
	 * @param serviceType
	 *            the serviceType to set
	 */
	public void setServiceType(String serviceType) {

		this.serviceType = serviceType;
	}

	/**
	 * Returns the CanSend element that matches the specified action, or <code>null</code> if no
	 * match is found.
	 * 
	 * @param actionName
	 *            The action name
	 * @return The CanSend element that matches the specified action name.
	 */
	public CanSend getCanSend(String actionName) {

		return canSends.get(actionName);
	}

	/**
	 * Returns an unmodifiable <code>Collection</code> of CanSend elements that have been added.
	 * 
	 * @return An unmodifiable <code>Collection</code> of CanSend elements.
	 */
	public Collection<CanSend> getCanSends() {

		return Collections.unmodifiableCollection(canSends.values());
	}

	/**
	 * Adds a CanSend element to the ServiceBinding. If a CanSend element with the same action name
	 * is already present, the existing CanSend element is replaced.
	 * 
	 * @param canSend
	 *            The CanSend element to add
	 */
	public void addCanSend(CanSend canSend) {

		// Entries are keyed by this party's action name. The map is a LinkedHashMap, so replacing
		// an entry for an action that already exists keeps its original position in the iteration
		// and output order.
		canSends.put(canSend.getThisPartyActionBinding().getAction(), canSend);
	}

	/**
	 * Removes the CanSend element that matches the specified action.
	 * 
	 * @param actionName
	 *            The action name
	 * @return The CanSend element that matches the specified action name that was removed, or null.
	 */
	public CanSend removeCanSend(String actionName) {

		return canSends.remove(actionName);
	}

	/**
	 * Removes all CanSend elements
	 */
	public void removeAllCanSends() {

		canSends.clear();
	}

	/**
	 * Returns the CanReceive element that matches the specified action, or <code>null</code> if no
	 * match is found.
	 * 
	 * @param actionName
	 *            The action name
	 * @return The CanReceive element that matches the specified action name.
	 */
	public CanReceive getCanReceive(String actionName) {

		return canReceives.get(actionName);
	}

	/**
	 * Returns an unmodifiable <code>Collection</code> of CanReceive elements that have been added.
	 * 
	 * @return An unmodifiable <code>Collection</code> of CanReceive elements.
	 */
	public Collection<CanReceive> getCanReceives() {

		return Collections.unmodifiableCollection(canReceives.values());
	}

	/**
	 * Adds a CanReceive element to the ServiceBinding. If a CanReceive element with the same action
	 * name is already present, the existing CanReceive element is replaced.
	 * 
	 * @param canReceive
	 *            The CanReceive element to add
	 */
	public void addCanReceive(CanReceive canReceive) {

		canReceives.put(canReceive.getThisPartyActionBinding().getAction(), canReceive);
	}

	/**
	 * Removes the CanReceive element that matches the specified action.
	 * 
	 * @param actionName
	 *            The action name
	 * @return The CanReceive element that was removed, or <code>null</code>.
	 */
	public CanReceive removeCanReceive(String actionName) {

		return canReceives.remove(actionName);
	}

	/**
	 * Removes all the CanReceive elements.
	 */
	public void removeAllCanReceives() {

		canReceives.clear();
	}

	/**
	 * Parses the service binding element.
	 * 
	 * @param serviceBinding
	 *            The service binding element
	 * @throws CPPAParserException
	 *             if elements or attributes are missing or invalid
	 */
	private void parseServiceBinding(Element serviceBinding) throws CPPAParserException {

		// The Service element is read first, so a missing or empty Service fails before any
		// CanSend or CanReceive is built.
		parseService(serviceBinding);
		parseCanSends(serviceBinding);
		parseCanReceives(serviceBinding);
	}

	/**
	 * Parses the Service element, and its type attribute.
	 * 
	 * @param serviceBinding
	 *            The Service binding element
	 * @throws CPPAParserException
	 *             If the Service element is missing or invalid
	 */
	private void parseService(Element serviceBinding) throws CPPAParserException {

		// Only the first Service child in the CPP/A namespace is used. Any further Service
		// children are ignored.
		Element service = XMLUtil.getFirstChildElementNS(serviceBinding, "Service",
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

		if (service == null) {
			throw new CPPAParserException("Service element is not present");
		}

		this.service = XMLUtil.getChildCharacterData(service);

		// Whitespace-only content is rejected the same way as missing text.
		if (StringUtil.isNullEmptyOrBlank(this.service)) {
			throw new CPPAParserException("Service element is empty");
		}

		// DOM returns an empty string, not null, when the attribute is absent. So serviceType is
		// "" for a Service without a type.
		serviceType = service.getAttributeNS(
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "type");
	}

	/**
	 * Parses the CanSend elements
	 * 
	 * @param serviceBinding
	 *            The ServiceBinding element
	 * @throws CPPAParserException
	 *             if any of the CanSend elements are invalid
	 */
	private void parseCanSends(Element serviceBinding) throws CPPAParserException {

		List<Node> nodeList = XMLUtil.iterateChildrenForElements(serviceBinding, new NodeName(
				"CanSend", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd"));

		CanSend cs = null;

		for (Node node : nodeList) {
			cs = new CanSend((Element) node);
			// If two CanSend elements share an action name, the later one replaces the earlier one
			// but keeps the earlier one's position. Any failure in the CanSend constructor
			// propagates, and this binding is never constructed.
			canSends.put(cs.getThisPartyActionBinding().getAction(), cs);
		}
	}

	/**
	 * Parses the CanReceive elements
	 * 
	 * @param serviceBinding
	 *            The ServiceBinding element
	 * @throws CPPAParserException
	 *             if any of the CanReceive elements are invalid
	 */
	private void parseCanReceives(Element serviceBinding) throws CPPAParserException {

		List<Node> nodeList = XMLUtil.iterateChildrenForElements(serviceBinding, new NodeName(
				"CanReceive", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd"));

		CanReceive cr = null;

		for (Node node : nodeList) {
			cr = new CanReceive((Element) node);
			// Duplicate action names follow the same last-one-wins rule as CanSend.
			canReceives.put(cr.getThisPartyActionBinding().getAction(), cr);
		}
	}

	/**
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#isCorrectType(org.w3c.dom.Element)
	 */
	@Override
	protected boolean isCorrectType(Element element) {

		// Both the namespace and the local name must match. The prefix used in the document does
		// not matter.
		return (element != null
				&& "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) && ("ServiceBinding"
				.equals(element.getLocalName())));
	}

	/**
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#populateElement(org.w3c.dom.Document)
	 */
	@Override
	protected Element populateElement(Document owningDocument) throws CPPAException {

		// This check runs before any DOM node is created, so a failed call adds nothing to
		// owningDocument. The message contains the rejected value, either null or the blank
		// string.
		if (StringUtil.isNullEmptyOrBlank(service)) {
			throw new CPPAException("Service element value cannot be "
					+ service);
		}

		Element serviceBinding = createElement(owningDocument);

		// Children are written in the same order they are parsed: Service, then the CanSends, then
		// the CanReceives.
		appendService(serviceBinding);
		appendCanSends(serviceBinding, owningDocument);
		appendCanReceives(serviceBinding, owningDocument);

		return serviceBinding;
	}

	/**
	 * Appends the Service to the ServiceBinding element
	 * 
	 * @param serviceBinding
	 *            The ServiceBinding element
	 */
	protected void appendService(Element serviceBinding) {

		// Create the Service element
		NodeName serviceName = new NodeName("Service",
				CPPAConstants.CPPA_NAMESPACE);
		// The Service element is created from the ServiceBinding element's owner document, which
		// is the one createElement used.
		Element service = serviceBinding.getOwnerDocument().createElementNS(
				serviceName.getURI(), serviceName.getQualifiedName());

		XMLUtil.setText(service, this.service);

		// A blank type is left off entirely, so a Service parsed without a type writes back
		// without one.
		if (!StringUtil.isNullEmptyOrBlank(serviceType)) {
			NodeName typeName = new NodeName("type",
					CPPAConstants.CPPA_NAMESPACE);
			service.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
					typeName.getQualifiedName(), serviceType);
		}

		serviceBinding.appendChild(service);
	}

	/**
	 * Appends the CanSend elements to the ServiceBinding element
	 * 
	 * @param serviceBinding
	 *            The ServiceBinding element
	 * @param owningDocument
	 *            The document that owns the DOM nodes
	 * @throws CPPAException
	 *             If any of the CanSend elements are invalid.
	 */
	private void appendCanSends(Element serviceBinding, Document owningDocument)
			throws CPPAException {

		// The values come out in map insertion order. For parsed bindings that is the document
		// order of the first occurrence of each action.
		if (getCanSends().size() > 0) {
			Iterator it = getCanSends().iterator();
			CanSend canSend = null;

			while (it.hasNext()) {
				canSend = (CanSend) it.next();
				// Each child is built in owningDocument, so it can be appended without importing.
				serviceBinding.appendChild(canSend.populateElement(owningDocument));
			}
		}
	}

	/**
	 * Appends the CanReceive elements to the ServiceBinding element
	 * 
	 * @param serviceBinding
	 *            The ServiceBinding element
	 * @param owningDocument
	 *            The document that owns the DOM nodes
	 * @throws CPPAException
	 *             If any of the CanReceive elements are invalid.
	 */
	private void appendCanReceives(Element serviceBinding, Document owningDocument)
			throws CPPAException {

		if (getCanReceives().size() > 0) {
			Iterator it = getCanReceives().iterator();
			CanReceive canReceive = null;

			while (it.hasNext()) {
				canReceive = (CanReceive) it.next();
				serviceBinding.appendChild(canReceive.populateElement(owningDocument));
			}
		}
	}

	/**
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#getNodeName()
	 */
	@Override
	protected NodeName getNodeName() {

		return new NodeName("ServiceBinding", CPPAConstants.CPPA_NAMESPACE);
	}
}
