package com.elronor.api.metadata;

/**
 * Its one constant is the only name CorePayloadMetadataBag accepts.
 */
public interface CorePayloadMetadata {
    
    // Name Elements
    // use MIME types for this element name.
    public static final String CONTENT_MIME_TYPE = "ContentMimeType";
    

}
