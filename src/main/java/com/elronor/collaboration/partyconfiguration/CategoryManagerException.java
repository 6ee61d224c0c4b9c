package com.elronor.collaboration.partyconfiguration;

/**
 * Checked exception for failures while reading categories.
 */
public class CategoryManagerException extends Exception
{
    public CategoryManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
