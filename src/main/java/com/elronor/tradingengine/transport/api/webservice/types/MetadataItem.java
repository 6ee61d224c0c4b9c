/*
 * Holds one name and value pair of message metadata as the XML type MetadataItem, with both
 * strings as nillable, unqualified xsd:string elements. Nothing here checks that names are unique
 * or non-null.
 */
package com.elronor.tradingengine.transport.api.webservice.types;

/**
 * One name and value of message metadata.
 */
public class MetadataItem implements java.io.Serializable {

    private static final String TYPES_NS = "http://elronor.com/tradingengine/transport/api/webservice/types";

    private String name;
    private String value;

    public MetadataItem() {
    }

    /**
     * Stores both strings unchanged; either may be null.
     */
    public MetadataItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(MetadataItem.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(TYPES_NS, "MetadataItem"));
        // The name and value elements share the same string type and nillable setting; only their
        // names differ.
        addElement("name", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), true);
        addElement("value", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), true);
    }

    private static void addElement(String name, javax.xml.namespace.QName xmlType, boolean nillable) {
        org.apache.axis.description.ElementDesc field = new org.apache.axis.description.ElementDesc();
        field.setFieldName(name);
        field.setXmlName(new javax.xml.namespace.QName("", name));
        field.setXmlType(xmlType);
        field.setNillable(nillable);
        typeDesc.addFieldDesc(field);
    }

    /**
     * Exposes the description built in the static block.
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
