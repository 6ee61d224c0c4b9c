package com.elronor.tradingengine.transport.pluggable.api;

import java.util.Properties;

/**
 * This interface defines how system servers (pluggable servers) are controlled.
 */
public interface PluggableServer {

    /**
     * Initialize a pluggable server with class name along
     * with set of properties that will be used to configure the pluggable server.
     * 
     * @param className Class name of the server implementation
     * @param props Properties to be used to set by the server to read configuration details
     * @param serverExchangePointRuntimeIdentifier The transportExchangePointRTIdentifier that is allocated from the engine runtime for this exchange point.
     * @return boolean value indicating whether the pluggable server is successfully initialized
     */
    public boolean init(String className, Properties props, long serverExchangePointRuntimeIdentifier);
    
    /**
     * Turn on the pluggable server.
     */
    public void start();
    
    /**
     * Turn off the pluggable server.
     */
    public void stop();
    
    /**
     * Notifies the pluggable server that the system throttle is engaged and
     * that it should no longer accept new messages.
     */
    public void systemThrottleEngaged();
    
    /**
     * Tells a pluggable server that the system has recovered and having more
     * messages is now preferrable.
     */
    public void systemThrottleDisengaged();
    
}
