/*
 * Models one Package element of a business process specification as a mutable object tree. The
 * Element constructor reads the required name and the nameID attribute. It then builds
 * Documentation, nested Package, BusinessDocument, BusinessTransaction and BinaryCollaboration
 * objects from the matching direct child elements, and each child constructor parses its own
 * subtree. The keyed collections map nameID, or name for includes, to the child object, and the
 * add, get and remove methods read and change those same maps after parsing. The getters hand out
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Package extends AbstractBpssElement {

	private static final Logger logger = Logger.getLogger(Package.class.getName());

	private String name;
	private String nameId;
	/**
	 * Parsing appends every Documentation it finds, while addDocumentation(Documentation) skips
	 * one already present by equals, so only a parsed list can hold equal entries.
	 */
	private List documentations;
	/**
	 * Keyed by Include.getName() in a HashMap, so getIncludes returns entries in no fixed order.
	 */
	private Map includes;
	/**
	 * This and the next three maps are keyed by each child's getNameID() and iterate in
	 * first-insertion order; putting an equal key replaces the value but keeps the earlier
	 * position.
	 */
	private Map packages;
	private Map businessDocs;
	private Map businessTrans;
	private Map binaryCollabs;

	/**
	 * Starts with empty collections and a null name and nameId, for building a package in code
	 * rather than from XML.
	 */
	public Package() {
		documentations = new LinkedList();
		includes = new HashMap();
		packages = new LinkedHashMap();
		businessDocs = new LinkedHashMap();
		businessTrans = new LinkedHashMap();
		binaryCollabs = new LinkedHashMap();
	}

	public Package(Element element) throws BPSSParserException {
		super(element);

		// The collections must exist before parseRoot runs, because every parse step adds to them;
		// created after it, the first add would throw NullPointerException.
		documentations = new LinkedList();
		includes = new HashMap();
		packages = new LinkedHashMap();
		businessDocs = new LinkedHashMap();
		businessTrans = new LinkedHashMap();
		binaryCollabs = new LinkedHashMap();

		parseRoot(element);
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

	public Collection getDocumentations() {
		// Read-only view over the live list, so later adds and removes show through it; a caller
		// that tries to change it gets UnsupportedOperationException.
		return Collections.unmodifiableCollection(documentations);
	}

	public void addDocumentation(Documentation documentation) {
		// Equality is by Documentation.equals, so adding an equal entry twice leaves one copy.
		if (!documentations.contains(documentation)) {
			documentations.add(documentation);
		}
	}

	/**
	 * An equal entry already present is removed first, so index counts positions in the list
	 * without it. Example: [A, B, C] with addDocumentation(A, 1) gives [B, A, C]. An index outside
	 * 0 to size of that list throws IllegalArgumentException.
	 */
	public void addDocumentation(Documentation documentation, int index) {
		// Example: [A, B] with addDocumentation(B, 2) fails, because B counts as taken out and
		// size is 1.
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
		// A bad index throws IllegalArgumentException, not the list's IndexOutOfBoundsException,
		// with the current size in the message.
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
		// An include with a name already stored replaces the earlier one.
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

	public Collection getBusinessDocuments() {
		return Collections.unmodifiableCollection(businessDocs.values());
	}

	public Collection getPackages() {
		return Collections.unmodifiableCollection(packages.values());
	}

	public void addPackage(Package thePackage) {
		// An equal nameID replaces the stored package; a null nameID is accepted as a key, since
		// LinkedHashMap allows one null key.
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
	
	protected NodeName getNodeName() {
		return new NodeName("Package", BPSSConstants.BPSS_NAMESPACE);
	}

	/**
	 * Attributes come first, so a blank name fails before any child object is built. Each child
	 * kind is then read in its own pass, so within each map entries follow document order.
	 */
	protected void parseRoot(Element thePackage) throws BPSSParserException {
		parseAttributes(thePackage);
		parseDocumentations(thePackage);
		parsePackages(thePackage);
		parseBusinessDocuments(thePackage);
		parseBusinessTransactions(thePackage);
		parseBinaryCollaborations(thePackage);
	}

	private void parseAttributes(Element thePackage) throws BPSSParserException {
		// Only name is required; nameID is stored as read, with no check.
		name = getAttribute(thePackage, "name");
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new BPSSParserException("name is empty");
		}
		nameId = getAttribute(thePackage, "nameID");
	}

	private void parseDocumentations(Element processSpec) throws BPSSParserException {
		// Only direct children are matched, in document order.
		List<Node> nodeList = XMLUtil.iterateChildrenForElements(processSpec, new NodeName(
				"Documentation", BPSSConstants.BPSS_NAMESPACE));
		Documentation documentation = null;
		for (Node node : nodeList) {
			documentation = new Documentation((Element) node);
			// Appended without the contains check that addDocumentation makes.
			documentations.add(documentation);
		}
	}

	private void parsePackages(Element processSpec) throws BPSSParserException {
		List<Node> nodeList = XMLUtil.iterateChildrenForElements(processSpec, new NodeName("Package", BPSSConstants.BPSS_NAMESPACE));
		Package thePackage = null;
		for (Node node : nodeList) {
			// The nested Package constructor parses its own children, so this recurses, and a
			// BPSSParserException at any depth aborts this package's parse too.
			thePackage = new Package((Element) node);
			// Packages with an equal nameID in the XML collapse to the last one parsed, held at
			// the position of the first.
			packages.put(thePackage.getNameID(), thePackage);
		}
	}

	private void parseBusinessDocuments(Element processSpec) throws BPSSParserException {
		List<Node> nodeList = XMLUtil.iterateChildrenForElements(processSpec, new NodeName(
				"BusinessDocument", BPSSConstants.BPSS_NAMESPACE));
		BusinessDocument bizDoc = null;
		for (Node node : nodeList) {
			bizDoc = new BusinessDocument((Element) node);
			// Same nameID collapse as for packages applies here and in the two maps below.
			businessDocs.put(bizDoc.getNameID(), bizDoc);
		}
	}

	private void parseBusinessTransactions(Element processSpec) throws BPSSParserException {
		List<Node> nodeList = XMLUtil.iterateChildrenForElements(processSpec, new NodeName(
				"BusinessTransaction", BPSSConstants.BPSS_NAMESPACE));
		BusinessTransaction bizTran = null;
		for (Node node : nodeList) {
			bizTran = new BusinessTransaction((Element) node);
			businessTrans.put(bizTran.getNameID(), bizTran);
		}
	}

	private void parseBinaryCollaborations(Element processSpec) throws BPSSParserException {
		List<Node> nodeList = XMLUtil.iterateChildrenForElements(processSpec, new NodeName(
				"BinaryCollaboration", BPSSConstants.BPSS_NAMESPACE));
		BinaryCollaboration binCollab = null;
		for (Node node : nodeList) {
			binCollab = new BinaryCollaboration((Element) node);
			binaryCollabs.put(binCollab.getNameID(), binCollab);
		}
	}

}
