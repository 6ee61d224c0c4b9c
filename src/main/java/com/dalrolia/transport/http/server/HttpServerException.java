package com.dalrolia.transport.http.server;

/**
 * The embedded HTTP server could not be configured, started or stopped.
 */
public class HttpServerException extends Exception
{
    public HttpServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
