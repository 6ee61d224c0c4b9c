package com.elronor.collaboration;

import java.util.Date;

/**
 * This class provides access to settable statistical information about a {@link Message} object: the
 * produced count, resubmit count, origination time and delivered time values.
 */
public class MessageStats
{
    /**
     * Message these statistics are about.
     */
    private Message message;

    /**
     * Constructor. Sets the message that these statistics are about.
     *
     * @param a_rMessage message that these statistics are about.
     */
    MessageStats( Message a_rMessage )
    {
        // Nothing is cached here. Every read and write goes straight to this message, so values
        // always reflect its current state.
        message = a_rMessage;
    }

    /**
     * Convenience method; same as message.getProducedCount().
     *
     * @return the produced count of the message of these statistics.
     */
    public int getProducedCount()
    {
        return message.getProducedCount();
    }

    /**
     * Convenience method; same as
     * message.setProducedCount( message.getProducedCount() + 1 ). Increases
     * the produced count of this message by 1.
     */
    public void incrementProducedCount()
    {
        // This is a plain read followed by a write, for example 3 becomes 4. Concurrent calls on
        // one message are not combined into a single step.
        message.setProducedCount( message.getProducedCount() + 1 );
    }

    /**
     * Convenience method; same as message.setProducedCount( 0 ). Resets the
     * produced count of this message to zero.
     */
    public void resetProducedCount()
    {
        message.setProducedCount( 0 );
    }

    /**
     * Convenience method; same as message.getResubmitCount().
     *
     * @return the number of times that a resubmit action has been applied to
     *         the message.
     */
    public int getResubmitCount()
    {
        return message.getResubmitCount();
    }

    /**
     * Convenience method; same as
     * message.setOriginationTime( date.getTime() ).
     *
     * @param a_pDate the sent time of the message.
     */
    public void setOriginationTime( Date a_pDate )
    {
        // A null date throws NullPointerException. The time is stored as milliseconds since the
        // epoch.
        message.setOriginationTime( a_pDate.getTime() );
    }

    /**
     * Convenience method; same as
     * new Date( message.getOriginationTime() ).
     *
     * @return a date object of the origination time when the message
     *         was sent.
     */
    public Date getOriginationTime()
    {
        // Each call returns a new Date, so changing the result does not alter the message. A
        // stored 0 gives the epoch instant.
        return new Date( message.getOriginationTime() );
    }

    /**
     * Convenience method; same as
     * message.setDeliveredTime( date.getTime() ).
     *
     * @param a_pDate the delivered time of the message.
     */
    public void setDeliveredTime( Date a_pDate )
    {
        message.setDeliveredTime( a_pDate.getTime() );
    }

    /**
     * Convenience method; same as
     * new Date( message.getDeliveredTime() ).
     *
     * @return a date object of the delivered time when the message
     *         was delivered.
     */
    public Date getDeliveredTime()
    {
        return new Date( message.getDeliveredTime() );
    }

    /**
     * Convenience method; same as
     * message.setResubmitCount( message.getResubmitCount() + 1 ). Increases
     * the number of times this message has been resubmitted by 1.
     */
    public void incrementResubmitCount()
    {
        // For example, 2 becomes 3, using the same read-then-write pattern as the produced count.
        message.setResubmitCount( message.getResubmitCount() + 1 );
    }
}
