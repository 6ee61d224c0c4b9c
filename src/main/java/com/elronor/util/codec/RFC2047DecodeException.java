package com.elronor.util.codec;

/**
 * <code>RFC2047DecodeException</code>
 */

public class RFC2047DecodeException
	extends Exception
{
	
	/**
	 * Default Concstructor for this <code>RFC2047DecodeException</code>
	 * object.
	 */
	public RFC2047DecodeException()
	{
	}
	
	/**
	 * Constructor that allows a specific message.
	 * 
	 * @param msg    The message to pass to the super constructor.
	 */
	public RFC2047DecodeException(String msg)
	{
		// The message is passed to Exception so getMessage returns it.
		super(msg);
	}
}
