package com.elronor.util.schedule;

import java.util.Calendar;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Schedule implementation whose units of recurrence are months.
 * 
 */
public class MonthlySchedule
	extends Schedule
{
	private static final Logger logger = Logger.getLogger(MonthlySchedule.class);

	/**
	 * Property keys read by the Properties constructor.
	 */
	public static final String DAY_OF_MONTH_PATTERN = "dayOfMonthPattern";

	public static final String DAY_PATTERN = "dayPattern";

	/**
	 * First day of month DOM.
	 */
	public static final int DOM_FIRST = 1;

	/**
	 * Second day of month DOM.
	 */
	public static final int DOM_SECOND = 2;

	/**
	 * Third day of month DOM.
	 */
	public static final int DOM_THIRD = 3;

	/**
	 * Fourth day of month DOM.
	 */
	public static final int DOM_FOURTH = 4;

	/**
	 * Last day of month DOM.
	 */
	public static final int DOM_LAST = 5;

	/**
	 * Sunday day pattern. Maps directly to a {@link Calendar#DAY_OF_WEEK}
	 * of {@link Calendar#SUNDAY}.
	 */
	public static final int SUNDAY = 1;

	/**
	 * Monday day pattern. Maps directly to a {@link Calendar#DAY_OF_WEEK}
	 * of {@link Calendar#MONDAY}.
	 */
	public static final int MONDAY = 2;

	/**
	 * Tuesday day pattern. Maps directly to a {@link Calendar#DAY_OF_WEEK}
	 * of {@link Calendar#TUESDAY}.
	 */
	public static final int TUESDAY = 3;

	/**
	 * Wednesday day pattern. Maps directly to a {@link Calendar#DAY_OF_WEEK}
	 * of {@link Calendar#WEDNESDAY}.
	 */
	public static final int WEDNESDAY = 4;

	/**
	 * Thursday day pattern. Maps directly to a {@link Calendar#DAY_OF_WEEK}
	 * of {@link Calendar#THURSDAY}.
	 */
	public static final int THURSDAY = 5;

	/**
	 * Friday day pattern. Maps directly to a {@link Calendar#DAY_OF_WEEK}
	 * of {@link Calendar#FRIDAY}.
	 */
	public static final int FRIDAY = 6;

	/**
	 * Saturday day pattern. Maps directly to a {@link Calendar#DAY_OF_WEEK}
	 * of {@link Calendar#SATURDAY}.
	 */
	public static final int SATURDAY = 7;

	/**
	 * Specifies that the day of month for this specific recurrence should be
	 * calculated from the day of month pattern.
	 */
	public static final int DAY = 8;

	/**
	 * Specifies that the month of this specific recurrence should land on a weekday.
	 * Saturdays and Sundays should be skipped to the following Monday.
	 */
	public static final int WEEKDAY = 9;

	/**
	 * Specifies that the month of this specific recurrence should land on a weekend.
	 * Mondays thru Fridays should be skipped to the following Saturday.
	 */
	public static final int WEEKEND_DAY = 10;

	/**
	 * Together with the DAY pattern, these defaults schedule the 1st of each month.
	 */
	private int dayOfMonthPattern = DOM_FIRST;

	private int dayPattern = DAY;

	/**
	 * Default constructor creates an unconfigured <code>MonthlySchedule</code>. By
	 * default the dayOfMonthPattern is set to {@link MonthlySchedule#DOM_FIRST}, and the
	 * dayPattern is set to {@link MonthlySchedule#DAY}.
	 * 
	 */
	public MonthlySchedule()
	{
		super();
	}

	/**
	 * TimeZone constructor. By default the dayOfMonthPattern is set to
	 * {@link MonthlySchedule#DOM_FIRST}, and the dayPattern is set to {@link MonthlySchedule#DAY}.
	 * 
	 */
	public MonthlySchedule(TimeZone timezone)
	{
		super(timezone);
	}

	/**
	 * Standard constructor - Parses the dayOfMonthPattern and dayPattern from
	 * <code>props</code>. Both are required.
	 * 
	 */
	public MonthlySchedule(Properties props)
	{
		super(props);

		String strDayOfMonthPattern = props.getProperty(DAY_OF_MONTH_PATTERN);
		String strDayPattern = props.getProperty(DAY_PATTERN);

		// Both patterns are required here, although the other constructors fall back to the field
		// defaults.
		if (strDayOfMonthPattern == null)
		{
			throw new IllegalArgumentException("Unable to parse "
					+ DAY_OF_MONTH_PATTERN + " field");
		}

		if (strDayPattern == null)
		{
			throw new IllegalArgumentException("Unable to parse " + DAY_PATTERN
					+ " field");
		}

		setDayOfMonthPattern(ScheduleUtil
				.parseInt(strDayOfMonthPattern, DAY_OF_MONTH_PATTERN));
		setDayPattern(ScheduleUtil.parseInt(strDayPattern, DAY_PATTERN));
	}

	/**
	 * Returns the dayOfMonthPattern for this schedule.
	 * 
	 * @return dayOfMonthPattern
	 */
	public int getDayOfMonthPattern()
	{
		return dayOfMonthPattern;
	}

	/**
	 * Sets the day of month pattern index. Must be a value between
	 * {@link MonthlySchedule#DOM_FIRST} and {@link MonthlySchedule#DOM_LAST}.
	 * 
	 * @param dayOfMonthPattern
	 */
	public void setDayOfMonthPattern(int dayOfMonthPattern)
	{
		if (dayOfMonthPattern < DOM_FIRST || dayOfMonthPattern > DOM_LAST)
		{
			throw new IllegalArgumentException("Invalid day of month pattern value "
					+ dayOfMonthPattern + " must be between " + DOM_FIRST + " and "
					+ DOM_LAST);
		}

		this.dayOfMonthPattern = dayOfMonthPattern;
	}

	/**
	 * Returns the day pattern for this schedule.
	 * 
	 * @return dayPattern
	 */
	public int getDayPattern()
	{
		return dayPattern;
	}

	/**
	 * Overridden so that any day of month is active unless its first time of
	 * day has already passed.
	 * 
	 * @param dayOfMonth
	 * @return isActive
	 */
	public boolean isActiveOnDayOfMonth(int dayOfMonth)
	{
		// Every day is active unless the first time of day, moved onto that day, has already
		// passed. With no times of day, every day is active.
		boolean active = true;
		// is this day in future?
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
	 * Sets the day pattern for this schedule, must be a value between
	 * {@link MonthlySchedule#SUNDAY} and {@link MonthlySchedule#WEEKEND_DAY} .
	 * 
	 * @param dayPattern
	 */
	public void setDayPattern(int dayPattern)
	{
		if (dayPattern < SUNDAY || dayPattern > WEEKEND_DAY)
		{
			throw new IllegalArgumentException("Invalid day pattern value "
					+ dayPattern + " must be between " + SUNDAY + " and "
					+ WEEKEND_DAY);
		}

		this.dayPattern = dayPattern;
	}

	/**
	 * Returns a <code>String</code> representation of this schedule.
	 */
	public String paramString()
	{
		StringBuffer paramBuff = new StringBuffer(100);
		paramBuff.append(super.paramString());

		paramBuff.append(DAY_OF_MONTH_PATTERN + "=" + getDayOfMonthPattern() + ";");
		paramBuff.append(DAY_PATTERN + "=" + getDayPattern() + ";");
		return paramBuff.toString();
	}

	/**
	 * Rolls this schedule forward by the interval in months, moving to the next
	 * year when the month wraps, then marks the day within the new month.
	 * 
	 * @param cal
	 */
	protected void roll(Calendar cal)
	{
		int month = cal.get(Calendar.MONTH);
		// Rolling MONTH wraps without changing the year and pins the day to the new month's
		// length. October (9) rolled by 4 gives February (1), and since (9 + 4) / 12 is 1 the year
		// is bumped by one.
		cal.roll(Calendar.MONTH, getInterval());
		int years = (month + getInterval()) / 12;
		if (years > 0)
		{
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + years);
		}

		mark(cal);
	}

	/**
	 * Set the {@link Calendar#DAY_OF_WEEK_IN_MONTH} mark, and change {@link Calendar#DAY_OF_WEEK} based on the {@link MonthlySchedule#dayPattern}.
	 */
	protected void mark(Calendar calendar)
	{
		switch(dayPattern)
		{
			case SUNDAY:
			case MONDAY:
			case TUESDAY:
			case WEDNESDAY:
			case THURSDAY:
			case FRIDAY:
			case SATURDAY:
				// Named weekdays take the dayOfMonthPattern-th occurrence in the month, so MONDAY
				// with DOM_SECOND gives the second Monday.
				setDayOfWeekInMonth(calendar, dayPattern);
				break;
			case DAY:
				// A fixed day: 1 to 4, or the month's last day.
				calendar.set(Calendar.DAY_OF_MONTH, getDayOfMonth(calendar));
				break;
			case WEEKDAY:
				advanceToWeekday(calendar);
				break;
			case WEEKEND_DAY:
				advanceToWeekend(calendar);
				break;
			default:
				// setDayPattern's range check covers every case above, so this branch is not
				// reached through it; the calendar is left unchanged.
				logger.warn("Unknown dayPattern: " + dayPattern);				
		}
	}

	/**
	 * Returns the full-qualified {@link Calendar#DAY_OF_MONTH} based on the {@link MonthlySchedule#dayOfMonthPattern} and an input calendar.
	 */
	protected int getDayOfMonth(Calendar cal) {
		switch (getDayOfMonthPattern()) {
			case MonthlySchedule.DOM_FIRST:
				return 1;
			case MonthlySchedule.DOM_SECOND:
				return 2;
			case MonthlySchedule.DOM_THIRD:
				return 3;
			case MonthlySchedule.DOM_FOURTH:
				return 4;
			case MonthlySchedule.DOM_LAST:
				// The month's length, for example 29 for a leap-year February.
				return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			default:
				// setDayOfMonthPattern's range check keeps this branch from being reached.
				throw new IllegalArgumentException("Invalid day of month pattern: " +getDayOfMonthPattern());
		}
	}

	/**
	 * Advances a {@link Calendar}'s day of week until it is a weekday, then sets
	 * it with the week in month taken from the dayOfMonthPattern.
	 */
	protected void advanceToWeekday(Calendar cal)
	{
		// Starts from the calendar's current weekday, not its date. Saturday wraps through Sunday
		// to Monday, Sunday moves to Monday, and weekdays stay as they are. The result then picks
		// an occurrence within the month, so it is not simply the day after the current date.
		int day = cal.get(Calendar.DAY_OF_WEEK);
		while (isWeekend(day))
		{
			day++;
			if (day > Calendar.SATURDAY)
			{
				day = Calendar.SUNDAY;
			}
		}

		setDayOfWeekInMonth(cal, day);
	}

	/**
	 * Advances a {@link Calendar}'s day of week until it is a weekend day, then
	 * sets it with the week in month taken from the dayOfMonthPattern.
	 */
	protected void advanceToWeekend(Calendar cal)
	{
		// Monday to Friday advance to Saturday and Sunday stays. The loop always ends because both
		// ends of the week are weekend days.
		int day = cal.get(Calendar.DAY_OF_WEEK);
		while (!isWeekend(day))
		{
			day++;
			if (day > Calendar.SATURDAY)
			{
				day = Calendar.SUNDAY;
			}
		}

		setDayOfWeekInMonth(cal, day);
	}

	/**
	 * Sets a {@link Calendar}'s {@link Calendar#DAY_OF_WEEK} and {@link Calendar#DAY_OF_WEEK_IN_MONTH} based on the input parameter, and {@link MonthlySchedule#dayOfMonthPattern}.
	 *
	 * @param day Maps directly to {@link Calendar#SUNDAY} - {@link Calendar#SATURDAY}. 
	 */
	protected void setDayOfWeekInMonth(Calendar cal, int day)
	{
		// Setting DAY_OF_WEEK and DAY_OF_WEEK_IN_MONTH last makes Calendar resolve the date from
		// this pair instead of an earlier DAY_OF_MONTH.
		cal.set(Calendar.DAY_OF_WEEK, day);
		// DOM_FIRST to DOM_FOURTH (1 to 4) are used directly as the occurrence number.
		int weekOfMonth = getDayOfMonthPattern();
		if (weekOfMonth == DOM_LAST)
		{
			// -1 selects the last such day of week in the month
			weekOfMonth = -1;
		}
		cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
	}

	/**
	 * Returns true if the set property represents a week-end day.
	 * @param day Maps directly to {@link Calendar#SUNDAY} - {@link Calendar#SATURDAY}.
	 * @return true if day, is {@link Calendar#SUNDAY} or {@link Calendar#SATURDAY}, false for any other value.
	 */
	protected boolean isWeekend(int day)
	{
		return day == Calendar.SUNDAY || day == Calendar.SATURDAY;
	}
}
