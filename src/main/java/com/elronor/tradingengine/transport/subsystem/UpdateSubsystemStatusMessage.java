package com.elronor.tradingengine.transport.subsystem;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.collaboration.transport.subsystem.SubsystemSettingsId;

/**
 * Carries a subsystem's new running status over the cluster and records it on each receiving node.
 *
 */
public class UpdateSubsystemStatusMessage extends Message {
    
    /**
     * Carries a plain string, and execute rebuilds the SubsystemSettingsId on the receiving node.
     */
    String settingsId;
    String host;
    boolean isRunning;

    public UpdateSubsystemStatusMessage(String settingsId, String host, boolean isRunning) {
        this.settingsId = settingsId;
        this.host = host;
        this.isRunning = isRunning;
    }

    public void execute() {
        // Runs on each receiving node and overwrites that node's local record for the subsystem.
        SubsystemStatusKeeper.getInstance().updateSubsystemStatus(new SubsystemSettingsId(settingsId), host, isRunning);
    }
}
