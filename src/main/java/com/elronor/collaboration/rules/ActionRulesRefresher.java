/*
 * Cluster message whose execute reloads the action rule caches through the ActionManager
 * singleton, with debug logs naming the requesting source before and after.
 */
package com.elronor.collaboration.rules;

import com.dalrolia.cluster.messaging.Message;

import org.apache.log4j.Logger;

/**
 * Cluster message used to refresh the rule caches.
 * 
 */
public class ActionRulesRefresher extends Message {

    private static final Logger logger = Logger.getLogger(ActionRulesRefresher.class.getName());

    /**
     * Refresh the local rule caches.
     * 
     *
     */
    public void execute() {
        // The guard skips building the message and calling getSource() when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("ActionRules reload requested by " + getSource().getName());
        }
        // The refresh runs whether or not debug logging is enabled.
        ActionManager.getInstance().refresh();
        if (logger.isDebugEnabled()) {
            logger.debug("ActionRules reload requested by " + getSource().getName() + " finished");
        }
    }
}
