package com.elronor.webservices.protocols.ebxml;

import com.elronor.webservices.soap.security.SecureSOAPMessageException;

/**
 * A ebXML specific message signing exception.
 */
public class EbxmlMessageSigningException
    extends SecureSOAPMessageException
{
    /**
     * Creates a new <code>EbxmlMessageSigningException</code> with no 
     * message nor wrapped <code>Exception</code>
     */
    public EbxmlMessageSigningException()
    {
    }

    /**
     * Creates a new <code>EbxmlMessageSigningException</code> with 
     * the specified message
     * @param message the message associated to this exception
     */
    public EbxmlMessageSigningException(String message)
    {
        // Extending SecureSOAPMessageException means handlers that catch that type also catch
        // signing failures.
        super(message);
    }

    /**
     * Creates a new <code>EbxmlMessageSigningException</code> with 
     * the specified message and <code>Exception</code>
     * @param message the message associated to this exception
     * @param exception the wrapped <code>Exception</code>
     */
    public EbxmlMessageSigningException(String message, Exception exception)
    {
        // The wrapped exception goes to the superclass together with the message.
        super(message, exception);
    }

    /**
     * Creates a new <code>EbxmlMessageSigningException</code> with 
     * the specified <code>Exception</code>
     * @param exception the wrapped <code>Exception</code>
     */
    public EbxmlMessageSigningException(Exception exception)
    {
        // With only an exception, the message text is left to the superclass.
        super(exception);
    }

}
