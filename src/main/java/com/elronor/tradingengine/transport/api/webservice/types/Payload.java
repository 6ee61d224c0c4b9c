/*
 * Holds a payload either as a URL string or as raw bytes, in the XML type Payload. Both elements
 * are nillable, and nothing here requires exactly one of them to be set.
 */
package com.elronor.tradingengine.transport.api.webservice.types;

/**
 * A message payload, sent inline as content or by reference as a URL.
 */
public class Payload implements java.io.Serializable {

    private static final String TYPES_NS = "http://elronor.com/tradingengine/transport/api/webservice/types";

    private String url;
    /**
     * The getter and setter pass this array reference on as is, so changes to the array show
     * through the bean.
     */
    private byte[] content;

    public Payload() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(Payload.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(TYPES_NS, "Payload"));
        addElement("url", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), true);
        // Declared as xsd:base64Binary, so the bytes travel as base64 text inside the content
        // element.
        addElement("content", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "base64Binary"), true);
    }

    /**
     * Each element's XML name is the unqualified field name.
     */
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
