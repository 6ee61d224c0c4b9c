package com.elronor.packager.mime;

import javax.mail.internet.ParseException;

/**
 * This class represents the structure of an SMTP Subject line.
 * 
 */
public class SmtpSubject
{
	/**
	 * PART_COUNT and SEPARATOR are compile-time constants, so using them above their declarations
	 * is valid. PART_COUNT must stay larger than the highest part index below.
	 */
	protected CompositeString composite
		= new CompositeString(PART_COUNT, SEPARATOR);
	
	protected static final int PART_COUNT = 2;
	protected static final int MDN_ADDRESS = 0;
	protected static final int MDN_OPTIONS = 1;
	protected static final char SEPARATOR = '#';

	public SmtpSubject()
	{
		super();
	}

	/**
	 * Create SMTP Subject header from <code>String</code> formatted per
	 * specification.
	 * 
	 * @param s Formatted <code>String</code>
	 * 
	 * @exception javax.mail.internet.ParseException Indicates that the String is not
	 * validly formatted.
	 * @exception IllegalArgumentException Indicates that one of the parts is not
	 * properly formatted.
	 */
	public SmtpSubject(String s) throws ParseException, IllegalArgumentException
	{
		this();
		// Parsing and checking are left to the composite; its ParseException or
		// IllegalArgumentException passes through.
		composite.setComposite(s);
	}

	/**
	 * Create SMTP Subject header from its parts.
	 * 
	 * @param address Disposition notification address
	 * @param options Disposition notification options
	 */
	public SmtpSubject(String address, String options) throws IllegalArgumentException
	{
		this();
		// A null argument leaves that part untouched instead of passing null to setPart().
		if (address != null) setMdnAddress(address);
		if (options != null) setMdnOptions(options);
	}

	/**
	 * Get disposition notification address.
	 * 
	 * @return Disposition notification address
	 * 
	 * @see #setMdnAddress(String)
	 * @see #getMdnOptions()
	 */
	public String getMdnAddress()
	{
		return composite.getPart(MDN_ADDRESS);
	}

	/**
	 * Get disposition notification options.
	 * 
	 * @return Disposition notification options
	 * 
	 * @see #getMdnAddress()
	 * @see #setMdnOptions(String)
	 */
	public String getMdnOptions()
	{
		return composite.getPart(MDN_OPTIONS);
	}

	/**
	 * Set disposition notification address.
	 * 
	 * @param address Disposition notification address
	 * 
	 * @exception IllegalArgumentException Indicates that the given address is not
	 * valid mailto form.
	 * 
	 * @see #setMdnOptions(String)
	 * @see #getMdnAddress()
	 */
	public void setMdnAddress(String address) throws IllegalArgumentException
	{
		composite.setPart(MDN_ADDRESS, address);
	}

	/**
	 * Set disposition notification options.
	 * 
	 * @param options Disposition notification options
	 * 
	 * @exception IllegalArgumentException Indicates that the given options are not
	 * properly formatted
	 * 
	 * @see #getMdnOptions()
	 * @see #setMdnAddress(String)
	 */
	public void setMdnOptions(String options) throws IllegalArgumentException
	{
		composite.setPart(MDN_OPTIONS, options);
	}

	/**
	 * Get nicely formatted SMTP Subject header.
	 * 
	 * @return SMTP Subject header
	 */
	public String toString()
	{
		return composite.toString();
	}
}
