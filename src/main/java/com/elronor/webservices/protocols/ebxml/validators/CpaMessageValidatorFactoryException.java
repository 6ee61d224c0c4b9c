package com.elronor.webservices.protocols.ebxml.validators;

/**
 * Exception during CpaMessageValidatorFactory invocation.
 */
@SuppressWarnings("serial")
public class CpaMessageValidatorFactoryException extends Exception 
{
    
    /**
     * Constructs a CpaMessageValidatorFactoryException.
     */
    public CpaMessageValidatorFactoryException()
    {
    }

    /**
     * Constructs a CpaMessageValidatorFactoryException having the specified
     * exception message.
     * @param message message to be associated with the exception
     */
    public CpaMessageValidatorFactoryException(String message)
    {
        // Checked and not a SOAPException, so it stays apart from validation failures.
        super(message);
    }
    
    /**
     * Constructs a CpaMessageValidatorFactoryException having the specified
     * exception message and root cause exception.
     * @param message message to be associated with the exception
     * @param cause root cause exception
     */
    public CpaMessageValidatorFactoryException(String message, Throwable cause)
    {
        // getCpaMessageValidator uses this form, passing the reflective exception as the cause
        // when the configured class cannot be loaded or created.
        super(message, cause);
    }

    /**
     * Constructs a CpaMessageValidatorFactoryException having the specified
     * root cause exception.
     * @param cause root cause exception
     */
    public CpaMessageValidatorFactoryException(Throwable cause)
    {
        super(cause);
    }
}
