package com.elronor.util;

import java.text.NumberFormat;

/**
 * Formats millisecond durations as unit quantities (years down to milliseconds)
 */
public class MillisFormat
{

	public static final long SEC_MILLIS  = 1000L;
	public static final long MIN_MILLIS  = 60L * SEC_MILLIS;
	public static final long HOUR_MILLIS = 60L * MIN_MILLIS;
	public static final long DAY_MILLIS  = 24L * HOUR_MILLIS;
	/**
	 * A year is taken as 365 days; leap days are not counted.
	 */
	public static final long YEAR_MILLIS = 365L * DAY_MILLIS;

	private static final NumberFormat NUMBER_FORMAT = NumberFormat.getIntegerInstance();

	private static final String[] DEFAULT_NAMES = {"y","d","h","m","s","ms"};
	private String[] names = DEFAULT_NAMES;

	public MillisFormat()
	{
	}

	/**
	 * Names go in the order years, days, hours, minutes, seconds, milliseconds. The array is kept
	 * by reference, so later changes by the caller show in the output.
	 */
	public MillisFormat(String[] names)
	{
		if (names.length != DEFAULT_NAMES.length)
		{
			throw new IllegalArgumentException("The length of the names array must be: "+DEFAULT_NAMES.length);
		}
		this.names = names;
	}


	/**
	 * Format like this: 3s 322ms
	 */
	public String format(long millis)
	{
		// Only the leading unit carries the sign; remainders use the absolute value. Example:
		// -1500 gives "-1s 500ms".
		long m = Math.abs(millis);
		if (m < SEC_MILLIS)  // less then a second
		{
			// 12ms
			return millis + names[5];
		}
		else if (m < MIN_MILLIS)  // less than a minute
		{
			// 1s 321ms
			return millis / SEC_MILLIS + names[4] + more(m % SEC_MILLIS);
		}
		else if (m < HOUR_MILLIS)  // less than an hour
		{
			// 5m 1s 321ms
			return millis / MIN_MILLIS + names[3] + more(m % MIN_MILLIS);
		}
		else if (m < DAY_MILLIS)  // less than a day
		{
			// 4h 24m 1s 121ms
			return millis / HOUR_MILLIS + names[2] + more(m % HOUR_MILLIS);
		}
		else if (m < YEAR_MILLIS)  // less than a year
		{
			// 160d 4h 24m 1s 321ms
			return millis / DAY_MILLIS + names[1] + more(m % DAY_MILLIS);
		}
		else
		{
			// 19y 160d 4h 24m 1s 321ms
			return millis / YEAR_MILLIS + names[0] + more(m % YEAR_MILLIS);
		}
	}

	public String format(UnitOfTime uot)
	{
		return format(uot.toMilliseconds());
	}

	/**
	 * Format like this: 10s 299ms (10,299ms)  Same as format unless it's less than one second
	 */
	public String format2(long millis)
	{
		long m = Math.abs(millis);
		if (m < SEC_MILLIS)  // less then a second
		{
			return format(millis);
		}
		else
		{
			// Number format with grouping
			return format(millis) + " (" + NUMBER_FORMAT.format(millis) + names[5] + ")";
		}
	}

	public String format2(UnitOfTime uot)
	{
		return format2(uot.toMilliseconds());
	}

	/**
	 * Each remainder is formatted from its own largest unit, so zero middle units are left out.
	 * 3,661,001 gives "1h 1m 1s 1ms"; 3,600,001 gives "1h 1ms".
	 */
	private String more(long millis)
	{
		// Do nothing if zero remains
		return (millis==0)? "" : " " + format(millis);
	}

}
