package com.elronor.xml.tree;

import com.elronor.util.WrappedException;

/**
 * Root of this package's exception hierarchy, so catching it covers both document and element
 * failures. The no-argument form passes an empty message rather than null.
 */
public class AbstractNodeException extends WrappedException
{
    /**
     * Constructs a <code>AbstractNodeException</code> object.
     */
    public AbstractNodeException()
    {
        super("");
    }

    /**
     * Constructs a <code>AbstractNodeException</code> object.
     *
     * @param message the message describing this exception
     */
    public AbstractNodeException(String message)
    {
        super(message);
    }

    /**
     * Constructs a <code>AbstractNodeException</code> object.
     *
     * @param message the message describing this exception
     * @param exception the nested exception
     */
    public AbstractNodeException(String message, Throwable exception)
    {
       super(message, exception);
    }
}
