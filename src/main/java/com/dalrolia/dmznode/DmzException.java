/*
 * A checked exception for DMZ node failures; its four constructors pass the message and cause
 * straight to Exception.
 */
package com.dalrolia.dmznode;

public class DmzException
    extends Exception
{
    public DmzException()
    {
    }

    public DmzException(String message)
    {
        super(message);
    }

    public DmzException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DmzException(Throwable cause)
    {
        super(cause);
    }
}
