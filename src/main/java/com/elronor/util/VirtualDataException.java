package com.elronor.util;

/**
 * An exception from the implementation of <i>class VirtualData</i>.<BR>
 *
 **/
public class VirtualDataException extends RuntimeException
{

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(VirtualDataException.class.getName());

	/**
	 * Constructs a new VirtualDataException with <code>null</code> as its
	 * detail message.
	 */
	public VirtualDataException ()
	{
		// Unchecked, since it extends RuntimeException, so methods throwing it need no throws
		// clause.
		super();
	}

	/**
	 * Constructs a new VirtualDataException so that it includes the specified
	 * detail message.
	 *
	 * @param message
	 *                the detail message selecting the exception.
	 */
	public VirtualDataException (String message)
	{
		super(message);
	}

	/**
	 * Constructs a new VirtualDataException so that it includes the specified
	 * detail message and cause.
	 *
	 * @param message
	 *                the detail message selecting the exception.
	 * @param cause
	 *                the cause selecting the exception.
	 */
	public VirtualDataException (String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Constructs a new VirtualDataException so that it includes the specified
	 * cause.
	 *
	 * @param cause
	 *                the cause selecting the exception.
	 */
	public VirtualDataException (Throwable cause)
	{
		// The detail message becomes cause.toString(), or null when cause is null.
		super(cause);
	}

}
