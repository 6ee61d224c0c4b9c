package com.elronor.util.codec;

/**
 * <code>RFC2047EncodeException</code>
 */

public class RFC2047EncodeException
	extends Exception
{
	
	/**
	 * Default Concstructor for this <code>RFC2047EncodeException</code>
	 * object.
	 */
	public RFC2047EncodeException()
	{
	}
	
	/**
	 * Constructor that allows a specific message.
	 * 
	 * @param msg    The message to pass to the super constructor.
	 */
	public RFC2047EncodeException(String msg)
	{
		// The message is passed to Exception so getMessage returns it.
		super(msg);
	}
}
