package com.elronor.util.schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Schedule implementation whose units of recurrence are months.
 * 
 */
public class DayOfMonthSchedule
	extends Schedule
{
	private static final Logger logger = Logger.getLogger(DayOfMonthSchedule.class);

	private static final String DAY_OF_MONTH = "dayOfMonth";
	private int dayOfMonth;
	/**
	 * Set once setDayOfMonth is called, so setBeginDate stops overwriting dayOfMonth. Being
	 * transient, it is not serialized and reads false after deserialization.
	 */
	private transient boolean daySet = false;

	/**
	 * Default constructor creates a default local timezone schedule. The default
	 * day of month is left unset.
	 * 
	 */
	public DayOfMonthSchedule()
	{
		super();
	}

	/**
	 * TimeZone constructor. The default day of month is left unset.
	 * 
	 */
	public DayOfMonthSchedule(TimeZone timezone)
	{
		super(timezone);
	}

	/**
	 * Standard constructor - parses a single day of month from <code>props</code>.
	 * 
	 */
	public DayOfMonthSchedule(Properties props)
	{
		super(props);

		String strDayOfMonth = props.getProperty(DAY_OF_MONTH);
		if (strDayOfMonth != null)
		{
			setDayOfMonth(ScheduleUtil.parseInt(strDayOfMonth, DAY_OF_MONTH));
		}
	}

	/**
	 * Sets the beginDate on this schedule. Also sets the dayOfMonth to be that of
	 * the beginDate unless the daySet variable is true, which happens when
	 * setDayOfMonth has been called.
	 * 
	 * @param beginDate
	 */
	public void setBeginDate(Date beginDate)
	{
		super.setBeginDate(beginDate);
		// set the day of month
		Calendar cal = getCalendar();
		cal.setTime(getBeginDate());

		// An explicitly set day wins; otherwise the begin date's day of month is used.
		if (!daySet)
		{
			dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * Returns the day of month for this schedule.
	 * 
	 * @return dayOfMonth
	 */
	public int getDayOfMonth()
	{
		return dayOfMonth;
	}

	/**
	 * Sets the day of the month.
	 * 
	 * @param dayOfMonth
	 */
	public void setDayOfMonth(int dayOfMonth)
	{
		this.dayOfMonth = dayOfMonth;
		daySet = true;
	}

	/**
	 * Overriden method to base activity on the day of month
	 * 
	 * @param dayOfMonth
	 * @return isActive
	 */
	public boolean isActiveOnDayOfMonth(int dayOfMonth)
	{
		// Only the first time of day in the set is checked, moved onto the given day. With no
		// times of day, only the day match counts.
		boolean active = this.dayOfMonth == dayOfMonth;
		Set set = getTimeOfDays();
		boolean activeToday = true;
		if (set.size() > 0)
		{
			Calendar firstTimeOfDay = (Calendar) set.iterator().next();
			Calendar candidate = (Calendar) firstTimeOfDay.clone();
			candidate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			if (candidate.getTimeInMillis() < System.currentTimeMillis())
			{
				activeToday = false;
			}
		}

		// Now active is today
		if (active && !activeToday)
		{
			active = false;
		}

		return active;
	}

	/**
	 * Returns a <code>String</code> representation of this schedule.
	 */
	public String paramString()
	{
		StringBuffer paramBuff = new StringBuffer(100);
		paramBuff.append(super.paramString());

		paramBuff.append(DAY_OF_MONTH + "=" + getDayOfMonth() + ";");
		return paramBuff.toString();
	}

	/**
	 * Rolls this schedule forward by the interval in months. The current month
	 * is kept instead when this month's dayOfMonth is still ahead of now.
	 * 
	 * @param cal
	 */
	protected void roll(Calendar cal)
	{
		// Moving to day 1 first keeps the month change from overflowing; Jan 31 set to February
		// would spill into March. mark restores the day afterwards.
		cal.set(Calendar.DAY_OF_MONTH, 1);

		int month = cal.get(Calendar.MONTH);

		// see if now is before this month's date... if so
		// then don't skip the current month

		Set set = getTimeOfDays();
		boolean skipCurrentMonth = true;
		if (set.size() > 0)
		{
			Calendar firstTimeOfDay = (Calendar) set.iterator().next();
			Calendar candidate = (Calendar) firstTimeOfDay.clone();
			candidate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// If the first time of day, placed on dayOfMonth, is still ahead of now, the current
			// month is kept.
			if (System.currentTimeMillis() < candidate.getTimeInMillis())
			{
				skipCurrentMonth = false;
			}
		}

		if (skipCurrentMonth)
		{
			// A month past December carries into the next year under Calendar's default lenient
			// handling, so month 11 plus 2 gives February.
			cal.set(Calendar.MONTH, month + getInterval());
		}
		else
		{
			cal.set(Calendar.MONTH, month);
		}

		mark(cal);
	}

	/**
	 * Set the {@link Calendar}'s {@link Calendar#DAY_OF_MONTH} to the
	 * {@link DayOfMonthSchedule#dayOfMonth} or the last {@link Calendar#DAY_OF_MONTH}
	 * in the {@link Calendar} object, whichever is less.
	 * 
	 * @param calendar
	 */
	protected void mark(Calendar calendar)
	{
		int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Clamps to the month's length, so a dayOfMonth of 31 becomes 30 in April.
		int day = Math.min(lastDay, getDayOfMonth());

		calendar.set(Calendar.DAY_OF_MONTH, day);
	}

}
