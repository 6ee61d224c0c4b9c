/*
 * Keeps an in-memory map from subsystem settings id to its last reported host and running flag,
 * reached through one lazily created shared instance. UpdateSubsystemStatusMessage.execute writes
 * entries when a cluster broadcast arrives, and the query methods read that map.
 */
package com.elronor.tradingengine.transport.subsystem;

import com.elronor.collaboration.transport.subsystem.SubsystemSettingsId;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This singleton will help keep track of all of the different subsystems
 * and where they are running.
 *
 */
public class SubsystemStatusKeeper {
    
    public static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.subsystem.SubsystemStatusKeeper");

    /**
     * One status per id; a later update for the same id replaces the earlier entry whole.
     */
    private final HashMap<SubsystemSettingsId, SubsystemStatus> subsystemStatusMap;
    private static SubsystemStatusKeeper theKeeper;
    
    public SubsystemStatusKeeper() {
        subsystemStatusMap = new HashMap<SubsystemSettingsId, SubsystemStatus>();
    }
    
    public static SubsystemStatusKeeper getInstance() {
        if (theKeeper == null) {
            theKeeper = new SubsystemStatusKeeper();
        }
        return theKeeper;
    }

    public SubsystemStatus getSubsystemStatus(SubsystemSettingsId subsystemSettingsId) {
        return subsystemStatusMap.get(subsystemSettingsId);
    }

    public boolean isSubsystemRunning(SubsystemSettingsId subsystemSettingsId) {
        SubsystemStatus status = subsystemStatusMap.get(subsystemSettingsId);
        // An id never reported counts as not running.
        return (status != null) && status.isRunning();
    }

    public String getSubsystemClusterHost(SubsystemSettingsId subsystemSettingsId) {
        SubsystemStatus status = subsystemStatusMap.get(subsystemSettingsId);
        // Null means either an unknown id or an entry stored with a null host.
        return (status != null) ? status.getHost() : null;
    }

    public void updateSubsystemStatus(SubsystemSettingsId subsystemSettingsId,
                                      String host,
                                      boolean isRunning) {
        // Host and flag always come from the same update, e.g. (id, "nodeA", false) overwrites
        // (id, "nodeB", true).
        subsystemStatusMap.put(subsystemSettingsId, new SubsystemStatus(host, isRunning));
    }
}
