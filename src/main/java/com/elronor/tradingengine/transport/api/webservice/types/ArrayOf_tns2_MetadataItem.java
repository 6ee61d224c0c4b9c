/*
 * Holds a message's metadata items in an array field that stays non-null. It starts empty, setItem
 * with an array turns null into an empty array, and setItem with one item grows it by one. Single
 * items may still be null. The static description has Axis write each item as a repeated,
 * unqualified item element.
 */
package com.elronor.tradingengine.transport.api.webservice.types;

/**
 * The list of metadata items of a message. setItem with a single item appends it.
 */
public class ArrayOf_tns2_MetadataItem implements java.io.Serializable {

    private static final String TYPES_NS = "http://elronor.com/tradingengine/transport/api/webservice/types";

    /**
     * Starting at length 0 lets the indexed getter and the appender work without null checks.
     */
    private MetadataItem[] item = new MetadataItem[0];

    public ArrayOf_tns2_MetadataItem() {
    }

    public ArrayOf_tns2_MetadataItem(MetadataItem[] item) {
        setItem(item);
    }

    public MetadataItem[] getItem() {
        return item;
    }

    public void setItem(MetadataItem[] item) {
        this.item = item == null ? new MetadataItem[0] : item;
    }

    /**
     * An index outside 0 to length minus 1 throws ArrayIndexOutOfBoundsException.
     */
    public MetadataItem getItem(int i) {
        return item[i];
    }

    /**
     * Only replaces an existing slot and never grows the array.
     */
    public void setItem(int i, MetadataItem value) {
        item[i] = value;
    }

    /**
     * Copies the whole array into one that is one slot longer. For example, with 2 items the new
     * array has length 3 and the value goes to index 2.
     */
    public void setItem(MetadataItem value) {
        MetadataItem[] items = new MetadataItem[item.length + 1];
        System.arraycopy(item, 0, items, 0, item.length);
        items[item.length] = value;
        item = items;
    }

    /**
     * Axis bean metadata: the items are repeated unqualified item elements.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(ArrayOf_tns2_MetadataItem.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(TYPES_NS, "ArrayOf_tns2_MetadataItem"));
        org.apache.axis.description.ElementDesc field = new org.apache.axis.description.ElementDesc();
        field.setFieldName("item");
        field.setXmlName(new javax.xml.namespace.QName("", "item"));
        field.setXmlType(new javax.xml.namespace.QName(TYPES_NS, "MetadataItem"));
        // Zero or more item elements, each of which may be nil, map to this array.
        field.setMinOccurs(0);
        field.setNillable(true);
        field.setMaxOccursUnbounded(true);
        typeDesc.addFieldDesc(field);
    }

    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
