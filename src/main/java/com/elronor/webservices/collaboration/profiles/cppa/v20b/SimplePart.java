package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class representing the SimplePart element within a CPP/A.
 * 
 */
public class SimplePart extends AbstractCpaElement {

	// The id attribute on the SimplePart element
	private String id;

	// The mimetype attribute on the SimplePart element
	private String mimetype;

	// The mimeparameters attribute on the SimplePart element
	private String mimeparameters;

	// The role attribute in the XLink namespace
	private String xlinkRole;

	// the collection of NamespaceSupported elements
	private List namespacesSupported = new LinkedList();

	/**
	 * Constructor
	 * 
	 */
	public SimplePart() {
	}

	/**
	 * Constructor
	 * 
	 * @param element
	 *            The SimplePart <code>Element</code>
	 * @throws CPPAParserException
	 *             If the provided <code>Element</code> is not a SimplePart element, or if
	 *             mandatory portions of the Element are not present.
	 */
	public SimplePart(Element element) throws CPPAParserException {

		// The SimplePart fields are filled only after the superclass constructor has handled the
		// element.
		super(element);
		parseSimplePart(element);
	}

	/**
	 * Returns the id attribute value
	 * 
	 * @return the id
	 */
	public String getId() {

		return id;
	}

	/**
	 * Sets the id attribute value
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {

		this.id = id;
	}

	/**
	 * Gets the mimetype attribute value.
	 * 
	 * @return the mimetype
	 */
	public String getMimetype() {

		return mimetype;
	}

	/**
	 * Sets the mimetype attribute value
	 * 
	 * @param mimetype
	 *            the mimetype to set
	 */
	public void setMimetype(String mimetype) {

		this.mimetype = mimetype;
	}

	/**
	 * Returns the mimeparameters attribute value.
	 * 
	 * @return the mimeparameters
	 */
	public String getMimeparameters() {

		return mimeparameters;
	}

	/**
	 * Sets the mimeparameters attribute value
	 * 
	 * @param mimeparameters
	 *            the mimeparameters to set
	 */
	public void setMimeparameters(String mimeparameters) {

		this.mimeparameters = mimeparameters;
	}

	/**
	 * Gets the role attribute in the xlink namespace on the SimplePart element.
	 * 
	 * @return the xlink:role attribute value
	 */
	public String getXlinkRole() {

		return xlinkRole;
	}

	/**
	 * Sets the role attribute in the xlink namespace on the SimplePart element.
	 * 
	 * @param xlinkRole
	 *            the xlink:role attribute value
	 */
	public void setXlinkRole(String xlinkRole) {

		this.xlinkRole = xlinkRole;
	}

	/**
	 * Returns the collection of NamespaceSupported elements.
	 * 
	 * @return An unmodifiable <code>Collection</code> of NamespaceSupported values
	 */
	public Collection getNamespacesSupported() {

		return Collections.unmodifiableCollection(namespacesSupported);
	}

	/**
	 * Adds a NamespaceSupported element to the end of the list.
	 * 
	 * @param namespace
	 *            The NamespaceSupported value to add
	 */
	public void addNamespaceSupported(NamespaceSupported namespace) {

		// Adding an equal entry again moves it to the end instead of duplicating it. For example,
		// adding B to [A, B, C] gives [A, C, B].
		if (namespacesSupported.contains(namespace)) {
			namespacesSupported.remove(namespace);
		}
		namespacesSupported.add(namespace);
	}

	/**
	 * Adds a NamespaceSupported element at the specified index.
	 * 
	 * @param namespace
	 *            The NamespaceSupported value to add
	 * @param index
	 *            The index of the position
	 * @throws IllegalArgumentException
	 *             if the index is out of the list range (0 <= index < size()).
	 */
	public void addNamespaceSupported(NamespaceSupported namespace, int index) {

		// The index is measured against the list without any existing equal entry. That entry is
		// removed only after the index has been checked.
		boolean present = namespacesSupported.contains(namespace);
		int size = present ? namespacesSupported.size() - 1 : namespacesSupported.size();

		// index == size() is rejected, so this method cannot append at the end; use
		// addNamespaceSupported(namespace) for that. For example, with 3 entries, index 3 throws.
		// An empty list rejects every index.
		if (index < 0 || index >= size) {
			throw new IllegalArgumentException("Invalid index " + index
					+ " size of Collection = " + size);
		}
		if (present) {
			namespacesSupported.remove(namespace);
		}
		namespacesSupported.add(index, namespace);
	}

	/**
	 * Removes the NamespaceSupported element specified.
	 * 
	 * @param namespace
	 *            The NamespaceSupported value to remove
	 * @return <tt>true</tt> if the NamespaceSupported element was in the list and was removed;
	 *         <tt>false</tt> otherwise.
	 */
	public boolean removeNamespaceSupported(NamespaceSupported namespace) {

		return namespacesSupported.remove(namespace);
	}

	/**
	 * Removes the NamespaceSupported element at the specified index
	 * 
	 * @param index
	 *            The index of the NamespaceSupported element to remove
	 * @return The NamespaceSupported element that was removed
	 * @throws IllegalArgumentException
	 *             if the index is out of the list range (0 <= index < size()).
	 */
	public NamespaceSupported removeNamespaceSupported(int index) {

		if (index < 0 || index >= namespacesSupported.size()) {
			throw new IllegalArgumentException("Invalid index " + index
					+ " size of Collection = " + namespacesSupported.size());
		}
		// The cast is needed because the list is untyped.
		return (NamespaceSupported) namespacesSupported.remove(index);
	}

	/**
	 * Removes all NamespaceSupported elements.
	 */
	public void removeAllNamespacesSupported() {

		namespacesSupported.clear();
	}

	/**
	 * Returns the NamespaceSupported element at the specified index. The index must be within the
	 * list range. (0 <= index < size()).
	 * 
	 * @param index
	 *            The index to the NamespaceSupported value
	 * @return The NamespaceSupported value at the specified index.
	 */
	public NamespaceSupported getNamespaceSupported(int index) {

		if (index < 0 || index >= namespacesSupported.size()) {
			throw new IllegalArgumentException("Invalid index " + index
					+ " size of Collection = " + namespacesSupported.size());
		}
		return (NamespaceSupported) namespacesSupported.get(index);
	}

	/**
	 * Parses the SimplePart element.
	 * 
	 * @param simplePart
	 *            The SimplePart <code>Element</code>
	 * @throws CPPAParserException
	 *             if the SimplePart is invalid, or a mandatory portion of the Element is not
	 *             present.
	 */
	private void parseSimplePart(Element simplePart) throws CPPAParserException {

		// Store the ID, if a mandatory part is not present, throw an error
		id = simplePart.getAttributeNS(
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "id");

		// getAttributeNS returns "" for a missing attribute, so this one check covers both an
		// absent id and a blank id.
		if (StringUtil.isNullEmptyOrBlank(id)) {
			throw new CPPAParserException("id attribute is not present or is empty");
		}

		mimetype = simplePart.getAttributeNS(
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "mimetype");
		mimeparameters = simplePart.getAttributeNS(
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "mimeparameters");
		// role is looked up in the XLink namespace, not the CPP/A namespace.
		xlinkRole = simplePart.getAttributeNS(CPPAConstants.XLINK_NAMESPACE.getURI(),
				"role");

		parseNamespacesSupported(simplePart);
	}

	/**
	 * Parses the NamespacesSupported elements.
	 * 
	 * @param simplePart
	 *            The SimplePart <code>Element</code>
	 * @throws CPPAParserException
	 *             if the NamespacesSupported elements are invalid.
	 */
	private void parseNamespacesSupported(Element simplePart) throws CPPAParserException {

		// getElementsByTagNameNS matches descendants at any depth, in document order, not only
		// direct children.
		NodeList nodeList = simplePart.getElementsByTagNameNS(
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
				"NamespaceSupported");

		NamespaceSupported ns = null;

		for (int i = 0; i < nodeList.getLength(); i++) {
			ns = new NamespaceSupported((Element) nodeList.item(i));
			// Entries are added here without the duplicate removal that addNamespaceSupported
			// performs, so equal entries in the document are all kept.
			namespacesSupported.add(ns);
		}
	}

	/**
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#isCorrectType(org.w3c.dom.Element)
	 */
	@Override
	protected boolean isCorrectType(Element element) {

		return (element != null
				&& "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) && ("SimplePart"
				.equals(element.getLocalName())));
	}

	/**
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#populateElement(org.w3c.dom.Document)
	 */
	@Override
	protected Element populateElement(Document owningDocument) throws CPPAException {

		// Verify that mandatory values have values specified
		if (StringUtil.isNullEmptyOrBlank(id)) {
			throw new CPPAException("id attribute value cannot be " + id);
		}

		// mimetype is required when writing but not when parsing. A part parsed without mimetype
		// is accepted, but it throws here.
		if (StringUtil.isNullEmptyOrBlank(mimetype)) {
			throw new CPPAException("mimetype attribute value cannot be "
					+ mimetype);
		}

		Element simplePart = createElement(owningDocument);

		NodeName idName = new NodeName("id", CPPAConstants.CPPA_NAMESPACE);
		simplePart.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
				idName.getQualifiedName(), id);

		NodeName mimeTypeName = new NodeName("mimetype",
				CPPAConstants.CPPA_NAMESPACE);
		simplePart.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
				mimeTypeName.getQualifiedName(), mimetype);

		// Optional attributes are written only when non-blank. Parsed "" values therefore produce
		// no attribute.
		if (!StringUtil.isNullEmptyOrBlank(mimeparameters)) {
			NodeName mimeParamsName = new NodeName("mimeparameters",
					CPPAConstants.CPPA_NAMESPACE);
			simplePart.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
					mimeParamsName.getQualifiedName(), mimeparameters);
		}

		if (!StringUtil.isNullEmptyOrBlank(xlinkRole)) {
			NodeName roleName = new NodeName("role",
					CPPAConstants.XLINK_NAMESPACE);
			// The attribute is created in the XLink namespace with the qualified name from the
			// XLink NodeName, not the CPP/A one.
			simplePart.setAttributeNS(CPPAConstants.XLINK_NAMESPACE.getURI(),
					roleName.getQualifiedName(), xlinkRole);
		}

		appendNamespacesSupported(simplePart, owningDocument);

		return simplePart;
	}

	/**
	 * Appends NamespacesSupported to the SimplePart element
	 * 
	 * @param simplePart
	 *            The SimplePart element
	 * @param owningDocument
	 *            The Document that owns the DOM elements
	 * @throws CPPAException
	 *             if a NamespaceSupported element is invalid
	 */
	private void appendNamespacesSupported(Element simplePart, Document owningDocument)
			throws CPPAException {

		// NamespaceSupported children are written in list order, after all attributes have been
		// set.
		if (getNamespacesSupported().size() > 0) {
			Iterator it = getNamespacesSupported().iterator();
			NamespaceSupported nss = null;

			while (it.hasNext()) {
				nss = (NamespaceSupported) it.next();
				simplePart.appendChild(nss.populateElement(owningDocument));
			}
		}
	}

	/**
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#getNodeName()
	 */
	@Override
	protected NodeName getNodeName() {

		return new NodeName("SimplePart", CPPAConstants.CPPA_NAMESPACE);
	}
}
