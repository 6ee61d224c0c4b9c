package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>Manifest</code> contains a number of <code>Reference<code> objects
 * that identify the actual data payloads (Attachments) that are associated
 * with the message.
 */
public class Manifest extends AbstractEbxmlElement {

    private String id;
    /**
     * Never null after construction, because the constructor always passes through setVersion,
     * which defaults to "2.0".
     */
    private String version;
    private List references;

    /**
     * Default constructor.
     */
    public Manifest() {
        this(null, null);
    }

    /**
     * Creates a <code>Manifest</code> with the given id.
     * @param id A unique id to attribute to the element
     * @param version A <code>String</code> version for the Manifest - if one is not
     * specified the ebxml version is used
     */
    public Manifest(String id, String version) {
        // The list is created before the setters run, so the manifest always starts with an empty
        // list.
        this.references = new ArrayList();
        setId(id);
        setVersion(version);
        setElementName(SOAPName.create("Manifest", EbxmlConstants.EBXML_NAMESPACE));
    }

    /**
     * Gets the version of the Manifest
     * @return A <code>String</code> version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of the Manifest
     * If a version is not set the Ebxml version will be used by default.
     * @param version A version to attribute to the element
     */
    public void setVersion(String version) {
        // Null, empty and blank versions all become "2.0".
        if (StringUtil.isNullEmptyOrBlank(version)) {
            version = "2.0";
        }
        this.version = version;
    }

    /**
     * Gets the element's id.  This is used by a <code>SignalMessage</code>
     * to reference the element.
     * @return A <code>String</code> id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the element's id.  This is used by a <code>SignalMessage</code>
     * to reference the element.
     * @param id An <code>String</code> id
     */
    public void setId(String id) {
        // Only null or empty ids are replaced by a generated one. Blank ids are kept.
        if (id == null || id.length() == 0) {
            id = MessageUtil.generateIDValue();
        }
        this.id = id;
    }

    /**
     * Adds a reference.
     * @param ref A <code>Reference</code> to an Ebxml element
     */
    public void addReference(Reference ref) {
        // Null and duplicate references are accepted, and the order of addition is preserved.
        references.add(ref);
    }

    /**
     * Returns an <code>Iteration</code> containing <code>Reference<code>
     * objects.
     * @return An <code>Iterator</code> of <code>Reference</code> objects
     */
    public Iterator getReferences() {
        // The iterator runs over the live list. Its remove() changes this manifest, and adding a
        // reference during iteration makes it throw ConcurrentModificationException.
        return references.iterator();
    }
}
