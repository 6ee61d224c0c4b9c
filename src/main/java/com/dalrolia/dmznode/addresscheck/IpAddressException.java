/*
 * Checked exception for failures handling IP addresses; IpAddress throws it when a string cannot
 * be resolved, wrapping the UnknownHostException.
 */
package com.dalrolia.dmznode.addresscheck;

public class IpAddressException extends Exception
{
    public IpAddressException()
    {
    }

    public IpAddressException(String s)
    {
        super(s);
    }

    public IpAddressException(String s, Throwable throwable)
    {
        super(s, throwable);
    }

    public IpAddressException(Throwable throwable)
    {
        super(throwable);
    }
}
