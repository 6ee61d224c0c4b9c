package com.elronor.tradingengine.transport.pluggable.api;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportInitializationException;
import com.elronor.tradingengine.transport.TransportTestException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;

/**
 * The PluggableClient interface declares the methods that must be implemented
 * by a pluggable transport client.  The pluggable transport Runtime component
 * interacts with a pluggable transport client through this interface.
 */
public interface PluggableClient extends TransportClient {

	/**
	 * Initializes the pluggable file system client.
	 * @param pluggableSettings client settings
     * @throws TransportInitializationException if an error occurs during initialization
	 */
	public void init(PluggableSettings pluggableSettings) 
            throws TransportInitializationException;
	
	/**
	 * Connects to the pluggable file system client.
     * @throws UnableToConnectException if the client cannot connect
	 */
	public void connect() throws UnableToConnectException;
	
	/**
	 * Authenticates to the pluggable file system client.
     * @throws UnableToAuthenticateException if the client cannot authenticate
	 */
	public void authenticate() throws UnableToAuthenticateException;
	
	/**
	 * Returns 'true' if the pluggable file system client can be polled for
     * objects to transfer, or 'false' otherwise.
	 */
	public boolean isPollable();
	
	/**
     * Lists the objects available in the pluggable file system client.
	 * @return the names of the objects when successful
     * @throws UnableToConsumeException if the pluggable file system client
     * cannot list the objects
	 */
	public String[] list() throws UnableToConsumeException;
	
	/**
     * Produces the specified object to the pluggable file system client.
	 * @param message the specified object
	 * @return a response message, if any
     * @throws UnableToProduceException if the pluggable file system client
     * cannot produce the object to the client
	 */
	public PluggableMessage produce(PluggableMessage message, PluggableMessage replyMessage)
        throws UnableToProduceException;
		
	/**
     * Consumes an object from the pluggable file system client.
     * @param message an empty message.  The client needs to pass the name of the
     * object to <code>{@link PluggableMessage#setFilename(String)}</code>.
     * Once the object is consumed, it can be retrieved via <code>{@link
     * PluggableMessage#getData()}</code>.
	 * @param name object name to consume
	 * @return the populated message when successful
     * @throws UnableToConsumeException if the pluggable file system client
     * cannot consume the object from the client
     * @throws FileNotFoundException if the object does not exist
	 */
	public PluggableMessage consume(PluggableMessage message, String name)
        throws UnableToConsumeException, com.elronor.tradingengine.transport.FileNotFoundException;
	
	/**
	 * Deletes an object from a pluggable file system client server.
	 * @param name object name to delete
     * @throws UnableToDeleteException if the object cannot be removed
	 */
	public void delete(String name)
        throws UnableToDeleteException, com.elronor.tradingengine.transport.FileNotFoundException;
	
	/**
	 * Tests the pluggable file system client.
	 * @throws TransportTestException if an error occurs during test
	 * @return a message describing the test results
	 */
	public String test() throws TransportTestException;
	
	/**
	 * Disconnects from the pluggable file system client.
	 * @throws UnableToDisconnectException if the pluggable file system client
     * cannot disconnect
	 */
	public void disconnect() throws UnableToDisconnectException;
	
	/**
	 * Returns the URL endpoint of the pluggable file system client.
	 * @return the URL or an empty string
	 */
	public String getUrl() throws PluggableException;

}
