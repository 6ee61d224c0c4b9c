package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.CrossworksException;

/**
 * Each constructor passes its message and cause straight to CrossworksException.
 */
public class CRLManagementException extends CrossworksException
{
	/**
	 * Carries neither a message nor a cause.
	 */
	public CRLManagementException()
	{	
	}
	
	public CRLManagementException(String msg )
	{
		super(msg);
	}
	
        /**
         * Creates a new CRLManagementException with the given message and root cause.
         * 
         * @param message The exception message
         * @param cause the root cause of the exception
         */
	public CRLManagementException(String message, Throwable cause)
	{
            super(message, cause);
	}

        /** Creates a new CRLManagementException with no message and a given root cause.
         *
         * @param cause The root cause of this exception
         */
	public CRLManagementException(Throwable cause)
	{
            super(cause);
	}	
}
