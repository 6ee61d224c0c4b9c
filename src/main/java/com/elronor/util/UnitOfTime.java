package com.elronor.util;

import java.io.Serializable;

import org.apache.ftpserver.util.StringUtils;

/**
 * This represents a value of time.
 * <p>
 * The value is held internally in milliseconds.
 * <p>
 * See {@link #createMilliseconds(int)} and similar methods for factory creation
 * methods setting the value initially based on a unit.
 */
public class UnitOfTime implements Serializable
{
    /**
     * Unit codes accepted by the constructors and returned by getUnits. init rejects any other
     * code with IllegalArgumentException.
     */
    public static final int MILLISECONDS = 0;
    public static final int SECONDS = 1;
    public static final int MINUTES = 2;
    public static final int HOURS = 3;
    public static final int DAYS = 4;
    // ------------------------------ STATIC METHODS ---------------------------------
    public static UnitOfTime createMilliseconds(int milliseconds)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(milliseconds, MILLISECONDS);
        return uot;
    }

    public static UnitOfTime createMilliseconds(long milliseconds)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(milliseconds, MILLISECONDS);
        return uot;
    }

    public static UnitOfTime createMilliseconds(float milliseconds)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(milliseconds, MILLISECONDS);
        return uot;
    }

    public static UnitOfTime createSeconds(int seconds)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(seconds, SECONDS);
        return uot;
    }

    public static UnitOfTime createSeconds(long seconds)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(seconds, SECONDS);
        return uot;
    }

    public static UnitOfTime createSeconds(float seconds)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(seconds, SECONDS);
        return uot;
    }

    public static UnitOfTime createMinutes(int minutes)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(minutes, MINUTES);
        return uot;
    }

    public static UnitOfTime createMinutes(long minutes)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(minutes, MINUTES);
        return uot;
    }

    public static UnitOfTime createMinutes(float minutes)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(minutes, MINUTES);
        return uot;
    }

    public static UnitOfTime createHours(int hours)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(hours, HOURS);
        return uot;
    }

    public static UnitOfTime createHours(long hours)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(hours, HOURS);
        return uot;
    }

    public static UnitOfTime createHours(float hours)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(hours, HOURS);
        return uot;
    }

    public static UnitOfTime createDays(int days)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(days, DAYS);
        return uot;
    }

    public static UnitOfTime createDays(long days)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(days, DAYS);
        return uot;
    }

    public static UnitOfTime createDays(float days)
    {
        UnitOfTime uot = new UnitOfTime();
        uot.init(days, DAYS);
        return uot;
    }

    public static int getTimespan(UnitOfTime time)
    {
        if (time == null)
		{
            // A null time yields 45. getUnits(null) reports SECONDS for the same input.
            return 45;
        }
        // Expresses the value in the unit getUnits picks, truncated to int. For example, 7,200,000
        // ms gives HOURS and 2, and 1,500 ms gives SECONDS and 1.
        switch (getUnits(time)) {
            case SECONDS:
                return (int) time.toSeconds();
            case MINUTES:
                return (int) time.toMinutes();
            case HOURS:
                return (int) time.toHours();
            case DAYS:
                return (int) time.toDays();
            default:
                return (int) time.toMilliseconds();
        }
    }

    public static int getUnits(UnitOfTime time)
    {
        if (time == null) {
            return UnitOfTime.SECONDS;
        }
        float min = 60.0f;
        float hours = min * 60.0f;
        float days = hours * 24.0f;
        // Largest unit that divides the value evenly, never finer than seconds
        float seconds = time.toSeconds();
        // Zero divides evenly by every unit, so 0 ms reports DAYS. Worked example: 7,200,000 ms is
        // 7200 s, and 7200 % 86400 != 0 but 7200 % 3600 == 0, giving HOURS. 90,000 ms is 90 s,
        // giving SECONDS. MILLISECONDS is never returned.
        if (seconds % days == 0) {
            return UnitOfTime.DAYS;
        }
        if (seconds % hours == 0) {
            return UnitOfTime.HOURS;
        }
        if (seconds % min == 0) {
            return UnitOfTime.MINUTES;
        }
        return UnitOfTime.SECONDS;
    }

    public static String getUnitsAsString(UnitOfTime time)
    {
        switch (getUnits(time)) {
            case SECONDS:
                return "seconds";
            case MINUTES:
                return "minutes";
            case HOURS:
                return "hours";
            case DAYS:
                return "days";
            default:
                return "milliseconds";
        }
    }

    public UnitOfTime(int value, int type)
    {
        init(value, type);
    }

    public UnitOfTime(long value, int type)
    {
        init(value, type);
    }

    public UnitOfTime(float value, int type)
    {
        init(value, type);
    }

    private UnitOfTime()
    {
    }

    /**
     * int and long arguments come here: one unit's milliseconds, which float holds exactly, times
     * the value in long arithmetic, so no count is rounded to float's 24 bits.
     */
    private void init(long value, int type)
    {
        init(1.0f, type);
        milliValue *= value;
    }

    /**
     * Fractions are truncated toward zero at the millisecond step.
     */
    private void init(float value, int type)
    {
        switch (type) {
            case MILLISECONDS:
                setMilliseconds((long) value);
                break;
            case SECONDS:
                setSeconds(value);
                break;
            case MINUTES:
                setMinutes(value);
                break;
            case HOURS:
                setHours(value);
                break;
            case DAYS:
                setDays(value);
                break;
            default:
                throw new IllegalArgumentException("Invalid duration type parameter (" + type + ").");
        }
    }

    public long toMilliseconds()
    {
        return milliValue;
    }

    public float toSeconds()
    {
        return (float) (toMilliseconds() / 1000.0);
    }

    public float toMinutes()
    {
        return (float) (toMilliseconds() / 60000.0);
    }

    public float toHours()
    {
        return (float) (toMilliseconds() / 3600000.0);
    }

    public float toDays()
    {
        return (float) (toMilliseconds() / 86400000.0);
    }

    /**
     * Formats the value as hours:mm:ss.mmm.
     */
    public String toTimeString()
    {
        StringBuilder sb = new StringBuilder();
        // Hours are neither padded nor wrapped at 24. For example, 3,723,004 ms gives
        // "1:02:03.004".
        long hours = toMilliseconds() / (60 * 60 * 1000);
        sb.append(Long.toString(hours)).append(":");
        long minutes = toMilliseconds() / (60 * 1000) - (hours * 60);
        // Gotta add a little pad
        sb.append(StringUtils.pad(Long.toString(minutes), '0', false, 2)).append(":");
        long seconds = toMilliseconds() / 1000 - (hours * 60 * 60) - (minutes * 60);
        // Gotta add a little pad
        sb.append(StringUtils.pad(Long.toString(seconds), '0', false, 2)).append(".");
        long milliseconds = toMilliseconds() - (hours * 60 * 60 * 1000) - (minutes * 60 * 1000) - (seconds * 1000);
        // Gotta add a little pad
        sb.append(StringUtils.pad(Long.toString(milliseconds), '0', false, 3));
        return sb.toString();

    }

    //--------------------------- OTHER METHODS --------------------------------
    public boolean isLessThan(UnitOfTime uow)
    {
        // A null argument throws NullPointerException, as in the other comparisons and arithmetic.
        return milliValue < uow.milliValue;
    }

    public boolean isLessThanEquals(UnitOfTime uow)
    {
        // This resolves at compile time to equals(UnitOfTime).
        return equals(uow) || isLessThan(uow);
    }

    public boolean isGreaterThan(UnitOfTime uow)
    {
        return milliValue > uow.milliValue;
    }

    public boolean isGreaterThanEquals(UnitOfTime uow)
    {
        return equals(uow) || isGreaterThan(uow);
    }

    public UnitOfTime add(UnitOfTime uow)
    {
        return UnitOfTime.createMilliseconds(milliValue + uow.milliValue);
    }

    public UnitOfTime subtract(UnitOfTime uow)
    {
        return UnitOfTime.createMilliseconds(milliValue - uow.milliValue);
    }

    /**
     * Creates a new UnitofTime instance whose value is this instance's millisecond value multiplied by the given
     * uot instance's millisecond value.
     * <p>
     * See {@link #multiply(int)} for an alternate method for use for times that make sense, like multiplying
     * 4 hours, 30 minutes by two.
     * </p>
     *
     * @param uot The time object to multiply by.
     * @return A newly created UnitOfTime object.
     */
    public UnitOfTime multiply(UnitOfTime uot)
    {
        // Multiplies raw milliseconds. For example, 2 s times 3 s gives 2,000 × 3,000 = 6,000,000
        // ms, which is 100 minutes.
        return UnitOfTime.createMilliseconds(milliValue * uot.toMilliseconds());
    }

    /**
     * Creates a new UnitOfTime whose internal value is this instance's value times <code>value</code>.
     *
     * @param value The integer-valued number to to multiply <code>this</code> by.
     * @return A new UnitOfTime whose value is this instance's value times the <code>value</code> given.
     * @see #multiply(UnitOfTime)
     */
    public UnitOfTime multiply(int value)
    {
        return UnitOfTime.createMilliseconds(milliValue * value);
    }

    /**
     * Divides the internal value of this UnitOfTime instance by an integer value.
     *
     * @param value The value to divide by.
     * @return A newly constructed UnitOfTime object with the divided value.
     */
    public UnitOfTime divide(int value)
    {
        // Integer division truncates: 1,001 ms / 2 gives 500 ms. A zero divisor throws
        // ArithmeticException.
        return UnitOfTime.createMilliseconds(milliValue / value);
    }

    /**
     * Divides the internal value of a UnitOfTime instance by the internal value of another
     * UnitOfTime instance.
     *
     * @param uot The time value to divide by.
     * @return A UnitOfTime instance whose internal value is the "division" of the internal value of this instance by UOT.
     */
    public UnitOfTime divide(UnitOfTime uot)
    {
        // The ratio is stored as milliseconds: 5,000 ms / 2,000 ms gives 2 ms. A divisor of 0 ms
        // throws ArithmeticException.
        return UnitOfTime.createMilliseconds(milliValue / uot.toMilliseconds());
    }

    public boolean equals(UnitOfTime uow)
    {
        return milliValue == uow.milliValue;
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof UnitOfTime)) return false;
        // Delegates to the typed overload, so both equals methods agree.
        return equals((UnitOfTime) o);
    }

    public int hashCode()
    {
        // Folds the long the same way Long.hashCode does, so it stays consistent with equals.
        return (int) (milliValue ^ (milliValue >>> 32));
    }

    // -------------------------------- PRIVATE METHODS -----------------------------
    private void setDays(float days)
    {
        // Larger units step down one at a time in float. For example, 1.5 days becomes 36 h, then
        // 2,160 min, then 129,600 s, then 129,600,000 ms.
        setHours(days * 24.0f);
    }

    private void setHours(float hours)
    {
        setMinutes(hours * 60.0f);
    }

    private void setMinutes(float minutes)
    {
        setSeconds(minutes * 60.0f);
    }

    private void setSeconds(float seconds)
    {
        // Truncates toward zero: 1.0005 s gives 1,000 ms.
        setMilliseconds((long) (seconds * 1000.0f));
    }

    private void setMilliseconds(long milliseconds)
    {
        milliValue = milliseconds;
    }

    public String toString()
    {
        return toMilliseconds() + "ms";
    }

    //---------------------------- INSTANCE VARIABLES ------------------------------
    private long milliValue;
}
