/*
 * Adds the Service, Action and RefToMessageId item names to the core metadata names.
 */
package com.elronor.api.metadata;

public interface EbxmlMetadata extends CoreMetadata {
    
    // Elements
    public static final String SERVICE             = "Service";
    public static final String ACTION              = "Action";
    public static final String REF_TO_MESSAGE_ID   = "RefToMessageId";
    
}
