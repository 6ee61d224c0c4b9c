/*
 * Checked exception for CPPA failures; every constructor only forwards its message and cause to
 * Exception.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

public class CPPAException extends Exception
{
	
	public CPPAException()
	{
		super();
	}

	public CPPAException(String message)
	{
		super(message);
	}

	public CPPAException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CPPAException(Throwable cause)
	{
		super(cause);
	}

}
