/*
 * Apache Axis bean for the removeCPA request, carrying username, password and CPA id as string
 * properties. A static type description binds each property to an XML element of type xsd:string,
 * so Axis can map the request to and from XML.
 */
package com.elronor.tradingengine.profile.cpaapi.webservice.types.removeCPA;

/**
 * The removeCPA request: the caller's credentials and the id of the CPA to remove.
 */
public class RemoveCPA_t implements java.io.Serializable {

    private String username;
    private String password;
    /**
     * Identifies the CPA to remove; it is sent as text like the credentials.
     */
    private String cpa_id;

    public RemoveCPA_t() {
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

    public String getCpa_id() {
        return cpa_id;
    }

    public void setCpa_id(String cpa_id) {
        this.cpa_id = cpa_id;
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(RemoveCPA_t.class, true);

    static {
        // Runs after the typeDesc initializer above, which must stay before this block or typeDesc
        // would be null here.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/removeCPA", "removeCPA_t"));
        org.apache.axis.description.ElementDesc username = new org.apache.axis.description.ElementDesc();
        username.setFieldName("username");
        username.setXmlName(new javax.xml.namespace.QName("", "username"));
        username.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        typeDesc.addFieldDesc(username);
        org.apache.axis.description.ElementDesc password = new org.apache.axis.description.ElementDesc();
        password.setFieldName("password");
        password.setXmlName(new javax.xml.namespace.QName("", "password"));
        password.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        typeDesc.addFieldDesc(password);
        // Each setFieldName must match a bean property with its getter and setter, here getCpa_id
        // and setCpa_id, for Axis to read and fill it.
        org.apache.axis.description.ElementDesc cpa_id = new org.apache.axis.description.ElementDesc();
        cpa_id.setFieldName("cpa_id");
        cpa_id.setXmlName(new javax.xml.namespace.QName("", "cpa_id"));
        cpa_id.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        typeDesc.addFieldDesc(cpa_id);
    }

    /**
     * Axis looks up this static method by name to find the mapping of the class.
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
