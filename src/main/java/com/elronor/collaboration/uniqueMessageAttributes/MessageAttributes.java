package com.elronor.collaboration.uniqueMessageAttributes;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * this class holds all the necessary information from the message that the
 * UniqueMessageAttributesReport collects information from
 */
public class MessageAttributes implements Serializable {
    /*
     * the class of the message
     */
    private String docClass;

    /*
     * the document type of the message
     */
    private String docType;

    /*
     * the content mime type of the message
     */
    private String contentMimeType;

    /*
     * the distinct keys from the metadata set of this message
     */
    private Set<String> metadataKeys;
    
    /*
     * flag marking that this message should be used to reduce unique data, not to add to it
     */
    private boolean isRemoveMessage;

    /**
     * Starts with an empty key set, so readers of a default instance get a non-null set.
     */
    public MessageAttributes() {
        metadataKeys = new HashSet<String>();
    }

    public MessageAttributes(String docClass, String docType, String contentMimeType, Set<String> metadataKeys) {
        this.docClass = docClass;
        this.docType = docType;
        this.contentMimeType = contentMimeType;
        // The given set is stored as is, not copied, so later changes by the caller show through.
        // It may be null.
        this.metadataKeys = metadataKeys;
    }

    public String getDocClass() {
        return docClass;
    }

    public void setDocClass(String docClass) {
        this.docClass = docClass;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getContentMimeType() {
        return contentMimeType;
    }

    public void setContentMimeType(String contentMimeType) {
        this.contentMimeType = contentMimeType;
    }

    public Set<String> getMetadataKeys() {
        // Returns the live set; changes made through it alter this instance.
        return metadataKeys;
    }

    public void setMetadataKeys(Set<String> metadataKeys) {
        this.metadataKeys = metadataKeys;
    }
    
    public void addNewMetadataKey(String theKey) {
        // Needed when the set was left null by the four-argument constructor or by
        // setMetadataKeys(null).
        if (metadataKeys == null) {
            metadataKeys = new HashSet<String>();
        }
        metadataKeys.add(theKey);
    }

    public boolean isRemoveMessage() {
        return isRemoveMessage;
    }

    /**
     * When true, the reporter drops the carried values and broadcasts the removal instead of
     * adding them.
     */
    public void setAsRemoveMessage(boolean isRemoveMessage) {
        this.isRemoveMessage = isRemoveMessage;
    }

    @Override
    public String toString() {
        return "MessageAttributes[ docClass=" + docClass + " | mimeType=" + contentMimeType + " | docType=" + docType + " | isRemoveMessage=" + isRemoveMessage + " | metadata keys=" + metadataKeys + " ]";
    }
}
