package com.elronor.xml.tree;

/**
 * Thrown for element conversion and serialisation failures, while InvalidElementException covers
 * construction errors. The no-argument form passes an empty message.
 */
public class AbstractElementException extends AbstractNodeException
{
    /**
     * Constructs a <code>AbstractElementException</code> object.
     */
    public AbstractElementException()
    {
        super("");
    }

    /**
     * Constructs a <code>AbstractElementException</code> object.
     *
     * @param message the message describing this exception
     */
    public AbstractElementException(String message)
    {
        super(message);
    }

    /**
     * Constructs a <code>AbstractElementException</code> object.
     *
     * @param message the message describing this exception
     * @param exception the nested exception
     */
    public AbstractElementException(String message, Throwable exception)
    {
       super(message, exception);
    }
}
