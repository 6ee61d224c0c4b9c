package com.elronor.util.schedule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This is the base class for a recurring schedule.  It is capable of
 * calculating future occurrences of a regularly scheduled event.
 * Occurrences are based on begin and end date ranges, and an occurrence
 * frequency that is defined by various subclasses.
 */
public abstract class Schedule {
    private static final Logger logger = Logger.getLogger(Schedule.class);

    // timezone of the calendars used to track the schedule
    private TimeZone timezone;

    public static final String CLASS = "class";
    public static final String BEGIN_DATE = "beginDate";
    public static final String END_DATE = "endDate";
    public static final String INTERVAL = "interval";
    public static final String TOD = "timeOfDay";
    private Calendar beginDate;
    private Calendar endDate;
    private int interval = 1;
    protected Set timeOfDay;

    /**
     * Builds a schedule from the "key=value;" text written by toExternalForm. Null input returns
     * null. The "class" entry must name a class with a constructor taking Properties, else
     * NoSuchMethodException; a missing "class" entry throws ClassNotFoundException.
     */
    public static Schedule getSchedule(String externalForm)
        throws ClassNotFoundException, NoSuchMethodException,
        IllegalAccessException, InstantiationException,
        InvocationTargetException {
        if(externalForm == null)
            return null;

        Properties props = ScheduleUtil.parseExternalForm(externalForm);

        String className = props.getProperty(CLASS);
        if (className == null)
            throw new ClassNotFoundException("Class name not found in " +
                "external form parameter [" + externalForm +
                "].");

        Class clazz = Class.forName(className);

        Class[] parmTypes = { Properties.class };
        Object[] parmValues = { props };

        Constructor constructor =
            clazz.getDeclaredConstructor(parmTypes);

        // A named class that is not a Schedule fails here with ClassCastException.
        return (Schedule)constructor.newInstance(parmValues);
    }

    public Schedule() {
       this(TimeZone.getDefault());
    }

    /**
     * The begin date starts as the moment of construction, so with no further setup the schedule
     * is already in effect.
     */
    public Schedule(TimeZone timezone) {
        this.timezone = timezone;
        initTimeOfDay();

        // set the begin date to the current time
        GregorianCalendar gcal = new GregorianCalendar(timezone);
        setBeginDate(gcal.getTime());
    }

    /**
     * Used by getSchedule. The timezone stays null here, so calendars made later by getCalendar
     * use the default zone. beginDate and interval are required; endDate and timeOfDay are
     * optional.
     */
    public Schedule(Properties props) {
        initTimeOfDay();

        String strBeginDate = props.getProperty(BEGIN_DATE);
        String strEndDate = props.getProperty(END_DATE);
        String strInterval = props.getProperty(INTERVAL);
        String tods = props.getProperty(TOD);

        if (strBeginDate == null)
            throw new IllegalArgumentException(
                "Unable to parse beginDate field");

        if (strInterval == null)
            throw new IllegalArgumentException(
                "Unable to parse interval field");

        beginDate =
            ScheduleUtil.parseCalendar(strBeginDate,
                                                BEGIN_DATE);

        if (strEndDate != null) {
            // An empty value means no end date; an absent key also leaves endDate null.
            if(strEndDate.equals(""))
                endDate = null;
            else
                endDate = ScheduleUtil.parseCalendar(strEndDate,
                                                            END_DATE);
        }

        interval = ScheduleUtil.parseInt(strInterval, INTERVAL);

        // Times of day arrive as comma-separated epoch milliseconds, the form paramString writes.
        if (tods != null) {
            StringTokenizer st = new StringTokenizer(tods, ",");
            while (st.hasMoreElements()) {
                // parse the string and create the calendar
                Calendar tod =
                    ScheduleUtil.parseCalendar((String)st.nextElement(),
                                                        TOD);
                if (tod != null)
                    timeOfDay.add(tod);
            }
        }
    }

    private void initTimeOfDay() {
        // establish the timeOfDay data structure for timeOfDay times
        // maintained in a non duplicate set as a list of Calendar objects
        // add an anonymous comparator so that times in the list
        // are sorted from lowest to highest
        timeOfDay = new TreeSet(new Comparator() {
                public int compare(Object o1, Object o2) {
                    Calendar c1 = (Calendar)o1;
                    Calendar c2 = (Calendar)o2;

                    long t1 = c1.getTimeInMillis();
                    long t2 = c2.getTimeInMillis();

                    if (t1 < t2)
                        return -1;
                    else if (t1 == t2)
                        return 0;
                    else
                        return 1;
                }
            });
    }

    /**
     * Returns the effective begin date of this Schedule.
     *
     * @return the effective begin date of this Schedule.
     */
    public Date getBeginDate() {
        return beginDate.getTime();
    }

    /**
     * Sets the effective begin date of this Schedule.
     *
     * @param beginDate the effective begin date of this Schedule.
     */
    public void setBeginDate(Date beginDate) {
        if (beginDate == null)
            throw new IllegalArgumentException("Begin date cannot be null.");

        // A fresh calendar in the schedule's zone holds only the instant, so later changes to the
        // caller's Date do not reach the schedule.
        this.beginDate = getCalendar();
        this.beginDate.setTime(beginDate);
    }

    public Date getEndDate() {
        if (endDate == null)
            return null;

        return endDate.getTime();
    }

    /**
     * Null clears the end date. A non-null end must not precede the current begin date, so set the
     * begin date first; a later setBeginDate does not recheck it.
     */
    public void setEndDate(Date endDate) {
        if (endDate == null)
            this.endDate = null;
        else {
            if (endDate.before(getBeginDate()))
                throw new IllegalArgumentException(
                    "Ending date is before beginning date.");

            this.endDate = getCalendar();
            this.endDate.setTime(endDate);
        }
    }

    /**
     * Returns the occurrence interval.  The interval represents the number
     * of occurrences before this Schedule is repeated.  An interval
     * of 1 means this Schedule will repeat upon every occurrence.
     * An interval of 2 means this Schedule will repeat every 2 occurrences.
     *
     * @return the occurrence interval of this Schedule.
     */
    public int getInterval() {
        return interval;
    }

    /**
     * Sets the occurrence interval of this Schedule.  The default interval
     * is 1
     *
     * @param interval the occurrence interval of this Schedule.
     */
    public void setInterval(int interval) {
        // Zero or negative intervals are rejected; subclasses multiply by this value when stepping
        // forward.
        if (interval <= 0)
            throw new IllegalArgumentException(
                "Interval must be greater than zero.");

        this.interval = interval;
    }

    public Set getTimeOfDays() {
        // Returns the live set, so callers that add or remove entries change the schedule.
        return timeOfDay;
    }

    public void addTimeOfDay(int hourOfTheDay, int minute, int second,
                             int millisecond) {
        // The date part is today in the schedule's zone. Only the clock fields matter when
        // matching, but ordering and paramString use the full instant. Out-of-range values are
        // normalized by the lenient calendar, e.g. hour 25 lands on 01:00 of the next day.
        Calendar tod = getCalendar();
        // use the 24 hour clock for time of day
        tod.set(Calendar.HOUR_OF_DAY, hourOfTheDay);
        tod.set(Calendar.MINUTE, minute);
        tod.set(Calendar.SECOND, second);
        tod.set(Calendar.MILLISECOND, millisecond);

        timeOfDay.add(tod);
    }

    /**
     * A convenience method to return the first time of day in the
     * set of timeOfDay calendars that follows the time of theDay.
     *
     * @param theDay a reference calendar object for comparison purposes
     */
    protected Calendar getNextTimeOfDay(Calendar theDay) {
        return getNextTimeOfDay(theDay, false);
    }

    /**
     * Returns a copy of theDay set to the first time of day in the
     * set of timeOfDay calendars that follows (or, if acceptEquals is
     * set, equals) the time of theDay, or null if there is none.
     *
     * @param theDay a reference calendar object for comparison purposes
     */
    protected Calendar getNextTimeOfDay(Calendar theDay,
                                           boolean acceptEquals) {
        // if empty, there is no next time of day
        if (timeOfDay.size() == 0)
            return null;

        // Stops at the first entry, in set order, whose clock time is later than theDay's, or
        // equal when acceptEquals is set.
        Calendar nextTOD = null;
        Iterator it = timeOfDay.iterator();
        while (it.hasNext() && nextTOD == null) {
            Calendar calendar = (Calendar)it.next();

            // calculate milli seconds of the day for theDay
            // and calendar
            long msTheDay = getMillisecondsOfDay(theDay);
            long msCalendar = getMillisecondsOfDay(calendar);

            // compare starting time in milli seconds
            if (msTheDay < msCalendar || (acceptEquals &&
                msTheDay == msCalendar)) {
                // The clone keeps theDay's date and zone; only the clock fields are replaced.
                nextTOD = (Calendar)theDay.clone();
                nextTOD.set(Calendar.HOUR_OF_DAY,
                    calendar.get(Calendar.HOUR_OF_DAY));
                nextTOD.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                nextTOD.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
                nextTOD.set(Calendar.MILLISECOND,
                            calendar.get(Calendar.MILLISECOND));
            }
        }

        return nextTOD;
    }

    /**
     * Milliseconds since midnight from the calendar's own clock fields, e.g. 13:05:30.250 gives
     * ((13*60+5)*60+30)*1000+250 = 47,130,250.
     */
    protected long getMillisecondsOfDay(Calendar theDay) {
        long millis =
            (long)theDay.get(Calendar.HOUR_OF_DAY);
        millis = millis * 60 + (long)theDay.get(Calendar.MINUTE);
        millis = millis * 60 + (long)theDay.get(Calendar.SECOND);
        millis = millis * 1000 + (long)theDay.get(Calendar.MILLISECOND);
        return millis;
    }

    /**
     * Copies the time information from source to destination.
     *
     * @param source the source timestamp
     * @param destination the calendar object to copy to
     */
    protected void copyTimeOfDay(Calendar source, Calendar destination) {
        // Either side null makes this a no-op.
        if (source == null || destination == null)
            return;

        destination.set(Calendar.HOUR_OF_DAY,
            source.get(Calendar.HOUR_OF_DAY));
        destination.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
        destination.set(Calendar.SECOND, source.get(Calendar.SECOND));
        destination.set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND));
    }

    /**
     * The timeOfDay functionality is enabled if the timeOfDay List contains
     * at least one hour and minute reference.
     *
     */
    protected boolean isTimeOfDayEnabled() {
        return (timeOfDay.size() > 0);
    }

    /**
     * Same as the next occurrence from now; subclasses may override.
     */
    public Date getFirstOccurrence() {
        return getNextOccurrence();
    }

    public Date getNextOccurrence() {
        return getNextOccurrence(new Date());
    }

    /**
     * fromDate must not be null. Before the begin date the search starts from beginDate via
     * mark(); otherwise it starts from fromDate via roll() or the time-of-day list.
     */
    public Date getNextOccurrence(Date fromDate) {
        // if we've passed the end date, then return no more occurrences
        if (endDate != null && fromDate.after(endDate.getTime()))
            return null;

        // create a calendar for the lower bound date range for next occurrence
        // calculation
        Calendar nextActivityDate;

        if (logger.isDebugEnabled()) {
            logger.debug("<> This class = "+getClass().toString());
            logger.debug("fromDate="+new Date(fromDate.getTime()).toString());
            logger.debug("beginDate="+new Date(beginDate.getTimeInMillis()).toString());
        }
        // if fromDate is before beginDate, then start from beginDate
        if (fromDate.before(beginDate.getTime())) {
            nextActivityDate = (Calendar)beginDate.clone();

            // save the current activity date for later date comparison
            Calendar thisActivityDate = (Calendar)nextActivityDate.clone();
            if (logger.isDebugEnabled())
                logger.debug("nextActivityDate before mark()="+new Date(nextActivityDate.getTimeInMillis()).toString());

            mark(nextActivityDate);
            if (logger.isDebugEnabled())
                logger.debug("nextActivityDate after mark()="+new Date(nextActivityDate.getTimeInMillis()).toString());

            // if the time-of-day functionality is enabled, see if we
            // should roll to the next TOD
            if (isTimeOfDayEnabled()) {
                // time the beginning of day if we've mark()ed
                // to a different day than today
                if (thisActivityDate.get(Calendar.YEAR) !=
                        nextActivityDate.get(Calendar.YEAR) ||
                    thisActivityDate.get(Calendar.MONTH) !=
                        nextActivityDate.get(Calendar.MONTH) ||
                    thisActivityDate.get(Calendar.DAY_OF_MONTH) !=
                        nextActivityDate.get(Calendar.DAY_OF_MONTH)) {
                    // After mark() moved to a later day, midnight lets the earliest time of day on
                    // that day qualify.
                    setBeginningOfDay(nextActivityDate);
                }

                if (logger.isDebugEnabled())
                    logger.debug("nextActivityDate before rollToNextTimeOfDay()="+new Date(nextActivityDate.getTimeInMillis()).toString());

                // acceptEquals is true so an occurrence exactly at the begin time counts.
                rollToNextTimeOfDay(nextActivityDate, true);

                if (logger.isDebugEnabled())
                    logger.debug("nextActivityDate after rollToNextTimeOfDay()="+new Date(nextActivityDate.getTimeInMillis()).toString());
            }
        } else {
            // This calendar uses the schedule's timezone, or the default zone when none is set.
            nextActivityDate = getCalendar();

            if (logger.isDebugEnabled())
                logger.debug("nextActivityDate before setTime()="+new Date(nextActivityDate.getTimeInMillis()).toString());

            nextActivityDate.setTime(fromDate);

            if (logger.isDebugEnabled())
                logger.debug("nextActivityDate after setTime()="+new Date(nextActivityDate.getTimeInMillis()).toString());

            // without times of day, keep the time of day of beginDate
			if(!isTimeOfDayEnabled()) {
                // Without times of day, occurrences keep beginDate's clock time on each rolled
                // day.
                nextActivityDate.set(Calendar.HOUR_OF_DAY, beginDate.get(Calendar.HOUR_OF_DAY));
                nextActivityDate.set(Calendar.MINUTE, beginDate.get(Calendar.MINUTE));
                nextActivityDate.set(Calendar.SECOND, beginDate.get(Calendar.SECOND));
                nextActivityDate.set(Calendar.MILLISECOND, beginDate.get(Calendar.MILLISECOND));
            }

            // if the time-of-day functionality is enabled, see if we
            // should roll to the next TOD
            if (isTimeOfDayEnabled()) {
                if (logger.isDebugEnabled())
                    logger.debug("nextActivityDate before rollToNextTimeOfDay()="+new Date(nextActivityDate.getTimeInMillis()).toString());

                // acceptEquals is false so the result is strictly later than fromDate's clock
                // time; the iterator depends on each call advancing.
                rollToNextTimeOfDay(nextActivityDate, false);

                if (logger.isDebugEnabled())
                    logger.debug("nextActivityDate after rollToNextTimeOfDay()="+new Date(nextActivityDate.getTimeInMillis()).toString());
            } else {
                if (logger.isDebugEnabled())
                    logger.debug("nextActivityDate before roll()="+new Date(nextActivityDate.getTimeInMillis()).toString());

                // roll to the next active date
                roll(nextActivityDate);

                if (logger.isDebugEnabled())
                    logger.debug("nextActivityDate after roll()="+new Date(nextActivityDate.getTimeInMillis()).toString());
            }
        }

        // we have no more occurrences to serve up if we've passed the end date
        if (endDate != null && nextActivityDate.after(endDate))
            return null;

        if (logger.isDebugEnabled()) {
            SimpleDateFormat fmt =
                new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ");
            logger.debug("Returning next schedule occurrence: " +
                fmt.format(nextActivityDate.getTime()));
        }
        return nextActivityDate.getTime();
    }

    /**
     * Moves cal to the next active day and time of day. The recursive call always starts at
     * midnight with acceptEquals set, so with a non-empty time-of-day set the first entry matches
     * and recursion ends after one level.
     */
    private void rollToNextTimeOfDay(Calendar cal,
                                     boolean acceptEquals) {
        if (!isTimeOfDayEnabled())
            return;

        boolean activeToday = true;

        // see if we should roll, and then timeofday time
        if (!isActiveOnDay(cal.get(Calendar.DAY_OF_WEEK))) {
            if (logger.isDebugEnabled())
                logger.debug("Cal before roll: " +
                             new Date(cal.getTimeInMillis()).toString());

            // roll to the next active day, then set the tod
            roll(cal);

            if (logger.isDebugEnabled())
                logger.debug("Cal after roll: " +
                            new Date(cal.getTimeInMillis()).toString());

            setBeginningOfDay(cal);
            // cal is now at midnight of a new day, so its first time of day must be accepted.
            acceptEquals = true;
        } else
        if (!isActiveOnDayOfMonth(cal.get(Calendar.DAY_OF_MONTH))) {
            if (logger.isDebugEnabled())
                logger.debug("Cal before roll: " +
                             new Date(cal.getTimeInMillis()).toString());

            // roll to the next active day, then set the tod
            roll(cal);

            if (logger.isDebugEnabled())
                logger.debug("Cal after roll: " +
                            new Date(cal.getTimeInMillis()).toString());

            setBeginningOfDay(cal);
            acceptEquals = true;
        } else {
            // check for yearly schedule conflicts
            if (this instanceof YearlySchedule == true) {
                // compare the month and day fields of the first TOD entry
                // against the year's month to determine if we should roll
                Set set = getTimeOfDays();
                if (set.size() > 0) {
                    Calendar calendar = (Calendar)set.iterator().next();
                    Calendar calendar2 = (Calendar)calendar.clone();
                    calendar2.set(Calendar.DAY_OF_MONTH, ((YearlySchedule)this).getDay());
                    calendar2.set(Calendar.MONTH, ((YearlySchedule)this).getMonth()-1);
                    calendar2.set(Calendar.YEAR, getCalendar().get(Calendar.YEAR));

                    // get the year out of it to see if the schedule will
                    // fire this year
                    cal.set(Calendar.YEAR, calendar2.get(Calendar.YEAR));

                    if (logger.isDebugEnabled()) {
                        logger.debug("calendar2: "+new Date(calendar2.getTimeInMillis()).toString());
                        logger.debug("System.currentTimeMillis(): "+new Date(System.currentTimeMillis()).toString());
                    }

                    // check to make sure the time of day reference has not
                    // elapsed for today
                    if (calendar2.getTimeInMillis() < System.currentTimeMillis()) {
                        activeToday = false;
                    }
                }

                if (!activeToday) {
                    roll(cal);
                }
            }
        }

        if (logger.isDebugEnabled())
            logger.debug("Cal before getNextTimeOfDay: " +
                         new Date(cal.getTimeInMillis()).toString());

        Calendar tod = getNextTimeOfDay(cal, acceptEquals);

        if (logger.isDebugEnabled())
            logger.debug("tod after getNextTimeOfDay: " +
                        ((tod==null) ? "null" : new Date(tod.getTimeInMillis()).toString()));

        // No time of day remains on this day. If the yearly branch already rolled, activeToday is
        // false and no second roll is made.
        if (tod == null) {
            if (logger.isDebugEnabled())
                logger.debug("Cal before roll: " +
                             new Date(cal.getTimeInMillis()).toString());

            // roll to the next active day, then set the tod
            if (activeToday)
                roll(cal);

            if (logger.isDebugEnabled())
                logger.debug("Cal after roll: " +
                            new Date(cal.getTimeInMillis()).toString());

            setBeginningOfDay(cal);
            rollToNextTimeOfDay(cal, true);
        } else {
            // update cal with the correct tod
            copyTimeOfDay(tod, cal);
        }
    }

    /**
     * Iterates from now; with no end date hasNext never turns false.
     */
    public Iterator nextOccurrenceDateIterator() {
        return nextOccurrenceDateIterator(new Date());
    }

    public Iterator nextOccurrenceDateIterator(Date fromDate) {
        return new NextOccurrenceIterator(fromDate);
    }

    public String toString() {
        return toExternalForm();
    }

    /**
     * Round-trips through getSchedule. The timezone is not written, so a parsed schedule uses the
     * default zone.
     */
    public String toExternalForm() {
        StringBuffer buff = new StringBuffer(100);
        buff.append(CLASS).append("=").append(getClass().getName());
        buff.append(";");
        buff.append(paramString());
        return buff.toString();
    }

    public String paramString() {
        StringBuffer paramBuff = new StringBuffer(100);
        // Dates and times of day are written as epoch milliseconds.
        paramBuff.append(BEGIN_DATE).append("=").append(beginDate.getTime().getTime());
        paramBuff.append(";");

        if (endDate != null) {
            paramBuff.append(END_DATE).append("=").append(endDate.getTime().getTime());
            paramBuff.append(";");
        }

        paramBuff.append(INTERVAL).append("=").append(interval);
        paramBuff.append(";");

        if (timeOfDay.size() > 0) {
            paramBuff.append(TOD).append("=");

            Iterator it = timeOfDay.iterator();
            while (it.hasNext()) {
                Calendar calendar = (Calendar)it.next();
                paramBuff.append(calendar.getTime().getTime());
                if (it.hasNext())
                    paramBuff.append(",");
            }

            paramBuff.append(";");
        }

        return paramBuff.toString();
    }

    /**
     * Rolls the specified Calendar by the number of intervals
     *
     * @param cal the Calendar to roll
     */
    protected abstract void roll(Calendar cal);

    /**
     * Marks the specified Calendar so that it indicates the next
     * occurrence of the schedule.  The value of the calendar should
     * be equal to or greater than the current calendar.  However,
     * the calendar should not be greater than the supplied calendar
     * if the supplied calendar indicates a valid occurrence date.
     *
     * @param cal the Calendar to mark
     */
    protected abstract void mark(Calendar cal);

    protected void setBeginningOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Every day is active here; subclasses override to restrict days.
     */
    public boolean isActiveOnDay(int dayOfWeek) {
        return true;
    }

    public boolean isActiveOnDayOfMonth(int dayOfMonth) {
        return true;
    }

    /**
     * Each next() computes the following occurrence from the one it returns; the first is computed
     * at construction. remove() is unsupported.
     */
    private class NextOccurrenceIterator implements Iterator {
        private Date nextDate;

        public NextOccurrenceIterator(Date currentDate) {
            nextDate = getNextOccurrence(currentDate);
        }

        public boolean hasNext() {
            return nextDate != null;
        }

        public Object next() {
            if(nextDate == null)
                throw new NoSuchElementException();

            Date temp = nextDate;
            nextDate = getNextOccurrence(temp);
            return temp;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Returns a calendar at the current time, in the default zone when timezone is null, as on the
     * Properties constructor path.
     */
    protected Calendar getCalendar() {
        return new GregorianCalendar((timezone == null ?
            TimeZone.getDefault() : timezone));
    }

}
