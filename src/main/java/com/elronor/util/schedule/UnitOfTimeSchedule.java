package com.elronor.util.schedule;

import com.elronor.util.UnitOfTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * A UnitOfTimeSchedule represents a schedule whose occurrence pattern is
 * based on a unit of time.
 */
public class UnitOfTimeSchedule extends Schedule {
    private static Logger logger = Logger.getLogger(UnitOfTimeSchedule.class);
    public static final String UNIT_OF_TIME = "unitOfTime";
    private UnitOfTime unitOfTime;

    /**
     * unitOfTime stays null until setUnitOfTime is called; paramString and occurrence calculation
     * need it.
     */
    public UnitOfTimeSchedule() {
        // nothing special to do
    }

    public UnitOfTimeSchedule(TimeZone timezone) {
        super(timezone);
    }

    public UnitOfTimeSchedule(Properties props) {
        super(props);

        String strUnitOfTime = props.getProperty(UNIT_OF_TIME);
        if (strUnitOfTime == null)
            throw new IllegalArgumentException("Unable to parse " +
                "unitOfTime field");

        // The value is read as milliseconds, matching what paramString writes.
        unitOfTime = UnitOfTime.createMilliseconds(
            ScheduleUtil.parseLong(strUnitOfTime,
            UNIT_OF_TIME));
    }

    /**
     * Returns the unit of time associated to this container schedule.  Each
     * invocation of the getFirstOccurrence and getNextOccurrence methods
     * must be separated by this unit of time.
     *
     * @return the unit of time that schedules must obey to determine
     * data maintenance functions.
     */
    public UnitOfTime getUnitOfTime() {
        return unitOfTime;
    }

    /**
     * Sets the unit of time associated to this container schedule.  Each
     * invocation of the getFirstOccurrence and getNextOccurrence methods
     * must be separated by this unit of time.
     *
     * @param unitOfTime the unit of time that must separate the first and
     * next occurrence by.
     */
    public void setUnitOfTime(UnitOfTime unitOfTime) {
        this.unitOfTime = unitOfTime;
    }

    /**
     * Serializes the main parameters of this object to a string.
     * It will take the following format:
     *
     * beginDate=beginDateMillis;
     * endDate=endDateMillis;
     * interval=interval;
     * unitOfTime=unitOfTimeMillis;
     *
     * @return a String representing this object's properties and values.
     */
    public String paramString() {
        StringBuffer paramBuff = new StringBuffer(100);
        paramBuff.append(super.paramString());
        paramBuff.append(UNIT_OF_TIME + "=" + getUnitOfTime().toMilliseconds() +
            ";");

        return paramBuff.toString();
    }

    /**
     * Returns the date of the occurrence that most immediately follows
     * (or has just occurred just before the current system date) the
     * beginning date.
     *
     * @return this Schedule's first occurrence based on the beginning
     * date, or null if no occurrence is determined.
     */
    public Date getFirstOccurrence() {
        return computeFirstOccurrence();
    }

    /**
     * Returns the next occurrence after the next occurrence passed into the
     * method.
     *
     * @return this Schedule's next occurrence based on the nextOccurrenceDate,
     * or null if no occurrence is determined
     */
    public Date getNextOccurrence(Date fromDate) {
        // Exactly the begin date advances by one period, like any later date.
        long millis = 0;

        // compute the next occurrence date based on the unit of time
        // and interval
        if (fromDate.before(getBeginDate()))
            millis = getBeginDate().getTime();
        else
            millis = fromDate.getTime();

        Date d = new Date(millis + (getUnitOfTime().toMilliseconds() *
            getInterval()));
        SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
        logger.debug("Returning next schedule occurrence: "+fmt.format(d));

        return new Date(millis +
            (getUnitOfTime().toMilliseconds() * getInterval()));
    }

    /**
     * This method does nothing for a UnitOfTimeSchedule class.
     *
     * @param cal the Calendar to roll
     */
    protected void roll(Calendar cal) {
        // do nothing
    }

    /**
     * Occurrences are computed in milliseconds, so roll and mark have nothing to do.
     */
    protected void mark(Calendar cal) {
        // do nothing
    }

    /**
     * The interval is ignored here. Example: begin 10:00, period 15 minutes, now 10:40: skipped =
     * 40/15 = 2, result 10:00 + 3*15 = 10:45. A period of zero throws ArithmeticException.
     */
    private Date computeFirstOccurrence() {
        Date beginDate = getBeginDate();
        Calendar now = Calendar.getInstance();

        long beginMs = beginDate.getTime();
        long nowMs = now.getTimeInMillis();
        long period = unitOfTime.toMilliseconds();

        long skipped = (nowMs - beginMs) / period;

        // Only a strictly future begin date is returned as is; a begin equal to now yields begin
        // plus one period.
        if (beginMs - nowMs > 0) {
            return beginDate;
        } else {
            // we've started some time in the past, so we have
            // to skip over the "missed" intervals
            // we add one to the "skipped" because we have to
            // go the next level up and not just right next to
            // the "now" occurrence.
            long when = beginMs + ((skipped+1) * period);
            return new Date(when);
        }
    }
}
