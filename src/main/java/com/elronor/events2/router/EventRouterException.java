/*
 * Event-system exception for router errors; it adds nothing beyond passing a message, a cause,
 * both or neither to EventSystemException's constructors.
 */
package com.elronor.events2.router;

import com.elronor.events2.EventSystemException;

public class EventRouterException extends EventSystemException
{

    public EventRouterException()
    {
        super();
    }

    public EventRouterException(String message)
    {
        super(message);
    }

    public EventRouterException(Throwable cause)
    {
        super(cause);
    }

    public EventRouterException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
