/*
 * Wraps an X400 client as a Consumer for one X400 subsystem exchange point, so the consumption
 * drivers can connect, pull messages one at a time, commit them and disconnect. The constructor
 * picks the client flavour from the exchange point's settings. Connect, consume, delete and
 * disconnect then delegate to that client and publish transport events around each step.
 * Connection state lives in the Consumer base class, which connect and disconnect check through
 * isConnected before touching the client.
 */
package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.x400.X400Client;
import com.elronor.tradingengine.transport.x400.X400ClientSettings;
import com.elronor.tradingengine.transport.x400.X420Client;
import com.elronor.tradingengine.transport.x400.X435Client;
import com.elronor.util.ElapsedTime;

import org.apache.log4j.Logger;

public class X400Consumer extends Consumer
{
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.x400Consumer");

    /**
     * Kept as the concrete subtype so getMaxXfersPerPollingInterval can read its consumption
     * properties.
     */
    private X400SubsystemExchangePoint exchangePoint;
    /**
     * Either an X420Client or an X435Client, fixed for the consumer's lifetime.
     */
    private X400Client x400Client;

    public X400Consumer(X400SubsystemExchangePoint exchangePoint) throws TransportException
    {
        super(exchangePoint);
        this.exchangePoint = exchangePoint;

        try
        {
            X400ClientSettings x400ClientSettings = TransportSettingsBuilder.getSettings(exchangePoint);
            // Only an exact "X420" subsystem type selects X420Client; any other value, including
            // null, falls through to X435Client.
            x400Client = "X420".equals(x400ClientSettings.getSubsystemType()) ? new X420Client(x400ClientSettings) : new X435Client(x400ClientSettings);
        }
        catch (Exception e)
        {
            // Any failure while building the settings or the client, checked or unchecked, is
            // logged and rethrown wrapped in TransportException, so construction never completes
            // without a client.
            logger.error("Error creating X400Client", e);
            throw new TransportException(e);
        }
    }

    public boolean isPollable()
    {
        return false;
    }

    public int getMaxXfersPerPollingInterval()
    {
        logger.debug("getMaxXfersPerPollingInterval()");
        return exchangePoint.getConsumptionProps().getMaxXfersPerPollingInterval();
    }

    public void connect() throws UnableToConnectException, UnableToAuthenticateException
    {
        // A second call on an already connected consumer returns without publishing events or
        // touching the client.
        if (isConnected())
        {
            logger.debug("Already connected to subsystem!");
            return;
        }

        logger.debug("Connecting to subsystem");
        publishEvent(EventType.Messaging_Transport_ConnectionInitiated);
        super.connect();

        x400Client.connect();
        // ConnectionEstablished is published after the client connects but before authenticate, so
        // an authentication failure still comes after an established event.
        publishEvent(EventType.Messaging_Transport_ConnectionEstablished);
        x400Client.authenticate();

        logger.debug("Connected to subsystem");
    }

    public TransportMessage consume() throws UnableToConsumeException, FileNotFoundException
    {
        logger.debug("Starting consumption from subsystem");
        publishEvent(EventType.Messaging_Transport_InputTransferInitiated);
        ElapsedTime et = new ElapsedTime();

        // Each call to receive yields one message; the timer only feeds the debug log below.
        TransportMessage result = x400Client.receive();

        if (logger.isDebugEnabled())
        {
            logger.debug("Consume time: " + et.getElapsedMillis());
        }

        // Reached only when receive returns normally; an exception from receive leaves the
        // transfer without a completed event.
        publishEvent(EventType.Messaging_Transport_InputTransferCompleted);

        return result;
    }

    public void delete() throws UnableToDeleteException
    {
        logger.debug("Starting delete (commit message on subsystem)");
        // Delete is carried out as a commit on the subsystem through the client, with no separate
        // delete call.
        x400Client.commit();
        logger.debug("Finished delete (commit message on subsystem)");
    }

    public void disconnect() throws UnableToDisconnectException
    {
        logger.debug("Starting disconnect from subsystem");

        // Disconnecting an unconnected consumer does nothing beyond the debug line above.
        if (!isConnected())
        {
            return;
        }

        // Order is base class first, then the closed event, then the client's own disconnect.
        super.disconnect();
        publishEvent(EventType.Messaging_Transport_ConnectionClosed);
        x400Client.disconnect();

        logger.debug("Finished disconnect from subsystem");
    }
}
