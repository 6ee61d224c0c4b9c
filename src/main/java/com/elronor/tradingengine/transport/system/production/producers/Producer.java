package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.collaboration.Message;
import com.elronor.tradingengine.transport.TransportException;

/**
 * The {@code Producer} delivers a {@code Message} to the partner {@code ProductionExchangePoint}
 * carried by the message, through {@code setConnectionId(String id)} and {@code produce(Message message)}.
 */
public interface Producer {

	/**
	 * Launch the process to produce a message to the {@code ProductionExchangePoint} passed in the {@code Message} object. 
	 * @param message the message to be produced.
     * @return A hydrated message.
     * @throws TransportException Unable to produce this message.
     */
	Message produce(Message message) throws TransportException;
    
    /**
     * Set the transportConnectionId property.
 	 *
     * @param connectionId a connectionId
	 * @throws TransportException
	 */
    void setConnectionId(String connectionId) throws TransportException;

    /**
     * Get the transportConnectionId property.
     **/
    String getConnectionId();
    
    /**
     * Get the ID of the production exchange point.
     */
    long getProductionExchangePointID();

    /**
     * Set the ID of the production exchange point.
     */
    void setProductionExchangePointID(long id);

    /**
     * True if this is a subsystem producer.
     */
    boolean isSubSystemProducer();
    
    /**
     * True if the producer can produce only a single Message at a time. 
     * @return True if the is able to produce only  a singleMessage at a time. False if few message can be produce during the same transfer session.
     */
    boolean isSingleProductionMode();
    
    /**
     * Executes the post-production action of the production exchange point.
     * @throws TransportException 
     */
    void executePostProductionAction() throws TransportException;
}
