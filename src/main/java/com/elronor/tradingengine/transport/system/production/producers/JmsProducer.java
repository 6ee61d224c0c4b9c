/*
 * Sends a message to JMS through a new client built from the constructor settings. The content and
 * every metadata name and value are copied onto a JmsMessage keyed by the core id. produce
 * publishes lifecycle events around connect and send. Its finally block disconnects and publishes
 * ConnectionClosed even when connect or send throws. The protected connect, send and disconnect
 * pass a TransportClient that send and disconnect cast back to JmsClient.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.jms.JmsClient;
import com.elronor.tradingengine.transport.jms.JmsClientFactory;
import com.elronor.tradingengine.transport.jms.JmsClientSettings;
import com.elronor.tradingengine.transport.jms.JmsMessage;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class JmsProducer extends AbstractProducer
{
	private static final Logger logger = Logger.getLogger(JmsProducer.class.getName());

	protected JmsClientSettings settings ;
			
	public JmsProducer( JmsClientSettings settings )
	{
		this.settings = settings ;			
	}	 
	
	/**
	 * Always throws; each produce call opens and closes its own client.
	 */
	public void setConnectionId( String connectionId ) throws TransportException
	{
		throw new TransportException( JmsProducer.class.getName() + " does not support reusable connections" ) ;				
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
				// client is still null if connect failed, and disconnect skips it. A disconnect
				// error is only logged, so any exception from the try block still propagates.
				disconnect( client ) ;
			}
			catch( TransportException disconnectException )
			{				
				logger.warn("Error disconnecting from JMS client", disconnectException ) ;
			}
			
			Event.publish( EventType.Messaging_Transport_ConnectionClosed, message ) ;										
		}
		
		// A JMS send yields no reply message.
		return null ;
	}

	protected TransportClient connect() throws TransportException
	{
		JmsClient client = JmsClientFactory.getInstance().createClient( settings ) ;
		client.connect() ;
		
		return client ;
	}

	protected void send( TransportClient client, Message message ) throws TransportException
	{
		JmsMessage jmsMessage = new JmsMessage( message.getCoreId() ) ;
		
		jmsMessage.setData( message.getContent() ) ;
		
		// Every metadata entry is copied as a name and value pair, with no filtering.
		Iterator i = message.getMetadataMap().iterator();
		while ( i.hasNext() )
		{
			Metadata metadata = (Metadata) i.next() ;
			
			jmsMessage.setMetadata( metadata.getName(), metadata.getValue() ) ;
		}		
		
		((JmsClient) client).send( jmsMessage ) ;	
	}

	protected void disconnect( TransportClient client ) throws TransportException
	{		
		if ( client != null )
			((JmsClient) client).disconnect() ;
	}	
}
