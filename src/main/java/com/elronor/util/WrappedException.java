package com.elronor.util;

/**
 * A checked exception that carries the exception that caused it.
 */
public class WrappedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WrappedException(String message)
	{
		super(message);
	}

	public WrappedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
