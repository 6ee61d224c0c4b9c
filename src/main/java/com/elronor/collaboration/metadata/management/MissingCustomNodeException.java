/*
 * Checked exception raised when a required action-tree node is missing; it carries an error code,
 * such as "collaboration.MissingNode", separate from the optional message and cause.
 */
package com.elronor.collaboration.metadata.management;

public class MissingCustomNodeException extends Exception{
    private String errorCode;

    /**
     * Only the code is set here; getMessage() and getCause() stay null.
     */
    public MissingCustomNodeException(String ErrorCode)
    {
        super();
        this.errorCode = ErrorCode;
    }

    public MissingCustomNodeException(String code, String errMsg) {
        super(errMsg);
        this.errorCode = code;
    }

    public MissingCustomNodeException(String code, String errMsg, Throwable cause) {
        super(errMsg, cause);
        this.errorCode = code;
    }

    public MissingCustomNodeException(String code, Throwable cause) {
        super(cause);
        this.errorCode = code;
    }

    public String getErrorCode() {
        return this.errorCode;
    }   
}
