package com.elronor.webservices.protocols.ebxml.validators;

import javax.xml.soap.SOAPException;

/**
 * Thrown when a CPA message validation fails.
 */
@SuppressWarnings("serial")
public class CpaMessageValidatorException extends SOAPException 
{
    
    /**
     * Constructs a CpaMessageValidatorException.
     */
    public CpaMessageValidatorException()
    {
    }

    /**
     * Constructs a CpaMessageValidatorException having the specified
     * exception message.
     * @param message message to be associated with the exception
     */
    public CpaMessageValidatorException(String message)
    {
        // Extends SOAPException, so callers catching SOAPException also receive validation
        // failures.
        super(message);
    }
    
    /**
     * Constructs a CpaMessageValidatorException having the specified
     * exception message and nested exception.
     * @param message message to be associated with the exception
     * @param cause nested exception
     */
    public CpaMessageValidatorException(String message, Throwable cause)
    {
        // Keep the cause so the underlying failure is not lost when this is rethrown up the SOAP
        // stack.
        super(message, cause);
    }

    /**
     * Constructs a CpaMessageValidatorException having the specified
     * nested exception.
     * @param cause nested exception
     */
    public CpaMessageValidatorException(Throwable cause)
    {
        // With no message of its own, SOAPException reports the cause's detail message.
        super(cause);
    }    
}
