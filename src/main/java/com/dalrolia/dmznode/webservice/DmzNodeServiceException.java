package com.dalrolia.dmznode.webservice;

import java.rmi.RemoteException;

/**
 * The fault the DMZ node service returns when a request is refused or fails.
 */
public class DmzNodeServiceException extends RemoteException
{
    public DmzNodeServiceException(String message)
    {
        super(message);
    }

    public DmzNodeServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DmzNodeServiceException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
