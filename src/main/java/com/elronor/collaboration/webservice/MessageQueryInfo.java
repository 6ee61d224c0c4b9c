/*
 * A serializable bean of message query criteria, which MessageQueryRequest carries together with
 * its paging values. It has no logic: setters keep the references they are given and getters
 * return them, so arrays and DateRange objects stay shared with the caller and later changes show
 * through. Party names and routing ids take any number of values per side, while ids, document
 * class and MIME types take one string each. Status and direction are Integer rather than int,
 * which lets them be null.
 */
package com.elronor.collaboration.webservice;

/**
 * The criteria of a message query; a null or empty criterion does not restrict the query.
 */
public class MessageQueryInfo implements java.io.Serializable {

    /**
     * Each array is kept as the given reference, not as a copy, so a null array and an empty one
     * are stored exactly as passed.
     */
    private String[] senderPartyNames;
    private String[] senderRoutingIds;
    private String[] receiverPartyNames;
    private String[] receiverRoutingIds;
    private String coreId;
    private String messageId;
    private String documentId;
    private String documentClass;
    private String contentMimeType;
    /**
     * Held apart from contentMimeType, so one query can name a MIME type to include and another to
     * exclude at the same time.
     */
    private String excludeContentMimeType;
    /**
     * Takes a single name and value pair, unlike RemoteMessage, which carries an array of them.
     */
    private MetadataAttribute metaDataAttribute;
    /**
     * Three separate ranges, each bounding a different date of a message; any of them may be null.
     */
    private DateRange originationDate;
    private DateRange deliveredDate;
    private DateRange transitionDate;
    /**
     * Integer, so null is possible here, whereas RemoteMessage holds its direction as a plain int
     * that is 0 when unset.
     */
    private Integer messageStatusType;
    private Integer messageDirection;
    /**
     * No default sort is chosen here; the field stays null until it is set.
     */
    private SortOptions sortOption;

    public MessageQueryInfo() {
    }

    public String[] getSenderPartyNames() {
        return senderPartyNames;
    }

    public void setSenderPartyNames(String[] senderPartyNames) {
        this.senderPartyNames = senderPartyNames;
    }

    public String[] getSenderRoutingIds() {
        return senderRoutingIds;
    }

    public void setSenderRoutingIds(String[] senderRoutingIds) {
        this.senderRoutingIds = senderRoutingIds;
    }

    public String[] getReceiverPartyNames() {
        return receiverPartyNames;
    }

    public void setReceiverPartyNames(String[] receiverPartyNames) {
        this.receiverPartyNames = receiverPartyNames;
    }

    public String[] getReceiverRoutingIds() {
        return receiverRoutingIds;
    }

    public void setReceiverRoutingIds(String[] receiverRoutingIds) {
        this.receiverRoutingIds = receiverRoutingIds;
    }

    public String getCoreId() {
        return coreId;
    }

    public void setCoreId(String coreId) {
        this.coreId = coreId;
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

    public String getExcludeContentMimeType() {
        return excludeContentMimeType;
    }

    public void setExcludeContentMimeType(String excludeContentMimeType) {
        this.excludeContentMimeType = excludeContentMimeType;
    }

    public MetadataAttribute getMetaDataAttribute() {
        return metaDataAttribute;
    }

    public void setMetaDataAttribute(MetadataAttribute metaDataAttribute) {
        this.metaDataAttribute = metaDataAttribute;
    }

    public DateRange getOriginationDate() {
        return originationDate;
    }

    public void setOriginationDate(DateRange originationDate) {
        this.originationDate = originationDate;
    }

    public DateRange getDeliveredDate() {
        return deliveredDate;
    }

    public void setDeliveredDate(DateRange deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    public DateRange getTransitionDate() {
        return transitionDate;
    }

    public void setTransitionDate(DateRange transitionDate) {
        this.transitionDate = transitionDate;
    }

    public Integer getMessageStatusType() {
        return messageStatusType;
    }

    public void setMessageStatusType(Integer messageStatusType) {
        this.messageStatusType = messageStatusType;
    }

    public Integer getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(Integer messageDirection) {
        this.messageDirection = messageDirection;
    }

    public SortOptions getSortOption() {
        return sortOption;
    }

    /**
     * Stores the reference as given, with no check.
     */
    public void setSortOption(SortOptions sortOption) {
        this.sortOption = sortOption;
    }
}
