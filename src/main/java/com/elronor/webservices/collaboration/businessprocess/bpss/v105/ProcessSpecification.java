/*
 * Models the root ProcessSpecification element and reads a whole specification from DOM. The
 * Element constructor checks the three required attributes name, uuid and version. It then builds
 * Documentation objects from direct children, and Include, Package, BusinessDocument,
 * BusinessTransaction and BinaryCollaboration objects from every matching descendant, with each
 * object parsing its own subtree. Results go into one list and five maps, keyed by nameID or by
 * name for includes, which the add, get and remove methods then maintain. The getters return
 * read-only views.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessSpecification extends AbstractBpssElement {
	
	private static final Logger logger = 
		Logger.getLogger(ProcessSpecification.class.getName());

	/**
	 * Name, version and uuid are required when parsed from XML, but the setters place no checks on
	 * them.
	 */
	private String name;
	private String version;
	private String uuid;
	/**
	 * Holds direct-child Documentation objects in document order and may contain equal entries
	 * when parsed.
	 */
	private List documentations;
	/**
	 * Keyed by Include.getName() in a HashMap, so iteration order is not fixed.
	 */
	private Map includes;
	/**
	 * This and the next three maps are keyed by nameID and iterate in first-insertion order;
	 * putting an equal key replaces the value in place.
	 */
	private Map packages;
	private Map businessDocs;
	private Map businessTrans;
	private Map binaryCollabs;

	/**
	 * Starts with empty collections and null attributes, for building a specification in code.
	 */
	public ProcessSpecification() {
		documentations = new LinkedList();
		includes = new HashMap();
		packages = new LinkedHashMap();
		businessDocs = new LinkedHashMap();
		businessTrans = new LinkedHashMap();
		binaryCollabs = new LinkedHashMap();
	}

	public ProcessSpecification(Element element) throws BPSSParserException {
		super(element);

		// The collections must exist before parseProcessSpecification fills them, or the first put
		// or add would throw NullPointerException.
		documentations = new LinkedList();
		includes = new HashMap();
		packages = new LinkedHashMap();
		businessDocs = new LinkedHashMap();
		businessTrans = new LinkedHashMap();
		binaryCollabs = new LinkedHashMap();
		
		parseProcessSpecification(element);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Collection getBusinessDocuments() {
		return Collections.unmodifiableCollection(businessDocs.values());
	}

	public void addBusinessDocument(BusinessDocument businessDoc) {
		businessDocs.put(businessDoc.getNameID(), businessDoc);
	}

	public BusinessDocument removeBusinessDocument(String nameID) {
		return (BusinessDocument) businessDocs.remove(nameID);
	}

	public BusinessDocument getBusinessDocument(String nameID) {
		return (BusinessDocument) businessDocs.get(nameID);
	}

	public void removeAllBusinessDocuments() {
		businessDocs.clear();
	}

	public Collection getDocumentations() {
		// A live read-only view: later changes to the list show through it, and changing it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableCollection(documentations);
	}

	public void addDocumentation(Documentation documentation) {
		// Equality is by Documentation.equals, so an equal entry is not added a second time.
		if (!documentations.contains(documentation)) {
			documentations.add(documentation);
		}
	}

	/**
	 * An equal entry already present is removed first, so index counts positions without it.
	 * Example: [A, B, C] with addDocumentation(C, 0) gives [C, A, B]. An index outside 0 to size
	 * of that shortened list throws IllegalArgumentException.
	 */
	public void addDocumentation(Documentation documentation, int index) {
		// Example: [A, B] with addDocumentation(B, 2) fails, since B counts as removed and size is
		// 1.
		int size = documentations.contains(documentation) ? documentations.size() - 1 : documentations.size();
		if (index >= 0 && index <= size) {
			documentations.remove(documentation);
			documentations.add(index, documentation);
		}
		else {
			throw new IllegalArgumentException("Invalid index " + index + 
					" size of Collection = " + size);
		}
	}

	public Documentation removeDocumentation(int index) {
		// A bad index throws IllegalArgumentException carrying the current size, not
		// IndexOutOfBoundsException.
		if (index >= 0 && index < documentations.size()) {
			return (Documentation) documentations.remove(index);
		}
		else {
			throw new IllegalArgumentException("Invalid index " + index + 
					" size of Collection = " + documentations.size());
		}
	}

	public Documentation getDocumentation(int index) {
		if (index >= 0 && index < documentations.size()) {
			return (Documentation) documentations.get(index);
		}
		else {
			throw new IllegalArgumentException("Invalid index " + index + 
					" size of Collection = " + documentations.size());
		}
	}

	public boolean removeDocumentation(Documentation documentation) {
		return documentations.remove(documentation);
	}

	public void removeAllDocumentations() {
		documentations.clear();
	}

	public Collection getIncludes() {
		return Collections.unmodifiableCollection(includes.values());
	}

	public void addInclude(Include include) {
		// An include whose name is already a key replaces the stored one.
		includes.put(include.getName(), include);
	}

	public Include removeInclude(String name) {
		return (Include) includes.remove(name);
	}

	public Include getInclude(String name) {
		return (Include) includes.get(name);
	}

	public void removeAllIncludes() {
		includes.clear();
	}

	public Collection getBusinessTransactions() {
		return Collections.unmodifiableCollection(businessTrans.values());
	}

	public void addBusinessTransaction(BusinessTransaction businessTransaction) {
		businessTrans.put(businessTransaction.getNameID(), businessTransaction);
	}

	public BusinessTransaction removeBusinessTransaction(String nameID) {
		return (BusinessTransaction) businessTrans.remove(nameID);
	}

	public BusinessTransaction getBusinessTransaction(String nameID) {
		return (BusinessTransaction) businessTrans.get(nameID);
	}

	public void removeAllBusinessTransactions() {
		businessTrans.clear();
	}

	public Collection getBinaryCollaborations() {
		return Collections.unmodifiableCollection(binaryCollabs.values());
	}

	public void addBinaryCollaboration(BinaryCollaboration binaryCollaboration) {
		binaryCollabs.put(binaryCollaboration.getNameID(), binaryCollaboration);
	}

	public BinaryCollaboration removeBinaryCollaboration(String nameID) {
		return (BinaryCollaboration) binaryCollabs.remove(nameID);
	}

	public BinaryCollaboration getBinaryCollaboration(String nameID) {
		return (BinaryCollaboration) binaryCollabs.get(nameID);
	}

	public void removeAllBinaryCollaborations() {
		binaryCollabs.clear();
	}

	public Collection getPackages() {
		return Collections.unmodifiableCollection(packages.values());
	}

	public void addPackage(Package thePackage) {
		// An equal nameID replaces the stored package at its original position.
		packages.put(thePackage.getNameID(), thePackage);
	}

	public Package removePackage(String nameID) {
		return (Package) packages.remove(nameID);
	}

	public Package getPackage(String nameID) {
		return (Package) packages.get(nameID);
	}

	public void removeAllPackages() {
		packages.clear();
	}

	protected NodeName getNodeName() {
		return new NodeName("ProcessSpecification", BPSSConstants.BPSS_NAMESPACE);
	}

	protected Element populateElement(Document owningDocument) throws BPSSException {
		// Hands back getElement() instead of building a new element in owningDocument.
		return getElement();		
	}

	/**
	 * Attributes are read first, so a missing required attribute fails before any child object is
	 * built; each later step reads one element kind in document order.
	 */
	protected void parseProcessSpecification(Element processSpec) throws BPSSParserException {
		parseAttributes(processSpec);
		parseDocumentations(processSpec);
		parseIncludes(processSpec);
		parsePackages(processSpec);
		parseBusinessDocuments(processSpec);
		parseBusinessTransactions(processSpec);
		parseBinaryCollaborations(processSpec);
	}

	/**
	* name - REQUIRED, String
	* uuid - REQUIRED, String
	* version - REQUIRED, String
	*
	* @param processSpec The Element of the current ProcessSpecification.
	* @throws BPSSParserException error while getting parser info
	*/
	private void parseAttributes(Element processSpec) throws BPSSParserException {
		// Each required attribute is checked right after it is read, so the first missing or blank
		// one, in the order name, uuid, version, is the one named in the exception.
		name = getAttribute(processSpec, "name");
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new BPSSParserException("name is empty");
		}

		uuid = getAttribute(processSpec, "uuid");
		if (StringUtil.isNullEmptyOrBlank(uuid)) {
			throw new BPSSParserException("uuid is empty");
		}

		version = getAttribute(processSpec, "version");
		if (StringUtil.isNullEmptyOrBlank(version)) {
			throw new BPSSParserException("version is empty");
		}
	}

	/**
	* Elements: Documentation, 0-unbounded
	*
	* @param processSpec The Element of the current ProcessSpecification.
	* @throws BPSSParserException error while getting parser info
	*/
	private void parseDocumentations(Element processSpec) throws BPSSParserException {
		// Only direct child Documentation elements are collected; those inside nested elements
		// belong to those elements.
		List<Node> nodeList = XMLUtil.iterateChildrenForElements(processSpec, new NodeName(
				"Documentation", BPSSConstants.BPSS_NAMESPACE));
		Documentation documentation = null;
		for (Node node : nodeList) {
			documentation = new Documentation((Element) node);
			documentations.add(documentation);
		}
	}

	/**
	* Elements: Include, 0-unbounded
	*
	* @param processSpec The Element of the current ProcessSpecification.
	* @throws BPSSParserException error while getting parser info
	*/
	private void parseIncludes(Element processSpec) throws BPSSParserException {
		// getElementsByTagNameNS searches all descendants in document order, not only direct
		// children, so Include elements nested anywhere below land in this map too.
		NodeList nodeList = processSpec.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess", 
				"Include");
		Include include = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			include = new Include((Element) nodeList.item(i));
			includes.put(include.getName(), include);
		}
	}

	/**
	* Elements: Package, 0-unbounded
	*
	* @param processSpec The Element of the current ProcessSpecification.
	* @throws BPSSParserException error while getting parser info
	*/
	private void parsePackages(Element processSpec) throws BPSSParserException {
		// Nested Package elements match here as well as inside their parent Package, so a package
		// two levels deep is parsed twice, into this map and into its parent's map, as separate
		// objects.
		NodeList nodeList = processSpec.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess", "Package");
		Package thePackage = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			thePackage = new Package((Element) nodeList.item(i));
			packages.put(thePackage.getNameID(), thePackage);
		}
	}

	/**
	* Elements: BusinessDocument, 0-unbounded
	*
	* @param processSpec The Element of the current ProcessSpecification.
	* @throws BPSSParserException error while getting parser info
	*/
	private void parseBusinessDocuments(Element processSpec) throws BPSSParserException {
		// This search also reaches BusinessDocument elements inside packages, so a nameID used
		// both at the top and in a package keeps only the later one in document order.
		NodeList nodeList = processSpec.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess", 
				"BusinessDocument");
		BusinessDocument bizDoc = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			bizDoc = new BusinessDocument((Element) nodeList.item(i));
			businessDocs.put(bizDoc.getNameID(), bizDoc);
		}
	}

	/**
	* Elements: BusinessTransaction, 0-unbounded
	*
	* @param processSpec The Element of the current ProcessSpecification.
	* @throws BPSSParserException error while getting parser info
	*/
	private void parseBusinessTransactions(Element processSpec) throws BPSSParserException {
		// A BusinessTransaction inside a Package is stored here and also in that Package's own
		// map.
		NodeList nodeList = processSpec.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess", 
				"BusinessTransaction");
		BusinessTransaction bizTran = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			bizTran = new BusinessTransaction((Element) nodeList.item(i));
			businessTrans.put(bizTran.getNameID(), bizTran);
		}
	}

	/**
	* Elements: BinaryCollaboration, 0-unbounded
	*
	* @param processSpec The Element of the current ProcessSpecification.
	* @throws BPSSParserException error while getting parser info
	*/
	private void parseBinaryCollaborations(Element processSpec) throws BPSSParserException {
		// Any child constructor that throws BPSSParserException stops the loop and fails the whole
		// specification.
		NodeList nodeList = processSpec.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess", 
				"BinaryCollaboration");
		BinaryCollaboration binCollab = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			binCollab = new BinaryCollaboration((Element) nodeList.item(i));
			binaryCollabs.put(binCollab.getNameID(), binCollab);
		}
	}

}
