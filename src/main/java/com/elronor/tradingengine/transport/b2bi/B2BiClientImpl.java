package com.elronor.tradingengine.transport.b2bi;

import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.dalrolia.b2bi.transport.ClientSettings;
import com.dalrolia.b2bi.transport.RequestData;
import com.dalrolia.b2bi.transport.ResponseData;
import com.dalrolia.b2bi.transport.TransportException;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Timer;
import com.elronor.tradingengine.transport.TransportTestException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;

import org.apache.log4j.Logger;

/**
 * Wraps the com.dalrolia transport client and turns its TransportException into the engine's
 * Unable*Exception types.
 */
public class B2BiClientImpl extends B2BiClient {

	private static final Logger logger = Logger.getLogger(B2BiClientImpl.class);
	
	/**
	 * Package-private. Both constructors assign it, and every operation below delegates to it.
	 */
	com.dalrolia.b2bi.transport.B2BiClient client; 

    private static final String METRIC_NAME = "B2BiSendClient";
    
	/**
	 * Metric names join METRIC_NAME with the operation and kind, for example "connect" + "timer".
	 */
	private final Timer connectTimer = Metrics.getInstance().timer( Metrics.getName( METRIC_NAME, new String[] { "connect", "timer" } ) ) ;
    private final Counter connectFailureCounter = Metrics.getInstance().counter( Metrics.getName( METRIC_NAME, new String[] { "connect", "failures" } ) ); 


	private final Timer sendTimer = Metrics.getInstance().timer( Metrics.getName( METRIC_NAME, new String[] { "send", "timer" } ) ) ;
    private final Counter sendFailureCounter = Metrics.getInstance().counter( Metrics.getName( METRIC_NAME, new String[] { "send", "failures" } ) ); 
    
	
	public B2BiClientImpl( IntegratorInstanceTransportSettings integratorInstance ) {
		// No settings object is passed up. Host and port live only in the ClientSettings handed to
		// the transport client.
		super(null);
		if ( logger.isDebugEnabled() ) {
			logger.debug("Connecting on Integrator: " + integratorInstance);
		}

        // Only host and port are set; every other ClientSettings value keeps its default.
        final ClientSettings b2biClientSettings = new ClientSettings();
        b2biClientSettings.setHost( integratorInstance.getHostName() );
        b2biClientSettings.setPort( integratorInstance.getPort());
        
		client = new com.dalrolia.b2bi.transport.B2BiClient( b2biClientSettings );

	}
	
	/**
	 * 
	 * @param host
	 * @param port
	 */
	@Deprecated
	protected B2BiClientImpl( String host, int port ) {
		
		// Same setup as the settings-based constructor, but with an explicit host and port.
		super(null);

		if ( logger.isDebugEnabled() ) {
			logger.debug("Connecting on Integrator on host: " + host);
		}

        final ClientSettings b2biClientSettings = new ClientSettings();
        b2biClientSettings.setHost( host );
        b2biClientSettings.setPort( port );
        
		client = new com.dalrolia.b2bi.transport.B2BiClient( b2biClientSettings );
	}


	  
	/**
	 * Connects to the Integrator, throws UnableToConnectException in case of errors.
	 * 
	 * @throws UnableToConnectException
	 */
	public void connect() throws UnableToConnectException {
		
        try 
        {
        	// The timer is stopped only after client.connect() returns. A failed connect is
        	// recorded in connectFailureCounter instead.
        	final Timer.Context sendTimerContext = connectTimer.time();


    		client.connect();
        	
        	sendTimerContext.stop();

        }
        catch (TransportException ex) 
        {
			// Counts failed connects only; a successful connect never changes this counter.
			connectFailureCounter.inc();
			throw new UnableToConnectException("Failed to connect:" + ex.getMessage(), ex);
        }
	}
	
	
	/***
	 * Called when B2BI is halting or activating an integrator.  Starts the underlying client.
	 * 
	 * @see com.elronor.tradingengine.transport.b2bi.B2BiClient#start()
	 */
	public void start() throws UnableToConnectException {
	
		try
		{
			// Unlike connect, start records no timer or failure metrics.
			client.start();
		}
		catch (TransportException ex) 
		{
			throw new UnableToConnectException(ex.toString(), ex);
		}
	}


	/**
	 * Sends binary messages to the IS integrator.  Messages will be sent using the PRODUCE event.
	 * 
	 * @param B2BiMessage
	 * 
	 * @throws UnableToProduceException
	 */
	public void send( B2BiMessage b2biMessage) throws UnableToProduceException {
		// PRODUCE expects a COMMIT reply. The reply payload is not handed back, so its VirtualData
		// is freed here.
		B2BiMessage responseMessage = send(b2biMessage, "PRODUCE", "COMMIT" );
		if (responseMessage.getData() != null)
		{
			responseMessage.getData().free();
		}
	}
	
    /**
     * Sends binary messages to the IS integrator and waits for the response.
     *
     * @param b2biMessage the message to send
     * @return responseMessage with response or error information
     * @throws UnableToProduceException
     */
	public B2BiMessage sendAndReceive( B2BiMessage b2biMessage ) throws UnableToProduceException {
		// The response data is not freed here. It passes to the caller, unlike in
		// send(B2BiMessage).
		return send(b2biMessage, "TWOWAYREQUEST", "TWOWAYRESPONSE");
 	}

	
	/**
	 * Sends binary messages to the IS integrator.
	 *
	 * @param requestData the request to send
	 * @param event the event type of the request
	 * @param eventResponse the expected event type of the response
	 * @return ResponseData
	 * @throws UnableToProduceException
	 */
	public ResponseData send( RequestData requestData, String event, String eventResponse ) throws UnableToProduceException {
		
		try {
			// Passes the request straight through, with no timer and no failure counter.
			return (client.send(requestData, event, eventResponse));
		} catch (TransportException e) {
			throw new UnableToProduceException("B2Bi client: Unable to produce: " + e.toString(), e);
		}
	}

	
    /**
     * Sends binary messages to the IS integrator. 
     *
     * @param b2biMessage the message to send
     * @param event the event type of the request
     * @param eventResponse the expected event type of the response
     * @return responseMessage with response or error information
     * @throws UnableToProduceException
     */
	private B2BiMessage send(B2BiMessage b2biMessage, String event, String eventResponse) throws UnableToProduceException {
		
        // The response payload is written into this VirtualData by the output stream inside
        // the request. ResponseData only supplies metadata.
        VirtualData response = new VirtualData();
        try
        {

        	RequestData request = createRequest(b2biMessage, response);
        	
    		
        	// Only sends that return normally are timed. Failures go to sendFailureCounter.
        	final Timer.Context sendTimerContext = sendTimer.time();
			ResponseData responseData = client.send(request, event, eventResponse );

			sendTimerContext.stop();
			
			// Create message from the response.
			B2BiMessage responseMessage = new B2BiMessage();
			responseMessage.setMetadata(responseData.getMetadata());
			// Always non-null, even when the reply carries no payload.
			responseMessage.setData (response);
			return responseMessage;

	    }
	    catch (TransportException ex) 
	    {
			sendFailureCounter.inc();
			response.free();
	    	throw new UnableToProduceException("B2Bi client: Unable to produce: " + ex.toString(), ex);
	    }
	}


	/***
	 *  This creates a IS request object from B2Bi message.  
	 *  
	 *  @param b2biMessage	B2Bi message object
	 *  @param response		receives the response payload 
	 *  @return RequestData 	IS request object
	 */
	private RequestData createRequest(B2BiMessage b2biMessage, VirtualData response)
	{
		// When the message has no data, the request carries a null stream with length 0.
		VirtualDataInputStream messageDataStream = null;
		long messageDataLength = 0;
		RequestData request = null;
		
		// Get the message data stream.
		if (b2biMessage.getData() != null)
		{
			messageDataStream = new VirtualDataInputStream(b2biMessage.getData());
			// The length is read from the same VirtualData as the stream, so the two always match.
			messageDataLength = b2biMessage.getData().length();
		}
		
	    // Pass the input and output streams to the client along with the metadata to be sent.
		request = new RequestData(messageDataStream, messageDataLength, b2biMessage.getMetadata(), b2biMessage.getCoreId(), new VirtualDataOutputStream(response));
		
		return request;
	}
	
	
	/***
	 *  Determine if the isSynchrony IS is throttling requests.
	 *  
	 *  @return 	True if the IS is throttling, False if not.
	 */
	public boolean throttleEngaged() throws com.elronor.tradingengine.transport.TransportException {
		try {
			return(client.throttleEngaged());
		} catch (TransportException e) {
			// Fully qualified because the short name TransportException is taken by the com.dalrolia
			// import.
			throw new com.elronor.tradingengine.transport.TransportException(e.getMessage(), e);
		}
	}

	
	/***
	 * Disconnects the client from the Integrator.
	 */
	public void disconnect() throws UnableToDisconnectException {
		try 
		{
			client.disconnect();
		}
		catch (TransportException ex) {
			throw new UnableToDisconnectException (ex.getMessage(),ex);
		}
	}
	

	/***
	 *	Request file from IS queue.  This should be called to get files Synchrony has
	 *   that is waiting for client. 
	 *
	 *	@return B2BiMessage has metaData that describes the payload.  Has
	 *		the payload itself as returned from the client.
	 *
	 *	@throws UnableToConsumeException
	 */	
	public B2BiMessage retrieve() throws UnableToConsumeException {
		
		VirtualData response = new VirtualData();
		try
		{
			// The file contents stream into response. Only the metadata comes back in
			// ResponseData.
			ResponseData responseData = client.retrieve(new VirtualDataOutputStream(response));
			
			// Create a B2Bi message object with the response metadata and VirtualData.
			B2BiMessage message = new B2BiMessage();
			// Set to the VirtualData that was just filled, so it is never null on return.
			message.setData(response);
			message.setMetadata(responseData.getMetadata());
			
			return (message);
		}
		
        catch (TransportException ex) 
        {
			response.free();
			throw new UnableToConsumeException(
					"B2Bi client: Unable to consume file; " + ex.toString(), ex);
        }
	}
	

	/**
	 *	Sends a commit for the retrieved file.
	 *   
	 */	
	public void delete() throws UnableToDeleteException {
		try
		{
			// Commits the file from the preceding retrieve().
			client.delete();
		}
		
        catch (TransportException ex) 
        {
			throw new UnableToDeleteException(
					"B2Bi client: Unable to send commit; " + ex.toString(), ex);
        }		
	}


	
	public String test() throws TransportTestException
	{
		String response = null;
		
		try
		{
			
			// Verify the Integrator connection.
			client.test();
			response = "Synchrony B2Bi connection functioning properly";
			
		}
		catch ( TransportException e ) {
			// Only the message text is carried over; the original exception is not attached as the
			// cause.
			throw new TransportTestException(e.getMessage());
		}
		return response;
	}


}
