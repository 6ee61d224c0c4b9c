/*
 * Checked exception for failures while reading CPPA documents, which CPPParser and CanReceive
 * parsing throw; each constructor only forwards its message and cause to Exception.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import org.apache.log4j.Logger;

public class CPPAParserException extends Exception
{
	private static final Logger logger = Logger.getLogger(CPPAParserException.class.getName());

	public CPPAParserException()
	{
		super();
	}

	public CPPAParserException(String message)
	{
		super(message);
	}

	public CPPAParserException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CPPAParserException(Throwable cause)
	{
		super(cause);
	}

}
