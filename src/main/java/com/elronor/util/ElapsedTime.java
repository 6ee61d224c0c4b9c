package com.elronor.util;

/**
 * Measures the time elapsed since a start point recorded per thread.
 */
public class ElapsedTime
{
    /**
     * The elapsed timer of each thread, set when the thread calls start().
     */
    private static ThreadLocal<ElapsedTime> elapsedTimes = new ThreadLocal<ElapsedTime>();


    /**
     * Sets the elapsed timer of the current thread to right now.
     */
    public static void start()
    {
        // Replaces any earlier timer of this thread. Other threads, including those started from
        // this one, are unaffected.
        elapsedTimes.set(new ElapsedTime());
    }

    /**
     * Method getCurrent -- returns the elapsed timer of the current thread.
     *
     * @return ElapsedTime of the current thread, or null if start() was not called
     * @see    #getElapsedMillis()
     */
    public static ElapsedTime getCurrent()
    {
        // null until start() has been called on this thread.
        return elapsedTimes.get();
    }

    /**
     * Absolute start time.
     */
    private final long startMillis = System.currentTimeMillis();

    /**
     * Method getStartMillis -- get the start time at which an event
     * occurred based on absolute system time
     *
     * @return long The time at which the event occurred
     * @see    #getElapsedMillis()
     */
    public long getStartMillis()
    {
        return startMillis;
    }

    /**
     * Method getElapsedMillis -- calculates then returns the elapsed time
     * between the start time and now
     *
     * @return long The elapsed time in milliseconds
     * @see    #getStartMillis()
     */
    public long getElapsedMillis()
    {
        // Based on wall-clock time, so a system clock change during the interval alters the result
        // and can make it negative.
        return System.currentTimeMillis() - startMillis;
    }

    /**
     * Returns the elapsed time in a human readable form.
     *
     * @return The formatted elapsed time.
     */
    public String toString()
    {
        return new MillisFormat().format(getElapsedMillis());
    }
}
