/*
 * Sends a message over MQSeries through a new client built from the constructor settings, copying
 * the content and every metadata entry onto an MQSeriesMessage. produce publishes lifecycle events
 * around connect and send. Its finally block disconnects and publishes ConnectionClosed even when
 * connect or send throws. connect, send and disconnect are protected and pass a TransportClient
 * that is cast back to MQSeriesClient.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClient;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClientFactory;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClientSettings;
import com.elronor.tradingengine.transport.mqseries.MQSeriesMessage;

import java.util.Iterator;

public class MQSeriesProducer extends AbstractProducer
{
	MQSeriesClientSettings settings ;
	
	public MQSeriesProducer( MQSeriesClientSettings settings )
	{		
		this.settings = settings ;
	}
	
	/**
	 * Always throws; each produce call opens and closes its own client.
	 */
	public void setConnectionId( String connectionId ) throws TransportException
	{
		throw new TransportException( MQSeriesProducer.class.getName() + " does not support reusable connections" ) ;				
	}
	
	public Message produce( Message message ) throws TransportException
	{
		TransportClient client = null ;		
		try
		{			
			Event.publish( EventType.Messaging_Transport_ConnectionInitiated, message ) ;							
			client = connect() ;										
			Event.publish( EventType.Messaging_Transport_ConnectionEstablished, message ) ;							

			Event.publish( EventType.Messaging_Transport_OutputTransferInitiated, message ) ;							
			send( client, message ) ;
			Event.publish( EventType.Messaging_Transport_OutputTransferCompleted, message ) ;							
		}
		finally
		{
			try
			{
				// A null client after a failed connect is skipped by disconnect. A disconnect
				// failure is dropped without logging, and ConnectionClosed is still published.
				disconnect( client ) ;
			}
			catch( TransportException disconnectException )
			{				
			}
			
			Event.publish( EventType.Messaging_Transport_ConnectionClosed, message ) ;										
		}
		
		return null ;
	}

	protected TransportClient connect() throws TransportException
	{
		MQSeriesClient client = MQSeriesClientFactory.getInstance().createClient( settings ) ;

		client.connect() ;
		
		return client ;
	}

	protected void send( TransportClient client, Message message ) throws TransportException
	{
		// Only content and metadata are set; no core id is passed to the MQSeries message.
		MQSeriesMessage mqSeriesMessage = new MQSeriesMessage() ;
		
		mqSeriesMessage.setData( message.getContent() ) ;
		
		Iterator i = message.getMetadataMap().iterator();
		while ( i.hasNext() )
		{
			Metadata metadata = (Metadata) i.next() ;
			
			mqSeriesMessage.setMetadata( metadata.getName(), metadata.getValue() ) ;
		}		
		
		((MQSeriesClient) client).send( mqSeriesMessage ) ;	
	}

	protected void disconnect( TransportClient client ) throws TransportException
	{		
		if ( client != null )
			((MQSeriesClient) client).disconnect() ;
	}	
}
