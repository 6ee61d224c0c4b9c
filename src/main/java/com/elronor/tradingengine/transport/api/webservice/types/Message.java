/*
 * Carries one message for the service: its metadata, its payload and the sender and receiver
 * routing ids. These are plain bean properties with no checks. The static block gives Axis the XML
 * type Message in the types namespace, with one unqualified, nillable element per property, so any
 * property may be left null.
 */
package com.elronor.tradingengine.transport.api.webservice.types;

/**
 * A message handed to the message service: metadata, payload and optional routing ids.
 */
public class Message implements java.io.Serializable {

    /**
     * The same string as the stub's TYPES_NS. If only one of them changed, the stub's mapping
     * QName would no longer match the XML type set here.
     */
    private static final String TYPES_NS = "http://elronor.com/tradingengine/transport/api/webservice/types";

    private Metadata messageMetadata;
    private Payload payload;
    private RoutingId senderRoutingId;
    private RoutingId receiverRoutingId;

    public Message() {
    }

    public Metadata getMessageMetadata() {
        return messageMetadata;
    }

    public void setMessageMetadata(Metadata messageMetadata) {
        this.messageMetadata = messageMetadata;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public RoutingId getSenderRoutingId() {
        return senderRoutingId;
    }

    public void setSenderRoutingId(RoutingId senderRoutingId) {
        this.senderRoutingId = senderRoutingId;
    }

    public RoutingId getReceiverRoutingId() {
        return receiverRoutingId;
    }

    public void setReceiverRoutingId(RoutingId receiverRoutingId) {
        this.receiverRoutingId = receiverRoutingId;
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(Message.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(TYPES_NS, "Message"));
        // Each element name equals its field name; for example, messageMetadata is written as
        // element messageMetadata of type Metadata.
        addElement("messageMetadata", new javax.xml.namespace.QName(TYPES_NS, "Metadata"), true);
        addElement("payload", new javax.xml.namespace.QName(TYPES_NS, "Payload"), true);
        // Both routing ids share the RoutingId XML type and differ only in element name.
        addElement("senderRoutingId", new javax.xml.namespace.QName(TYPES_NS, "RoutingId"), true);
        addElement("receiverRoutingId", new javax.xml.namespace.QName(TYPES_NS, "RoutingId"), true);
    }

    /**
     * Static initializers run in source order, so typeDesc is already built when the block above
     * calls this. Moving the block above the typeDesc field would make this fail with a null
     * reference.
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
