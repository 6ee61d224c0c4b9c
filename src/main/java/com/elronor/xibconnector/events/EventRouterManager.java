/*
 * Keeps one JMS event router registered with the event manager for each distinct fingerprint among
 * enabled, complete XIB integration exchange points without consumption properties. start loads
 * those points and builds their routers, the saved and removed notifications from the listener
 * registry keep the set current, and stop unregisters everything. Two maps hold the shared state,
 * object id to fingerprint and fingerprint to router. Points with equal fingerprints therefore
 * share one router until the last of them goes. start, stop and both notifications are
 * synchronized on the single instance, so a notification waits while start or stop runs.
 */
package com.elronor.xibconnector.events;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointListener;
import com.elronor.collaboration.transport.ExchangePointListenerRegistry;
import com.elronor.events2.EventManager;
import com.elronor.events2.EventSystemException;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.xibconnector.events.jms.JmsXibEventRouter;
import com.elronor.xibconnector.events.jms.XibEventFilter;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public final class EventRouterManager implements ExchangePointListener {
    private static final Logger logger = Logger.getLogger(EventRouterManager.class);

    private static EventRouterManager ourInstance = new EventRouterManager();
    /**
     * The values act as a reference count: a fingerprint's router stays registered while any id
     * here maps to it.
     */
    private HashMap<Long, String> oidToFingerprintMap = new HashMap<Long, String>();
    /**
     * An entry is put here only after EventManager.addRouter succeeds.
     */
    private HashMap<String, JmsXibEventRouter> fingerprintToRouterMap = new HashMap<String, JmsXibEventRouter>();

    public static EventRouterManager getInstance() {
        return ourInstance;
    }

    private EventRouterManager() {
    }

    /**
     * Registers for exchange point changes and adds a JMS event router for each enabled XIB integration
     * exchange point.
     */
    public synchronized void start() {
        ExchangePointListenerRegistry.getInstance().addExchangePointListener(this);

        EntityManager em = PersistenceUtil.createEntityManager();

        try {
            // JMS event routers
            for(XibExchangePoint exchangePoint : getExchangePoints(em)) {
                addJmsRouter(exchangePoint);
            }
        } finally {
            em.close();
        }
    }

    /**
     * Unregisters from exchange point changes and removes all of the event routers
     */
    public synchronized void stop() {
        ExchangePointListenerRegistry.getInstance().removeExchangePointListener(this);
        // Routers leave the event manager before both maps are cleared, so a later start begins
        // from an empty state.
        for(AbstractEventRouter router : fingerprintToRouterMap.values()) {
            EventManager.getInstance().removeRouter(router);
        }
        fingerprintToRouterMap.clear();
        oidToFingerprintMap.clear();
    }

    @Override
    public synchronized void notifySaved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        EntityManager em = PersistenceUtil.createEntityManager();
        try {
            for (DataStoreIdentity<ExchangePoint> exchangePointId : exchangePointIds) {
                // Any existing mapping is dropped first, so a changed fingerprint releases its old
                // router. Example: ids 1 and 2 share fingerprint F. Saving 1 removes its mapping,
                // but F is still held by 2, so the router stays. The re-add below then finds that
                // router and only maps 1 back to F.
                removeJmsRouter(exchangePointId.getObjectId());

                ExchangePoint exchangePoint = exchangePointId.find(em);

                // Mirrors the selection in getExchangePoints plus a transport type check. A point
                // that is not found or no longer qualifies is left without a router after the
                // removal above.
                if (exchangePoint != null
                        && XibExchangePoint.TRANSPORT_TYPE.equals(exchangePoint.getTransportType())
                        && exchangePoint.isComplete() && exchangePoint.isEnabled() && exchangePoint.isIntegration()
                        && exchangePoint.getConsumptionProps() == null) {
                    addJmsRouter((XibExchangePoint) exchangePoint);

                }
            }
        } finally {
            em.close();
        }
    }

    @Override
    public synchronized void notifyRemoved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        for (DataStoreIdentity exchangePointId : exchangePointIds) {
            removeJmsRouter(exchangePointId.getObjectId());
        }
    }

    private void addJmsRouter(XibExchangePoint exchangePoint) {
        JmsXibEventRouter eventRouter = fingerprintToRouterMap.get(exchangePoint.getFingerprintAsString());
        // A router is built and registered only for an unseen fingerprint. On failure the method
        // returns before the id is mapped, so a later removal for that id does nothing.
        if (eventRouter == null) {
            eventRouter = new JmsXibEventRouter(exchangePoint);

            try {
                if (logger.isDebugEnabled()) logger.debug("Adding JmsXibEventRouter: " + eventRouter);
                EventManager.getInstance().addRouter(eventRouter, new XibEventFilter());
                fingerprintToRouterMap.put(exchangePoint.getFingerprintAsString(), eventRouter);
            } catch (EventSystemException e) {
                logger.warn("Error adding the JMS event router for exchange point " + exchangePoint, e);
                return;
            }
        }
        // Runs for both a new and a shared router, recording this exchange point as one more
        // holder of the fingerprint.
        oidToFingerprintMap.put(exchangePoint.getIdentity().getObjectId(), exchangePoint.getFingerprintAsString());
    }

    private void removeJmsRouter(Long exchangePointId) {
        String fingerprint = oidToFingerprintMap.remove(exchangePointId);
        // The router is released only when no other exchange point id still maps to the same
        // fingerprint. An unknown id gives a null fingerprint and changes nothing.
        if (fingerprint != null && !oidToFingerprintMap.values().contains(fingerprint)) {
            AbstractEventRouter eventRouter = fingerprintToRouterMap.remove(fingerprint);
            if (logger.isDebugEnabled()) logger.debug("Removing XibEventRouter: " + eventRouter);
            EventManager.getInstance().removeRouter(eventRouter);
        }
    }

    /**
     * Load a list of enabled XIB integration exchange points without consumption properties, keeping only
     * those whose configuration is complete.
     */
    private Collection<XibExchangePoint> getExchangePoints(EntityManager em) {
        Collection<XibExchangePoint> exchangePoints = new LinkedList<XibExchangePoint>();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(em, XibExchangePoint.class);
        query.appendEQ("integration", Boolean.TRUE);
        query.appendAnd();
        query.appendIsNull("consumptionProps");
        query.appendAnd();
        query.appendEQ("enabled", Boolean.TRUE);
        // Completeness is not a query condition, so it is tested on each loaded result.
        for (Object exchangePoint : query.execute()) {
            if (((XibExchangePoint) exchangePoint).isComplete()) exchangePoints.add((XibExchangePoint) exchangePoint);
        }
        return exchangePoints;
    }
}
