package com.elronor.collaboration.inlineprocessing;

import org.apache.log4j.Logger;

/**
 * Checked exception for inline processing failures; the constructors mirror those of Exception.
 */
public class InlineProcessingException extends Exception
{
    private static final Logger logger = Logger.getLogger(InlineProcessingException.class);

    /**
     * Constructor with no parameters.
     */
    public  InlineProcessingException()
    {
        super();
    }

    /**
     * Constructor with with a detailed message parameter.
     * @param message exception details.
     */
    public InlineProcessingException(final String message)
    {
        super(message);
    }

    /**
     * Constructor with with a detailed message  and cause parameters.
     * @param message exception details.
     * @param cause what caused the exception.
     */
    public InlineProcessingException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructor with with a cause parameters.
     * @param cause what caused the exception.
     */
    public InlineProcessingException(final Throwable cause)
    {
        // With only a cause, the message becomes the cause's toString(), or null when the cause is
        // null.
        super(cause);
    }

}
