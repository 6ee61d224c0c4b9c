package com.elronor.xml.tree;

public class InvalidDocumentException extends AbstractDocumentException
{
    /**
     * Constructs a <code>InvalidDocumentException</code> object.
     */
    public InvalidDocumentException()
    {
        // Passes an empty message rather than null. Thrown by validate() when a document does not
        // meet its rules.
        super("");
    }

    /**
     * Constructs a <code>InvalidDocumentException</code> object.
     *
     * @param message the message describing this exception
     */
    public InvalidDocumentException(String message)
    {
        super(message);
    }

    /**
     * Constructs a <code>InvalidDocumentException</code> object.
     *
     * @param message the message describing this exception
     * @param exception the nested exception
     */
    public InvalidDocumentException(String message, Throwable exception)
    {
       super(message, exception);
    }
}
