package com.elronor.common.system;

/**
 *<p>This class represents an exception which occurs in SystemProperty operations.</p>
 */ 
public class SystemPropertyException extends Exception
{
	/**
	 * Package-private, so only classes in this package can create it.
	 */
	SystemPropertyException(String msg)
	{
		super(msg);
	}
}
