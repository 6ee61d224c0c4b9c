/*
 * Checked SOAPException subtype thrown when a WSSElement cannot be parsed or built. Its
 * constructors only pass the reason and cause on to SOAPException.
 */
package com.elronor.webservices.protocols.ws.security;

import javax.xml.soap.SOAPException;

public class WSSElementException
    extends SOAPException
{
    public WSSElementException()
    {
    }

    public WSSElementException(String reason)
    {
        super(reason);
    }

    public WSSElementException(String reason, Throwable cause)
    {
        super(reason, cause);
    }

    public WSSElementException(Throwable cause)
    {
        super(cause);
    }
}
