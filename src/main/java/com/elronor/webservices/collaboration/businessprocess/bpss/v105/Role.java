/*
 * Holds a BPSS Role element's name and nameID attributes plus an ordered list of Documentation
 * objects. The Element constructor runs the superclass constructor, creates the list and then
 * calls parseRole, which checks both attributes before it wraps any Documentation element found
 * under the element; a blank name or nameID stops construction with BPSSParserException. The
 * no-argument constructor leaves both attributes null for the setters to fill, and the list
 * methods later edit the same list that parsing filled.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Role extends AbstractBpssElement {

    private static final Logger logger = Logger
            .getLogger("com.elronor.webservices.collaboration.businessprocess.bpss.v105.Role");

    private String name;
    private String nameId;
    /**
     * Raw list of Documentation objects in insertion order; the single-argument add keeps at most
     * one equal entry, but parsing appends without that check.
     */
    private List documentations;

    public Role() {
        documentations = new LinkedList();
    }

    public Role(Element element) throws BPSSParserException {
        super(element);
        documentations = new LinkedList();
        parseRole(element);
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

    /**
     * Returns a read-only view rather than a copy, so later changes made through this Role show
     * through it while callers cannot change the list themselves.
     */
    public Collection getDocumentations() {
        return Collections.unmodifiableCollection(documentations);
    }

    public void addDocumentation(Documentation doc) {
        // A doc already present, judged by equals, is skipped, so repeated adds leave one entry.
        if (!documentations.contains(doc)) {
            documentations.add(doc);
        }
    }

    /**
     * Any existing occurrence of doc is moved. The index is checked against the list without it,
     * so it must lie in 0..size of that list.
     */
    public void addDocumentation(Documentation doc, int index) {
        // Example: with [A, B, C], moving A to index 2 gives size 2, so 2 passes; A is removed to
        // leave [B, C] and reinserted as [B, C, A], while index 3 would throw. The index is
        // checked before anything is removed, so a rejected index leaves the list unchanged.
        int size = documentations.contains(doc) ? documentations.size() - 1 : documentations.size();
        if (index >= 0 && index <= size) {
            documentations.remove(doc);
            documentations.add(index, doc);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                    + size);
        }
    }

    /**
     * Indexes outside 0..size-1 raise IllegalArgumentException with the current size instead of
     * the list's own IndexOutOfBoundsException.
     */
    public Documentation removeDocumentation(int index) {
        if (index >= 0 && index < documentations.size()) {
            return (Documentation) documentations.remove(index);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                    + documentations.size());
        }
    }

    public Documentation getDocumentation(int index) {
        if (index >= 0 && index < documentations.size()) {
            return (Documentation) documentations.get(index);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                    + documentations.size());
        }
    }

    /**
     * Removes the first equal entry and reports whether one was there; an int argument selects the
     * index overload above instead.
     */
    public boolean removeDocumentation(Documentation doc) {
        return documentations.remove(doc);
    }

    public void removeAllDocumentations() {
        documentations.clear();
    }

    @Override
    protected NodeName getNodeName() {
        // Element name Role, qualified by the BPSS namespace constant.
        return new NodeName("Role", BPSSConstants.BPSS_NAMESPACE);
    }

    /**
     * Attributes are validated first, so a bad name or nameID throws before any Documentation is
     * built.
     */
    protected void parseRole(Element element) throws BPSSParserException {
        parseAttributes(element);
        parseDocumentations(element);
    }

    // --- private
    private void parseAttributes(Element element) throws BPSSParserException {

        // name is required; a value that StringUtil.isNullEmptyOrBlank flags ends parsing here.
        name = getAttribute(element, "name");
        if (StringUtil.isNullEmptyOrBlank(name)) {
            throw new BPSSParserException("name is empty");
        }

        // nameID is required in the same way and is checked only after name has passed.
        nameId = getAttribute(element, "nameID");
        if (StringUtil.isNullEmptyOrBlank(nameId)) {
            throw new BPSSParserException("nameID is empty");
        }
    }

    private void parseDocumentations(Element element) throws BPSSParserException {

        // getElementsByTagNameNS returns matching elements at any depth below this one in document
        // order, not only direct children; the namespace is written out here rather than taken
        // from BPSSConstants.
        NodeList list = element.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess", "Documentation");
        int size = list.getLength();
        Documentation doc = null;
        for (int i = 0; i < size; i++) {
            // Each match is wrapped and appended without the duplicate check that addDocumentation
            // applies.
            doc = new Documentation((Element) list.item(i));
            documentations.add(doc);
        }
    }

} /* End of class */
