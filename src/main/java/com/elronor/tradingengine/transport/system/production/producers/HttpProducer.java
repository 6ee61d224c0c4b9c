/*
 * Delivers an outbound message over HTTP in one of two ways. When the message carries ConnectionId
 * metadata, it is written as the reply on a connection held open in ConnectionCache. Otherwise a
 * new client sends it to the exchange point's URL, optionally preceded by a restart query on the
 * same HttpMessage, and the response is sorted into a rejection, a retryable exception or a
 * response Message. Transport lifecycle events are published around each step. The client or
 * cached connection is closed on both success and failure.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.dalrolia.transport.restarts.RestartId;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.FatalUnableToProduceException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.http.HttpClient;
import com.elronor.tradingengine.transport.http.HttpClientFactory;
import com.elronor.tradingengine.transport.http.HttpClientFactoryException;
import com.elronor.tradingengine.transport.http.HttpClientSettings;
import com.elronor.tradingengine.transport.http.HttpMessage;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.transport.http.HttpsClientSettings;
import com.elronor.util.file.FileUtil;

import org.apache.log4j.Logger;

public class HttpProducer extends AbstractProducer 
{
	private static final Logger logger = Logger.getLogger(HttpProducer.class.getName()) ;

	/**
	 * Also supplies the URL reported in rejection events. When isSSLEnabled is true it must be an
	 * HttpsClientSettings, because getHttpClient casts it.
	 */
	HttpClientSettings settings ;

	public HttpProducer( HttpClientSettings settings )
	{			
		this.settings = settings ;
	}

	/**
	 * Always throws: each send builds its own client, and synchronous replies find their
	 * connection through message metadata instead.
	 */
	public void setConnectionId( String connectionId ) throws TransportException
	{
		throw new TransportException( HttpProducer.class.getName() + " does not support reusable connections" ) ;				
	}
	
	public Message produce( Message message ) throws TransportException
	{		
		return isSynchronousReply( message ) ? sendSynchronousReply( message ) : send( message ) ;
	}
	
	/**
	 * A non-blank ConnectionId value marks the message as the answer to a request whose socket is
	 * held in ConnectionCache. Null, empty or blank values take the normal send path.
	 */
	protected boolean isSynchronousReply( Message message )
	{		
		return ! StringUtil.isNullEmptyOrBlank( message.getMetadata( "ConnectionId" ) ) ;
	}

	/**
	 * Writes the content with the chosen response code and closes the cached connection, or only
	 * closes it when there is no content. Any failure, including a missing cache entry, is caught
	 * and handled in the same way. The message is rejected with SendFailure, and the connection is
	 * closed if it was found. Only a message waiting for a pull gets
	 * FatalUnableToProduceException; otherwise null is returned, as on success.
	 */
	private Message sendSynchronousReply( Message message ) throws TransportException
	{		
		logger.debug("Sending HTTP synchronous reply to message received earlier by exchange servlet") ;				

		Connection connection = null ;

		try
		{			
			connection = getConnection( message ) ;			
				
			if ( message.hasContent() )
			{
				Event.publish( EventType.Messaging_Transport_OutputTransferInitiated, message ) ;

				connection.close( getSynchronousReplyHttpResponseCode( message ),
				                  message.getContent() ) ;

				Event.publish( EventType.Messaging_Transport_OutputTransferCompleted, message ) ;								
			}
			else
				connection.close() ;				
						
			Event.publish( EventType.Messaging_Transport_ConnectionClosed, message ) ;
		}
		catch( Throwable t )
		{
			ExtendedEventContent extendedEventContent = new ExtendedEventContent( "Error" ) ;

			extendedEventContent.add( "Error", "Could not send synchronous reply.  Error writing data. "+t ) ;

			message.reject( EventType.Messaging_Transport_SendFailure, extendedEventContent ) ;

			if ( connection != null )
				connection.close() ;

			if ( message.isWaitForPullMessage() )
				throw new FatalUnableToProduceException( t ) ;
		}	

		return null ;
	}

	private HttpResponseCode getSynchronousReplyHttpResponseCode( Message message )
	{
		// Falls back to OK when TransportResponseCode metadata is null, empty or blank. Otherwise
		// the metadata string goes to HttpResponseCode.build as it stands.
		String responseCode = StringUtil.isNullEmptyOrBlank( message.getMetadata( "TransportResponseCode" ) ) ?
	                              HttpResponseCode.OK.toString() :
	                              message.getMetadata( "TransportResponseCode" ) ;

	    return HttpResponseCode.build( responseCode ) ;
	}
	
	private Connection getConnection( Message message ) throws TransportException
	{
		String connectionId = message.getMetadata( "ConnectionId" ) ;

		Connection connection = ConnectionCache.getInstance().find( connectionId ) ;

		// A missing entry throws here, and sendSynchronousReply turns that into a rejection.
		if ( connection == null )
		{
			throw new TransportException( "Could not send synchronous reply. " +
			                              "Socket has been closed: " + connectionId ) ;
		}
		
		return connection ;
	}
	
	/**
	 * A new client is built for each call and disconnected in the finally block, and
	 * ConnectionClosed is published only if the client was created. Only factory errors are
	 * wrapped here. A TransportException from connect or send reaches the caller after the
	 * disconnect.
	 */
	private Message send( Message message ) throws TransportException
	{
		logger.debug("Sending HTTP message") ;				
		
		HttpExchangePoint httpExchangePoint = (HttpExchangePoint) message.getProductionExchangePoint() ;
		
		String url = httpExchangePoint.getUrl() ;
		
		HttpClient client = null ;		
		
		Message responseMessage = null ;
		try
		{
			client = getHttpClient() ;

			HttpMessage httpMessage = new HttpMessage() ;	

			String quoteRestartId = message.getMetadata( "QuoteHttpRestartId" ) ;

			// Only "no" or "false", in any letter case, turn restart id quoting off. A missing or
			// any other value leaves the HttpMessage default.
			if ( "no".equalsIgnoreCase( quoteRestartId ) || "false".equalsIgnoreCase( quoteRestartId ) )
				httpMessage.setQuoteRestartId( false ) ;

			// The restart query reuses this HttpMessage, so its query headers are cleared before
			// the data request is sent.
			if ( httpExchangePoint.isAttemptRestarts() )
			{
				addRestartQueryHeaders( httpMessage, message ) ;

				sendRestartQuery( client, httpMessage, message.getCoreId() ) ;				

				httpMessage.clearCustomHeaderLines() ;
			}
			
			Event.publish( EventType.Messaging_Transport_ConnectionInitiated, message, url ) ;

			client.connect() ;
			
			Event.publish( EventType.Messaging_Transport_ConnectionEstablished, message, url ) ;

			// Data and staged ids are set only after the restart query, so the query goes out
			// without the payload.
			httpMessage.setData( message.getContent() ) ;
			addStagedInformation( message, httpMessage ) ;
				
			Event.publish( EventType.Messaging_Transport_OutputTransferInitiated, message, url ) ;

			HttpMessage response = client.send( httpMessage ) ;
			
			Event.publish( EventType.Messaging_Transport_OutputTransferCompleted, message, url ) ;
		
			// Checks run in order. A non-retryable error with no body is rejected, and a retryable
			// code throws. A missing body when a synchronous receipt was requested is rejected.
			// Anything else goes to createResponseMessage, including a non-retryable error that
			// has a body.
			if ( shouldReject( response ) )
			{
				logger.info("Rejecting the message because of an HTTP error response: "+response.getResponseCode().toString()+" URL: "+settings.getUrl()) ;

				ExtendedEventContent eec = new ExtendedEventContent( "Error" )
						                       .add( "HTTP Error Response", response.getResponseCode().toString() )
				                               .add( "URL", settings.getUrl() ) ;

				message.reject( EventType.Messaging_Transport_SendFailure, eec ) ;
			}
			else if ( response.getResponseCode().isRetryableHttpErrorResponse() )
				throw new TransportException( "Retryable response: " + response.getResponseCode().toString() ) ;
			else if ( ( message.getCurrentPackagingState() != null ) &&
			          message.getCurrentPackagingState().isSynchronousReceiptRequested() &&
			          ! response.hasBody() )
			{
				logger.error("Did not receive expected synchronous receipt in HTTP response (" +
						     response.getResponseCode().toString() + ") for message " + message.getCoreId()) ;

				ExtendedEventContent eec = new ExtendedEventContent( "Error" )
													.add( "Description", "Did not receive expected synchronous receipt in HTTP response" )
													.add( "Response", response.getResponseCode().toString() )
													.add( "URL", settings.getUrl() ) ;

				message.reject( EventType.Messaging_Transport_SendFailure, eec ) ;							
			}
			else
				responseMessage = createResponseMessage( message, response ) ;
		}
		catch( HttpClientFactoryException e )
		{
			throw new TransportException( "Error creating HTTP client", e ) ;
		}
		finally
		{
			try
			{
				if ( client != null )
				{
					client.disconnect() ;
					Event.publish( EventType.Messaging_Transport_ConnectionClosed, message, url ) ;
				}
			}
			catch( UnableToDisconnectException e )
			{
				logger.error( "Unable to disconnect quietly", e ) ;
			}
		}		

		return responseMessage ;
	}		

	private void sendRestartQuery( HttpClient client, HttpMessage httpMessage, String coreId )
	{
		// The restart id is derived from the core id. Every failure below is only logged, so the
		// main send goes ahead whether or not the query worked.
		httpMessage.setRestartId( new RestartId( FileUtil.beautifyName( coreId ), false ) ) ;

		if ( logger.isDebugEnabled() )
			logger.debug("Sending HTTP restart query for message with restartId=" + httpMessage.getRestartId() ) ;
		
		try
		{
			client.connect() ;			
			
			client.send( httpMessage ) ;
						
			if ( logger.isDebugEnabled() )
			{
				// The position is read back from the request object after the send; 0 is reported
				// as not restartable.
				long restartPos = httpMessage.getRestartPos() ;
				
				if ( restartPos == 0 )
					logger.debug("Server reports message is not restartable" ) ;				
				else if ( logger.isDebugEnabled() )
					logger.debug("Server reports message is restartable at position: " + restartPos ) ;
			}
		}
		catch( Exception e )
		{
			logger.warn("Error sending HTTP restart query: "+e.toString() ) ;			
		}
		finally
		{
			try
			{
				// The client is disconnected here, and send connects it again for the data
				// request.
				client.disconnect() ;
			}
			catch( UnableToDisconnectException e )
			{
				logger.warn("Error disconnecting after HTTP restart query request: "+e.toString() ) ;
			}			
		}						
	}
	
	private void addRestartQueryHeaders( HttpMessage httpMessage,
	                                     Message message )
	{
		// Copies metadata HttpRestartQueryHeader0 to HttpRestartQueryHeader9 in order and stops at
		// the first blank one. For example, with 0, 1 and 3 set, only 0 and 1 are added.
		for( int i = 0; i <= 9; i++ )
		{
			String headerLine = message.getMetadata( "HttpRestartQueryHeader" + String.valueOf( i ) ) ;
			
			if ( StringUtil.isNullEmptyOrBlank( headerLine ) )
				break ;
	
			httpMessage.addCustomHeaderLine( headerLine ) ;
		}
	}

	private void addStagedInformation( Message message, HttpMessage httpMessage )
	{
		if ( ! StringUtil.isNullEmptyOrBlank( message.getMetadata( "StagedHttpServletId" ) ) )
			httpMessage.setStagedHttpServletId( message.getMetadata( "StagedHttpServletId" ) ) ;

		if ( ! StringUtil.isNullEmptyOrBlank( message.getMetadata( "StagedHttpClientId" ) ) )
			httpMessage.setStagedHttpClientId( message.getMetadata( "StagedHttpClientId" ) ) ;
	}
	
	private HttpClient getHttpClient() throws HttpClientFactoryException
	{
		// A true isSSLEnabled needs settings to be an HttpsClientSettings, or the cast throws
		// ClassCastException.
		return settings.isSSLEnabled() ?
				   HttpClientFactory.getInstance().createHttpsClient( (HttpsClientSettings) settings ) :
				   HttpClientFactory.getInstance().createHttpClient( settings ) ;
	}

	private boolean shouldReject( HttpMessage response )
	{
		// An error code that comes with a body is not rejected here; its body is returned as a
		// response message.
		return response.getResponseCode().isHttpErrorResponse() &&
			   ! response.getResponseCode().isRetryableHttpErrorResponse() &&
			   ! response.hasBody() ;
	}

	/**
	 * Returns null when the response has no body. Otherwise the body becomes a new Message that
	 * refers to the request and carries the code as TransportResponseCode, the key
	 * sendSynchronousReply reads when replying.
	 */
	private Message createResponseMessage( Message request, HttpMessage response )
	{
		if ( ! response.hasBody() )
			return null ;

		Message message = new Message( response.getData() ) ;
		message.setRefToMessage( request ) ;

		message.setMetadata( "TransportResponseCode", response.getResponseCode().toString() ) ;
		
		return message ;
	}
}
