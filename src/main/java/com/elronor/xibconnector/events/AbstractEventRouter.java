package com.elronor.xibconnector.events;

import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.metadata.MetadataProcessorDescriptors;
import com.elronor.events2.metadata.TextMetadataProcessor;
import com.elronor.events2.router.OutboundEventRouter;
import com.elronor.tradingengine.transport.UnableToConnectException;

import org.apache.log4j.Logger;

/**
 * Outbound event router that passes events to an event handler and event client,
 * restarting the client when sending fails.
 */
public abstract class AbstractEventRouter<M> extends OutboundEventRouter {

    // Constants and variables

    /** The logger instance for this class. */
    private static final Logger logger = Logger.getLogger(AbstractEventRouter.class);

    /** The event handler that handles sending the MessageSnapshot. */
    protected AbstractOutboundEventHandler<M> eventHandler;

    // Methods

    /**
     * Constructor.
     */
    protected AbstractEventRouter(AbstractOutboundEventHandler<M> eventHandler) {

        logger.debug("Constructed"); //$NON-NLS-1$

        this.eventHandler = eventHandler;
        // onEvent casts the event's metadata processor to TextMetadataProcessor, so it depends on
        // the processors registered here.
        this.setMetadataProcessors(MetadataProcessorDescriptors.getInstance("Messaging")); //$NON-NLS-1$
    }
    
    /**
     * {@inheritDoc}
     */
    protected synchronized boolean onStart() {
        // An inactive router reports that it did not start. An active one reports success even if
        // the client failed to start, because onEvent retries the start when no client is
        // available.
        if (!isActive()) {
            return false;
        }
        try {
            startClient();
        } catch (Exception e) {
            logger.error("Error starting outbound event router (will retry later): " + e.toString(), e); //$NON-NLS-1$
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected synchronized boolean onStop() {
        stopClient();
        return true;
    }

    /**
     * Handles stopping and starting the event client.
     * @throws UnableToConnectException 
     */
    protected synchronized void restartClient() throws UnableToConnectException {
        // The client is stopped before starting, even when it was never running, so a previous
        // client is released before a new one is created.
        logger.debug("Restarting"); //$NON-NLS-1$
        stopClient();
        startClient();
    }

    /**
     * Start the event client.
     */
    protected abstract void startClient() throws UnableToConnectException; 
    
    /**
     * Stop the event client.
     */
    protected abstract void stopClient(); 

    /**
     * Returns the event client or null if no client is available.
     * @return event client or null if not available
     */
    protected abstract EventClient<M> getEventClient();

    /**
     * Sends the event through the event client, restarting the client and retrying once on failure.
     * {@inheritDoc}
     */
    public synchronized void onEvent(Event event) {

        EventType eventType = event.getEventType();
        TextMetadataProcessor metadataProcessor =
            (TextMetadataProcessor) getMetadataProcessor(event);

        // A null snapshot means the handler already logged a metadata type mismatch. The event is
        // dropped without a send attempt.
        MessageSnapshot messageSnapshot = this.eventHandler.getMessageSnapshot(eventType, metadataProcessor);

        if (messageSnapshot == null) {
            return;
        }

        if (this.eventHandler.shouldIgnoreEvent(eventType, messageSnapshot)) {
            return;
        }

        // Now attempt to send the event
        EventClient<M> eventClient = getEventClient();
        // At most one retry follows this attempt. Any send failure or missing client leads to a
        // single restart and one more send.
        if (eventClient != null) {
            try {
                this.eventHandler.send(event, eventClient, messageSnapshot);
                return;
            } catch (Exception ex) {
                logger.warn(
                    "Restarting router and retrying event due to error: " + ex.toString()); //$NON-NLS-1$
                logger.debug("Restarting router, cause: " + ex.toString(), ex); //$NON-NLS-1$
            }
        } else {
            logger.warn("Router is not started; attempting to start"); //$NON-NLS-1$
        }

        // If the send failed, attempt to restart the client and
        // resend the message
        try {
            restartClient();
            // The client is fetched again because a restart may replace the instance that failed.
            eventClient = getEventClient();
        } catch (Exception e) {
            logger.error("Error restarting event router: " + e.toString(), e); //$NON-NLS-1$
            return;
        }

        logger.debug("Router successfully restarted; attempting to send message again"); //$NON-NLS-1$
        
        try {
            this.eventHandler.send(event, eventClient, messageSnapshot);
        } catch (Exception ex) {
            // After the second failure the event is dropped. No further retry is scheduled here.
            logger.error("Unable to send event even after restarting router: " + ex.toString(), ex); //$NON-NLS-1$
            return;
        }
    }

    
}
