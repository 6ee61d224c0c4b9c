/*
 * Keeps a static registry of running JMS message listeners keyed by the exchange point's object
 * id, and every method that touches it is static synchronized, so all starts, stops and reads
 * share the class lock. start loads the exchange point through the current entity manager, builds
 * client settings for it, creates a listener through the factory, starts it and only then
 * registers it. stop removes the entry before shutting the listener down. stopAll and
 * getExchangePointIds both work on copies of the key set.
 */
package com.elronor.tradingengine.transport.jms;

import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Starts and stops the JMS message listeners of asynchronous JMS exchange points.
 */
public final class AsynchronousJmsManager {
    
    /** private logger */
    private static final Logger logger = Logger.getLogger(AsynchronousJmsManager.class);
    
    /** Mapping of exchange points to listeners as an ObjectId to JmsMessageListener. */
    private static Map<Long,JmsMessageListener> exchangePoints = new HashMap<Long,JmsMessageListener> ();
    
    /** constructor */
    private AsynchronousJmsManager() {
    }
    
    /**
     * Start a JMS message listener.
     * 
     * @param exchangePointId data store identity of the exchange point
     */
    public static synchronized void start(DataStoreIdentity exchangePointId) {
        // A null identity or an exchange point not found in the data store makes start return
        // silently with nothing logged or registered.
        AsynchronousJmsExchangePoint exchangePoint = getExchangePoint(exchangePointId);
        if (exchangePoint == null) {
            return;
        }
        try {
            if (logger.isInfoEnabled()) {
                logger.info("Starting Asynchronous JMS Client: " + exchangePoint.getFriendlyName());
            }
            Long oid = exchangePointId.getObjectId();
            // Stopping an existing listener first keeps at most one listener per exchange point;
            // the nested stop call re-enters the same class lock, which Java monitors allow.
            if (exchangePoints.containsKey(oid)) {
                logger.warn("Listener already running for this exchangepoint: " + exchangePointId);
                stop(exchangePointId);
            }
            JmsMessageListener listener = JmsMessageListenerFactory.getInstance().createMessageListener(getSettings(exchangePoint), exchangePoint);
            listener.startMessageListener();
            // Registration happens only after a successful start, so if creation or startup throws
            // TransportException the map holds no entry for this id, and any earlier listener has
            // already been stopped and removed.
            exchangePoints.put(oid, listener);
        } catch (TransportException e) {
            logger.error("Error starting JMS Message Listener: " + exchangePoint.getFriendlyName(), e);            
        }
    }
    
    /**
     * Stop a JMS message listener.
     * 
     * @param exchangePointId data store identity of the exchange point
     */
    public static synchronized void stop(DataStoreIdentity exchangePointId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Received stop request for the ExchangePoint with id " + exchangePointId.getObjectId());
        }
        stop(exchangePointId.getObjectId());
    }
    
    /** Internal Implementation of stop method
      * @param exchangePointOid object id of the exchange point */
    protected static synchronized void stop(Long exchangePointOid) {
        try {
            // Removing before stopping means the entry is dropped even when stopMessageListener
            // throws, so a failed stop is logged but not retried by a later stopAll.
            JmsMessageListener listener = exchangePoints.remove(exchangePointOid);
            if (listener == null) {
                logger.warn("Listener for exchangepoint " + exchangePointOid + " not found...");
                return;
            }
            if (logger.isInfoEnabled()) {
                logger.info("Stopping Asynchronous JMS Client: " + exchangePointOid);
            }
            listener.stopMessageListener();
        } catch (TransportException e) {
            logger.error("Error stopping JMS Message Listener: " + exchangePointOid, e);            
        }
    }
    
    /**
     * Stop all running JMS Listeners 
     */
    public static synchronized void stopAll() {
        if (logger.isDebugEnabled()) {
            logger.debug("Received stopAll request");
        }
        // The keys are copied because each stop call removes from the map, and iterating the live
        // key set while removing would throw ConcurrentModificationException.
        List<Long> expList = new ArrayList<Long>(exchangePoints.keySet());
        for (Long oid : expList) {
            stop(oid);
        }
    }
    
    private static AsynchronousJmsExchangePoint getExchangePoint(DataStoreIdentity<AsynchronousJmsExchangePoint> exchangePointId) {
        return (exchangePointId != null) ? exchangePointId.find(PersistenceUtil.currentEntityManager()) : null;
    }
    
    private static JmsClientSettings getSettings(AsynchronousJmsExchangePoint exchangePoint) {
        // A matching transport type casts to the XIB subclass so the XIB-specific settings
        // overload is chosen; any other type uses the generic overload.
        if (AsynchronousXibExchangePoint.TRANSPORT_TYPE.equals(exchangePoint.getTransportType())) {
            return TransportSettingsBuilder.getSettings((AsynchronousXibExchangePoint)exchangePoint);
        }
        return TransportSettingsBuilder.getSettings(exchangePoint);
    }
    
    /** Get the Object ID's for running exchange points. Not persistence-session related */
    public static synchronized List<Long> getExchangePointIds() {
        // Returns a copy, so callers can neither see later changes nor alter the registry.
        return new ArrayList<Long> (exchangePoints.keySet());
    }
    
}
