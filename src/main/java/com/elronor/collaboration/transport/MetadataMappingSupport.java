package com.elronor.collaboration.transport;

import java.util.List;

/**
 * Interface implemented by handlers that support metadata mapping.
 */
public interface MetadataMappingSupport {

    /**
     * A list of strings describing the scope in which the metadata is located in the transport payload.
     * 
     * @return list of strings describing the scope within which the metadata is found in the transport payload
     */
    public List<String> getMetadataHierarchy();

    /**
     * Set the metadata hierarchy to be used
     * 
     * @param metadata
     *            The new hierarchy
     */
    public void setMetadataHierarchy(List<String> metadata);
}
