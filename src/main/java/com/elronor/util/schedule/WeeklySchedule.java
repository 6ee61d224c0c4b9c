package com.elronor.util.schedule;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

/**
 * A WeeklySchedule represents a schedule whose occurrence pattern is
 * based on a number of weeks.  It is capable of occurring on a set of
 * days of the week.
 */
public class WeeklySchedule extends Schedule {
    /**
     * Day numbers are Calendar's: 1 is Sunday through 7 is Saturday.
     */
    public static final int SUNDAY = Calendar.SUNDAY;
    public static final int MONDAY = Calendar.MONDAY;
    public static final int TUESDAY = Calendar.TUESDAY;
    public static final int WEDNESDAY = Calendar.WEDNESDAY;
    public static final int THURSDAY = Calendar.THURSDAY;
    public static final int FRIDAY = Calendar.FRIDAY;
    public static final int SATURDAY = Calendar.SATURDAY;
    private static final int DAYS_IN_WEEK = 7;

    /**
     * Bit i holds day i+1.
     */
    private BitSet activeDays = new BitSet(DAYS_IN_WEEK);

    /**
     * All days start active.
     */
    public WeeklySchedule() {
        init();
    }

    public WeeklySchedule(TimeZone timezone) {
        super(timezone);
        init();
    }

    public WeeklySchedule(Properties props) {
        super(props);

        // Every key 1 through 7 must be present, else parseBoolean throws
        // IllegalArgumentException.
        for (int i = 1; i <= DAYS_IN_WEEK; i++) {
            String strActive = props.getProperty(String.valueOf(i));
            boolean active = ScheduleUtil.parseBoolean(strActive,
                "activeDays["+i+"]");
            setActiveOnDay(i, active);
        }
    }

    private void init() {
        setActiveOnAllDays(true);
    }

    /**
     * Sets the active day indicator for the specified day of week.  An
     * active indicator of true will mean that occurrences of this schedule
     * may occur on the specified day of the week, whereas, and active
     * indicator of false will not allow occurrences on the specified day of the
     * week.
     *
     * @param dayOfWeek The day of the week that the active indicator parameter
     * will be applied to.  Valid values are Calendar.SUNDAY, Calendar.MONDAY,
     * Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
     * Calendar.FRIDAY, and Calendar.SATURDAY.
     *
     * @param value the true or false indicator that determines if the
     * occurrences of this schedule may occur on the specified dayOfWeek
     * parameter.
     */
    public void setActiveOnDay(int dayOfWeek, boolean value) {
        // Days below 1 give a negative BitSet index and throw IndexOutOfBoundsException.
        activeDays.set(dayOfWeek - 1, value);
    }

    /**
     * Indicates if the specified day of the week is an active day of the
     * week.
     *
     * @param dayOfWeek The day of the week to test for active status.  Valid
     * values are Calendar.SUNDAY, Calendar.MONDAY,
     * Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
     * Calendar.FRIDAY, and Calendar.SATURDAY.
     *
     * @return true if the specified day of the week is an active day and false
     * is the specified day of the week is not an active day.
     */
    public boolean isActiveOnDay(int dayOfWeek) {
        return activeDays.get(dayOfWeek - 1);
    }

    /**
     * Sets the active day indicator for all days of the week.
     *
     * @param value an indicator used to set or unset all days of the week.
     * A value of true will make all days of the week active while a false
     * value will make all days isActiveOnDay test methods return false.
     */
    public void setActiveOnAllDays(boolean value) {
        activeDays.set(0, DAYS_IN_WEEK, value);
    }

    /**
     * Serializes the main parameters of this object to a string.
     * It will take the following format:
     *
     * beginDate=beginDateMillis;
     * endDate=endDateMillis;
     * interval=interval;
     * timeOfDay=todMillis,todMillis,...;
     * 1=active;
     * .
     * .
     * .
     * 7=active;
     *
     * @return a String representing this object's properties and values.
     */
    public String paramString() {
        StringBuffer paramBuff = new StringBuffer(100);
        paramBuff.append(super.paramString());

        // Writes keys 1 through 7, as the Properties constructor expects.
        for (int i = 1; i <= DAYS_IN_WEEK; i++)
            paramBuff.append(String.valueOf(i) + "=" + isActiveOnDay(i) + ";");

        return paramBuff.toString();
    }

    /**
     * This class rolls to the next day of the week based on the
     * specified cal parameter.
     *
     * @param cal the Calendar to roll
     */
    protected void roll(Calendar cal) {
        // if no days of the week are active, just return
        if (activeDays.isEmpty())
            return;

        // With no active days cal is left unchanged. Setting DAY_OF_YEAR past the year's end
        // relies on the lenient calendar, e.g. day 366 of a non-leap year becomes January 1 of the
        // next year.
        int nextDay = getNextActiveDay(cal);
        cal.set(Calendar.DAY_OF_YEAR, nextDay);
    }

    protected void mark(Calendar cal) {
        // if no days are active, just return
        if (activeDays.isEmpty())
            return;

        // An active day is kept as is; only an inactive day moves forward.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (!isActiveOnDay(dayOfWeek))
            roll(cal);
    }

    /**
     * Returns the day of year of the next active day, always at least one day ahead. Example: from
     * Wednesday with only Monday active and interval 2, the scan finds Monday 5 days ahead, and
     * since Monday is not after Wednesday in the Sunday-to-Saturday week, 7 more days are added:
     * 12 days ahead.
     */
    protected int getNextActiveDay(Calendar cal) {
        int nextDay = cal.get(Calendar.DAY_OF_YEAR);

        if (activeDays.isEmpty())
            return nextDay;

        int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int nextDayOfWeek = getNextDayOfWeek(currentDayOfWeek);

        // get the next active day of the week
        // if the next active day of the week is less than or equal to the
        // current day of the week, then increase the day of the year by
        // the (interval-1) * 7.  We decrease the interval by one so as to
        // not increase the day beyond the next week for consideration.
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            nextDay++;
            if (isActiveOnDay(nextDayOfWeek))
                break;
            else
                nextDayOfWeek = getNextDayOfWeek(nextDayOfWeek);
        }

        // the (interval-1) logic applies only if the next active day of the
        // week is in the same week as the current day of the week that has
        // been marked or rolled.  If it occurs later in the week, then we
        // consider that to be a maintenance occurrence one day away from
        // the current marked day.  If the next occurrence is earlier in the
        // week, then move outside of this week based on the interval parameter
        if (nextDayOfWeek <= currentDayOfWeek)
            nextDay += ((getInterval()-1)*DAYS_IN_WEEK);

        return nextDay;
    }

    /**
     * Wraps Saturday (7) to Sunday (1).
     */
    protected int getNextDayOfWeek(int day) {
        int nextDay = day + 1;
        if (nextDay > SATURDAY)
            nextDay = SUNDAY;

        return nextDay;
    }
}
