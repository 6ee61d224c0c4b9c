package com.elronor.util.schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * A <code>YearlySchedule</code> is a schedule that triggers once every so many
 *   years. When a specific month and day of the month are given, then the
 *   triggering occurs on that day of each year. Otherwise, triggering occurs at
 *   the same time of day on the same day of month and same month as the
 *   scheduler was started.
 */
public class YearlySchedule extends Schedule
{
    private static final Logger logger = Logger.getLogger(
        YearlySchedule.class);

    /**
     * Property name for month
     */
    public static final String MONTH = "month";
    /**
     * Property name for day
     */
    public static final String DAY = "day";

    /**
     * January
     */
    public static final int JANUARY = 1;

    /**
     * February
     */
    public static final int FEBRUARY = 2;

    /**
     * March
     */
    public static final int MARCH = 3;

    /**
     * April
     */
    public static final int APRIL = 4;

    /**
     * May
     */
    public static final int MAY = 5;

    /**
     * June
     */
    public static final int JUNE = 6;

    /**
     * July
     */
    public static final int JULY = 7;

    /**
     * August
     */
    public static final int AUGUST = 8;

    /**
     * September
     */
    public static final int SEPTEMBER = 9;

    /**
     * October
     */
    public static final int OCTOBER = 10;

    /**
     * November
     */
    public static final int NOVEMBER = 11;

    /**
     * December
     */
    public static final int DECEMBER = 12;

    /**
     * Month of the year, 1 to 12 as in the constants above. 0 means not yet set, and mark fills it
     * in from the calendar it is first given.
     */
    private int month;
    private int day;

    /**
     * Create a <code>YearlySchedule</code> with default values.
     */
    public YearlySchedule()
    {
        super();
    }

    /**
     * Create a <code>YearlySchedule</code> with default values and in a
     *   specified time zone.
     *
     * @param timezone the time zone of the schedule, null results in the
     *   default time zone for the system.
     */
    public YearlySchedule(TimeZone timezone)
    {
        super(timezone);
    }

    /**
     * Create a <code>YearlySchedule</code> with data loaded from the given
     *   properties.
     *
     * @param props the properties describing the schedule.
     *
     * @throws IllegalArgumentException if invalid data is found in the
     *   properties.
     */
    public YearlySchedule(Properties props)
    {
        super(props);

        // A missing property leaves the field at 0, so that value is taken from the start time on
        // the first mark.
        String strMonth = props.getProperty(MONTH);
        String strDay = props.getProperty(DAY);

        if(strMonth != null)
        {
            setMonth(ScheduleUtil.parseInt(strMonth, MONTH));
        }

        if(strDay != null)
        {
            setDay(ScheduleUtil.parseInt(strDay, DAY));
        }
    }

    /**
     * Get the month on which this schedule runs.
     *
     * @return the month on which this schedule runs, one of the month
     *   constants.
     *
     * @see #JANUARY
     * @see #FEBRUARY
     * @see #MARCH
     * @see #APRIL
     * @see #MAY
     * @see #JUNE
     * @see #JULY
     * @see #AUGUST
     * @see #SEPTEMBER
     * @see #OCTOBER
     * @see #NOVEMBER
     * @see #DECEMBER
     */
    public int getMonth()
    {
        return(this.month);
    }

    /**
     * Set the month on which this schedule runs.
     *
     * @param month the month on which this schedule runs, one of the month
     *   constants.
     *
     * @see #JANUARY
     * @see #FEBRUARY
     * @see #MARCH
     * @see #APRIL
     * @see #MAY
     * @see #JUNE
     * @see #JULY
     * @see #AUGUST
     * @see #SEPTEMBER
     * @see #OCTOBER
     * @see #NOVEMBER
     * @see #DECEMBER
     *
     * @throws IllegalArgumentException if an invalid month is specified.
     */
    public void setMonth(int month)
    {
        if(month < JANUARY || month > DECEMBER)
        {
            throw new IllegalArgumentException("Invalid month specified.");
        }

        this.month = month;
    }

    /**
     * Get the day of month on which this schedule runs.
     *
     * @return the day of month on which this schedule runs, or 0 if the day of
     *   month for this schedule has not yet been established.
     */
    public int getDay()
    {
        return(this.day);
    }

    /**
     * Set the day of month on which this schedule runs.
     *
     * @param day the day of month on which this schedule runs, or 0 to have
     *   the day of month for this schedule established when the scheduler is
     *   started.
     *
     * @throws IllegalArgumentException if an invalid day is specified.
     */
    public void setDay(int day)
    {
        // Unlike the month setter, 0 is accepted here and means the day is taken from the calendar
        // on the first mark.
        if(day < 0 || day > 31)
        {
            throw new IllegalArgumentException("Invalid day specified.");
        }

        this.day = day;
    }

    public String paramString()
    {
        StringBuffer paramBuff = new StringBuffer(100);
        paramBuff.append(super.paramString());
        paramBuff.append("month=" + getMonth() + ";");
        paramBuff.append("day=" + getDay() + ";");

        return(paramBuff.toString());
    }

    /**
     * The year moves by the interval, and then mark applies the stored month and day again. A day
     * of 29 in February becomes 28 in a non-leap year and goes back to 29 in a leap year, because
     * the stored day itself is never clamped.
     */
    protected void roll(Calendar cal)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("rolling from " + new Date(cal.getTimeInMillis()).toString());
        }

        // Advance & roll the year
        cal.roll(Calendar.YEAR, getInterval());
        if(logger.isDebugEnabled())
        {
            logger.debug("rolled to " + new Date(cal.getTimeInMillis()).toString());
        }

        // Move the date to the scheduled month and day
        mark(cal);
        if(logger.isDebugEnabled())
        {
            logger.debug("after mark " + new Date(cal.getTimeInMillis()).toString());
        }
    }

    /**
     * Any day of month is accepted here because mark alone chooses the day.
     */
    public boolean isActiveOnDayOfMonth(int dayOfMonth)
    {
        // Yearly is not influenced by days of month
        return(true);
    }

    /**
     * Month and day that are still 0 are fixed from this calendar on the first call and kept after
     * that. The stored month is 1-based and Calendar.MONTH is 0-based, hence the +1 and -1.
     */
    protected void mark(Calendar cal)
    {
        // Set month if not set
        if(getMonth() == 0)
        {
            setMonth(cal.get(Calendar.MONTH) + 1);
        }

        // Set day if not set
        if(getDay() == 0)
        {
            setDay(cal.get(Calendar.DAY_OF_MONTH));
        }

        // Set the month first
        Calendar clone = (Calendar)cal.clone();
        // Day 1 is set on the copy before its month changes. Otherwise a copy on the 31st moved to
        // April would resolve to May 1 and report May's 31 days.
        clone.set(Calendar.DAY_OF_MONTH, 1);
        clone.set(Calendar.MONTH, getMonth() - 1);
        int daysInMonth = clone.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Now, set the day, ensuring that a valid image exists for the specified day
        // If the specified day is not within the bounds of the supported month, then
        //   the month will be corrupted
        cal.set(Calendar.DAY_OF_MONTH, Math.min(getDay(), daysInMonth));

        // Finally, set the month
        cal.set(Calendar.MONTH, getMonth() - 1);
    }
}
