/*
 * Represents a BPSS Attachment element: its names, the business document it refers to, a MIME
 * type, three PersistenceLevelType settings and attached Documentation objects. The element
 * constructor lets the base class check and store the element, then reads the attributes and
 * Documentation descendants. Only businessDocument is required, so unlike a business activity a
 * missing name is accepted. getNodeName gives the base class the Attachment name in the BPSS
 * namespace when a new element is built.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType;
import com.elronor.xml.util.NodeName;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Attachment extends AbstractBpssElement {
	private static final Logger logger = Logger.getLogger(Attachment.class.getName());
	
	private String name;
	private String nameId;
	private String businessDocument;
	private String businessDocumentIDRef;
	private String mimeType;
	/**
	 * The three PersistenceLevelType fields stay null unless the matching attribute is present and
	 * non-blank; the text conversion is done by PersistenceLevelType.getPersistenceLevelType.
	 */
	private PersistenceLevelType isConfidential;
	private PersistenceLevelType isAuthenticated;
	private PersistenceLevelType isTamperDetectable;
	
	/**
	 * Ordered raw list of Documentation objects; contains and remove compare by equals.
	 */
	private List documentations = new LinkedList();
	
	public Attachment() { }
	
	public Attachment(Element element) throws BPSSParserException {
		super(element);
		
		parseAttachment(element);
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
	
	public void setNameID(String nameId) {
		this.nameId = nameId;
	}
	
	public String getBusinessDocument() {
		return businessDocument;
	}
	
	public void setBusinessDocument(String businessDocument) {
		this.businessDocument = businessDocument;
	}
	
	public String getBusinessDocumentIDRef() {
		return businessDocumentIDRef;
	}
	
	public void setBusinessDocumentIDRef(String businessDocumentIDRef) {
		this.businessDocumentIDRef = businessDocumentIDRef;
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public PersistenceLevelType getConfidential() {
		return isConfidential;
	}

	public void setConfidential(PersistenceLevelType confidential) {
		isConfidential = confidential;
	}

	public PersistenceLevelType getAuthenticated() {
		return isAuthenticated;
	}

	public void setAuthenticated(PersistenceLevelType authenticated) {
		isAuthenticated = authenticated;
	}

	public PersistenceLevelType getTamperDetectable() {
		return isTamperDetectable;
	}

	public void setTamperDetectable(PersistenceLevelType tamperDetectable) {
		isTamperDetectable = tamperDetectable;
	}
	
	/**
	 * Read-only view backed by the live list, not a snapshot.
	 */
	public Collection getDocumentations() {
		return Collections.unmodifiableCollection(documentations);
	}
	
	public void addDocumentation(Documentation documentation) {
		if(!this.documentations.contains(documentation)) {
			this.documentations.add(documentation);
		}
	}
	
	/**
	 * An existing equal entry is moved, and the index is checked against the list without
	 * it. For example, [a, b, c] with c placed at index 1 gives [a, c, b].
	 */
	public void addDocumentation(Documentation documentation, int index) {
		// The exception message reports this adjusted size, which is one less than the list length
		// when the documentation is already present.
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
	 * Valid indexes run from 0 to size minus one; anything else, including any index on an empty
	 * list, raises IllegalArgumentException.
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
    
	public boolean removeDocumentation(Documentation documentation) {
		return documentations.remove(documentation);
	}
	
	public void removeAllDocumentations() {
		documentations.clear();
	}
    
	@Override
	protected NodeName getNodeName() {
		// A new NodeName is built on each call; createElement uses it to name and namespace the
		// new element.
		return new NodeName(BPSSConstants.ATTACHMENT_ELEM, BPSSConstants.BPSS_NAMESPACE);
	}
	
	/**
	 * Attributes come first, so an attachment without businessDocument fails before its
	 * Documentation elements are parsed.
	 */
	protected void parseAttachment(Element attachment) throws BPSSParserException {
		parseAttributes(attachment);
		parseDocumentations(attachment);
	}
	
	private void parseAttributes(Element attachment) throws BPSSParserException {
		// name, nameID, businessDocumentIDRef and mimeType are kept as read, possibly as empty
		// strings; only businessDocument is checked.
		this.name = getAttribute(attachment, BPSSConstants.NAME_ATTR);
		this.nameId = getAttribute(attachment, BPSSConstants.NAME_ID_ATTR);
		this.businessDocument = getAttribute(attachment, BPSSConstants.BUSINESS_DOCUMENT_ATTR);
		if(StringUtil.isNullEmptyOrBlank(this.businessDocument)) {
			throw new BPSSParserException("businessDocument is empty");
		}
		this.businessDocumentIDRef = getAttribute(attachment, BPSSConstants.BUSINESS_DOCUMENT_IDREF_ATTR);
		this.mimeType = getAttribute(attachment, BPSSConstants.MIME_TYPE_ATTR);
	
		parseIsConfidential(attachment);
		parseIsAuthenticated(attachment);
		parseIsTamperDetectable(attachment);
	}
	
	/**
	 * A blank attribute leaves the field unchanged, null on a newly parsed attachment.
	 */
	private void parseIsConfidential(Element attachment) {
		String ic = getAttribute(attachment, BPSSConstants.IS_CONFIDENTIAL_ATTR);
		if(!StringUtil.isNullEmptyOrBlank(ic)) {
			this.isConfidential = PersistenceLevelType.getPersistenceLevelType(ic);
		}
	}

	private void parseIsAuthenticated(Element attachment) {
		String ia = getAttribute(attachment, BPSSConstants.IS_AUTHENTICATED_ATTR);
		if(!StringUtil.isNullEmptyOrBlank(ia)) {
			this.isAuthenticated = PersistenceLevelType.getPersistenceLevelType(ia);
		}
	}

	private void parseIsTamperDetectable(Element attachment) {
		String itd = getAttribute(attachment, BPSSConstants.IS_TAMPER_DETECTABLE_ATTR);
		if(!StringUtil.isNullEmptyOrBlank(itd)) {
			this.isTamperDetectable = PersistenceLevelType.getPersistenceLevelType(itd);
		}
	}
	
	private void parseDocumentations(Element attachment) throws BPSSParserException {
		// getElementsByTagNameNS matches Documentation elements at any depth below the attachment,
		// in document order, including ones inside nested elements; the namespace is given here as
		// the URI string.
		NodeList nodeList = attachment.getElementsByTagNameNS(BPSSConstants.BPSS_NAMESPACE_URI, BPSSConstants.DOCUMENTATION_ELEM);
		for(int i=0; i<nodeList.getLength(); i++) {
			// Entries are appended without the duplicate check of addDocumentation; an exception
			// from the Documentation constructor propagates out of the Attachment constructor.
			Documentation documentation = new Documentation((Element)nodeList.item(i));
			this.documentations.add(documentation);
		}
	}
}
