package com.elronor.util.schedule;

import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Schedule implementation whose units of recurrence are days.
 * 
 */
public class DailySchedule
	extends Schedule
{

	/**
	 * Default constructor to create unconfigured <code>DailySchedule</code>.
	 */
	public DailySchedule()
	{
		super();
	}

	/**
	 * TimeZone constructor.
	 * 
	 */
	public DailySchedule(TimeZone timezone)
	{
		super(timezone);
	}

	/**
	 * Properties constructor.
	 * 
	 */
	public DailySchedule(Properties props)
	{
		super(props);
	}

	/**
	 * Returns a <code>String</code> representation of this schedule.
	 */
	public String paramString()
	{
		return super.paramString();
	}

	/**
	 * Rolls the date by the interval set for the schedule.
	 */
	protected void roll(Calendar cal)
	{
		// Adding carries into YEAR, so Dec 30 plus 5 gives Jan 4 of the next year.
		cal.add(Calendar.DAY_OF_YEAR, getInterval());
	}

	/**
	 * Do nothing.
	 * 
	 * @param calendar
	 */
	protected void mark(Calendar calendar)
	{
		// That was easy
	}

}
