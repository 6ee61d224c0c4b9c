package com.elronor.util;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclass of java.util.Date with one change: The "smart" toString method
 * that "intelligently" formats the date based on how far away the date
 * is from the current date.  If the date is the same day, only the time is
 * returned.  If the date was yesterday, Yesterday is returned (together with
 * the time).  If the date is in the same week, the day of week and time are
 * returned (e.g., "Fri 12:00a").  Dates in the same year omit the year;
 * older dates include it.
 */
public class SmartDate extends Date 
{
    /** Logging */
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.elronor.util.SmartDate");

    /**
     * The long formats always include the year. The "smart" format falls back to LONG_FORMAT for
     * dates in another year.
     */
    private static final String LONG_FORMAT = "EEE MMM d, yyyy h:mma";
    private static final String LONG_FORMAT_SECS = "EEE MMM d, yyyy h:mm:ssa";

    /**
     * When true, " z" is appended to every pattern, so output ends with the zone name.
     */
    private boolean includeTz;

    public SmartDate()
    {
    }

    /**
     * this() stamps the current time before the flag is set.
     */
    public SmartDate(boolean includeTz)
    {
        this();
        this.includeTz = includeTz;
    }

    public SmartDate(long date)
    {
        super(date);
    }

    public SmartDate(long date, boolean includeTz)
    {
        this(date);
        this.includeTz = includeTz;
    }

    /**
     * Returns a String object representing this date value using
     * a "smart" format that depends on how far the date is from now.
     *
     * @return a string representation of the date.
     */
    public String toString()
    {
    		return getDateStr(getSmartFormatStr());
    }

    /**
     * Same result as Date.equals. includeTz takes no part in equality.
     */
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }

    public String toLongString()
    {
        return getDateStr(LONG_FORMAT);
    }
    
    public String toLongStringSecs()
	{
		return getDateStr(LONG_FORMAT_SECS);
	}

    public boolean isIncludeTz()
    {
        return includeTz;
    }

    /**
     * A new SimpleDateFormat is built per call, so no formatter state is shared between calls or
     * threads.
     */
    private String getDateStr(String formatStr)
    {
        if (includeTz)
        {
            formatStr += " z";
        }

        SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
        setShortAmPm(formatter);

        String toString = formatter.format(this);

        if (logger.isDebugEnabled())
        {
            logger.debug("SimpleDateFormat string=" + formatStr);
            logger.debug("Base class Date.toString()=" + super.toString());
            logger.debug("this.toString()=" + toString);
        }
        return toString;
    }

    /**
     * Both calendars use the default time zone and locale, so the chosen format can change with
     * either.
     */
    private String getSmartFormatStr()
    {
        // If same year create a smart string not using the year
        Calendar nowCal = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(this);

		String format = LONG_FORMAT;
        if (nowCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
        {
            // Same year, do we need to display month?
            format = "EEE MMM d h:mma";
            if (nowCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH))
            {
                // Same month as current month
                // Do we need to display day string (e.g., "Mon")
                int nowDayOfMonth = nowCal.get(Calendar.DAY_OF_MONTH);
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                if (nowDayOfMonth == dayOfMonth)
                {
                    // Same day! Just return time
                    // Need to not use the space between the time and the am/pm in this case. (Since
                    // this is only a time value)
                    format = "h:mm:ssa";
                }
                else if (nowCal.get(Calendar.WEEK_OF_MONTH) == cal.get(Calendar.WEEK_OF_MONTH))
                {
                    // Same week as today
                    format = "EEE h:mma";
                }
            }
        }
        Calendar yesterdayCal = (Calendar) nowCal.clone();
        yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
        if (yesterdayCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && yesterdayCal.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
        {
            // Yesterday, also across a month or year boundary
            format = "'Yesterday' h:mma";
        }
        return format;
    }


    private void setShortAmPm(SimpleDateFormat formatter)
    {
        // Use single-letter am/pm markers ("a" / "p")
        DateFormatSymbols symbols = formatter.getDateFormatSymbols();
        // This replaces the AM/PM markers, so 3:05 PM prints as "3:05p".
        symbols.setAmPmStrings(new String[]{"a", "p"});
        formatter.setDateFormatSymbols(symbols);
    }
}
