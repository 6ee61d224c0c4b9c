package com.elronor.xml.util;

/**
 * Checked exception that handles exceptional conditions that
 * can occur using methods in <code>XMLUtil</code>.
 * 
 */
public class XMLUtilException extends Exception
{

	/**
	 * Constructs a new exception with an empty detail
	 * message.  The cause is not initialized, and may subsequently
	 * be initialized by a call to <code>initCause</code>.
	 * 
	 */
	public XMLUtilException()
	{
		// An empty message rather than null, so getMessage() on this constructor never returns
		// null when concatenated into log text.
		super("");
	}

	/**
	 * Constructs an exception that has the given message but no known cause.
	 * 
	 * @param message The exception message.
	 */
	public XMLUtilException(String message)
	{
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail message and
	 * cause.
	 * 
	 * @param message The exception message.
	 * @param cause The cause.  A <code>null</code> value
	 * 		is permitted, and indicates that the cause is nonexistant or
	 * 		unknown.
	 */
	public XMLUtilException(String message, Throwable cause)
    {
		super(message, cause);
	}
	
}
