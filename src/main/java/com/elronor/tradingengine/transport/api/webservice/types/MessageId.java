/*
 * Wraps the string identifier of a message in a bean so that Axis can map it as its own XML type,
 * MessageId. Its single property travels as a nillable xsd:string child element that is also
 * called messageId.
 */
package com.elronor.tradingengine.transport.api.webservice.types;

/**
 * The identifier the trading engine gave a message.
 */
public class MessageId implements java.io.Serializable {

    private static final String TYPES_NS = "http://elronor.com/tradingengine/transport/api/webservice/types";

    /**
     * May be null: the no-argument constructor leaves it unset, and the element is nillable.
     */
    private String messageId;

    public MessageId() {
    }

    /**
     * Stores the given string unchanged, null included.
     */
    public MessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(MessageId.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(TYPES_NS, "MessageId"));
        // The child element has the same name as the property, so the getter and setter are
        // matched by that name.
        addElement("messageId", new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), true);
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
