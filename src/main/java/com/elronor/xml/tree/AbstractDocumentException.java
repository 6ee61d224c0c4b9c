package com.elronor.xml.tree;

/**
 * Thrown for document creation, parsing and serialisation failures. The no-argument form passes an
 * empty message rather than null.
 */
public class AbstractDocumentException extends AbstractNodeException
{
    /**
     * Constructs a <code>AbstractDocumentException</code> object.
     */
    public AbstractDocumentException()
    {
        super("");
    }

    /**
     * Constructs a <code>AbstractDocumentException</code> object.
     *
     * @param message the message describing this exception
     */
    public AbstractDocumentException(String message)
    {
        super(message);
    }

    /**
     * Constructs a <code>AbstractDocumentException</code> object.
     *
     * @param message the message describing this exception
     * @param exception the nested exception
     */
    public AbstractDocumentException(String message, Throwable exception)
    {
       super(message, exception);
    }
}
