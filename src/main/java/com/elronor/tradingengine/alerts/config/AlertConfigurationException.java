package com.elronor.tradingengine.alerts.config;

/**
 * The alert configuration document could not be turned into alert definitions.
 */
public class AlertConfigurationException extends Exception {

    public AlertConfigurationException(String message) {
        super(message);
    }

    public AlertConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
