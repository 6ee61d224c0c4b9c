package com.elronor.xml.tree;

public class InvalidElementException extends AbstractElementException
{
    /**
     * Constructs a <code>InvalidElementException</code> object.
     */
    public InvalidElementException()
    {
        // Passes an empty message rather than null. Thrown when an element cannot be built from a
        // DOM node.
        super("");
    }

    /**
     * Constructs a <code>InvalidElementException</code> object.
     *
     * @param message the message describing this exception
     */
    public InvalidElementException(String message)
    {
        super(message);
    }

    /**
     * Constructs a <code>InvalidElementException</code> object.
     *
     * @param message the message describing this exception
     * @param exception the nested exception
     */
    public InvalidElementException(String message, Throwable exception)
    {
       super(message, exception);
    }

}
