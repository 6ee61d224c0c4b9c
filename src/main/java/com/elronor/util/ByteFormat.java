package com.elronor.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Formats byte counts as unit quantities (bytes, KB, MB, GB, TB; 1 KB = 1024 bytes)
 */
public class ByteFormat
{

	private static final String[] UNITS = {"bytes","KB","MB","GB","TB"};

	public ByteFormat()
	{
	}

	/**
	 * Format like this: 512 bytes, 1.5 KB, 23.04 MB
	 */
	public String format(long bytes)
	{
		long m = Math.abs(bytes);
		int unit = 0;
		double value = m;
		while (value >= 1024 && unit < UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		if (unit == 0)
		{
			return bytes + " " + UNITS[0];
		}
		return (bytes < 0 ? "-" : "") + new DecimalFormat("0.##").format(value) + " " + UNITS[unit];
	}

	/**
	 * Format with the exact count first, like this: 1,572,864 bytes (1.5 MB)
	 */
	public String format2(long bytes)
	{
		String exact = NumberFormat.getIntegerInstance().format(bytes) + " " + UNITS[0];
		if (Math.abs(bytes) < 1024)
		{
			return exact;
		}
		return exact + " (" + format(bytes) + ")";
	}

	/**
	 * Parses a quantity written by {@link #format(long)}, like "1.5 KB", back to its byte count.
	 */
	public Double format(String quantity) throws ParseException
	{
		String[] parts = quantity.trim().split("\\s+");
		for (int unit = 0; parts.length == 2 && unit < UNITS.length; unit++)
		{
			if (UNITS[unit].equalsIgnoreCase(parts[1]))
			{
				return new DecimalFormat("0.##").parse(parts[0]).doubleValue() * Math.pow(1024, unit);
			}
		}
		throw new ParseException("Not a byte quantity: " + quantity, 0);
	}
}
