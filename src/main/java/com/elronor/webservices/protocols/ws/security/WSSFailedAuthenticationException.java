/*
 * Exception whose getFault message carries WSSFaultCode.FAILED_AUTHENTICATION, built from
 * "wsse:FailedAuthentication". Its constructors only pass the reason and cause up.
 */
package com.elronor.webservices.protocols.ws.security;

public class WSSFailedAuthenticationException
    extends WSSException
{
    public WSSFailedAuthenticationException()
    {
    }

    public WSSFailedAuthenticationException(String reason)
    {
        super(reason);
    }

    public WSSFailedAuthenticationException(String reason, Exception cause)
    {
        super(reason, cause);
    }

    public WSSFailedAuthenticationException(Exception cause)
    {
        super(cause);
    }

    protected WSSFaultCode getFaultCode()
    {
        return WSSFaultCode.FAILED_AUTHENTICATION;
    }
}
