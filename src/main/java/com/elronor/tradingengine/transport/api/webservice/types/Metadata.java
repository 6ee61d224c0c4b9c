/*
 * Wraps the metadata item list of a message as the XML type Metadata. It holds one nillable
 * element of type ArrayOf_tns2_MetadataItem, so a message can carry no list at all.
 */
package com.elronor.tradingengine.transport.api.webservice.types;

/**
 * The metadata items of a message.
 */
public class Metadata implements java.io.Serializable {

    private static final String TYPES_NS = "http://elronor.com/tradingengine/transport/api/webservice/types";

    /**
     * Starts null. Unlike the array inside ArrayOf_tns2_MetadataItem, nothing replaces null here,
     * so callers must check before reading items.
     */
    private ArrayOf_tns2_MetadataItem metadataItems;

    public Metadata() {
    }

    public ArrayOf_tns2_MetadataItem getMetadataItems() {
        return metadataItems;
    }

    public void setMetadataItems(ArrayOf_tns2_MetadataItem metadataItems) {
        this.metadataItems = metadataItems;
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(Metadata.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(TYPES_NS, "Metadata"));
        // The element's type QName is the same one the stub registers for
        // ArrayOf_tns2_MetadataItem.
        addElement("metadataItems", new javax.xml.namespace.QName(TYPES_NS, "ArrayOf_tns2_MetadataItem"), true);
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
