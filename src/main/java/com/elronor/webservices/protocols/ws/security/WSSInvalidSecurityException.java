/*
 * Exception whose getFault message carries WSSFaultCode.INVALID_SECURITY, built from
 * "wsse:InvalidSecurity". Its constructors only pass the reason and cause up.
 */
package com.elronor.webservices.protocols.ws.security;

public class WSSInvalidSecurityException
    extends WSSException
{
    public WSSInvalidSecurityException()
    {
    }

    public WSSInvalidSecurityException(String reason)
    {
        super(reason);
    }

    public WSSInvalidSecurityException(String reason, Exception cause)
    {
        super(reason, cause);
    }

    public WSSInvalidSecurityException(Exception cause)
    {
        super(cause);
    }

    protected WSSFaultCode getFaultCode()
    {
        return WSSFaultCode.INVALID_SECURITY;
    }
}
