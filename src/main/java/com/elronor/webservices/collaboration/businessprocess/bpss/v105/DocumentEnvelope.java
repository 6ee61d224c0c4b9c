/*
 * Holds one DocumentEnvelope element of a BPSS model: the business document it carries, a
 * positive-response flag, three PersistenceLevelType security settings, Documentation entries and
 * Attachments. The Element constructor runs parseAttributes, which also parses the Attachment
 * elements, and then parseDocumentations. Only businessDocument is required; a blank value throws
 * BPSSParserException. Documentations are kept in an ordered list with index-checked editing.
 * Attachments are kept in insertion order in a map keyed by each attachment's nameID, so a second
 * attachment with the same nameID replaces the first.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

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

public class DocumentEnvelope extends AbstractBpssElement {
    private static final Logger logger =
        Logger.getLogger(DocumentEnvelope.class);

    private String name;
    private String nameId;
    private String businessDocument;
    private String businessDocumentIDRef;
    /**
     * False unless isPositiveResponse parses as true.
     */
    private boolean isPositiveResponse;
    /**
     * Each security setting stays null when its attribute is absent or blank.
     */
    private PersistenceLevelType isConfidential;
    private PersistenceLevelType isAuthenticated;
    private PersistenceLevelType isTamperDetectable;
    private List documentations = new LinkedList();
    /**
     * Keys are attachment nameIDs; LinkedHashMap keeps first-insertion order, and replacing a key
     * keeps that key's original position.
     */
    private Map attachments = new LinkedHashMap();

    // Constructors
    public DocumentEnvelope() {
    }

    /**
     * Attributes and attachments are parsed before documentation, so a blank businessDocument
     * stops construction before either list is filled.
     */
    public DocumentEnvelope(Element element) throws BPSSParserException {
        super(element);
        parseEnvelope(element);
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

    public boolean isPositiveResponse() {
        return isPositiveResponse;
    }

    public void setPositiveResponse(boolean positiveResponse) {
        isPositiveResponse = positiveResponse;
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

    public Collection getDocumentations() {
        return Collections.unmodifiableCollection(documentations);
    }

    public void addDocumentation(Documentation documentation) {
        if (documentations.contains(documentation) == false) {
            documentations.add(documentation);
        }
    }

    /**
     * An existing entry is moved, and the index is checked against the size without it; an index
     * equal to that size is accepted, so this appends in that case.
     */
    public void addDocumentation(Documentation documentation, int index) {
        int size = documentations.contains(documentation) ? documentations.size() - 1 : documentations.size();
        if (index < 0 || index > size) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + size);
        }
        documentations.remove(documentation);
        documentations.add(index, documentation);
    }

    public Documentation removeDocumentation(int index) {
        if (index < 0 || index >= documentations.size()) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + documentations.size());
        }
        return (Documentation)documentations.remove(index);
    }

    public Documentation getDocumentation(int index) {
        if (index < 0 || index >= documentations.size()) {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                + documentations.size());
        }
        return (Documentation)documentations.get(index);
    }

    public boolean removeDocumentation(Documentation documentation) {
        return documentations.remove(documentation);
    }

    public void removeAllDocumentations() {
        documentations.clear();
    }

    /**
     * Returns a read-only view over the map's live values, in insertion order.
     */
    public Collection getAttachments() {
        return Collections.unmodifiableCollection(attachments.values());
    }

    /**
     * Keyed by getNameID, so an attachment whose nameID is already present replaces the stored one
     * rather than adding a second.
     */
    public void addAttachment(Attachment attachment) {
        attachments.put(attachment.getNameID(), attachment);
    }

    /**
     * Looks up by nameID and returns the removed attachment, or null when none was stored under
     * it.
     */
    public Attachment removeAttachment(String nameId) {
        return (Attachment)attachments.remove(nameId);
    }

    /**
     * Returns null when no attachment has that nameID.
     */
    public Attachment getAttachment(String nameId) {
        return (Attachment)attachments.get(nameId);
    }

    public void removeAllAttachments() {
        attachments.clear();
    }

    /**
     * Local name DocumentEnvelope in BPSSConstants.BPSS_NAMESPACE.
     */
    @Override
    protected NodeName getNodeName() {
        return new NodeName("DocumentEnvelope",
            BPSSConstants.BPSS_NAMESPACE);

    }

    protected void parseEnvelope(Element envelope) throws BPSSParserException {
        parseAttributes(envelope);
        parseDocumentations(envelope);
    }

    /**
     * name and nameID are read but not required; businessDocument is the only attribute whose
     * absence throws.
     */
    private void parseAttributes(Element envelope) throws BPSSParserException {
        name = getAttribute(envelope, "name");
        nameId = getAttribute(envelope, "nameID");
        businessDocument = getAttribute(envelope, "businessDocument");
        if (StringUtil.isNullEmptyOrBlank(businessDocument)) {
            throw new BPSSParserException("businessDocument is empty");
        }
        businessDocumentIDRef = getAttribute(envelope,
            "businessDocumentIDRef");
        String isPositiveResponse = getAttribute(envelope,
            "isPositiveResponse");
        // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true while
        // "yes" or "1" gives false. A blank attribute keeps the default false.
        if (!StringUtil.isNullEmptyOrBlank(isPositiveResponse)) {
            this.isPositiveResponse = Boolean.valueOf(isPositiveResponse).booleanValue();
        }
        // The three security attributes are optional and independent; each is converted only when
        // present.
        parseIsConfidential(envelope);
        parseIsAuthenticated(envelope);
        parseIsTamperDetectable(envelope);
        // Attachments are parsed here, inside attribute parsing, and so always before the
        // Documentation elements.
        parseAttachments(envelope);
    }

    private void parseIsConfidential(Element envelope) {
        String ic = getAttribute(envelope, "isConfidential");
        if (!StringUtil.isNullEmptyOrBlank(ic)) {
            isConfidential = PersistenceLevelType.getPersistenceLevelType(ic);
        }
    }

    private void parseIsAuthenticated(Element envelope) {
        String ia = getAttribute(envelope, "isAuthenticated");
        if (!StringUtil.isNullEmptyOrBlank(ia)) {
            isAuthenticated = PersistenceLevelType.getPersistenceLevelType(ia);
        }
    }

    private void parseIsTamperDetectable(Element envelope) {
        String itd = getAttribute(envelope, "isTamperDetectable");
        if (!StringUtil.isNullEmptyOrBlank(itd)) {
            isTamperDetectable = PersistenceLevelType.getPersistenceLevelType(itd);
        }
    }

    /**
     * Collects the Documentation nodes that XMLUtil.iterateChildrenForElements returns for the
     * BPSS namespace and appends each one without a duplicate check.
     */
    private void parseDocumentations(Element envelope) throws BPSSParserException {
        List<Node> nodeList = XMLUtil.iterateChildrenForElements(envelope, new NodeName(
            "Documentation", BPSSConstants.BPSS_NAMESPACE));
        Documentation documentation = null;
        for (Node node : nodeList) {
            documentation = new Documentation((Element)node);
            documentations.add(documentation);
        }
    }

    /**
     * getElementsByTagNameNS finds Attachment elements at any depth under the envelope. Each is
     * stored under its nameID, so a later duplicate nameID overwrites an earlier one.
     */
    private void parseAttachments(Element envelope) throws BPSSParserException {
        NodeList nodeList = envelope.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess",
            "Attachment");
        Attachment attachment = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
            attachment = new Attachment((Element)nodeList.item(i));
            attachments.put(attachment.getNameID(), attachment);
        }
    }

}
