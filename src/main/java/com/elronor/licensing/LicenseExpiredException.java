/*
 * Signals an expired license as a LicenseException, optionally carrying a message.
 */
package com.elronor.licensing;

public class LicenseExpiredException extends LicenseException
{
	public LicenseExpiredException()
	{
		super();
	}
	
	public LicenseExpiredException(String s)
	{
		super(s);
	}
}
