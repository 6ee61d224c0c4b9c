package com.elronor.alerts;

import com.elronor.util.UnitOfTime;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * DataType enumerates all the types of data used by the Alerts package.
 * DataType is a class that acts like an enum.
 * 
 */
public class DataType
{

	/**
	 * Declared before the constants because static fields initialise in order and the constructor
	 * logs. Moved below them, it would still be null while they are built.
	 */
	private static final Logger logger = Logger
			.getLogger(DataType.class);

	/**
	* This datatype represents a String object
	*/
	public final static DataType String = new DataType("String");
	/**
	* This datatype represents a Boolean object
	*/
	public final static DataType Boolean = new DataType("Boolean");
	/**
	* This datatype represents a Integer object
	*/
	public final static DataType Integer = new DataType("Integer");
	/**
	* This datatype represents a Long object
	*/
	public final static DataType Long = new DataType("Long");
	/**
	* This datatype represents a Date object
	*/
	public final static DataType Date = new DataType("Date");

	/**
	* This datatype represents a SentinelTime object
	*/
	public final static DataType SentinelTime = new DataType("SentinelTime");

	/**
	* This datatype represents a TimeSpan object
	*/
	public final static DataType TimeSpan = new DataType("TimeSpan");
	/**
	* This datatype represents a Double object
	*/
	public final static DataType Double = new DataType("Double");
	/**
	 * The name is this type's only identity: equals and toString use nothing else.
	 */
	private final String type;

	private DataType(String type)
	{
		logger.debug("Constructor called for type " + type); //$NON-NLS-1$

		this.type = type;
	}


	/**
	* converts a object to the targetType passed in
	* 
	* @param theValue The value to convert
	* @param targetType the targetType
	* @return The converted value if successful, and null otherwise
	*/
	public static Object convert(Object theValue, DataType targetType)
	{
		//If the value being passed in is null, then no conversion is necessary. Just return
		//null back to the caller.
		if (theValue == null)
			return null;

		// targetType must not be null, since it is dereferenced here. Each branch returns null
		// when the value cannot be converted.
		if (targetType.equals(DataType.String))
		{
			if (theValue instanceof UnitOfTime)
			{
				// A time span becomes its whole-second count as text, not the UnitOfTime's own
				// toString.
				return java.lang.String.valueOf((long) ((UnitOfTime) theValue).toSeconds());
			}
			else
			{
				return theValue.toString();
			}

		}
		else if (targetType.equals(DataType.Boolean))
		{

			if (theValue instanceof Boolean)

			{
				return theValue;
			}

			// Accepts "true" or "false" in any case, and exactly "1", "0", "1.0" or "0.0". So
			// Integer 1 and Double 0.0 both convert, but Integer 2 or "yes" gives null.
			if (theValue.toString().equalsIgnoreCase("true")) //$NON-NLS-1$
				return java.lang.Boolean.TRUE;
			if (theValue.toString().equalsIgnoreCase("false")) //$NON-NLS-1$
				return java.lang.Boolean.FALSE;
			if (theValue.toString().equals("1")) //$NON-NLS-1$
				return java.lang.Boolean.TRUE;
			if (theValue.toString().equals("0")) //$NON-NLS-1$
				return java.lang.Boolean.FALSE;
			if (theValue.toString().equals("1.0")) //$NON-NLS-1$
				return java.lang.Boolean.TRUE;
			if (theValue.toString().equals("0.0")) //$NON-NLS-1$
				return java.lang.Boolean.FALSE;

			return null;

		}
		else if (targetType.equals(DataType.Date))
		{
			if (theValue instanceof Date)

			{
				return theValue;
			}

			// Only a String of digits converts here, read as epoch milliseconds. A Long input
			// fails the cast and, like "abc", yields null.
			try
			{
				java.lang.Long lv = new java.lang.Long((String) theValue);
				return new Date(lv.longValue());
			}
			catch (Exception ex)
			{
				return null;
			}

		}
		else if (targetType.equals(DataType.SentinelTime))
		{

			if (theValue instanceof SentinelTime)

			{
				return theValue;
			}

			try
			{
				// As with Date, only a String is parsed. Any other type fails the cast and yields
				// null.
				java.lang.Long lv = new java.lang.Long((String) theValue);
				return new SentinelTime(lv.longValue());
			}
			catch (Exception ex)
			{
				return null;
			}

		}
		else if (targetType.equals(DataType.TimeSpan))
		{

			if (theValue instanceof UnitOfTime)
			{
				return theValue;
			}

			if (theValue instanceof java.lang.Long)

			{
				return UnitOfTime.createSeconds(((java.lang.Long) theValue).longValue());
			}

			if (theValue instanceof java.lang.Double)

			{
				// Fractional seconds are rounded, so 2.5 becomes 3 seconds.
				return UnitOfTime.createSeconds(Math.round(((java.lang.Double) theValue).doubleValue()));
			}

			if (theValue instanceof java.lang.Integer)

			{
				return UnitOfTime.createSeconds(((java.lang.Integer) theValue).longValue());
			}

			if (theValue instanceof java.util.Date)

			{
				// Instances of this class should NOT be considered TimeSpans
				return null;
			}

			try

			{
				// Strings must be whole seconds: "90" gives 90 seconds, while "1.5" gives null.
				return UnitOfTime.createSeconds(java.lang.Long.valueOf(theValue.toString()).longValue());
			}
			catch (NumberFormatException ex)

			{
				return null;
			}

		}
		else if (targetType.equals(DataType.Long))
		{
			if (theValue instanceof java.lang.Long)

			{
				return theValue;
			}

			if (theValue instanceof java.lang.Integer)

			{
				return ((java.lang.Integer) theValue).longValue();
			}

			if (theValue instanceof java.util.Date)

			{
				// Dates convert to epoch milliseconds, but time spans below convert to seconds.
				// The two units differ.
				return ((java.util.Date) theValue).getTime();
			}

			if (theValue instanceof UnitOfTime)

			{
				return (long) ((UnitOfTime) theValue).toSeconds();
			}

			if (theValue instanceof java.lang.Double)

			{
				return Math.round(((java.lang.Double) theValue).doubleValue());
			}

			try
			{
				return java.lang.Long.valueOf(theValue.toString());
			}
			catch (NumberFormatException ex)

			{
				return null;
			}

		}
		else if (targetType.equals(DataType.Integer))
		{

			if (theValue instanceof Integer)

			{
				return theValue;
			}

			if (theValue instanceof java.util.Date)

			{
				// The cast keeps only the low 32 bits of the millisecond count, so present-day
				// dates wrap to unrelated values.
				return (int) ((java.util.Date) theValue).getTime();
			}

			if (theValue instanceof java.lang.Double)

			{
				// Rounds, so 2.5 gives 3.
				return (int) Math.round(((java.lang.Double) theValue).doubleValue());
			}

			if (theValue instanceof UnitOfTime)

			{
				return (int) ((UnitOfTime) theValue).toSeconds();
			}

			try

			{
				// Long input reaches this parse: 5 gives 5, and 5000000000 exceeds the int range
				// and gives null.
				return java.lang.Integer.valueOf(theValue.toString());
			}
			catch (NumberFormatException ex)

			{
				return null;
			}

		}
		else if (targetType.equals(DataType.Double))
		{
			if (theValue instanceof java.lang.Double)

			{
				return theValue;
			}

			if (theValue instanceof java.lang.Integer)

			{
				return ((java.lang.Integer) theValue).doubleValue();
			}

			if (theValue instanceof java.lang.Long)

			{
				return ((java.lang.Long) theValue).doubleValue();
			}

			if (theValue instanceof java.util.Date)

			{
				return (double) ((java.util.Date) theValue).getTime();
			}

			if (theValue instanceof UnitOfTime)

			{
				return (double) ((UnitOfTime) theValue).toSeconds();
			}

			try

			{
				return java.lang.Double.valueOf(theValue.toString());
			}
			catch (NumberFormatException ex)

			{
				return null;
			}

		}

		// Reached for a target whose name matches none of the constants, such as one made by
		// fromString.
		return null;
	}

	/**
	* Determines if two DataType objects are the same. Currently this just compares
	* the datatype strings to determine if they are the same.
	* 
	* @param obj The DataType object to compare to
	* @return true is passed in DataType is equal
	*/
	/* (non-Javadoc)
	* @see java.lang.Object#equals(java.lang.Object)
	*/
	public boolean equals(Object obj)
	{
		if (obj instanceof DataType)
		{
			// Compares names, so an instance from fromString("Long") equals DataType.Long. Compare
			// with equals, never ==.
			return this.type.equals(((DataType) obj).type);
		}
		else
		{
			// For a non-DataType this is identity, so the result is false.
			return super.equals(obj);
		}
	}

	/* (non-Javadoc)
	* @see java.lang.Object#hashCode()
	*/
	public int hashCode()
	{
		return this.type.hashCode();
	}


	/**
	* Given two value objects of different types, determine the common (base) type.
	* 
	* @param object1 The first object to compare
	* @param object2 The second object to compare
	* 
	* @return the datatype that is the basis for both of these types
	*/
	public static DataType getCommonType(Object object1, Object object2)
	{
		// The checks below run in priority order, and the first type both values convert to wins.
		// Reordering changes results: Integer 3 with Double 3.0 gives Integer, while Double 2.5
		// would lose its fraction and gives Double. Integer 3 with Long 5000000000 falls through
		// to Long.
		DataType dt1, dt2;

		dt1 = getDataType(object1);
		dt2 = getDataType(object2);

		//If they are the same, life is so much simpler...

		if (dt1.equals(dt2))
		{
			return dt1;
		}

		//boolean - if any is boolean, and the other two can convert to boolean, then boolean...

		if (dt1.equals(DataType.Boolean) || dt2.equals(DataType.Boolean))
		{
			if (convert(object1, DataType.Boolean) != null && convert(object2, DataType.Boolean) != null)
			{
				return DataType.Boolean;
			}
		}

		//Sentineltime..

		if (dt1.equals(DataType.SentinelTime) || dt2.equals(DataType.SentinelTime))
		{
			if (convert(object1, DataType.SentinelTime) != null && convert(object2, DataType.SentinelTime) != null)
			{
				return DataType.SentinelTime;
			}
		}

		//Now here's the fun one!  TimeSpans and Dates.  Even if one of them does not strictly
		//convert to a date, a TimeStamp certainly will! So make the "arbiter" logic here that
		//if what we have is a timestamp conversion compatible with a date, then a date is really
		//what's wanted.  OTherwise, if they're timespans, timespans are fine.  Date is last because
		//date will be compatible with unitoftime, but not vice versa!

		if (dt1.equals(DataType.Date) || dt2.equals(DataType.Date))
		{
			// A Date never converts to TimeSpan, so this passes when the other value does. For
			// example, Date with Long 5 gives Date.
			if (convert(object1, DataType.TimeSpan) != null || convert(object2, DataType.TimeSpan) != null)
			{
				return DataType.Date;
			}
		}

		//date next
		// If Date is compatible with either value type, we should always prefer
		// Date.
		if (dt1.equals(DataType.Date) || dt2.equals(DataType.Date))
		{
			if (convert(object1, DataType.Date) != null && convert(object2, DataType.Date) != null)
			{
				return DataType.Date;
			}
		}

		if (dt1.equals(DataType.TimeSpan) || dt2.equals(DataType.TimeSpan))
		{
			// Picks TimeSpan when both values convert to Long.
			if (convert(object1, DataType.Long) != null && convert(object2, DataType.Long) != null)
			{
				return DataType.TimeSpan;
			}
		}

		//int next

		if (dt1.equals(DataType.Integer) || dt2.equals(DataType.Integer))
		{
			if (convert(object1, DataType.Integer) != null && convert(object2, DataType.Integer) != null
					&& !hasFraction(object1) && !hasFraction(object2))
			{
				return DataType.Integer;
			}
		}

		//long next

		if (dt1.equals(DataType.Long) || dt2.equals(DataType.Long))
		{
			if (convert(object1, DataType.Long) != null && convert(object2, DataType.Long) != null
					&& !hasFraction(object1) && !hasFraction(object2))
			{
				return DataType.Long;
			}
		}

		//double next..

		if (dt1.equals(DataType.Double) || dt2.equals(DataType.Double))
		{
			if (convert(object1, DataType.Double) != null && convert(object2, DataType.Double) != null)
			{
				return DataType.Double;
			}
		}

		//Everything else handles stringily!

		return DataType.String;
	}

	/**
	* @return true for a Double that Integer or Long would round, such as 2.5
	*/
	private static boolean hasFraction(Object theValue)
	{
		return theValue instanceof java.lang.Double && ((java.lang.Double) theValue).doubleValue() % 1 != 0;
	}

	/**
	* Determines the data type for an object value
	* 
	* @param theValue the object value to determine data type
	* @return the data type of the object
	*/
	public static DataType getDataType(Object theValue)
	{
		// SentinelTime is tested before Date, so a value that is both is reported as SentinelTime.
		// Null matches nothing and is reported as String.
		if (theValue instanceof java.lang.Boolean)
		{
			return Boolean;
		}
		else if (theValue instanceof SentinelTime)
		{
			return SentinelTime;
		}
		else if (theValue instanceof java.util.Date)
		{
			return Date;
		}
		else if (theValue instanceof java.lang.Integer)
		{
			return Integer;
		}
		else if (theValue instanceof java.lang.Long)
		{
			return Long;
		}
		else if (theValue instanceof java.lang.Double)
		{
			return Double;
		}
		else if (theValue instanceof UnitOfTime)
		{
			return TimeSpan;
		}

		return String;
	}

	/**
	* Instantiates a new DataType object with the string that is passed in
	* 
	* @param type the datatype string
	* @return the new DataType object
	*/
	public static DataType fromString(String type)
	{
		// Every call makes a new instance, even for a known name.
		return new DataType(type);
	}

	/**
	* Converts the object to a string
	* 
	* @return the data type as a string
	*/
	public String toString()
	{
		return this.type;
	}

	/**
	* Converts the specified object value to a string. If object is null, the returned
	* string is empty.
	* 
	* @param theValue the object to convert to a string
	* @return the string representation of the object
	*/
	public static String toString(Object theValue)
	{
		if (theValue == null)
		{
			return "";
		}

		DataType dt = getDataType(theValue);

		// SentinelTime values are reported as their own type, so they take the plain toString
		// branch, not the date format.
		if (dt.equals(DataType.TimeSpan))
		{
			// Whole seconds, cast to int.
			return java.lang.String.valueOf((int) ((UnitOfTime) theValue).toSeconds());
		}
		else if (dt.equals(DataType.Date))
		{
			// A fresh formatter per call, because SimpleDateFormat keeps mutable state between
			// calls. Output has milliseconds and a numeric zone offset such as +0100, in the JVM
			// default zone.
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); //$NON-NLS-1$
			return sdf.format((java.util.Date) theValue);
		}
		else
		{
			return theValue.toString();
		}
	}

}
