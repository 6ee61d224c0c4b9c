/*
 * Checked exception, through TransportServerException, that the MLLP client factory throws when it
 * cannot load a configured client class or construct a client; each constructor passes its message
 * and cause to the superclass.
 */
package com.elronor.tradingengine.transport.mllp;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * Thrown when the MLLP client factory cannot create a client.
 * 
 */
public class MllpClientFactoryException extends TransportServerException {
    public MllpClientFactoryException() {
    }

    public MllpClientFactoryException(String s) {
        super(s);
    }

    public MllpClientFactoryException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public MllpClientFactoryException(Throwable throwable) {
        super(throwable);
    }
}
