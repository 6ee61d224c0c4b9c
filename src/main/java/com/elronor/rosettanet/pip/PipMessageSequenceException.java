package com.elronor.rosettanet.pip;

/**
 * PipMessageSequenceException is thrown if the PIP Instance Id services content does not 
 * match what is expected for a message exchange sequence.  See the RosettaNet Implementation 
 * Framework specification for details.
 */
public class PipMessageSequenceException extends Exception
{

    /** Constructor for PipMessageSequenceException */
    public PipMessageSequenceException()
    {
        // This is a checked exception, so callers must catch or declare it. Every constructor only
        // passes through to Exception, keeping the message and cause as given.
        super();
    }

    /** 
     * Constructor for PipMessageSequenceException 
     * @param msg The exception message. 
     */
    public PipMessageSequenceException(String msg)
    {
        super(msg);
    }

    /**
     * Constructor for PipMessageSequenceException
     * @param msg The exception message. 
     * @param cause The nested cause of the exception.
     */
    public PipMessageSequenceException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * Constructor for PipMessageSequenceException 
     * @param cause Nested exception (cause) 
     */
    public PipMessageSequenceException(Throwable cause)
    {
        super(cause);
    }

}
