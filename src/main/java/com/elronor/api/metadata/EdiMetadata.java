/*
 * Adds the EdiControlId item name to the core metadata names.
 */
package com.elronor.api.metadata;

public interface EdiMetadata extends CoreMetadata {
    
    // Name Elements
    public static final String EDI_CONTROL_ID    = "EdiControlId";
}
