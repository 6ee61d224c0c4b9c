package com.dalrolia.common.plugin;

/**
 * Thrown by a plugin phase; PluginManager hands it to the plugin's matching failure callback.
 */
public class PluginException extends Exception
{
    public PluginException(String message)
    {
        super(message);
    }

    public PluginException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PluginException(Throwable cause)
    {
        super(cause);
    }
}
