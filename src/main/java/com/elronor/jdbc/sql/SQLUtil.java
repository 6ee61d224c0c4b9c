/*
 * Builds SQL text fragments from Java values so callers can concatenate them into query strings.
 * The where overloads give an IS NULL or equality predicate, the between overloads give a BETWEEN
 * range, list and in give comma lists, and the value overloads render single literals. Strings
 * pass through escape, which doubles single quotes and drops carriage returns and line feeds,
 * before being wrapped in quotes. Most fragments carry leading and trailing spaces so they can
 * follow a column name directly. No state is kept and every method is static.
 */
package com.elronor.jdbc.sql;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class SQLUtil
{
	public static String where(String s)
	{
		if (s == null)
			return " IS NULL ";
		else
			return " = " + value(s) + " ";
	}

	/**
	 * With uc the value is uppercased before quoting; a null skips toUpperCase and still yields IS
	 * NULL.
	 */
	public static String where(String s, boolean uc)
	{
		if (uc && s != null)
			return where(s.toUpperCase());
		return where(s);
	}

	public static String where(Integer i)
	{
		if (i == null)
			return " IS NULL ";
		else
			return " = " + i + " ";
	}

	public static String where(Long i)
	{
		if (i == null)
			return " IS NULL ";
		else
			return " = " + i + " ";
	}

	public static String where(BigDecimal b)
	{
		if (b == null)
			return " IS NULL ";
		else
			return " = " + b.toString() + " ";
	}

	/**
	 * Only " =" is prepended because value(Date) already pads its quoted yyyy-mm-dd literal with
	 * spaces.
	 */
	public static String where(Date d)
	{
		String retVal = " IS NULL ";
		if (d != null)
			retVal = " =" + value(d);
		return retVal;
	}

	/**
	 * value(java.util.Date) converts to an SQL date, so the time of day is not rendered.
	 */
	public static String where(java.util.Date d)
	{
		String retVal = " IS NULL ";
		if (d != null)
			retVal = " =" + value(d);
		return retVal;
	}

	public static String where(Timestamp t)
	{
		String retVal = " IS NULL ";
		// Timestamp extends java.util.Date, so value(t) would render only the date part; the
		// literal is written here from Timestamp.toString() to keep the time of day.
		if (t != null)
			retVal = " = '" + t.toString() + "' ";
		return retVal;
	}

	/**
	 * Bounds are ordered with String.compareTo so the smaller comes first, e.g. ("m", "c") gives
	 * BETWEEN 'c' AND 'm', and equal bounds fall back to the equality form of where(s1). A null
	 * bound becomes the two-character text '' before comparison, and escape then doubles those
	 * quotes.
	 */
	public static String between(String s1, String s2)
	{
		String retVal = null;
		if (s1 == null)
			s1 = "''";
		if (s2 == null)
			s2 = "''";

		int x = s1.compareTo(s2);

		// Exactly one of the three branches runs for any compareTo result, so retVal is set by the
		// return.
		if (x == 0)
			retVal = where(s1);

		if (x < 0)
			//s1 < s2
			retVal = " BETWEEN '" + escape(s1) + "'" + " AND '" + escape(s2) + "' ";

		if (x > 0)
			//s1 > s2
			retVal = " BETWEEN '" + escape(s2) + "'" + " AND '" + escape(s1) + "' ";

		return retVal;
	}

	/**
	 * Orders bounds the same way as between(String, String); with uc the whole fragment, including
	 * the BETWEEN and AND keywords, is uppercased after quoting.
	 */
	public static String between(String s1, String s2, boolean uc)
	{
		String retVal = null;
		if (s1 == null)
			s1 = "''";
		if (s2 == null)
			s2 = "''";

		int x = s1.compareTo(s2);

		if (x == 0)
			retVal = where(s1);

		if (x < 0)
			//s1 < s2
			retVal = " BETWEEN '" + escape(s1) + "'" + " AND '" + escape(s2) + "' ";

		if (x > 0)
			//s1 > s2
			retVal = " BETWEEN '" + escape(s2) + "'" + " AND '" + escape(s1) + "' ";

		if (uc)
		{
			assert retVal != null;
			return retVal.toUpperCase();
		}

		return retVal;
	}

	/**
	 * Null bounds become 0, so (null, 5) gives BETWEEN 0 AND 5, and (7, 3) is swapped to BETWEEN 3
	 * AND 7.
	 */
	public static String between(Integer i1, Integer i2)
	{
		String retVal = null;
		if (i1 == null)
			i1 = 0;
		if (i2 == null)
			i2 = 0;

		int x = i1.compareTo(i2);

		if (x == 0)
			retVal = where(i1);

		if (x < 0)
			//i1 < i2
			retVal = " BETWEEN " + i1 + " AND " + i2 + " ";

		if (x > 0)
			//i1 > i2
			retVal = " BETWEEN " + i2 + " AND " + i1 + " ";

		return retVal;
	}

	public static String between(Long i1, Long i2)
	{
		String retVal = null;
		if (i1 == null)
			i1 = Long.valueOf("0");
		if (i2 == null)
			i2 = Long.valueOf("0");

		int x = i1.compareTo(i2);

		if (x == 0)
			retVal = where(i1);

		if (x < 0)
			//i1 < i2
			retVal = " BETWEEN " + i1 + " AND " + i2 + " ";

		if (x > 0)
			//i1 > i2
			retVal = " BETWEEN " + i2 + " AND " + i1 + " ";

		return retVal;
	}

	/**
	 * BigDecimal.compareTo ignores scale, so bounds 2.0 and 2.00 count as equal and produce
	 * where(b1) using b1's own scale.
	 */
	public static String between(BigDecimal b1, BigDecimal b2)
	{
		String retVal = null;
		if (b1 == null)
			b1 = new BigDecimal("0.0");
		if (b2 == null)
			b2 = new BigDecimal("0.0");

		int x = b1.compareTo(b2);

		if (x == 0)
			retVal = where(b1);

		if (x < 0)
			//b1 < b2
			retVal = " BETWEEN " + b1 + " AND " + b2 + " ";

		if (x > 0)
			//b1 > b2
			retVal = " BETWEEN " + b2 + " AND " + b1 + " ";

		return retVal;
	}

	/**
	 * A null or empty array returns null rather than an empty string; null elements render as NULL
	 * through value(String).
	 */
	public static String list(String[] s)
	{
		StringBuffer retVal = new StringBuffer(80);
		if (s != null && s.length != 0)
		{
			retVal.append(value(s[0]));
			for (int i = 1; i < s.length; i++)
				retVal.append(", ").append(value(s[i]));
		} else
		{
			return null;
		}
		return retVal.toString();
	}

	/**
	 * Each element is cast to String, so other element types throw ClassCastException; an empty
	 * collection yields " IN () ".
	 */
	public static String in(Collection c)
	{
		StringBuffer retVal = new StringBuffer(100);
		retVal.append(" IN (");
		Iterator itr = c.iterator();
		while (itr.hasNext())
		{
			retVal.append(value((String) itr.next()));
			// The comma is appended only when another element follows, so none trails the last
			// value.
			if (itr.hasNext())
				retVal.append(",");
		}
		retVal.append(") ");
		return retVal.toString();
	}

	public static String value(String s)
	{
		String retVal;
		if (s == null)
			retVal = " NULL ";
		else
			retVal = " '" + escape(s) + "' ";
		return retVal;
	}

	/**
	 * True and false render as the numbers 1 and 0 rather than boolean keywords.
	 */
	public static String value(Boolean b)
	{
		String retVal;
		if (b == null)
			retVal = " NULL ";
		else
			retVal = b.booleanValue() ? " 1 " : " 0 ";
		return retVal;
	}

	public static String value(Integer i)
	{
		String retVal;
		if (i == null)
			retVal = " NULL ";
		else
			retVal = " " + i + " ";
		return retVal;
	}

	public static String value(BigDecimal i)
	{
		String retVal;
		if (i == null)
			retVal = " NULL ";
		else
			retVal = " " + i.toString() + " ";
		return retVal;
	}

	public static String value(int i)
	{
		return " " + i + " ";
	}

	public static String value(Long l)
	{
		if(l == null)
			return " NULL ";
		return " " + l + " ";
	}

	public static String value(long l)
	{
		return " " + l + " ";
	}

	public static String value(float f)
	{
		return " " + f + " ";
	}

	public static String value(double d)
	{
		return " " + d + " ";
	}

	public static String value(short s)
	{
		return " " + s + " ";
	}

	public static String value(Date d)
	{
		String retVal = " NULL ";
		if (d != null)
			retVal = " '" + d.toString() + "' ";
		return retVal;
	}

	public static String value(java.util.Date d)
	{
		String retVal = " NULL ";
		if (d != null)
		{
			// Wrapping the millisecond time in java.sql.Date lets value(Date) format it through
			// its toString as yyyy-mm-dd.
			Date sqlDate = new Date(d.getTime());
			retVal = value(sqlDate);
		}
		return retVal;
	}

	/**
	 * Single quotes are doubled so the text stays inside one SQL string literal, e.g. it's becomes
	 * it''s. Carriage returns and line feeds are removed, while other whitespace such as tabs and
	 * spaces is kept.
	 */
	public static String escape(String s)
	{
		if (s == null)
			return null;

		StringBuffer retVal = new StringBuffer();
		char[] t = s.toCharArray();
		for (int i = 0; i < t.length; i++)
			if (t[i] == '\'')
				retVal.append("''");
			else
			if (Character.isWhitespace(t[i]))
			{
				if (t[i] != '\r' && t[i] != '\n')
					retVal.append(t[i]);
			} else
			{
				retVal.append(t[i]);
			}

		return retVal.toString();
	}

	/**
	 * Builds one bracketed character class per character matching either case, e.g. "Ab" gives
	 * [aA][bB]. The result is neither quoted nor escaped.
	 */
	public static String stricmp(String s)
	{
		if (s == null)
			return " NULL ";
		StringBuffer retVal = new StringBuffer();
		char[] t = s.toCharArray();
		for (int i = 0; i < t.length; i++)
			retVal.append("[").append(Character.toLowerCase(t[i])).append(Character.toUpperCase(t[i])).append("]");

		return retVal.toString();
	}
}
