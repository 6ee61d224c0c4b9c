package com.elronor.collaboration.messagingprofile;

/**
 * Encapsulates B2Bi specific exceptions.
 *
 */
public class B2BiException extends Exception
{
	/**
	 * @see Exception#Exception()
	 */
	public B2BiException()
	{
		// This is a checked exception, since it extends Exception, so callers must catch or
		// declare it.
		super();
	}
	/**
	 * @see Exception#Exception(String)
	 */
	public B2BiException(String message)
	{
		super(message);
	}
	/**
	 * @see Exception#Exception(String, Throwable)
	 */
	public B2BiException(String message, Throwable cause)
	{
		super(message, cause);
	}
	/**
	 * @see Exception#Exception(Throwable)
	 */
	public B2BiException(Throwable cause)
	{
		super(cause);
	}
}
