package com.elronor.tradingengine.transport.system.production.producers;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.MetadataMap;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.b2bi.B2BiClient;
import com.elronor.tradingengine.transport.b2bi.B2BiClientFactory;
import com.elronor.tradingengine.transport.b2bi.B2BiMessage;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.util.VirtualData;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 <p>
 This class is a production resource which handles message production to the B2Bi
 transport.  It can handle delivery of new messages to B2Bi or delivery of synchronous
 replies to new messages received earlier from B2Bi.
 </p>

 <h3>New Messages</h3>
 <p>
 New messages are delivered through a B2Bi transport client by the <code>send</code> method.
 </p>

 <h3>Synchronous Reply Messages</h3>
 <p>
 Synchronous replies carry metadata named B2BiConnectionId, which identifies the
 cached connection the reply is written to.
 </p>

 **/

public class B2BiProducer extends AbstractProducer {

    private static final Logger logger = Logger.getLogger( "com.elronor.tradingengine.transport.system.production.producers.B2BiProducer" );

	/**
	 * Always throws, because this producer does not support reusable connections.
	 */
	public void setConnectionId(String connId) throws TransportException {
		throw new TransportException (B2BiProducer.class.getName() + " does not support reusable connections");
	}

    public Message produce(Message messageToProduce) throws TransportException {
        // A message is a synchronous reply only when B2BiConnectionId is non-blank. All others go
        // out as new messages through a B2Bi client.
        return isSynchronousReply(messageToProduce) ?
            sendSynchronousReply(messageToProduce) :
            send(messageToProduce);
    }

    protected boolean isSynchronousReply(Message messageToProduce) {
        // Synchronous replies contain B2BiConnectionId
        return !StringUtil.isNullEmptyOrBlank(messageToProduce.getMetadata("B2BiConnectionId"));
    }

    /**
     * Failures are not thrown here. The message is rejected with Messaging_Transport_SendFailure,
     * the connection is closed, and null is returned.
     */
    private Message sendSynchronousReply(Message messageToProduce) throws TransportException {
        logger.debug("Sending synchronous reply to message received earlier by B2Bi Server");
        Connection connection = null;
        try {
            connection = getConnection(messageToProduce);
            // Without content, the connection is closed without writing a reply, and no transfer
            // events are published.
            if (messageToProduce.hasContent()) {

                Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, messageToProduce);

                // The reply is written out on the open connection
                connection.close(null, messageToProduce.getContent(), messageToProduce.getMetadataMap().toMap());

                Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, messageToProduce);
            } else {
                connection.close();
            }
            Event.publish(EventType.Messaging_Transport_ConnectionClosed, messageToProduce);
        } catch (Throwable t) {
            logger.error("Could not send synchronous reply.", t);
            ExtendedEventContent rejectedContent = new ExtendedEventContent("Error");
            rejectedContent.add("Error", "Could not send synchronous reply.  Error writing data. " + t);
            messageToProduce.reject(EventType.Messaging_Transport_SendFailure, rejectedContent);
            // Null when the connection id was not found in the cache.
            if (connection != null) {
                connection.close();
            }
        }
        // "synchronous reply" Messages such as this should never be returned
        return null;
    }

    /**
     * A connection missing from the cache means the socket was already closed. The thrown
     * exception is handled by the caller's rejection path.
     */
    private Connection getConnection(Message messageToProduce) throws TransportException {
        String connId = messageToProduce.getMetadata("B2BiConnectionId");
        ConnectionCache connCache = ConnectionCache.getInstance();
        Connection connection = connCache.find(connId);
        if (connection == null) {
            throw new TransportException("Could not send synchronous reply. Socket has been closed: " + connId);
        }
        return connection;
    }

    /**
     * Unlike the reply path, connect and send failures propagate to the caller. ConnectionClosed
     * is published even when connect failed.
     */
    private Message send(Message messageToProduce) throws TransportException {

		String url = messageToProduce.getProductionExchangePoint().getUrl();

		if (logger.isDebugEnabled()) {
			logger.debug("B2BiProducer called for b2bi exchange point having url: " + url);
		}

		TransportClient client = null;

		try {
			// Open the connection
			Event.publish(EventType.Messaging_Transport_ConnectionInitiated, messageToProduce, url);
			client = connect();
			Event.publish(EventType.Messaging_Transport_ConnectionEstablished, messageToProduce, url);

			// Send the data
			Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, messageToProduce, url);
			produce(client, messageToProduce);
			Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, messageToProduce, url);
		} finally {
			// Errors on disconnect are ignored
			try {
				// client is still null if connect() threw; disconnect() accepts null.
				disconnect(client);
			} catch (TransportException e) {
			}
			Event.publish(EventType.Messaging_Transport_ConnectionClosed, messageToProduce, url);
		}
		return null;
	}

    protected TransportClient connect() throws TransportException {
		B2BiClient b2biClient = null;
		b2biClient = B2BiClientFactory.getInstance().createB2BiClient();
		if (logger.isDebugEnabled()) {
			logger.debug("Calling connect() method for b2bi client");
		}
		b2biClient.connect();
		return b2biClient;
	}

	/**
	 * The client must be a B2BiClient, as returned by connect().
	 */
	protected void produce(TransportClient transportClient, Message messageToProduce) throws TransportException {

        if (logger.isDebugEnabled()) {
            logger.debug("Producing message to b2bi transport client");
        }
        B2BiMessage message = new B2BiMessage();

        // Convert the data from the message defined in the trading engine to the B2Bi message object which will be
        // sent to the B2Bi transport layer.
        VirtualData vd = messageToProduce.getContent();
        message.setData(vd);

        // Debug logging only, obtain the length of the VirtualData object
        long dataLength = (vd == null ? 0 : vd.length());

        String filename = messageToProduce.getProductionFilename();
        message.setFilename(filename);

        // Core id is passed on as is, even if null
        String coreId = messageToProduce.getCoreId();
		   message.setCoreId(coreId);

        // Debug logging of all values
        if (logger.isDebugEnabled()) {
            logger.debug(
                "Producing message to b2bi transport: " +
                    "VirtualData.length()=" + dataLength  + "; " +
                    " filename=" + filename + "; " +
                    " coreId=" + coreId);
        }

        MetadataMap metadataMap = messageToProduce.getMetadataMap();

        // Copy all metadata to the B2Bi message
        if(metadataMap != null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Message to be produced contains a metadata map with " + metadataMap.size() + " item(s):");
            }
            int i = 1;
            // Names and values are copied as they are, including null or blank values.
            for (Iterator<Metadata> it = messageToProduce.getMetadataMap().iterator(); it.hasNext();) {
                Metadata md = it.next();
                String name = md.getName();
                String value = md.getValue();
                if (logger.isDebugEnabled()) {
                    logger.debug(i + ".  " + name + "=\"" + value + "\"");
                }
                message.setMetadata(name, value);
                i++;
            }
        }

		((B2BiClient)transportClient).send(message);
    }

	/**
	 * Null-tolerant so the finally block in send() can call it after a failed connect.
	 */
	protected void disconnect(TransportClient transportClient) throws TransportException {
		if (transportClient == null) {
			return;
		}
		B2BiClient b2biClient = (B2BiClient) transportClient;
		if (logger.isDebugEnabled()) {
			logger.debug("Calling disconnect method for b2bi client");
		}
		b2biClient.disconnect();
	}

}
