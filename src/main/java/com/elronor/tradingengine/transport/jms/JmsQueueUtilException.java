/*
 * Signals a failure in JmsQueueUtil lookups of a queue or connection factory; its four
 * constructors pass the message and cause straight to ApiInvocationException.
 */
package com.elronor.tradingengine.transport.jms;

import com.elronor.api.ApiInvocationException;

public class JmsQueueUtilException extends ApiInvocationException {

    public JmsQueueUtilException() {
        super();
    }

    public JmsQueueUtilException(String message) {
        super(message);
    }

    public JmsQueueUtilException(String message, Throwable cause) {
        super(message, cause);
    }

    public JmsQueueUtilException(Throwable cause) {
        super(cause);
    }
}
