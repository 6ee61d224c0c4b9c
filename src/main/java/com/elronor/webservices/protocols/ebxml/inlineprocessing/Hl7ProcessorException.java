package com.elronor.webservices.protocols.ebxml.inlineprocessing;

/**
 * Exception thrown by {@link Hl7ProcessorXml}.
 */
public class Hl7ProcessorException extends Exception
{
    /**
     * Default constructor that does nothing.
     */
    public Hl7ProcessorException()
    {
    }
    
    /**
     * Constructor that wraps a simple exception message.
     *
     * @param message
     *        simple exception message
     */
    public Hl7ProcessorException(String message)
    { 
        // Used for missing HL7 header elements, for example "Hl7 id element is missing".
        super(message);
    }
    
    /** 
     * Constructor that wraps a simple exception.
     *
     * @param t
     *        simple exception
     */
    public Hl7ProcessorException(Throwable t)
    {
        // Wraps read and XML parser exceptions so that process can reject the message.
        super(t);
    }

    /** 
     * Constructor that wraps a simple exception message and base exception.
     *
     * @param message
     *        simple exception message
     * @param t
     *        simple exception
     */
    public Hl7ProcessorException(String message, Throwable t)
    {
        super(message, t);
    }
}
