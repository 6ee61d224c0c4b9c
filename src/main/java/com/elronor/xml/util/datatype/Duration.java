package com.elronor.xml.util.datatype;

import java.text.ParseException;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * An XML Schema duration (xs:duration, e.g. "PT5M" or "P1DT2H"), held as a number of
 * milliseconds. Years and months count from 1 January 1970. toString() gives the value in days,
 * hours, minutes and seconds, leaving out the parts that are zero: 90 seconds give "PT1M30S".
 */
public class Duration
{
	private final long millis;

	public Duration(long millis)
	{
		this.millis = millis;
	}

	/**
	 * @throws ParseException if the text is not an xs:duration
	 */
	public Duration(String text) throws ParseException
	{
		this(parseMillis(text));
	}

	public static Duration parseDuration(String text) throws ParseException
	{
		return new Duration(text);
	}

	private static long parseMillis(String text) throws ParseException
	{
		if (text == null)
		{
			throw new ParseException("null duration", 0);
		}
		try
		{
			return DatatypeFactory.newInstance().newDuration(text.trim()).getTimeInMillis(new Date(0L));
		}
		catch (IllegalArgumentException e)
		{
			throw new ParseException("Invalid duration: " + text, 0);
		}
		catch (DatatypeConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the duration in milliseconds
	 */
	public long toLong()
	{
		return millis;
	}

	public boolean equals(Object o)
	{
		return (o instanceof Duration) && ((Duration) o).millis == millis;
	}

	public int hashCode()
	{
		return (int) (millis ^ (millis >>> 32));
	}

	public String toString()
	{
		long rest = Math.abs(millis);
		long days = rest / 86400000L;
		rest %= 86400000L;
		long hours = rest / 3600000L;
		rest %= 3600000L;
		long minutes = rest / 60000L;
		rest %= 60000L;
		long seconds = rest / 1000L;
		long fraction = rest % 1000L;
		StringBuilder sb = new StringBuilder(millis < 0 ? "-P" : "P");
		if (days > 0)
		{
			sb.append(days).append('D');
		}
		if (hours > 0 || minutes > 0 || seconds > 0 || fraction > 0 || days == 0)
		{
			sb.append('T');
			if (hours > 0)
			{
				sb.append(hours).append('H');
			}
			if (minutes > 0)
			{
				sb.append(minutes).append('M');
			}
			if (seconds > 0 || fraction > 0 || (hours == 0 && minutes == 0))
			{
				sb.append(seconds);
				if (fraction > 0)
				{
					sb.append('.').append(String.format("%03d", fraction));
				}
				sb.append('S');
			}
		}
		return sb.toString();
	}
}
