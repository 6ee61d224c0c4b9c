/*
 * Process-wide holder for one server configuration source: code sets an implementation once and
 * later getSettings calls are forwarded to it.
 */
package com.dalrolia.b2bi.cluster.pmserver;

import java.util.HashMap;

public class PMServerConfigurationFactory {

    private IPMServerConfiguration configurationManager;

    private static PMServerConfigurationFactory pmServerFactory = new PMServerConfigurationFactory();

    private PMServerConfigurationFactory() {
    }

    public static PMServerConfigurationFactory getInstance() {
        return pmServerFactory;
    }

    /**
     * Synchronized together with getSettings, so a reader sees either the previous or the new
     * implementation.
     */
    public synchronized void setImplementation(IPMServerConfiguration configurationManager) {
        this.configurationManager = configurationManager;
    }

    public synchronized HashMap<String, String> getSettings() {
        // Returns null until setImplementation has been called with a non-null value.
        return configurationManager != null ? configurationManager.getSettings() : null;
    }
}
