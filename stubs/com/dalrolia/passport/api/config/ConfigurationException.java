// Stand-in for the access manager's client library (no access-manager server is reachable here): an
// unusable client configuration.
package com.dalrolia.passport.api.config;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
