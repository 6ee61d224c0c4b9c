package com.elronor.xibconnector.events;

import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.metadata.TextMetadataProcessor;
import com.elronor.tradingengine.transport.UnableToProduceException;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Base class for handlers that send outbound events through an event client.
 */
public abstract class AbstractOutboundEventHandler<M> {

    // Constants and variables

    /** Log4j logger. */
    private static final Logger logger = Logger.getLogger(AbstractOutboundEventHandler.class);

    /** The {@code Te2TxConfig} instance. */
    private Object te2TxConfigInstance;
    
    /** The {@code isSentinelDestination()} method to invoke. */
    private Method isSentinelDestinationMethod;

    // Methods

    /**
     * Constructor. Looks up {@code Te2TxConfig} by reflection, if it is available.
     */
    protected AbstractOutboundEventHandler() {
        try {
            // The lookup is reflective so this handler works when that class is absent. Any
            // failure leaves both fields null, and isSentinelEnabled then always returns false.
            Class<?> te2TxConfigClass = Class.forName("com.elronor.te2txIntegration.Te2TxConfig");
            Method getInstanceMethod = te2TxConfigClass.getMethod("getInstance");
            te2TxConfigInstance = getInstanceMethod.invoke(null);
            isSentinelDestinationMethod = te2TxConfigClass.getMethod("isSentinelDestination");
        } catch (Exception e) {
            // Logged only at debug level because the class being unavailable is an expected setup.
            logger.debug("Error while checking if Sentinel is enabled", e); //$NON-NLS-1$
        }
    }
    
    /**
     * Sends the event through the event client.
     * 
     * @param event the event
     * @param eventClient the event client
     * @param messageSnapshot the message snapshot
     * @throws UnableToProduceException 
     */
    public abstract void send(Event event, EventClient<M> eventClient, MessageSnapshot messageSnapshot) 
        throws UnableToProduceException;

    /**
     * Extracts the message snapshot from the metadata processor. 
     * 
     * @param eventType the event type
     * @param metadataProcessor the metadata processor
     * @return the message snapshot or null
     */
    protected MessageSnapshot getMessageSnapshot(EventType eventType, TextMetadataProcessor metadataProcessor) {
        try {
            // Metadata of another type raises ClassCastException and yields null. Null metadata
            // raises IllegalStateException, which is not caught here and reaches the router's
            // onEvent.
            MessageSnapshot messageSnapshot = (MessageSnapshot) metadataProcessor.getMetadata();
            if (messageSnapshot == null) {
                throw new IllegalStateException("The messageSnapshot cannot be null"); //$NON-NLS-1$
            }
            return messageSnapshot;
        } catch (ClassCastException classException) {
            logger.warn("Error processing event: " + eventType, classException); //$NON-NLS-1$
            return null;
        }
    }
    
    /**
     * Returns true if the event should not be sent.
     * 
     * @param eventType the event type
     * @param messageSnapshot the message snapshot
     * @return true if the event should not be sent
     */
    protected abstract boolean shouldIgnoreEvent(EventType eventType, MessageSnapshot messageSnapshot);

    /**
     * Checks if Sentinel check is enabled.
     * 
     * @return {@code true} if Sentinel check is enabled, {@code false} if not
     */
    protected boolean isSentinelEnabled() {
        try {
            if (te2TxConfigInstance != null && isSentinelDestinationMethod != null) {
                // The method is invoked on every call rather than cached, so each check reads the
                // current configuration. Any invocation error is treated as disabled.
                return ((Boolean) isSentinelDestinationMethod.invoke(te2TxConfigInstance)).booleanValue();
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.warn("Error while checking if Sentinel is enabled", e);
            return false;
        }
    }
}
