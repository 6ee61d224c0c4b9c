package com.elronor.tradingengine.transport.ftp;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * Raised by FtpClientFactory when the user client class cannot be loaded or a client cannot be
 * built; being a TransportServerException, it is caught by handlers of that type.
 */
public class FtpClientFactoryException extends TransportServerException {
    /** Creates a new instance of FtpClientFactoryException */
    public FtpClientFactoryException() {
    }


    /**
     * Creates a new instance of <code>FtpClientFactoryException</code> with the specified detail message.
     * 
     * @param msg
     *            the detail message.
     */
    public FtpClientFactoryException(String msg) {
        super(msg);
    }
    
    /**
     * Creates a new instance of <code>FtpClientFactoryException</code> with the specified detail args.
     * 
     * @param msg
     *            the detail message.
     * @param cause
     *            the throwable root cause that caused the problem.
     */
    public FtpClientFactoryException(String msg, Throwable cause) {
        // This is the form the factory uses, so the class-loading or reflection failure stays
        // attached as the cause.
        super(msg, cause);
    }

    
    /**
     * Creates a new instance of <code>FtpClientFactoryException</code> with the specified detail args.
     * 
     * @param cause
     *            the throwable root cause that caused the problem.
     */
    public FtpClientFactoryException(Throwable cause) {
        super(cause);
    }
}
