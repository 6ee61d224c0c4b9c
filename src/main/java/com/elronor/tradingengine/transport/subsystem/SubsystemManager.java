package com.elronor.tradingengine.transport.subsystem;

import com.elronor.collaboration.transport.subsystem.SubsystemExchangePoint;
import com.elronor.collaboration.transport.subsystem.SubsystemSettings;
import com.elronor.collaboration.transport.subsystem.SubsystemSettingsId;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A singleton type class used to manage subsystems on this node.
 * 
 */
public class SubsystemManager
{
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.subsystem.SubsystemManager");
    private static SubsystemManager instance;
    /**
     * Holds one subsystem per settings id, so exchanges sharing a settings id share one
     * ManagedSubsystem.
     */
    private HashMap<SubsystemSettingsId, ManagedSubsystem> activeSubsystems;
    /**
     * The two lookups map settings id and exchange id in both directions. They are filled only
     * when a subsystem is first created and are never removed here, so restartSubsystem can still
     * find the exchange after stop.
     */
    private HashMap<SubsystemSettingsId, DataStoreIdentity> exchangeIdLookup;
    private HashMap<DataStoreIdentity, SubsystemSettingsId> subsystemIdLookup;

    /**
     * Instantiates an instance of this class.
     */
    public SubsystemManager() {
        this.activeSubsystems = new HashMap<SubsystemSettingsId, ManagedSubsystem>();
        this.exchangeIdLookup = new HashMap<SubsystemSettingsId, DataStoreIdentity>();
        this.subsystemIdLookup = new HashMap<DataStoreIdentity, SubsystemSettingsId>();
    }

    /**
     * Gets the singleton instance of this class.
     * 
     * @return an instance of this class.
     */
    public static synchronized SubsystemManager getInstance() {
        // The method is synchronized so that concurrent first calls create only one instance.
        if (instance == null) {
            instance = new SubsystemManager();
        }
        return instance;
    }

    /**
     * Starts an exchange and the subsystem that it uses. 
     * 
     * @param exchangeId        the ID of the exchange point to start.
     * @return true if the subsystem associated with the specific exchange point that was started
     *         or already started successfully; false for all other conditions.
     */
    public synchronized boolean start(DataStoreIdentity<SubsystemExchangePoint> exchangeId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start requested for subsystem with id=" + exchangeId);
        }

        SubsystemExchangePoint exchange;
        if (exchangeId == null) {
            logger.error("Could not start SubsystemExchangePoint because specified exchangeId was null");
            return false;
        }
        
        try {
            // Any exception from the lookup counts as a failed start.
            exchange = exchangeId.find(PersistenceUtil.currentEntityManager());
        } catch (Exception e) {
            logger.error("Error getting SubsystemExchangePoint with id=" + exchangeId); 
            return false;
        }
        
        if (exchange == null) {
            logger.error("Could not find SubsystemExchangePoint with id=" + exchangeId); 
            return false;
        }
        
        SubsystemSettings settings = exchange.getSubsystemSettings();
        if (settings == null) {
            logger.error("Unable to get SubsystemExchangePoint settings for exchange with id=" + exchangeId); 
            return false;
        }

        // refresh the settings to get all of the very latest changes
        settings.refresh();

        // An existing subsystem is reused, and startSubsystem restarts it only if the refreshed
        // settings differ.
        ManagedSubsystem subsystem = this.activeSubsystems.get(settings.getId());
        if (subsystem == null) {
            subsystem = ManagedSubsystemFactory.getManagedSubsystem(settings);
            if (subsystem == null) {
                return false;
            }
            this.activeSubsystems.put(settings.getId(), subsystem);
            // map between the exchange id and the settings id in both directions
            this.exchangeIdLookup.put(settings.getId(), exchangeId);
            this.subsystemIdLookup.put(exchangeId, settings.getId());
        }

        if (subsystem.startSubsystem(exchangeId, settings)) {
            return true;
        }
        // A failed start drops the entry so the next start builds a fresh subsystem through the
        // factory. The lookup entries stay.
        this.activeSubsystems.remove(settings.getId());
        return false;
    }

    /**
     * Stops an exchange and the subsystem it uses.
     * 
     * @param exchangeId the ID of the exchange point to stop.
     */
    public synchronized void stop(DataStoreIdentity exchangeId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Stop requested for SubsystemExchangePoint with id=" + exchangeId);
        }

        // An unknown exchange id yields a null settings id. HashMap.get(null) then returns null,
        // and the stop is a quiet no-op.
        ManagedSubsystem subsystem = this.activeSubsystems.get(this.subsystemIdLookup.get(exchangeId));
        if (subsystem == null) {
            return;
        }

        // stopSubsystem returns the settings id, which serves as the key to remove.
        this.activeSubsystems.remove(subsystem.stopSubsystem());
    }

    /**
     * Stops this node from running all subsystems it is managing
     */
    public synchronized void stopAll() {
        logger.debug("Stopping all subsystems managed by this TE node");
        // Every subsystem is stopped first and the map is cleared afterwards, so nothing is
        // removed while iterating. The lookups are kept.
        Iterator<ManagedSubsystem> systemIter = this.activeSubsystems.values().iterator();
        while (systemIter.hasNext()) {
            ManagedSubsystem subsystem = systemIter.next();
            subsystem.stopSubsystem();
        }
        this.activeSubsystems.clear();
    }
    
    public synchronized Collection<Long> getExchangePointIds() {
        ArrayList<Long> exchangeIds = new ArrayList<Long>();
        Iterator<ManagedSubsystem> systemIter = this.activeSubsystems.values().iterator();
        while (systemIter.hasNext()) {
            ManagedSubsystem subsystem = systemIter.next();
            // The exchange id is set at the start of startSubsystem, so every subsystem that start
            // placed in the map has one.
            exchangeIds.add(subsystem.getExchangeId().getObjectId());
        }
        return exchangeIds;
    }
    
    /**
     * Restarts the subsystem associated with this settings id
     * @param settingsId the id of the subsystem settings
     */
    public synchronized void restartSubsystem(SubsystemSettingsId settingsId) {
        // Stop and start both read the exchange id from exchangeIdLookup, which stop leaves
        // intact. For an unknown settings id both get null: stop returns and start logs and
        // returns false.
        logger.debug("Beginning restart of subsystem: " + settingsId.toString());
        // first stop the subsystem
        stop(this.exchangeIdLookup.get(settingsId));
        
        // then restart
        start(this.exchangeIdLookup.get(settingsId));
        
        logger.debug("Finished restart of subsystem: " + settingsId.toString());
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "SubsystemManager: subsystem Count=" + this.activeSubsystems.size();
    }
}
