package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.filesystem.FileSystemClient;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientFactory;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientSettings;
import com.elronor.tradingengine.transport.filesystem.FileSystemMessage;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Specialized class to consume files from an inboundDir.
 *
 */
public class FileSystemConsumer
    extends Consumer
{

///////////////////////////////////////////////////
//
// CONSTANT, GLOBAL VARIABLE AND HELPER DECLARATIONS
//
///////////////////////////////////////////////////

    /**
     * The <code>Logger</code> for this class.
     */
    @SuppressWarnings({"StaticVariableMayNotBeInitialized"})
    private static final Logger logger = Logger
        .getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.FileSystemConsumer");

    /**
     * A reference to the <code>ExchangePoint</code> from which this
     * <code>Consumer</code> is created.
     */
    FileSystemExchangePoint exchangePoint;

    /**
     * A reference to the <code>FileSystemClient</code> performing the actual
     * file-poll operations.
     */
    FileSystemClient fileSystemClient;

///////////////////////////////////////////////////
//
// CONSTRUCTOR
//
///////////////////////////////////////////////////

    /**
     * Creates a new <code>FileSystemConsumer</code> instance.
     *
     * @param exchangePoint The <code>ExchangePoint</code> from which this
     *                      <code>FileSystemConsumer</code> is created.
     * @throws TransportException
     */
    public FileSystemConsumer(FileSystemExchangePoint exchangePoint)
        throws TransportException
    {
        // The base constructor rejects a null exchange point or null consumption props with
        // IllegalArgumentException.
        super(exchangePoint);

        this.exchangePoint = exchangePoint;

        // This is built outside the try block, so exceptions from getSettings propagate unwrapped.
        // Only failures in client creation are logged and wrapped.
        FileSystemClientSettings filesystemClientSettings =
            TransportSettingsBuilder.getSettings(exchangePoint);

        try
        {
            fileSystemClient = FileSystemClientFactory.getInstance()
                .createFilesystemClient(filesystemClientSettings);
        }
        catch (Exception e)
        {
            // Any exception from the factory, including runtime ones, becomes a TransportException
            // with the original as its cause.
            logger.error("Error creating FileSystemClient", e);
            throw new TransportException(e);
        }
    }

///////////////////////////////////////////////////
//
// BUSINESS METHODS - PUBLIC
//
///////////////////////////////////////////////////

    /**
     * Returns whether this <code>Consumer</code> is pollable.
     *
     * @return boolean (always true)
     */
    public boolean isPollable()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("isPollable()");
        }

        // This is always true; listing happens in poll() on every cycle.
        return true;
    }

    /**
     * Returns the number of <code>TransportMessage</code>s that should be
     * downloaded per polling invocation.
     *
     * @return int
     */
    public int getMaxXfersPerPollingInterval()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("getMaxXfersPerPollingInterval()");
        }

        return exchangePoint.getConsumptionProps()
            .getMaxXfersPerPollingInterval();
    }

    /**
     * Opens a connection to the destination <code>Transporter</code>.
     *
     * @throws UnableToConnectException      If unable to connect to the
     *                                                   destination.
     * @throws UnableToAuthenticateException If unable to authenticate with
     *                                                   destination
     *                                                   credentials.
     */
    public void connect()
        throws UnableToConnectException, UnableToAuthenticateException
    {
        // Repeated connect() calls are no-ops while the flag is set.
        if (isConnected() == true)
        {
            return;
        }

        // The flag is set before the client connects. If fileSystemClient.connect() throws, the
        // flag stays true and later connect() calls return early without retrying the client.
        super.connect();
        fileSystemClient.connect();
    }

    /**
     * Polls the <code>Transporter</code> and returns a <code>Set</code> of
     * {@link ConsumptionFileDescription}s.
     *
     * @return A <code>Set</code> of {@link ConsumptionFileDescription}s
     * @throws UnableToConsumeException If unable to poll for and return a set
     *                                  of messages in the form of
     *                                  {@link ConsumptionFileDescription}s.
     */
    public HashSet<ConsumptionFileDescription> poll() throws
        UnableToConsumeException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("poll()");
        }

        // Listing is delegated entirely to the client, and its result is returned as is.
        return fileSystemClient.list();
    }

    /**
     * Downloads an individual file from the <code>Transporter</code>.
     *
     * @param filename The String name of the file to be consumed.
     * @return A <code>TransportMessage</code>
     * @throws UnableToConsumeException If unable to retrieve a file.
     * @throws FileNotFoundException    If unable to or if the file would not be
     *                                  found in the expected location.
     */
    public TransportMessage consume(String filename)
        throws UnableToConsumeException, FileNotFoundException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("consume(" + filename + ")");
        }

        // The initiated event is published before the read, so it appears even when consume()
        // throws or returns null.
        publishEvent(EventType.Messaging_Transport_InputTransferInitiated,
            getExtendedEventContent(filename));

        TransportMessage transportMessage = fileSystemClient.consume(filename);

        // A null result skips the metadata and the completed event and is returned as null. The
        // cast below requires the client to return a FileSystemMessage; its path is stored under
        // "ConsumptionUrl".
        if (transportMessage != null)
        {
            ((FileSystemMessage)transportMessage).setMetadata(
                "ConsumptionUrl",
                ((FileSystemMessage)transportMessage).getPath());

            publishEvent(EventType.Messaging_Transport_InputTransferCompleted,
                getExtendedEventContent(filename));
        }

        return transportMessage;
    }

    /**
     * Deletes the specified file.
     *
     * @param filename The name of the file to delete.
     * @throws UnableToDeleteException If unable to delete the named file.
     * @throws FileNotFoundException   If unable to or if the file would not be
     *                                 found in the expected location.
     */
    public void delete(String filename)
        throws UnableToDeleteException, FileNotFoundException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("delete(" + filename + ")");
        }

        // This deletes unconditionally; no delete-after-download setting is checked here.
        fileSystemClient.delete(filename);
    }

    /**
     * Performs any cleanup specific to the <code>Transporter</code>, like
     * closing open connections. Nothing needs to be closed here.
     *
     * @throws UnableToDisconnectException
     */
    public void disconnect() throws UnableToDisconnectException
    {
        // super.disconnect() is not called, so the connected flag stays true. A later connect()
        // then returns early without reconnecting the client.
        if (logger.isDebugEnabled())
        {
            logger.debug("disconnect()");
        }

        // nothing
    }

    /**
     * Builds event content describing the exchange point and the given file.
     *
     * @param filename
     * @return the combined event content, or null if there is none
     */
    protected ExtendedEventContent getExtendedEventContent(String filename)
    {
        // This combines the exchange point content with the file name content.
        ExtendedEventContent c1 = getExtendedEventContent();
        ExtendedEventContent c2 = (filename == null) ? null :
                                  new ExtendedEventContent("Filename", filename);

        // Both null gives null, and one null gives the other. When both are present, a "File"
        // entry holds the exchange point content followed by "Filename". For "order.xml" that is
        // File{ExchangePoint, Filename=order.xml}.
        return (c1 == null) ? c2 :
               c2 == null ? c1 :
               new ExtendedEventContent("File").add(c1).add(c2);
    }

}
