package com.elronor.tradingengine.transport.http;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * Thrown when a configured client class cannot be loaded or a client cannot be constructed. The
 * cause holds the underlying exception.
 */
public class HttpClientFactoryException extends TransportServerException {

    public HttpClientFactoryException() {
        super();
    }

    /**
     * Create the throwable with the specified message.
     *
     * @param message The message to be stored in the throwable.
     */
    public HttpClientFactoryException(String message) {
        super(message);
    }

    /**
     * Create the throwable with the specified message and nested throwable
     *
     * @param message The message to be stored in the throwable.
     * @param cause The throwable to be stored.
     */
    public HttpClientFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create the throwable with the specified nested throwable
     *
     * @param cause The throwable to be stored.
     */
    public HttpClientFactoryException(Throwable cause) {
        super(cause);
    }
}
