package com.elronor.tradingengine.transport.pesit.user;

import com.elronor.tradingengine.transport.TransportException;

/** 
 * 
 * PesitTransportException is the Exception type for PeSIT-specific exceptions. 
 */
public class PesitTransportException
	extends TransportException
{
	/**
	 * A fixed value keeps serialized instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -6304101557888089318L;

	/** 
	 * Create a PesitTransportException with the specified message.
	 * 
	 * @param message 	Exception message for this exception.
	 */
	public PesitTransportException(String message)
	{
		super(message);
	}

	/**
	 * Create a PesitTransportException with the specified message and chain a cause.
	 * 
	 * @param message 	Exception message for this exception.
	 * @param cause   	Cause of this exception.
	 */
	public PesitTransportException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
