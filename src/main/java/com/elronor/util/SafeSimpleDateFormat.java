package com.elronor.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A SimpleDateFormat that may be shared between threads: formatting, parsing and changing the
 * time zone are serialized on the instance.
 */
public class SafeSimpleDateFormat extends SimpleDateFormat
{
	private static final long serialVersionUID = 1L;

	public SafeSimpleDateFormat(String pattern)
	{
		super(pattern);
	}

	public SafeSimpleDateFormat(String pattern, Locale locale)
	{
		super(pattern, locale);
	}

	@Override
	public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
	{
		return super.format(date, toAppendTo, pos);
	}

	@Override
	public synchronized Date parse(String text, ParsePosition pos)
	{
		return super.parse(text, pos);
	}

	@Override
	public synchronized void setTimeZone(TimeZone zone)
	{
		super.setTimeZone(zone);
	}
}
