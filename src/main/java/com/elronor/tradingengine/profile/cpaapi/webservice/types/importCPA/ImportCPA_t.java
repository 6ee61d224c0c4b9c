/*
 * Apache Axis bean for the importCPA request, with three properties and their getters and setters.
 * A static type description maps each property, by field name, to an XML element and its XML
 * Schema type, which Axis uses to serialize and deserialize the request.
 */
package com.elronor.tradingengine.profile.cpaapi.webservice.types.importCPA;

/**
 * The importCPA request: the caller's credentials and the base64 encoded CPA.
 */
public class ImportCPA_t implements java.io.Serializable {

    private String username;
    private String password;
    /**
     * The raw CPA bytes. The setter stores the caller's array itself, not a copy.
     */
    private byte[] cpa_stream;

    public ImportCPA_t() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte[] getCpa_stream() {
        return cpa_stream;
    }

    public void setCpa_stream(byte[] cpa_stream) {
        this.cpa_stream = cpa_stream;
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(ImportCPA_t.class, true);

    static {
        // The static field initializer above runs before this block because it comes first in the
        // source, so typeDesc is set by now. Moving this block above the field would break that.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/importCPA", "importCPA_t"));
        org.apache.axis.description.ElementDesc username = new org.apache.axis.description.ElementDesc();
        // Each field name must match a property with its getter and setter, here getUsername and
        // setUsername, for Axis to read and fill it.
        username.setFieldName("username");
        username.setXmlName(new javax.xml.namespace.QName("", "username"));
        // Both credentials travel as plain xsd:string element text.
        username.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        typeDesc.addFieldDesc(username);
        org.apache.axis.description.ElementDesc password = new org.apache.axis.description.ElementDesc();
        password.setFieldName("password");
        password.setXmlName(new javax.xml.namespace.QName("", "password"));
        password.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        typeDesc.addFieldDesc(password);
        org.apache.axis.description.ElementDesc cpa_stream = new org.apache.axis.description.ElementDesc();
        cpa_stream.setFieldName("cpa_stream");
        cpa_stream.setXmlName(new javax.xml.namespace.QName("", "cpa_stream"));
        // base64Binary makes the bytes travel as base64 text inside the XML.
        cpa_stream.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "base64Binary"));
        typeDesc.addFieldDesc(cpa_stream);
    }

    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
