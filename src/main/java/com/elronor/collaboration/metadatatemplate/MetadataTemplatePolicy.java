package com.elronor.collaboration.metadatatemplate;

/**
 * Defines the different policies for applying a
 * {@link MetadataTemplate}.  A policy governs under what circumstances
 * a metadata template will be applied to an active message.
 *
 */
public interface MetadataTemplatePolicy {

    /**
     * Constant for the "Always" policy for applying a metadata template to a message.
     * 
     */
    public static final String ALWAYS_APPLY_METADATA_TEMPLATE = "always";
    
    /**
     * Constant for the "If Known" policy for applying a metadata template to a message.
     * 
     */
    public static final String IF_KNOWN_APPLY_METADATA_TEMPLATE = "ifKnown";
    
    /**
     * Constant for the "Never" policy for applying a metadata template to a message.
     * 
     */
    public static final String NEVER_APPLY_METADATA_TEMPLATE = "never";
    
}
