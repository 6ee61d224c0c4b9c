/*
 * Exception whose getFault message carries WSSFaultCode.FAILED_CHECK, built from
 * "wsse:FailedCheck". Its constructors only pass the reason and cause up.
 */
package com.elronor.webservices.protocols.ws.security;

public class WSSFailedCheckException
    extends WSSException
{
    public WSSFailedCheckException()
    {
    }

    public WSSFailedCheckException(String reason)
    {
        super(reason);
    }

    public WSSFailedCheckException(String reason, Exception cause)
    {
        super(reason, cause);
    }

    public WSSFailedCheckException(Exception cause)
    {
        super(cause);
    }

    protected WSSFaultCode getFaultCode()
    {
        return WSSFaultCode.FAILED_CHECK;
    }
}
