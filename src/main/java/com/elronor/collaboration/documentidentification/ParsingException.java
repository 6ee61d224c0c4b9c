package com.elronor.collaboration.documentidentification;

/**
 * Checked exception for a document that the document identifiers cannot parse.
 */
public class ParsingException extends Exception
{
    public ParsingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
