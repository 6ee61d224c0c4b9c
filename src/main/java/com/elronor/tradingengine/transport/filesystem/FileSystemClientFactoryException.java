package com.elronor.tradingengine.transport.filesystem;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * FileSystemClientFactoryException thrown when a problem is found creating a
 * filesystem client.
 * 
 * @see java.lang.Exception
 */
public class FileSystemClientFactoryException extends TransportServerException
{
    /**
     * FileSystemClientFactory throws this both when the configured client class cannot be loaded
     * and when a client cannot be created. The original exception is kept as the cause.
     */
    public FileSystemClientFactoryException()
    {
        super();
    }

    /**
     * FileSystemClientFactoryException constructor comment.
     * @param s String
     */
    public FileSystemClientFactoryException(String s)
    {
        super(s);
    }

    /**
     * FileSystemClientFactoryException constructor comment.
     * @param s String
     * @param cause Throwable
     */
    public FileSystemClientFactoryException(String s, Throwable cause)
    {
        super(s, cause);
    }

    /**
     * FileSystemClientFactoryException constructor comment.
     * @param cause Throwable
     */
    public FileSystemClientFactoryException(Throwable cause)
    {
        super(cause);
    }
}
