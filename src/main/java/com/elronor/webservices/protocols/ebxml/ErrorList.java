package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The <code>ErrorList</code> is used to acknowledge Ebxml messages and
 * convey error information.
 */
public class ErrorList extends AbstractEbxmlElement {

    private static final Logger logger = Logger.getLogger(ErrorList.class.getName());

    private String id;
    private String version = "2.0";
    private boolean mustUnderstand = true;
    private String higestSeverity;
    /**
     * Keyed by error id and kept in insertion order.
     */
    private Map errors;

    /**
     * Default constructor.
     */
    public ErrorList() {
        this(null, null);
    }

    /**
     * Creates an <code>ErrorList</code> with the given id.
     * @param id A unique id to attribute to the element
     * @param version A version to attribute to the element
     */
    public ErrorList(String id, String version) {
        // The map is created first so the list is never without its backing store once
        // constructed.
        this.errors = new LinkedHashMap();
        setId(id);
        setVersion(version);
        setElementName(SOAPName.create("ErrorList", EbxmlConstants.EBXML_NAMESPACE));
    }

    /**
     * Gets the version of the ErrorList
     * @return A <code>String</code> that is the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of the ErrorList.
     * If a version is not set the Ebxml version will be used by default.
     * @param version A version to attribute to the element
     */
    public void setVersion(String version) {
        // Null, empty and blank versions all fall back to "2.0", so the version is never null.
        if (StringUtil.isNullEmptyOrBlank(version)) {
            version = "2.0";
        }
        this.version = version;
    }

    /**
     * Gets the element's id.  This id is used by <code>SignalMessages</code>
     * to reference the elements content.
     * @return A <code>String</code> id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the element's id.  This is used by <code>SignalMessages</code>
     * to reference the elements content.
     * @param id An <code>String</code> id
     */
    public void setId(String id) {
        // Only null or empty triggers a generated id. A blank id such as " " is kept as given.
        if (id == null || id.length() == 0) {
            id = MessageUtil.generateIDValue();
        }
        this.id = id;
    }

    /**
     * Gets the mustUnderstand attribute for the ErrorList.
     * @return A <code>boolean</code> mustUnderstand value
     */
    public boolean isSOAPMustUnderstand() {
        return mustUnderstand;
    }

    /**
     * Sets the mustUnderstand attribute for the ErrorList.
     * @param mustUnderstand A <code>boolean</code> mustUnderstand value
     */
    public void setSOAPMustUnderstand(boolean mustUnderstand) {
        this.mustUnderstand = mustUnderstand;
    }

    /**
     * Gets the highest severity level of an error 
     */
    public SeverityType getHigestSeverity() {
        // The severity is stored as its string value. When it was never set, the null reads back
        // as WARNING through the SeverityType lookup.
        return SeverityType.getSeverityType(higestSeverity);
    }

    /**
     * Sets the highest severity level of an error to be held in this ErrorList.
     */
    public void setHigestSeverity(SeverityType higestSeverity) {
        // A null argument throws NullPointerException here.
        this.higestSeverity = higestSeverity.getValue();
    }

    /**
     * Adds an <code>Error</code> the ErrorList.
     * @param error An <code>Error</code>
     */
    public void addError(Error error) {
        // Adding an error whose id is already present replaces the earlier entry, which keeps its
        // original position in iteration order.
        errors.put(error.getId(), error);
    }

    /**
     * Removes an error from the list.
     * @param id The id of the error to remove
     * @return The removed error or null if there is no error with the supplied id
     */
    public Error removeError(String id) {
        return (Error) errors.remove(id);
    }

    /**
     * Removes all errors from the list.
     */
    public void removeAllErrors() {
        errors.clear();
    }

    /**
     * Returns a collection of <code>Error<code> objects that have been added
     * to the list.
     * @return An unmodifiable <code>Collection</code> of errors
     */
    public Collection getErrors() {
        // This is a read-only view backed by the map, so later adds and removes show through it.
        // Iteration follows insertion order.
        return Collections.unmodifiableCollection(errors.values());
    }
}
