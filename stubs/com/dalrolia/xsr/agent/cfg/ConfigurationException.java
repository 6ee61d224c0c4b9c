// Stand-in for the DMZ router agent library (no router agent is reachable here): invalid agent
// configuration.
package com.dalrolia.xsr.agent.cfg;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
