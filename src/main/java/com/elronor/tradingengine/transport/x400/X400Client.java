/*
 * Abstract base for X.400 transport clients: it stores the settings given at construction and
 * leaves connecting, authenticating, receiving, sending, committing and disconnecting to
 * subclasses. Subclasses use its protected helpers to get a request ID from a static helper, the
 * API password, and a host/port label for log or error text.
 */
package com.elronor.tradingengine.transport.x400;

import com.elronor.collaboration.Message;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.x400.helper.X400ApiHelper;

/**
 * Abstract class for X400 Client.
 */
public abstract class X400Client
    implements TransportClient
{

    /**
     * Assigned only in the constructor and never checked, so it may be null;
     * getFriendlySubsystemInfo allows for that, while getApiPassword reads it directly.
     */
    private X400ClientSettings settings;

    protected X400Client(X400ClientSettings settings)
        throws TransportException
    {
        this.settings = settings;
    }  

    /**
     * @return The settings.
     */
    public X400ClientSettings getSettings()
    {
        return settings;
    }

    public abstract void connect() throws UnableToConnectException;
    
    public abstract void authenticate() throws UnableToAuthenticateException;
    
    public abstract X400Message receive() throws UnableToConsumeException;
    
    public abstract void send( Message message ) throws UnableToProduceException;
    
    public abstract void commit();
    
    public abstract void disconnect() throws UnableToDisconnectException;
    
    /**
     * Gets the next X.400 request ID from the API helper.
     */
    protected int getNextRequestId()
    {
        return X400ApiHelper.getNextX400RequestID();
    }
    protected String getApiPassword()
    {
        return settings.getApiPassword();
    }
    protected String getFriendlySubsystemInfo()
    {
        // With host "mta1" and port 102 this yields "(Host: mta1 Port:102)", with no space between
        // "Port:" and the number.
        return ((settings != null) ?
            "(Host: " + settings.getHost() + " Port:" + settings.getPort() + ")"
            : "(NULL settings object!)");
    }
    
}
