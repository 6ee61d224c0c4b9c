/*
 * Unchecked exception for router configuration and invocation failures, so methods can declare it
 * without forcing callers to catch it.
 */
package com.elronor.webservices.events.router;

public class WSInvocationRouterException extends RuntimeException
{
    public WSInvocationRouterException()
    {
    }

    public WSInvocationRouterException(String str)
    {
        super(str);
    }

    public WSInvocationRouterException(String str, Throwable e)
    {
        super(str, e);
    }

    public WSInvocationRouterException(Throwable e)
    {
        super(e);
    }

}
