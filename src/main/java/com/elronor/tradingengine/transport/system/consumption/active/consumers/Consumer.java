package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * <p>
 * A Consumer is responsible for the actual transport of data. It may connect,
 * perform inbound directory listings to detect new inbound messages, and log
 * off.
 * </p>
 * <p>
 * This class is abstract, meant to be implemented by specific providers,
 * like FTP.
 * </p>
 *
 */
public abstract class Consumer
{

///////////////////////////////////////////////////
//
// CONSTANT, GLOBAL VARIABLE AND HELPER DECLARATIONS
//
///////////////////////////////////////////////////

    /**
     * The <code>Logger</code> for this class.
     */
    @SuppressWarnings({"AssignmentToStaticFieldFromInstanceMethod"})
    private static final Logger logger = Logger
        .getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.Consumer");

    /**
     * Tracks whether this <code>Consumer</code> is connected.
     */
    private boolean isConnected = false;

    /**
     * The <code>ExchangePoint</code> from which this <code>Consumer</code> was
     * created.
     */
    private ExchangePoint exchangePoint;

///////////////////////////////////////////////////
//
// CONSTRUCTOR
//
///////////////////////////////////////////////////

    /**
     * Creates a new <code>Consumer</code> instance.
     *
     * @param exchangePoint The <code>ExchangePoint</code> from which this
     *                      <code>Consumer</code> instance is created
     * @see ExchangePoint
     */
    public Consumer(ExchangePoint exchangePoint)
    {
        // Both checks run before assignment, so every Consumer holds a non-null exchange point
        // with non-null consumption props. Subclasses can therefore call getConsumptionProps()
        // without checking.
        if (exchangePoint == null)
        {
            throw new IllegalArgumentException("The ExchangePoint cannot be null");
        }
        if (exchangePoint.getConsumptionProps() == null)
        {
            throw new IllegalArgumentException("The ExchangePoints ConsumptionProps cannot be null");
        }
        this.exchangePoint = exchangePoint;
    }

///////////////////////////////////////////////////
//
// BUSINESS METHODS - PUBLIC
//
///////////////////////////////////////////////////

    /**
     * Accessor for the <code>ExchangePoint</code> from which this
     * <code>Consumer</code> was created.
     *
     * @return The <code>ExchangePoint</code> from which this
     *         <code>Consumer</code> was created.
     */
    public ExchangePoint getExchangePoint()
    {
        // This returns the base type; subclasses keep their own typed field pointing to the same
        // object.
        return exchangePoint;
    }

    /**
     * Returns whether this <code>Consumer</code> is pollable.
     *
     * @return boolean
     */
    public abstract boolean isPollable();

    /**
     * Returns the number of <code>TransportMessages</code> that should be
     * downloaded per polling invocation.
     *
     * @return int
     */
    public abstract int getMaxXfersPerPollingInterval();

    /**
     * Opens a connection to the destination <code>Transporter</code>.
     *
     * @throws UnableToConnectException      (if unable to connect to the
     *                                       destination)
     * @throws UnableToAuthenticateException (if unable to authenticate with
     *                                       destination credentials)
     */
    public void connect()
        throws UnableToConnectException, UnableToAuthenticateException
    {
        // The base connect only sets the flag. Overrides must call super.connect() for
        // isConnected() to report true; the empty overrides in the polling consumers leave it
        // false.
        if (logger.isDebugEnabled())
        {
            logger.debug("connect()");
        }

        // set our internal flag that we're connected
        isConnected = true;
    }

    /**
     * Whether this <code>Consumer</code> is currently connected.
     *
     * @return boolean (true if connected; false if not)
     */
    protected boolean isConnected()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("isConnected()");
        }

        // This reflects only connect() and disconnect() calls on this instance, not the state of
        // any underlying connection.
        return isConnected;
    }

    /**
     * Polls the <code>Transporter</code> and returns a <code>Set</code> of
     * {@link ConsumptionFileDescription}s.
     *
     * @return A <code>Set</code> of {@link ConsumptionFileDescription}s
     * @throws UnableToConsumeException (if unable to poll for and return a set
     *                                  of messages in the form of {@link
     *                                  ConsumptionFileDescription}s)
     */
    public HashSet<ConsumptionFileDescription> poll() throws
        UnableToConsumeException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("poll()");
        }

        // By default this throws UnsupportedOperationException, which is unchecked and not in the
        // throws clause. Subclasses that list files must override it.
        throw new UnsupportedOperationException();
    }

    /**
     * Downloads an individual file from the <code>Transporter</code>.
     *
     * @param filename The String name of the file to be downloaded.
     * @return A <code>TransportMessage</code>
     * @throws UnableToConsumeException (if unable to retrieve a file)
     * @throws FileNotFoundException    (if unable to or if the file would not
     *                                  be found in the expected location)
     */
    public TransportMessage consume(String filename) throws
        UnableToConsumeException, FileNotFoundException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("consume(String filename)");
        }

        // Same default as poll(): subclasses that download a file by name must override this.
        throw new UnsupportedOperationException();
    }

    /**
     * Downloads single file from the <code>Transporter</code>.
     *
     * @return A <code>TransportMessage</code>
     * @throws UnableToConsumeException (if unable to retrieve a file)
     * @throws FileNotFoundException    (if unable to or if the file would not
     *                                  be found in the expected location)
     */
    public TransportMessage consume() throws
        UnableToConsumeException, FileNotFoundException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("consume()");
        }

        // This is for consumers that choose the file themselves; it is unsupported unless
        // overridden.
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the file.
     *
     * @param filename The String name of the file to be deleted.
     * @throws UnableToDeleteException (if unable to delete the named file)
     * @throws FileNotFoundException   (if unable to or if the file would not be
     *                                 found in the expected location)
     */
    public void delete(String filename) throws
        UnableToDeleteException, FileNotFoundException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("delete(String filename)");
        }

        // This is unsupported unless a subclass that deletes by name overrides it.
        throw new UnsupportedOperationException();
    }

    /**
     * Delete for anonymous consumers.
     *
     * @throws UnableToDeleteException
     * @throws FileNotFoundException
     */
    public void delete() throws
        UnableToDeleteException, FileNotFoundException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("delete()");
        }

        // This is the no-argument counterpart of consume() and is unsupported by default.
        throw new UnsupportedOperationException();
    }

    /**
     * Called when an <code>Exception</code> occurs during dispatch. By default
     * it is only logged.
     *
     * @param dispatchError             The <code>Exception</code> that occurred.
     * @param consumptionCycleMayContinue Whether the consumption cycle may
     *                                  continue after the error.
     * @throws TransportException (if a <code>TransportException</code> needs to
     *                            be thrown)
     */
    public void handleExceptionDuringDispatch(Exception dispatchError,
                                              boolean consumptionCycleMayContinue)
        throws TransportException
    {
        // The default only logs at debug level and never throws, whatever
        // consumptionCycleMayContinue says. With debug logging off, the error leaves no trace
        // here.
        if (logger.isDebugEnabled())
        {
            logger.debug(
                "handleExceptionDuringDispatch() consumptionCycleMayContinue=" +
                    consumptionCycleMayContinue + "; " +
                    dispatchError.getClass().getName() + " " +
                    dispatchError.getMessage());
        }

        // do nothing by default
    }

    /**
     * Performs any cleanup specific to the <code>Transporter</code>, like
     * closing open connections.
     *
     * @throws UnableToDisconnectException
     */
    public void disconnect() throws UnableToDisconnectException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("disconnect()");
        }

        // This only clears the flag; subclasses close their own connections.
        this.isConnected = false;
    }

    /**
     * Publishes an event with this consumer's exchange point content.
     *
     * @param eventType
     */
    protected void publishEvent(EventType eventType)
    {
        // Events that name no file carry only the exchange point content.
        publishEvent(eventType, getExtendedEventContent());
    }

    /**
     * Publishes an event with the given content.
     *
     * @param eventType
     * @param eventContent
     */
    protected void publishEvent(EventType eventType,
        ExtendedEventContent eventContent)
    {
        Event.publish(eventType, eventContent);
    }

    /**
     * Builds the event content describing the exchange point.
     *
     * @return the event content, or null if there is no exchange point
     */
    protected ExtendedEventContent getExtendedEventContent()
    {
        // The content is the exchange point's toString() under the key "ExchangePoint".
        return (this.exchangePoint == null) ? null :
               new ExtendedEventContent("ExchangePoint", this.exchangePoint.toString());
    }

}
