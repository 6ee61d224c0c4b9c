package com.elronor.collaboration.rules;

/**
 * ProcesMessageException is the exception used to report errors 
 * while processing a Cyclone Collaboration Engine aspect of a
 * CyclonIntegrator message.  Each inherting class defines its own
 * error codes. 
 * 
 */
public class ProcessMessageException extends CollaborationWithErrorCodeException {
    /**
     * Constructor
     * @param err_code the error code.
     */
    public ProcessMessageException(String err_code) {
        // The error code goes unchanged to CollaborationWithErrorCodeException.
        super(err_code);
    }

    /**
     * Constructor
     * @param err_code the error code.
     * @param msg message.
     */
    public ProcessMessageException(String err_code, String msg) {
        super(err_code, msg);
    }

    /**
     * Constructor
     * @param err_code the error code.
     * @param msg message.
     * @param cause cause.
     */
    public ProcessMessageException(String err_code, String msg, Throwable cause){
        // Keeps both the message and the cause, so the underlying error stays attached.
        super(err_code, msg, cause);
    }

    /**
     * Constructor
     * @param err_code the error code.
     * @param cause cause.
     */
    public ProcessMessageException(String err_code, Throwable cause) {
        super(err_code, cause);
    }

}
