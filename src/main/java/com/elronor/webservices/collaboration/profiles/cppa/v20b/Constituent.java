/*
 * Holds one Constituent element in the cpp-cpa-2_0 namespace. It carries a required idref, an
 * excludedFromSignature flag, optional minOccurs and maxOccurs, and two ordered lists of Transform
 * objects, one for signing and one for encryption. The Element constructor reads all of these from
 * a DOM element. populateElement writes them back as a new element for a given Document, so a
 * parsed object can be edited through the setters and list methods and then serialised. The lists
 * are reached only through a read-only view and index-checked methods.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Transform;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.XmldsigConstants;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Constituent extends AbstractCpaElement {

    private String idref;
    private boolean excludedFromSignature;
    /**
     * -1 marks the value as unset. appendMinOccurs and appendMaxOccurs skip any negative value, so
     * calling a setter with a negative number also drops the attribute on output.
     */
    private int minOccurs;
    private int maxOccurs;

    /**
     * Order matters, because elements are written in list order. The add methods keep at most one
     * equal entry, but parsing adds every Transform it finds without that check.
     */
    private List signatureTransforms;
    private List encryptionTransforms;

    /**
     * Leaves idref null, so populateElement throws until setIdref gives it a non-blank value.
     */
    public Constituent() {
        signatureTransforms = new LinkedList();
        encryptionTransforms = new LinkedList();
        this.minOccurs = -1;
        this.maxOccurs = -1;
    }

    /**
     * Only idref is required here. An absent minOccurs or maxOccurs leaves the field at -1,
     * marking it as unset.
     */
    public Constituent(Element element) throws CPPAParserException {
        super(element);
        // The lists and the -1 markers must be set before parseConstituent runs. The parse methods
        // add into the lists and overwrite the counts only when an attribute is present.
        signatureTransforms = new LinkedList();
        encryptionTransforms = new LinkedList();
        this.minOccurs = -1;
        this.maxOccurs = -1;
        parseConstituent(element);
    }

    public String getIdref() {
        return idref;
    }

    public void setIdref(String idref) {
        this.idref = idref;
    }

    public boolean isExcludedFromSignature() {
        return excludedFromSignature;
    }

    public void setExcludedFromSignature(boolean excludedFromSignature) {
        this.excludedFromSignature = excludedFromSignature;
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    /**
     * Read-only view over the live list: callers cannot change it, but later adds and removes on
     * this object show through it.
     */
    public Collection getSignatureTransforms() {
        return Collections.unmodifiableCollection(signatureTransforms);
    }

    /**
     * Any entry equal to the new one (by equals) is removed first, so re-adding moves it to the
     * end; with [A, B, C], adding B gives [A, C, B].
     */
    public void addSignatureTransform(Transform transform) {
        if (signatureTransforms.contains(transform)) {
            signatureTransforms.remove(transform);
        }
        signatureTransforms.add(transform);
    }

    /**
     * The index is checked against the size the list has once any equal entry is removed. It must
     * be below that size, so an empty list rejects every index, and appending at the end needs the
     * one-argument overload.
     */
    public void addSignatureTransform(Transform transform, int index) {
        // Example with [A, B, C]: adding B at 0 finds it present, so size is 2; B is removed to
        // give [A, C] and inserted at 0, giving [B, A, C]. Adding a new D at 3 sees size 3 and
        // throws.
        boolean present = signatureTransforms.contains(transform);
        int size = present ? signatureTransforms.size() - 1 : signatureTransforms.size();
        if ((index >= 0) && (index < size)) {
            if (present) {
                signatureTransforms.remove(transform);
            }
            signatureTransforms.add(index, transform);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + size);
        }
    }

    public boolean removeSignatureTransform(Transform transform) {
        return signatureTransforms.remove(transform);
    }

    /**
     * An out-of-range index raises IllegalArgumentException here, not the
     * IndexOutOfBoundsException the list itself would give; getSignatureTransform and the
     * encryption methods do the same.
     */
    public Transform removeSignatureTransform(int index) {
        if ((index >= 0) && (index < signatureTransforms.size())) {
            return (Transform) signatureTransforms.remove(index);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + signatureTransforms.size());
        }        
    }

    public void removeAllSignatureTransforms() {
        signatureTransforms.clear();
    }

    public Transform getSignatureTransform(int index) {
        if ((index >= 0) && (index < signatureTransforms.size())) {
            return (Transform) signatureTransforms.get(index);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + signatureTransforms.size());
        }
    }

    public Collection getEncryptionTransforms() {
        return Collections.unmodifiableCollection(encryptionTransforms);
    }

    /**
     * Same move-to-end rule as addSignatureTransform, applied to the encryption list.
     */
    public void addEncryptionTransform(Transform transform) {
        if (encryptionTransforms.contains(transform)) {
            encryptionTransforms.remove(transform);
        }
        encryptionTransforms.add(transform);
    }

    /**
     * Same bound as the signature variant: with [X, Y], moving Y is accepted only at index 0,
     * since the size after removing Y is 1.
     */
    public void addEncryptionTransform(Transform transform, int index) {
        boolean present = encryptionTransforms.contains(transform);
        int size = present ? encryptionTransforms.size() - 1 : encryptionTransforms.size();
        if ((index >= 0) && (index < size)) {
            if (present) {
                encryptionTransforms.remove(transform);
            }
            encryptionTransforms.add(index, transform);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + size);
        }
    }

    public boolean removeEncryptionTransform(Transform transform) {
        return encryptionTransforms.remove(transform);
    }

    public Transform removeEncryptionTransform(int index) {
        if ((index >= 0) && (index < encryptionTransforms.size())) {
            return (Transform) encryptionTransforms.remove(index);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + encryptionTransforms.size());
        }        
    }

    public void removeAllEncryptionTransform() {
        encryptionTransforms.clear();
    }

    public Transform getEncryptionTransform(int index) {
        if ((index >= 0) && (index < encryptionTransforms.size())) {
            return (Transform) encryptionTransforms.get(index);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + encryptionTransforms.size());
        }
    }

    private void parseConstituent(Element CONSTITUENT) throws CPPAParserException {
        // idref is read first, so a missing or blank idref fails before any other attribute or
        // child is looked at.
        parseIdref(CONSTITUENT);
        parseExcludeFromSignature(CONSTITUENT);
        parseMinOccurs(CONSTITUENT);
        parseMaxOccurs(CONSTITUENT);
        parseSignatureTransforms(CONSTITUENT);
        parseEncryptionTransforms(CONSTITUENT);
    }

    private void parseIdref(Element CONSTITUENT) throws CPPAParserException {
        // In standard DOM, getAttributeNS returns an empty string rather than null for an absent
        // attribute, and the blank check catches that case.
        idref = CONSTITUENT.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "idref");
        if (StringUtil.isNullEmptyOrBlank(idref)) {
            throw new CPPAParserException("idref attribute is not present or is empty");
        }
    }

    private void parseExcludeFromSignature(Element CONSTITUENT) {
        // The raw attribute text, an empty string when absent, goes to MessageUtil.parseBoolean
        // without the blank check the other attributes get.
        excludedFromSignature = MessageUtil.parseBoolean(CONSTITUENT.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "excludedFromSignature"));
    }

    /**
     * Only a non-blank attribute replaces the field. Non-numeric text is reported as a
     * CPPAParserException.
     */
    private void parseMinOccurs(Element CONSTITUENT) throws CPPAParserException {
        String mo = CONSTITUENT.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "minOccurs");
        if (!StringUtil.isNullEmptyOrBlank(mo)) {
            minOccurs = parseIntValue("minOccurs", mo);
        }
    }

    /**
     * Mirrors parseMinOccurs for maxOccurs. The two are read independently and never compared with
     * each other.
     */
    private void parseMaxOccurs(Element CONSTITUENT) throws CPPAParserException {
        String mo = CONSTITUENT.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "maxOccurs");
        if (!StringUtil.isNullEmptyOrBlank(mo)) {
            maxOccurs = parseIntValue("maxOccurs", mo);
        }
    }

    private void parseSignatureTransforms(Element CONSTITUENT) throws CPPAParserException {
        Element st = XMLUtil.getFirstChildElementNS(CONSTITUENT, "SignatureTransforms", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

        if (st != null) {
            // getElementsByTagNameNS searches all descendants, not only direct children, so
            // Transform elements nested deeper under SignatureTransforms are collected too, in
            // document order.
            NodeList nodeList = st.getElementsByTagNameNS(XmldsigConstants.XMLDSIG_NAMESPACE.getURI(), "Transform");

            try {
                Transform transform = null;
                for (int i = 0; i < nodeList.getLength(); i++) {
                    transform = new Transform((Element) nodeList.item(i));
                    signatureTransforms.add(transform);
                }
            } catch (Exception e) {
                throw new CPPAParserException(e);
            }
           
        }
    }

    private void parseEncryptionTransforms(Element CONSTITUENT) throws CPPAParserException {
        // Located the same way as SignatureTransforms, and its Transform descendants are appended
        // the same way; without this child the encryption list stays empty.
        Element st = XMLUtil.getFirstChildElementNS(CONSTITUENT, "EncryptionTransforms", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

        if (st != null) {
            NodeList nodeList = st.getElementsByTagNameNS(XmldsigConstants.XMLDSIG_NAMESPACE.getURI(), "Transform");

            try {
                Transform transform = null;
                for (int i = 0; i < nodeList.getLength(); i++) {
                    transform = new Transform((Element) nodeList.item(i));
                    encryptionTransforms.add(transform);
                }
            } catch (Exception e) {
                throw new CPPAParserException(e);
            }
        }
    }

    protected boolean isCorrectType(Element element) {
        // Matches on namespace URI and local name, so any prefix is accepted; a null element gives
        // false.
        return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) &&
                "Constituent".equals(element.getLocalName());
    }

    protected Element populateElement(Document owningDocument) throws CPPAException {
        // Validation runs before createElement, so a missing idref produces no partial element.
        if (StringUtil.isNullEmptyOrBlank(idref)) {
            throw new CPPAException("idref attribute value cannot be " + idref);
        }
        Element constituent = createElement(owningDocument);
        appendIdref(constituent);
        // excludedFromSignature is always written as true or false, so an input that lacked the
        // attribute gains one on output.
        appendExcludedFromSignature(constituent);
        appendMinOccurs(constituent);
        appendMaxOccurs(constituent);
        // Signature transforms are appended before encryption transforms, which fixes that child
        // order in the output.
        appendSignatureTransforms(constituent, owningDocument);
        appendEncryptionTransforms(constituent, owningDocument);
        return constituent;
    }

    private void appendIdref(Element constituent) {
        NodeName idName = new NodeName("idref", CPPAConstants.CPPA_NAMESPACE);
        constituent.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
                                    idName.getQualifiedName(), 
                                    idref);
    }

    private void appendExcludedFromSignature(Element constituent) {
        NodeName exName = new NodeName("excludedFromSignature", CPPAConstants.CPPA_NAMESPACE);
        constituent.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
                exName.getQualifiedName(), 
                Boolean.toString(excludedFromSignature));
    }

    private void appendMinOccurs(Element constituent) {
        if (this.minOccurs >= 0) {
            NodeName moName = new NodeName("minOccurs", CPPAConstants.CPPA_NAMESPACE);
            constituent.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
                    moName.getQualifiedName(), 
                    Integer.toString(minOccurs));
        }
    }

    private void appendMaxOccurs(Element constituent) {
        if (this.maxOccurs >= 0) {
            NodeName moName = new NodeName("maxOccurs", CPPAConstants.CPPA_NAMESPACE);
            constituent.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
                    moName.getQualifiedName(), 
                    Integer.toString(maxOccurs));
        }
    }

    private void appendSignatureTransforms(Element constituent, Document owningDocument) throws CPPAException {
        // An empty list writes no SignatureTransforms wrapper at all, not an empty one.
        if (signatureTransforms.size() > 0) {
            NodeName stName = new NodeName("SignatureTransforms", CPPAConstants.CPPA_NAMESPACE);
            Element st = constituent.getOwnerDocument().createElementNS(stName.getURI(), stName.getQualifiedName());
            Iterator it = signatureTransforms.iterator();
            Transform transform = null;
            while (it.hasNext()) {
                transform = (Transform) it.next();                        
                // Each Transform builds its own element for owningDocument, and they are appended
                // in list order.
                st.appendChild(transform.populateElement(owningDocument));               
            }
            constituent.appendChild(st);
        }
    }

    private void appendEncryptionTransforms(Element constituent, Document owningDocument) throws CPPAException {
        if (encryptionTransforms.size() > 0) {
            NodeName etName = new NodeName("EncryptionTransforms", CPPAConstants.CPPA_NAMESPACE);
            Element et = constituent.getOwnerDocument().createElementNS(etName.getURI(), etName.getQualifiedName());
            Iterator it = encryptionTransforms.iterator();
            Transform transform = null;
            while (it.hasNext()) {
                transform = (Transform) it.next();                        
                et.appendChild(transform.populateElement(owningDocument));               
            }
            constituent.appendChild(et);
        }
    }

    protected NodeName getNodeName() {
        return new NodeName("Constituent", CPPAConstants.CPPA_NAMESPACE);
    }

}
