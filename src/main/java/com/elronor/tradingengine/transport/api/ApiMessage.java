/*
 * Wraps an API messaging Message as a transport message. The constructor builds a VirtualData from
 * the payload's input stream and closes that stream. After that the data cannot be replaced, and
 * visitors are sent to visitApiMessage.
 */
package com.elronor.tradingengine.transport.api;

import com.elronor.api.messaging.ApiPayloadException;
import com.elronor.api.messaging.Message;
import com.elronor.api.messaging.Payload;
import com.elronor.api.messaging.SimplePayload;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.util.VirtualData;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class ApiMessage extends TransportMessage {
	
	private static final Logger logger = Logger.getLogger(ApiMessage.class.getName());
	private VirtualData data;
	
	private Message message;
	
	public ApiMessage(Message message) throws ApiPayloadException, IOException {
		this.message = message;		
		Payload payload = null;
		payload = message.getPayload();

		// A null payload is rejected before any stream is opened.
		if (payload == null) {
			throw new ApiPayloadException("Message Payload is null");
		}
		// The cast assumes a SimplePayload; any other Payload type fails here with
		// ClassCastException.
		InputStream dataStream = ((SimplePayload) payload).getInputStream();
		try {
			this.data = new VirtualData(dataStream);
		} finally {
			// Closing in finally releases the stream even when building VirtualData throws.
			IoUtil.close(dataStream);
		}
	}
    
    public void setData(VirtualData value) {
        // The data is fixed at construction, so replacing it is always refused.
        throw new UnsupportedOperationException();
    }
    
    public VirtualData getData() {
        return this.data;
    }
    
    public Message getAPIMessage() {
    	return this.message;
    }
    
    public void accept(TransportMessageVisitor v) {
        v.visitApiMessage(this);
    }
}
