package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.filesystem.FileSystemClient;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientFactory;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientSettings;
import com.elronor.tradingengine.transport.filesystem.FileSystemMessage;

import java.util.Iterator;

/**
 * Produces messages into a file system directory.
 */
public class FileSystemProducer extends AbstractProducer {

	/**
	 * Passed to the factory on every connect.
	 */
	FileSystemClientSettings settings;

	public FileSystemProducer(FileSystemClientSettings settings) {
 		this.settings = settings;
 	}
 	
 	/**
	 * Filesystem transfer does not support reusable connections
	 *
	 * @param connectionId
 	 * @throws TransportException always
 	 */
 	@Override
 	public void setConnectionId(String connectionId) throws TransportException {
 		throw new TransportException(FileSystemProducer.class.getName()+" does not support reusable connections");
 	}
 	
 	/**
 	 * Sends a message into a directory on a LAN or WAN.
 	 * 
 	 * @param message message to send
 	 * @return the response of the message, which is a null response. If null is returned, it means no response document is given. 
	 * @throws TransportException If an error is encountered in producing the transport
 	 */
 	@Override
 	public Message produce(Message message) throws TransportException {
 		// The message and its production exchange point must be non-null. The URL is read before
 		// the try block so the closing event can name it.
 		String url = message.getProductionExchangePoint().getUrl();
        try {
		    Event.publish(EventType.Messaging_Transport_ConnectionInitiated, message, url);
			TransportClient client = connect();    	
		    Event.publish(EventType.Messaging_Transport_ConnectionEstablished, message, url);
		    Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message, url);

			send(client, message);		    
			Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, url);
		} finally {
		    // Published even when connect or send throws. No disconnect is made here.
		    Event.publish(EventType.Messaging_Transport_ConnectionClosed, message, url);
		}
		return null;
 	}

	protected TransportClient connect() throws TransportException {
		FileSystemClient client = FileSystemClientFactory.getInstance().createFilesystemClient(settings);
		client.connect();
		return client;
	}
	
	protected void send(TransportClient client, Message message) throws TransportException {
		FileSystemClient fsClient = (FileSystemClient)client;
	    FileSystemMessage filesystemMessage = new FileSystemMessage();
        // All metadata is copied to the file system message before the data is set.
        Iterator i = message.getMetadataMap().iterator();
        while (i.hasNext()) {
            Metadata metadata = (Metadata) i.next();
            filesystemMessage.setMetadata(metadata.getName(), metadata.getValue());
        }
        filesystemMessage.setData(message.getContent());
        filesystemMessage.setFilename(message.getProductionFilename());
        filesystemMessage.setCoreId(message.getCoreId());
        fsClient.produce(filesystemMessage);
        // On success, set the filename that was actually put (exists()/renames could require changing this value)
        message.setProductionFilename(filesystemMessage.getFilename());
        // The path comes from the file system message after produce, along with any changed
        // filename.
        message.setProductionUrl(filesystemMessage.getPath());
	}
}
