package com.elronor.collaboration.metadatatemplate;

/**
 * Checked exception for failures while reading or changing message attributes templates.
 */
public class MetadataTemplateException extends Exception
{
    public MetadataTemplateException(String message)
    {
        super(message);
    }

    public MetadataTemplateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
