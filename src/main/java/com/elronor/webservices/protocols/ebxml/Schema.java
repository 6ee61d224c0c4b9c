package com.elronor.webservices.protocols.ebxml;

import com.elronor.webservices.soap.name.SOAPName;

/**
 * A <code>Schema</code> element is used by <code>Ebxml</code> to identify the schema
 * that defined the content of an attached payload.
 */
public class Schema extends AbstractEbxmlElement {

    private String location;
    /**
     * Unlike the other elements there is no default here, so a null version stays null.
     */
    private String version;

    /**
     * Creates a <code>Schema<code> with the supplied location and version. 
     * @param loc A <code>String</code> location of the schema that defines a payload.
     * @param version A <code>String</code> version of the <code>Schema</code>
     */
    public Schema(String loc, String version) {
        // The location is stored as given. With no setter, it is fixed after construction.
        location = loc;
        setVersion(version);
        setElementName(SOAPName.create("Schema", EbxmlConstants.EBXML_NAMESPACE));
    }

    /**
     * Gets the location of this schema.
     * @return A <code>String</code> location of the schema
     */
    public String getLocation() {
        return location;
    }

    /**
     * Gets the version of this <code>Schema</code>.
     * @return A <code>String</code> version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of this <code>Schema</code>.
     * @param version A <code>String</code> version
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
