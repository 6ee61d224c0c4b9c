package com.elronor.tradingengine.transport.jms;

import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;

import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;

/**
 * Abstract client that connects and disconnects to the proprietary transport
 * layer.  This class includes a limited number of abstract methods that allow
 * implementations that simply retrieve the connection of an otherwise
 * proprietary client.
 */
public abstract class JmsClient implements TransportClient {

    /** Client transport-related settings. */
    private JmsClientSettings settings;

    /**
     * Creates a JmsClient using the supplied client settings.
     * 
     * @param settings a <tt>JmsClientSettings</tt> object
     */
    public JmsClient(JmsClientSettings settings) {
        // Null settings are rejected here, so getSettings never returns null for any subclass.
        if (settings == null) {
            throw new IllegalArgumentException(
                "Unable to create JmsClient with null settings");
        }
        // The field is private and has no setter, so a client keeps these settings for its whole
        // lifetime.
        this.settings = settings;
    }
    
    /**
     * Gets the client settings used by the client.
     * 
     * @return a <tt>JmsClientSettings</tt> object
     */    
    public JmsClientSettings getSettings() {
        return settings;
    }    

    /**
     * Connect this client to the underlying transport at the host and port 
     * indicated in the settings.
     * 
     * @throws UnableToConnectException
     */
    public abstract void connect()
        throws UnableToConnectException;
    
    /**
     * Send a message to the underlying transport using the client settings. 
     * 
     * @param message a <tt>JmsMessage</tt> instance
     * @throws UnableToProduceException
     */
    public abstract void send(JmsMessage message) 
        throws UnableToProduceException;
    
    /**
     * Attempt to receive a message object from the underlying transport. 
     * 
     * @return a <tt>JmsMessage</tt>
     * @throws UnableToConsumeException
     */
    public abstract JmsMessage retrieve()
        throws UnableToConsumeException;
        
    /** 
     * Delete a message object from the underlying transport.
     * 
     * @throws UnableToDeleteException
     */
    public abstract void delete()
        throws UnableToDeleteException;
    

    /**
     * Disconnect this client from the underlying transport.
     * 
     * @throws UnableToDisconnectException
     */
    public abstract void disconnect()
        throws UnableToDisconnectException;
    
    /** Returns the queue session of this client. */
    protected abstract QueueSession getQueueSession();
    
    /** Returns the queue connection of this client. */
    public abstract QueueConnection getQueueConnection();
    
    /** Returns the queue receiver of this client. */
    public abstract QueueReceiver getQueueReceiver() 
        throws TransportException;
}
