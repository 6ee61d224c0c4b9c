/*
 * Reports the delivery state of a message: the message id, an int status with its description, and
 * the produced and delivered times as strings. The static block gives Axis the XML type
 * MessageDeliveryStatus and one unqualified element per property. The status is the only element
 * that is not nillable.
 */
package com.elronor.tradingengine.transport.api.webservice.types;

/**
 * The delivery state of a message; a negative status means it was rejected.
 */
public class MessageDeliveryStatus implements java.io.Serializable {

    private static final String TYPES_NS = "http://elronor.com/tradingengine/transport/api/webservice/types";

    private MessageId messageId;
    /**
     * A primitive int, so a status that is never set reads as 0.
     */
    private int messageStatus;
    private String messageStatusDescription;
    /**
     * The timestamps are kept as the strings received; nothing here parses or checks their format.
     */
    private String producedTimestamp;
    private String deliveredTimestamp;

    public MessageDeliveryStatus() {
    }

    public MessageId getMessageId() {
        return messageId;
    }

    public void setMessageId(MessageId messageId) {
        this.messageId = messageId;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getMessageStatusDescription() {
        return messageStatusDescription;
    }

    public void setMessageStatusDescription(String messageStatusDescription) {
        this.messageStatusDescription = messageStatusDescription;
    }

    public String getProducedTimestamp() {
        return producedTimestamp;
    }

    public void setProducedTimestamp(String producedTimestamp) {
        this.producedTimestamp = producedTimestamp;
    }

    public String getDeliveredTimestamp() {
        return deliveredTimestamp;
    }

    public void setDeliveredTimestamp(String deliveredTimestamp) {
        this.deliveredTimestamp = deliveredTimestamp;
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(MessageDeliveryStatus.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(TYPES_NS, "MessageDeliveryStatus"));
        // The message id nests a MessageId bean, which is registered under the same namespace.
        addElement("messageId", new javax.xml.namespace.QName(TYPES_NS, "MessageId"), true);
        // xsd:int is not nillable because the primitive field cannot hold null.
        addElement("messageStatus", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"), false);
        addElement("messageStatusDescription", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), true);
        // Both timestamps are plain xsd:string elements, not date types.
        addElement("producedTimestamp", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), true);
        addElement("deliveredTimestamp", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), true);
    }

    /**
     * Each call adds one element description whose Java field name and unqualified XML name are
     * the same string.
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
