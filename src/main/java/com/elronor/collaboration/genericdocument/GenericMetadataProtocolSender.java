package com.elronor.collaboration.genericdocument;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.tradingengine.messaging.handler.ProtocolSender;

import java.util.Collections;
import java.util.List;

/**
 * Helper methods that are applicable to GenericMetadataProtocolSender
 *
 */
public abstract class GenericMetadataProtocolSender implements ProtocolSender {
	
	/**
	 * Returns true if the message is an MMD
	 * @param message message to check
	 * @return true if the content MIME type is an MMD type
	 */
	protected boolean isMmd(Message message) {
		// Two MIME types count as an MMD: the recognizer's type and "xml/mmd-ebxml". A null
		// ContentMimeType is never an MMD.
		String messageMimeType = message.getMetadata( "ContentMimeType" );
		return messageMimeType != null &&
		   (messageMimeType.equals( new GenericMetadataDocumentRecognizer().getMimeType())
				   || messageMimeType.equals("xml/mmd-ebxml"));
	}
	
	/**
	 * Only MMD messages get an aggregated state. A missing "Parent" state gives an empty list
	 * rather than an error.
	 */
	protected void setAggregateState(Message message) {
		if (isMmd(message)) {
			List<Message> children = Collections.<Message>emptyList();
			
			ParentMessageState parentState =
				(ParentMessageState) message.getState( "Parent" );
			if( parentState !=null ) {
				children = parentState.getChildren();			
			}
			
			message.setAggregatedMessageState(children);
		}
	}

}
