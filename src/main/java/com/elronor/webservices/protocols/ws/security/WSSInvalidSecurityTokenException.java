/*
 * Exception whose getFault message carries WSSFaultCode.INVALID_SECURITY_TOKEN, built from
 * "wsse:InvalidSecurityToken". Its constructors only pass the reason and cause up.
 */
package com.elronor.webservices.protocols.ws.security;

public class WSSInvalidSecurityTokenException
    extends WSSException
{
    public WSSInvalidSecurityTokenException()
    {
    }

    public WSSInvalidSecurityTokenException(String reason)
    {
        super(reason);
    }

    public WSSInvalidSecurityTokenException(String reason, Exception cause)
    {
        super(reason, cause);
    }

    public WSSInvalidSecurityTokenException(Exception cause)
    {
        super(cause);
    }

    protected WSSFaultCode getFaultCode()
    {
        return WSSFaultCode.INVALID_SECURITY_TOKEN;
    }
}
