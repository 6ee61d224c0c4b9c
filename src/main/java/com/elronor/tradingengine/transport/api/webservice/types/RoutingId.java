/*
 * Holds a routing id and its type as two plain strings in the XML type RoutingId. Both are
 * nillable, unqualified xsd:string elements. Nothing here checks either value, so the meaning of
 * type is left to whatever reads it.
 */
package com.elronor.tradingengine.transport.api.webservice.types;

/**
 * A party routing id and its type.
 */
public class RoutingId implements java.io.Serializable {

    private static final String TYPES_NS = "http://elronor.com/tradingengine/transport/api/webservice/types";

    /**
     * May be null: the only constructor sets nothing.
     */
    private String routingId;
    private String type;

    public RoutingId() {
    }

    public String getRoutingId() {
        return routingId;
    }

    public void setRoutingId(String routingId) {
        this.routingId = routingId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(RoutingId.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(TYPES_NS, "RoutingId"));
        // Both elements use xsd:string, so any type value passes through unchanged.
        addElement("routingId", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), true);
        addElement("type", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), true);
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
