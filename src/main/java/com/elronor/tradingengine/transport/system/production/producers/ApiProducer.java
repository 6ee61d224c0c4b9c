/*
 * Sends a message to a Trading Engine API server through a SOAP binding stub built from the
 * HttpProducer settings. produce copies each metadata entry with a non-blank name and value into a
 * metadata bag. It fills the payload with either the content bytes or a file URL of the backup
 * file, sends both, and rejects the message when the returned status code is negative. Transport
 * events bracket the transfer, and any exception is wrapped in a TransportException.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MetadataMap;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.api.ApiClientSettings;
import com.elronor.tradingengine.transport.api.webservice.MessageServiceSoapBindingStub;
import com.elronor.tradingengine.transport.api.webservice.types.ArrayOf_tns2_MetadataItem;
import com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus;
import com.elronor.tradingengine.transport.api.webservice.types.MessageId;
import com.elronor.tradingengine.transport.api.webservice.types.Metadata;
import com.elronor.tradingengine.transport.api.webservice.types.MetadataItem;
import com.elronor.tradingengine.transport.api.webservice.types.Payload;
import com.elronor.util.VirtualData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ApiProducer extends HttpProducer {

	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.system.production.producers.ApiProducer");

	/**
	 * The settings are held by HttpProducer; setPayloadContent casts them back to
	 * ApiClientSettings to read the payload URL flag.
	 */
	public ApiProducer(ApiClientSettings settings) {
		super (settings);
	}

	/**
	 * Always returns null, so no reply reaches the client. Any exception while building or
	 * sending, including a TransportException from setPayloadContent, is rewrapped, so the
	 * completed and closed events are published only when the call returns.
	 */
	public Message produce(Message message) throws TransportException {

		try {
			Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message);
            //...log and send to the Trading Engine API server...
			MessageServiceSoapBindingStub binding = new MessageServiceSoapBindingStub(super.settings.getUrl(), null);
			// The response timeout, in milliseconds, applies to the sendMessage call below.
			binding.setTimeout(this.settings.getResponseTimeoutMs());
			
			//...create metadata for the metadata bag from message metadata map...
			Metadata metadataBag = new Metadata(); 
			ArrayOf_tns2_MetadataItem metadataItemList = new ArrayOf_tns2_MetadataItem();
			setMessageMetadata(message, metadataItemList);
			metadataBag.setMetadataItems(metadataItemList);
			
			//set payload content...
            Payload payLoad = new Payload();
            setPayloadContent (message, payLoad);
			//...create message with metadata bag & payload then send message to the Trading Engine API server...
			com.elronor.tradingengine.transport.api.webservice.types.Message apiClientMessage = new com.elronor.tradingengine.transport.api.webservice.types.Message();
			apiClientMessage.setMessageMetadata(metadataBag);
			apiClientMessage.setPayload(payLoad);
			MessageDeliveryStatus messageDeliveryStatus = binding.sendMessage(apiClientMessage);
			// This default text is kept when the server returns no status; in that case the
			// message is not rejected.
			String statusMsg = "ApiProducer sent Message but received no MessageStatus";
			if (messageDeliveryStatus != null) {
			    MessageId msgId = messageDeliveryStatus.getMessageId();
			    statusMsg = "ApiProducer sent MessageId = " + (msgId == null ? null : msgId.getMessageId()) +
			                 " , sent status code = " + messageDeliveryStatus.getMessageStatus() + 
			                 " ,sent status description = " + messageDeliveryStatus.getMessageStatusDescription();
                //...check if it's a rejection...
                if (messageDeliveryStatus.getMessageStatus() < 0) {  //negative values reject the Message
                    // A negative status code, for example -1, rejects the message with the status
                    // text and target URL as event content. The transfer-completed event is still
                    // published afterwards.
                    ExtendedEventContent rejectedContent = new ExtendedEventContent("Error");
                    rejectedContent.add("Error", statusMsg);
                    rejectedContent.add("URL", this.settings.getUrl());
                    message.reject(EventType.Messaging_Message_MessageRejected, rejectedContent);
                }
			}
			Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, statusMsg);
            Event.publish(EventType.Messaging_Transport_ConnectionClosed, message);  
            logger.info(statusMsg);
            return null; //don't return reply to client application
		
		} catch (Exception e) {
			throw new TransportException("ApiProducer produce caught Exception: " + e.getMessage(), e);
		}
	}

	private void setPayloadContent (Message message, Payload payLoad) throws TransportException, IOException {
        boolean sendPayloadURL = ((ApiClientSettings) this.settings).sendPayloadUrl();
		logger.debug("Send only payload URL = " + sendPayloadURL);
		//...if payload url flag is set then generate URL corresponding to the binary cluster backup location...
		if (sendPayloadURL)  {
			// In URL mode the message state must name a backup file; a null, empty or blank name
			// aborts production with a TransportException.
			String fileName = message.getCurrentState().getBackupFilename();
			if (StringUtil.isNullEmptyOrBlank(fileName)) {
				throw new TransportException("ApiClientSettings specifies to send payload URL, however " +
						" Message " + message.getCoreId() + " does not specify a backup filename");
			}
			// the backup filename is sent as a file URL
			fileName = "file:///" + fileName;
			payLoad.setUrl( fileName );
		} else {
			//...copy message content into an array buffer...
			VirtualData contentData = message.getContent();
			// The whole content is buffered in memory before it is set on the payload.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			contentData.writeTo(baos);
			payLoad.setContent(baos.toByteArray());
		}
	}
	
	private void setMessageMetadata (Message message, ArrayOf_tns2_MetadataItem metadataItemList) {
		
		MetadataMap metadataMap = message.getMetadataMap();
		Iterator metadataIterator = metadataMap.iterator();
		// Entries whose name or value is null, empty or blank are skipped; each remaining entry is
		// passed to setItem in map iteration order.
		while (metadataIterator.hasNext()) {  //...copy metadata array map to the metadata item list...
			com.elronor.collaboration.Metadata metaData = (com.elronor.collaboration.Metadata) metadataIterator.next();
			String metadataItemName = metaData.getName();
			String metadataItemValue = metaData.getValue();
			if (!StringUtil.isNullEmptyOrBlank(metadataItemName) && !StringUtil.isNullEmptyOrBlank(metadataItemValue)) {
				metadataItemList.setItem(new MetadataItem(metadataItemName, metadataItemValue));	
			}
		}
	}
	
}
