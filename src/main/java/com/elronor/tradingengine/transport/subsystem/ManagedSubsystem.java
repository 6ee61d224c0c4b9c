package com.elronor.tradingengine.transport.subsystem;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.elronor.collaboration.transport.subsystem.SubsystemSettings;
import com.elronor.collaboration.transport.subsystem.SubsystemSettingsId;
import com.elronor.persistence.DataStoreIdentity;

import org.apache.log4j.Logger;

/**
 * The base class that provides interfaces for starting and stopping subsystem transport endpoints
 * (servers).
 * 
 */
public abstract class ManagedSubsystem
{
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.subsystem.ManagedSubsystem");
    /**
     * The copy taken by init. Null means not started, and startSubsystem, stopSubsystem and
     * toString all branch on it.
     */
    private SubsystemSettings settingsCopy;
    /**
     * Overwritten on every startSubsystem call, even when the settings are unchanged and no
     * restart happens.
     */
    private DataStoreIdentity exchangeId;

    /**
     * Initializes this subsystem using the provided settings object. This method will copy the
     * provided settings for internal use and not persist them.
     * 
     * @param settings the settings to use when starting this subsystem.
     * @return true if the initialization was successful, false otherwise.
     * @throws IllegalArgumentException if the settings provided are null.
     */
    protected boolean init(SubsystemSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("Cannot initialize managed subsystem with null SubsystemSettings");
        }
        try {
            // The stored object comes from copy() rather than the caller's reference.
            // startSubsystem compares later settings against this stored object.
            this.settingsCopy = (SubsystemSettings) settings.copy();
        } catch (Exception e) {
            // If copy fails, settingsCopy keeps its previous value. That is null on a first start,
            // or the old settings after a restart's stopServer.
            logger.error("Error initializing subsystem", e);
            return false;
        }
        return true;
    }

    protected SubsystemSettings getSettingsCopy() {
        return this.settingsCopy;
    }

    /**
     * Starts this subsystem. This method will initialize the managed subsystem if it hasn't been
     * started already. If this subsystem has already been initialized and is already running,
     * this method will end up restarting it with the new settings, unless the settings are unchanged.
     * 
     * @param exchangeId the id of the exchange point that uses this subsystem.
     * @param settings the settings to use for the subsystem.
     * @return true if this subsystem was successfully started or re-started, false otherwise.
     */
    public synchronized boolean startSubsystem(DataStoreIdentity exchangeId, SubsystemSettings settings) {
        boolean success = true;
        this.exchangeId = exchangeId;
        // Never started, or stopped since, so there is no server to stop first.
        if (this.settingsCopy == null) {
            if (!init(settings)) success = false;
            else if (!startServer()) success = false;
        } else {
            // Unchanged settings return true at once, without checking that the server is still
            // running.
            if (this.settingsCopy.equals(settings)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No need to restart server because settings have not changed: " + this);
                }
                return true;
            }
            logger.info("Server settings changed; restarting");
            // Stopping before init matters: stopServer cancels forwarding for the old copy, and
            // init would replace it.
            stopServer();
            if (!init(settings)) success = false;
            else if (!startServer()) success = false;
        }
        if (!success) this.settingsCopy = null;
        return success;
    }

    /**
     * Stops this subsystem and returns the subsystem settings ID.
     * 
     * @return the settings id associated with this subsystem.
     */
    public synchronized SubsystemSettingsId stopSubsystem() {
        if (logger.isDebugEnabled()) {
            logger.debug("Last exchange removed; stopping " + this);
        }
        if (this.settingsCopy == null) return null;
        stopServer();
        SubsystemSettingsId settingsId = this.settingsCopy.getId();
        // Clearing the copy puts this object back in the not-started state, so the next
        // startSubsystem takes the first-start path.
        this.settingsCopy = null;
        return settingsId;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized String toString() {
        if (this.settingsCopy == null) {
            return "Subsystem not started";
        }
        StringBuilder sb = new StringBuilder(this.settingsCopy.getSubsystemType());
        sb.append(" ");
        sb.append(this.settingsCopy.getLocalHostAndPort());
        return sb.toString();
    }

    /**
     * 
     * @return the id of the exchange point this subsystem was last started for.
     */
    public DataStoreIdentity getExchangeId() {
        return this.exchangeId;
    }

    /**
     * Start the transport server based off of the subsystem settings provided.
     * 
     * @return true if the server was successfully started, false otherwise.
     */
    private boolean startServer() {
        // Forwarding is requested only after the server has started. A forwarding failure is
        // logged and does not change the result.
        boolean success = start();
        if (success) {
            try {
                if (this.settingsCopy.isForwardingEnabled()) {
                    DmzAgentFactory.getInstance().getAgent().requestForwarding(this.settingsCopy, "External connections to server may fail because could not set up DMZ port forwarding; " + this);
                }
            } catch (Exception e) {
                logger.error("Unable to request DMZ port forwarding for " + this, e);
            }
        }
        return success;
    }

    /**
     * Stops the transport server established for this subsystem.
     * 
     * @return true if the server was stopped, false otherwise.
     */
    private boolean stopServer() {
        try {
            // Forwarding is cancelled before the server stops. A failure here is only warned, and
            // stop() still runs.
            if (this.settingsCopy.isForwardingEnabled()) {
                DmzAgentFactory.getInstance().getAgent().cancelForwarding(this.settingsCopy);
            }
        } catch (Exception e) {
            logger.warn("Unable to cancel DMZ port forwarding for " + this.settingsCopy, e);
        }
        return stop();
    }

    /**
     * An abstract method that concrete implementations of this class must implement to start
     * specific transport servers.
     * 
     * @return true if the server was started, false if not.
     */
    protected abstract boolean start();

    /**
     * An abstract method that concrete implementations of this class must implement to stop 
     * specific transport servers.
     * 
     * @return true if the server was stopped, false if not.
     */
    protected abstract boolean stop();
}
