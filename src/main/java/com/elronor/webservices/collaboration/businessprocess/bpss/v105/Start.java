/*
 * Models a BPSS Start element: the business state it leads to, an optional ID reference to that
 * state, and an ordered list of Documentation objects. Building from an Element runs the
 * superclass constructor, creates the list, then parseStart reads toBusinessState (failing with
 * BPSSParserException when blank), takes toBusinessStateIDRef with no check, and wraps each
 * Documentation element found below. The no-argument constructor leaves both strings null, and the
 * list methods afterwards edit the same list that parsing filled.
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

public class Start extends AbstractBpssElement {

    private static final Logger logger = Logger
            .getLogger("com.elronor.webservices.collaboration.businessprocess.bpss.v105.Start");

    private String toBusinessState;
    private String toBusinessStateIdRef;
    /**
     * Raw list of Documentation objects in insertion order; the add methods avoid equal
     * duplicates, parsing does not.
     */
    private List documentations;

    public Start() {
        documentations = new LinkedList();
    }

    public Start(Element element) throws BPSSParserException {
        super(element);
        documentations = new LinkedList();
        parseStart(element);
    }

    public String getToBusinessState() {
        return toBusinessState;
    }

    public void setToBusinessState(String toBusinessState) {
        this.toBusinessState = toBusinessState;
    }

    public String getToBusinessStateIDRef() {
        return toBusinessStateIdRef;
    }

    public void setToBusinessStateIDRef(String toBusinessStateIDRef) {
        this.toBusinessStateIdRef = toBusinessStateIDRef;
    }

    /**
     * A read-only view backed by the live list, so it reflects later adds and removes but rejects
     * changes made through it.
     */
    public Collection getDocumentations() {
        return Collections.unmodifiableCollection(documentations);
    }

    public void addDocumentation(Documentation doc) {
        // Membership uses equals, so adding an equal doc a second time does nothing.
        if (!documentations.contains(doc)) {
            documentations.add(doc);
        }
    }

    /**
     * Any existing occurrence of doc is moved. The index is checked against the list without it
     * and must lie in 0..size of it.
     */
    public void addDocumentation(Documentation doc, int index) {
        // Example: with [A, B], inserting a new D at 2 gives size 2, so 2 is accepted; remove
        // finds nothing and D lands at the end as [A, B, D]. Index 3 throws before the list is
        // touched.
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
     * Only 0..size-1 is accepted; anything else raises IllegalArgumentException reporting the
     * current size.
     */
    public Documentation removeDocumentation(int index) {
        if (index >= 0 && index < documentations.size()) {
            return (Documentation) documentations.remove(index);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                    + documentations.size());
        }
    }

    /**
     * Same bounds rule as removal by index; the list is not changed.
     */
    public Documentation getDocumentation(int index) {
        if (index >= 0 && index < documentations.size()) {
            return (Documentation) documentations.get(index);
        } else {
            throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
                    + documentations.size());
        }
    }

    /**
     * Removes the first entry equal to doc and returns whether one existed; passing an int picks
     * the index overload.
     */
    public boolean removeDocumentation(Documentation doc) {
        return documentations.remove(doc);
    }

    public void removeAllDocumentations() {
        documentations.clear();
    }

    @Override
    protected NodeName getNodeName() {
        // Element name Start, qualified by the BPSS namespace constant.
        return new NodeName("Start",
                BPSSConstants.BPSS_NAMESPACE);
    }

    /**
     * Attributes come first, so a blank toBusinessState throws before any Documentation is parsed.
     */
    protected void parseStart(Element element) throws BPSSParserException {
        parseAttributes(element);
        parseDocumentations(element);
    }

    // --- private

    private void parseAttributes(Element element) throws BPSSParserException {

        // toBusinessState is required; a value StringUtil.isNullEmptyOrBlank flags aborts parsing.
        toBusinessState = getAttribute(element, "toBusinessState");
        if (StringUtil.isNullEmptyOrBlank(toBusinessState)) {
            throw new BPSSParserException("toBusinessState is empty");
        }

        // No check follows, so an absent ID reference is accepted and stored as whatever
        // getAttribute returns.
        toBusinessStateIdRef = getAttribute(element, "toBusinessStateIDRef");
    }

    private void parseDocumentations(Element element) throws BPSSParserException {

        // Matches Documentation elements at any depth beneath this element, in document order,
        // using a namespace written out here rather than the constant.
        NodeList list = element.getElementsByTagNameNS("http://www.ebxml.org/BusinessProcess", "Documentation");
        int size = list.getLength();
        Documentation doc = null;
        for (int i = 0; i < size; i++) {
            // Appended directly, bypassing the equality check used by addDocumentation.
            doc = new Documentation((Element) list.item(i));
            documentations.add(doc);
        }
    }

} /* End of class */
