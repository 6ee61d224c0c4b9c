/*
 * A serializable bean for one message in a query result, filled through setters and read through
 * getters with no logic between them. Sender and receiver each carry a party id, a party name and
 * a routing id. The message states are held in an array, with a separate int index next to it.
 * Getters return the stored arrays and Calendar objects themselves, so a caller that changes them
 * changes this message.
 */
package com.elronor.collaboration.webservice;

/**
 * A message as the message query service returns it.
 */
public class RemoteMessage implements java.io.Serializable {

    private String senderPartyId;
    private String senderPartyName;
    private String senderRoutingId;
    private String receiverPartyId;
    private String receiverPartyName;
    private String receiverRoutingId;
    /**
     * Has the same name as the coreId criterion in MessageQueryInfo.
     */
    private String coreId;
    private String refToCoreId;
    private String messageId;
    private String documentId;
    private String documentClass;
    private String contentMimeType;
    /**
     * Both dates are stored by reference and may be null.
     */
    private java.util.Calendar originationDate;
    private java.util.Calendar deliveryDate;
    /**
     * Nothing sets a default, so this array may be null as well as empty.
     */
    private RemoteMessageState[] messageStates;
    /**
     * A plain int that is 0 when never set.
     */
    private int currentMessageStateIndex;
    /**
     * Plain ints are 0 when never set, so an unset direction or message type can't be told apart
     * from a real value of 0.
     */
    private int direction;
    private int messageType;
    /**
     * Seven independent flags, each false until set. No setter changes any other flag, so any
     * combination of them can be stored.
     */
    private boolean child;
    private boolean ignored;
    private boolean rejected;
    private boolean receipt;
    private boolean delivered;
    private boolean finalState;
    private boolean duplicate;
    /**
     * Any number of name and value pairs, unlike the single MetadataAttribute that a query takes.
     */
    private MetadataAttribute[] metaDataAttributes;

    public RemoteMessage() {
    }

    public String getSenderPartyId() {
        return senderPartyId;
    }

    public void setSenderPartyId(String senderPartyId) {
        this.senderPartyId = senderPartyId;
    }

    public String getSenderPartyName() {
        return senderPartyName;
    }

    public void setSenderPartyName(String senderPartyName) {
        this.senderPartyName = senderPartyName;
    }

    public String getSenderRoutingId() {
        return senderRoutingId;
    }

    public void setSenderRoutingId(String senderRoutingId) {
        this.senderRoutingId = senderRoutingId;
    }

    public String getReceiverPartyId() {
        return receiverPartyId;
    }

    public void setReceiverPartyId(String receiverPartyId) {
        this.receiverPartyId = receiverPartyId;
    }

    public String getReceiverPartyName() {
        return receiverPartyName;
    }

    public void setReceiverPartyName(String receiverPartyName) {
        this.receiverPartyName = receiverPartyName;
    }

    public String getReceiverRoutingId() {
        return receiverRoutingId;
    }

    public void setReceiverRoutingId(String receiverRoutingId) {
        this.receiverRoutingId = receiverRoutingId;
    }

    public String getCoreId() {
        return coreId;
    }

    public void setCoreId(String coreId) {
        this.coreId = coreId;
    }

    public String getRefToCoreId() {
        return refToCoreId;
    }

    public void setRefToCoreId(String refToCoreId) {
        this.refToCoreId = refToCoreId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentClass() {
        return documentClass;
    }

    public void setDocumentClass(String documentClass) {
        this.documentClass = documentClass;
    }

    public String getContentMimeType() {
        return contentMimeType;
    }

    public void setContentMimeType(String contentMimeType) {
        this.contentMimeType = contentMimeType;
    }

    public java.util.Calendar getOriginationDate() {
        return originationDate;
    }

    public void setOriginationDate(java.util.Calendar originationDate) {
        this.originationDate = originationDate;
    }

    public java.util.Calendar getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(java.util.Calendar deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public RemoteMessageState[] getMessageStates() {
        return messageStates;
    }

    public void setMessageStates(RemoteMessageState[] messageStates) {
        this.messageStates = messageStates;
    }

    public int getCurrentMessageStateIndex() {
        return currentMessageStateIndex;
    }

    /**
     * Stored as given, with no comparison against the length of messageStates.
     */
    public void setCurrentMessageStateIndex(int currentMessageStateIndex) {
        this.currentMessageStateIndex = currentMessageStateIndex;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public boolean isChild() {
        return child;
    }

    public void setChild(boolean child) {
        this.child = child;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public boolean isRejected() {
        return rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public boolean isReceipt() {
        return receipt;
    }

    public void setReceipt(boolean receipt) {
        this.receipt = receipt;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isFinalState() {
        return finalState;
    }

    public void setFinalState(boolean finalState) {
        this.finalState = finalState;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public MetadataAttribute[] getMetaDataAttributes() {
        return metaDataAttributes;
    }

    /**
     * Keeps the given array reference, null included.
     */
    public void setMetaDataAttributes(MetadataAttribute[] metaDataAttributes) {
        this.metaDataAttributes = metaDataAttributes;
    }
}
