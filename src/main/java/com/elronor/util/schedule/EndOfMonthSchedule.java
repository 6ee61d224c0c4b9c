package com.elronor.util.schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Schedule that fires on the last day of each month. lastDayOfMonth holds the day number of the
 * current month's end.
 */
public class EndOfMonthSchedule
	extends Schedule
{
	private static final Logger logger = Logger.getLogger(EndOfMonthSchedule.class);

	private static final String DAY_OF_MONTH = "lastDayOfMonth";
	private int lastDayOfMonth;

	/**
	 * Default constructor creates a default local timezone schedule. The default
	 * day of month is left unset.
	 * 
	 */
	public EndOfMonthSchedule()
	{
		super();
	}

	/**
	 * TimeZone constructor. The default day of month is left unset.
	 * 
	 */
	public EndOfMonthSchedule(TimeZone timezone)
	{
		super(timezone);
	}

	/**
	 * Standard constructor - parses a single day of month from <code>props</code>.
	 * 
	 */
	public EndOfMonthSchedule(Properties props)
	{
		super(props);

		String strDayOfMonth = props.getProperty(DAY_OF_MONTH);
		if (strDayOfMonth != null)
		{
			setLastDayOfMonth(ScheduleUtil.parseInt(strDayOfMonth, DAY_OF_MONTH));
		}
	}

	public void setLastDayOfMonth(int lastDayOfMonth)
	{
		this.lastDayOfMonth = lastDayOfMonth;
	}

	public int getLastDayOfMonth()
	{
		return lastDayOfMonth;
	}

	/**
	 * Sets the beginDate on this schedule. The lastDayOfMonth field is updated to be
	 * the last DAY_OF_MONTH of beginDate.
	 * 
	 * @param beginDate
	 */
	public void setBeginDate(Date beginDate)
	{
		super.setBeginDate(beginDate);
		Calendar cal = getCalendar();
		cal.setTime(getBeginDate());
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		// The begin month's length, for example 30 for an April begin date.
		lastDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns a <code>String</code> representation of this schedule.
	 */
	public String paramString()
	{
		StringBuffer paramBuff = new StringBuffer(100);
		paramBuff.append(super.paramString());

		paramBuff.append(DAY_OF_MONTH + "=" + getLastDayOfMonth() + ";");
		return paramBuff.toString();
	}

	/**
	 * Overridden to only return a time of day when <code>theDay</code> falls on
	 * {@link EndOfMonthSchedule#lastDayOfMonth}.
	 */
	protected Calendar getNextTimeOfDay(Calendar theDay, boolean acceptEquals)
	{
		if (timeOfDay.size() == 0)
		{
			return null;
		}

		Calendar nextTOD = null;

		Iterator it = timeOfDay.iterator();
		while (it.hasNext() && nextTOD == null)
		{
			Calendar calendar = (Calendar) it.next();

			long msTheDay = getMillisecondsOfDay(theDay);
			long msCalendar = getMillisecondsOfDay(calendar);

			// Only the day number is compared with lastDayOfMonth, which roll and setBeginDate
			// keep in step with the current month. The time must be strictly later than theDay's,
			// or equal when acceptEquals is set. The first such time in iteration order wins.
			if (theDay.get(Calendar.DAY_OF_MONTH) == lastDayOfMonth
					&& (msTheDay < msCalendar || (acceptEquals && msTheDay == msCalendar)))
			{
				// Works on a clone so theDay is left untouched; only the time fields are copied
				// in.
				nextTOD = (Calendar) theDay.clone();
				nextTOD.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
				nextTOD.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
				nextTOD.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
				nextTOD.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
			}
		}

		return nextTOD;
	}

	/**
	 * Rolls this schedule forward by the interval in months to the last day of
	 * the month. The current month is kept instead when its lastDayOfMonth is
	 * still ahead of now. The lastDayOfMonth variable is updated at the end of
	 * this method with the new current VALUE of this schedule.
	 * 
	 * @param cal
	 */
	protected void roll(Calendar cal)
	{
		// Day 1 first, so the month change cannot overflow from a 31st into the following month.
		// mark then moves the calendar to the last day.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int month = cal.get(Calendar.MONTH);

		// See if now is before this month's date... if so
		// then don't skip the current month
		Set set = getTimeOfDays();
		boolean skipCurrentMonth = true;
		if (set.size() > 0)
		{
			Calendar firstTimeOfDay = (Calendar) set.iterator().next();
			Calendar candidate = (Calendar) firstTimeOfDay.clone();
			candidate.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
			if (System.currentTimeMillis() < candidate.getTimeInMillis())
			{
				skipCurrentMonth = false;
			}
		}

		if (skipCurrentMonth)
		{
			cal.set(Calendar.MONTH, month + getInterval());
		}
		else
		{
			cal.set(Calendar.MONTH, month);
		}

		mark(cal);

		// Stored so the next getNextTimeOfDay and roll compare against the new month's end, for
		// example 28 after rolling into a non-leap February.
		lastDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Set the {@link Calendar}'s {@link Calendar#DAY_OF_MONTH} to the last day
	 * of the {@link Calendar}'s {@link Calendar#MONTH}.
	 * 
	 * @param calendar
	 */
	protected void mark(Calendar calendar)
	{
		calendar.set(Calendar.DAY_OF_MONTH, calendar
				.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
}
