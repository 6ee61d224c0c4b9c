/*
 * Checked exception raised by the collaboration builders for missing party protocols, missing
 * signing material, or failed transport setup; each constructor passes straight to Exception.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

/**
 * Indicates a problem with a collaboration builder.
 */
public class CollaborationBuilderException extends Exception
{

    public CollaborationBuilderException()
    {
        super();
    }

    public CollaborationBuilderException(String message)
    {
        super(message);
    }

    public CollaborationBuilderException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CollaborationBuilderException(Throwable cause)
    {
        super(cause);
    }

}
