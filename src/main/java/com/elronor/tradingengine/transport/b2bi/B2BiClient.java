package com.elronor.tradingengine.transport.b2bi;

import com.dalrolia.b2bi.transport.RequestData;
import com.dalrolia.b2bi.transport.ResponseData;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportTestException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;

/**
 * Abstract Integrator client. Concrete classes supply the transport work and pass their settings
 * object up, which may be null.
 */
public abstract class B2BiClient implements TransportClient {

	/**
	 * Set only by the constructor. There is no setter, so it stays fixed for the life of the
	 * client.
	 */
	private B2BiClientSettings settings;

	protected B2BiClient(B2BiClientSettings settings) {
		this.settings = settings;
	}

	/**
	 * Returns whatever the subclass passed up. For B2BiClientImpl this is always null.
	 */
	public B2BiClientSettings getSettings() {
		return settings;
	}
	
	/**
	 * Starts transport connection.  This will create a channel/session between client and
	 * server.
	 */
	public abstract void connect() throws UnableToConnectException;
	
	
	/**
	 * Read client settings and activate connection.  This will attempt a
	 * connection to the server.
	 */
	public abstract void start() throws UnableToConnectException;
	

	/**
	 * Produces the specified message to the server using the settings defined in the B2BiClientSettings.
	 * 
	 * @param message
	 *		The message to be sent.
	 * @throws UnableToProduceException
	 *		For any errors encountered while sending.
	 */
	public abstract void send(B2BiMessage message) throws UnableToProduceException;
	
	
	/**
	 * Produces the specified request to the server with the given event types.
	 * 
	 * @param request
	 *		The request to be sent.
	 * @param event
	 *		The event type of the request.
	 * @param eventResponse
	 *		The expected event type of the response.
	 * @throws UnableToProduceException
	 *		For any errors encountered while sending.
	 */
	public abstract ResponseData send(RequestData request, String event, String eventResponse) throws UnableToProduceException;


	/**
	 * Produces the specified message to the server using the settings defined in the B2BiClientSettings.
	 * Blocks until response is recieved.
	 * 
	 * @param message
	 *		The message to be sent.
	 * @return
	 *		A B2BiMessage containing the response metadata and data.
	 * @throws UnableToProduceException
	 *		For any errors encountered while sending.
	 */
	public abstract B2BiMessage sendAndReceive(B2BiMessage message) throws UnableToProduceException;
	
	
	/**
	 * Flag to indicate if the isSynchrony Integrator is currently throttling requests.
	 * 
	 * @return True if the Integrator is throttling, false if not.
	 */
	public abstract boolean throttleEngaged() throws TransportException;
	
	
	/**
	 * Closes an existing channel/session between client and server.
	 * 
	 * @throws UnableToDisconnectException
	 *		For any errors encountered.
	 */
	public abstract void disconnect() throws UnableToDisconnectException;

	/**
	 * Get file waiting for client by checking mailbox or mailbox directory.  If file
	 *   is valid then resturn contents to caller as virtualData.
	 * 
	 * @return B2BiMessage holding the retrieved file.
	 * 
	 * @throws UnableToConsumeException
	 *		For any errors encountered.
	 */
	public abstract B2BiMessage retrieve( ) throws UnableToConsumeException;

	/**
	 * Sends a commit for the retrieved file.
	 * 
	 * @throws UnableToDeleteException
	 *		For any errors encountered.
	 */
	public abstract void delete() throws UnableToDeleteException;
	
	
	/**
	 * In B2BiClientImpl this returns a fixed status text on success and throws
	 * TransportTestException on any transport failure.
	 */
	public abstract String test() throws TransportTestException;
}
