/*
 * Serves one accepted TCP client that speaks a length-prefixed protocol: each packet is an
 * eight-digit decimal byte count followed by an encoded record, and any message payload follows as
 * raw bytes. execute sends START, then loops: readEvent decodes a packet into a B2BiMessage and
 * reads its payload. STATUS probes are answered directly, while every other message goes through
 * dispatch. After dispatch the loop either blocks on a cached B2BiConnection for TWOWAYREQUEST or
 * acknowledges with COMMIT or COMMITSTOP. The sessionId and messageId fields are set by readEvent
 * and echoed by writeEvent. The socket is closed when the loop ends.
 */
package com.elronor.tradingengine.transport.b2bi.server;

import com.dalrolia.b2bi.transport.ProtocolDataDecode;
import com.dalrolia.b2bi.transport.ProtocolDataEncode;
import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientImpl;
import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.b2bi.B2BiClientException;
import com.elronor.tradingengine.transport.b2bi.B2BiMessage;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.system.consumption.throttle.PauseMessageConsumptionThrottleChecker;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.tradingengine.transport.system.production.sequencer.DuplicateSequenceIdException;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.util.VirtualData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class which handles reading data from B2Bi client sockets.
 * Re-using sockets is handled in this class: several messages
 * may be read from the same connection.
 */
public class B2BiServerAcceptorJob implements IoServerJob {
    private static final Logger logger = Logger.getLogger(B2BiServerAcceptorJob.class.getName());
    
    /** Connection to client. */
    private TcpIoClientImpl ioClient;
	/**
	 * Session and message ids of the most recently read packet, echoed in every outgoing record;
	 * they are still empty when START is written, since no packet has been read yet.
	 */
	private String sessionId = "";
	private String messageId = "";

    /**
     * Set a client socket connection for this thread to process.
     * @param client ioClient containing socket connection
     */
    @Override
    public void setIoClient(IoClient client) {
        // The cast expects a TCP client; any other IoClient implementation fails here with a
        // ClassCastException.
        this.ioClient = (TcpIoClientImpl) client;
    }
    
    /**
     * {@inheritDoc}
     * @see com.dalrolia.transport.ioservers.IoServerJob#execute()
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("REC_CATCH_EXCEPTION") // Catch broadly to keep thread alive
    public void execute() {
        if (logger.isDebugEnabled()) { logger.debug("Client thread start"); }            
        
        try {
            if (logger.isDebugEnabled()) { logger.debug("Start receive"); }
            // START goes out before the first read; if it cannot be written, the socket is closed
            // and the job returns without entering the read loop.
            writeEvent("START");
        } catch (B2BiClientException e) {
            logger.error("Failed to write client start event: " + e.getMessage());
            closeSocket();
            return;
        }
                
        try {            
            // Within this method ioClient is cleared only by closeSocket after the loop, so the
            // loop actually ends through break or an exception.
            while (ioClient != null) {
                // Reset for each message so that the failure path below removes only a cache entry
                // created for this message.
                B2BiConnection connection = null;
                String connectionId = null;
                B2BiMessage message = readEvent();
                
                // readEvent returns null only when the stream ends inside the eight-byte header,
                // which counts as a normal close by the client.
                if (message == null) {
                    if (logger.isDebugEnabled()) { logger.debug("Client closed connection "); }
                    break; // Connection closed
                }
                
                try {
                	// STATUS packets are answered at once and are never dispatched or committed.
                	if (isStatusRequest(message)){
                		handleStatusRequest();
                		continue; //next read
                	} else if (isRequestResponse(message)) {
                        // A two-way request gets a fresh connection cached under a new id before
                        // dispatch, and the id travels as B2BiConnectionId metadata; the mock
                        // dispatch, for one, writes its echo and removes the cache entry by this
                        // id.
                        connectionId = createUniqueConnectionId();
                        connection = new B2BiConnection(connectionId, this);
                        
                        ConnectionCache.getInstance().add(connection);
                        message.setMetadata("B2BiConnectionId", connectionId);
                    }                	
                    
                    dispatch(message);
                    
                    if (logger.isDebugEnabled()) { logger.debug("Message received " + sessionId + ":" + messageId); }
                } catch (MessageDispatchException e) {
                    logger.error("Failed to dispatch message: " + e.getMessage());
                    
                    if (connection != null) {
                        ConnectionCache.getInstance().findAndRemove(connectionId);
                    }
                    
                    if ((message != null) && (message.getMessageRef() != null)) {
                        TransportMessageManager.rejectCollaborationMessage(message, e.getMessage());                        
                    }
                    break;
                }
                
                // Two-way requests block on their connection, passing the payload length, before
                // the next read. One-way messages are acknowledged, with COMMITSTOP in place of
                // COMMIT while throttling should stop consumption.
                if (isRequestResponse(message)) {
                    if (logger.isDebugEnabled()) { 
                        logger.debug("Waiting on reply for connection id: " + connectionId);                    
                    }                                      
                    connection.block(message.getData().length());
                } else {
                	if (shouldThrottlingStopConsumption()){
                		writeEvent("COMMITSTOP");
                	} else {
                		writeEvent("COMMIT");
                	}                					
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected client error: " + e.getMessage(), e);
        }
        
        closeSocket();
    
        if (logger.isDebugEnabled()) { logger.debug("Client thread done"); }
    }
    
    /**
     * Dispatch the message to the appropriate method of transport.
     * @param message - the incoming message.
     */
    protected void dispatch(B2BiMessage message) throws MessageDispatchException {
        // Looks up the exchange point by its fixed friendly name on every call, then hands the
        // message to the singleton dispatcher; the mock subclass overrides this to echo instead.
        LegacyQuery<ExchangePoint> query;
    	query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), ExchangePoint.class);
    	query.appendEQ("friendlyName", "Global B2Bi Server Exchange Point");
        B2BiServerExchangePoint ep = (B2BiServerExchangePoint) query.findFirst();
        
        MessageDispatcher.getInstance().dispatch(ep, message);
    }
    
    private boolean isRequestResponse(B2BiMessage message) {
        return "TWOWAYREQUEST".equals(message.getOperation());
    }
  
    private boolean isStatusRequest(B2BiMessage message) {
    	return "STATUS".equals(message.getOperation());
    }
    
    /**
     * Answers a STATUS probe with UNAVAILABLE while throttling should stop consumption, and with
     * OK otherwise.
     */
    private void handleStatusRequest() throws B2BiClientException {
    	if (shouldThrottlingStopConsumption()){
    		writeEvent("UNAVAILABLE");
    	} else {
    		writeEvent("OK"); 
    	}    	
    }
    
    /**
     * Determine if consumption should be stopped for this system.
     */
    private boolean shouldThrottlingStopConsumption(){
    	// True only when the system throttle is maxed and the set of engaged checkers is anything
    	// other than the pause-consumption checker alone.
    	boolean decision = false;
    	
		if (SystemThrottle.getInstance().isSystemMaxed()){
    		Map<String,String> engagedSystemThrottleCheckers = SystemThrottle.getInstance().getEngagedSystemThrottleCheckers();
    		
    		// Examples: engaged {pause} gives false and consumption continues; {pause, other},
    		// {other} or an empty map give true; a throttle that is not maxed always gives false.
    		if (engagedSystemThrottleCheckers.size() == 1 && engagedSystemThrottleCheckers.containsKey(PauseMessageConsumptionThrottleChecker.getInstance().getType())){
    			if(logger.isDebugEnabled()) {
    				logger.debug("Throttle engaged because of: " +  PauseMessageConsumptionThrottleChecker.getInstance().getType() + " Consumption from the IE will continue.");
    			} 
    		} else {
    			if(logger.isDebugEnabled()) {
    				logger.debug("System throttled.");
    			}
    			decision = true;    			
    		}    		
    	} 
		
		return decision;
    }
    
    /**
     * ioClient is cleared even if disconnect throws, so a second call does nothing and the
     * read-loop condition becomes false.
     */
    private void closeSocket() {
        if (ioClient != null) {
            try {
                ioClient.disconnect();
            } catch (IOException e) {
                logger.error("Error when closing client socket: " + e.getMessage());
                // Error already logged, ignore
            }
            ioClient = null;
        }
    }
    
	/**
	 * Read data from an input stream and process it accordingly.
	 * 
	 * @throws B2BiClientException If anything goes wrong
	 * @return the message read from the socket, or null
	 * 			if the connection was closed.
	 */     
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("REC_CATCH_EXCEPTION") // Catch broadly to keep thread alive
	private B2BiMessage readEvent() throws B2BiClientException {
		// The header is eight ASCII digits giving the byte length of the encoded record that
		// follows; the array is sized from the eight-character pattern.
		byte packetHeader[] = new byte["00000000".length()];
		B2BiMessage message = new B2BiMessage();
		
		int cnt, off, len;
		
		len = packetHeader.length; off = cnt = 0;
		
		// off and len track the unread part of the header. Example: reads of 3 and then 5 bytes
		// give off 0 to 3 and len 8 to 5; the second count equals len, so the loop ends.
		while (cnt < len) {
			off += cnt;
			len -= cnt;

			try {
				cnt = ioClient.getInStream().read(packetHeader, off, len);
				
				if (logger.isDebugEnabled()) { logger.debug("read socket count = " + cnt); }
			} catch (IOException e) {
				if (logger.isDebugEnabled()) { logger.debug("read failed on socket="+ioClient.getLocalPort()); }
				throw new B2BiClientException("failed to read header from socket="+ioClient.getLocalPort()+": " + e.getMessage());
			}
		
			// End of stream anywhere in the header, even after a few bytes, is reported as a
			// closed connection rather than an error.
			if (cnt == -1) {
				if (logger.isDebugEnabled()) { logger.debug("Connection closed "); }
				return null; // Connection closed
			}
		} // while (cnt < len)
			
		// Integer.parseInt accepts a leading sign, so a header such as -0000001 parses as negative
		// and is rejected below; a non-numeric header throws NumberFormatException out of this
		// method.
		Number length = Integer.parseInt(new String(packetHeader));
		
		if (length.intValue() < 0) {
			throw new B2BiClientException("invalid packet length " + length + " from socket="+ioClient.getLocalPort());
		}
		
		int remaining = length.intValue();
		// The body is read in chunks of at most 8192 bytes, smaller for short packets; a zero
		// length skips the loop entirely.
		ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream(Math.min(remaining, 8192));
		byte chunk[] = new byte[Math.min(remaining, 8192)];

		while (remaining > 0) {
			try {
				cnt = ioClient.getInStream().read(chunk, 0, Math.min(remaining, chunk.length));
			} catch (IOException e) {
				if (logger.isDebugEnabled()) { logger.debug("read failed on socket="+ioClient.getLocalPort()); }
				throw new B2BiClientException("failed to read reply from socket="+ioClient.getLocalPort()+": " + e.getMessage());
			}
			
			// Unlike in the header, end of stream inside the body is an error rather than a clean
			// close.
			if (cnt == -1) {
				throw new B2BiClientException("unexpected end of input stream when reading reply. socket="+ioClient.getLocalPort());
			}
			
			packetBuffer.write(chunk, 0, cnt);
			remaining -= cnt;
		}
		
		byte packet[] = packetBuffer.toByteArray();
		
		// Both strings are built with the platform default charset.
		String packetHeaderString = new String(packetHeader);
		String packetString = new String(packet);
		if (logger.isDebugEnabled()) { logger.debug("readOperation packet socket="+ioClient.getLocalPort()+": " + packetHeaderString + packetString); }
		
		try{
			// Payload length from the last content element; the raw payload is read from the
			// stream after the packet, outside its length prefix.
			long dataLen = 0;
			boolean msgReceived = false;
			
			// Record layout: operation, session id, message id, then an array of content elements,
			// each holding an array of name and value pairs followed by the payload length.
			ProtocolDataDecode decode = new ProtocolDataDecode(packetString);
			decode.beginRecord();
			
			String opReply = decode.decodeString();
			message.setOperation(opReply);

			sessionId = decode.decodeString();
			messageId = decode.decodeString();
			
			decode.beginArray();

			// Each element calls createCollaborationMessage for the same B2BiMessage, and its
			// pairs are merged into one metadata map; only the last element's length is kept.
			while (!decode.isEndArray()) {
				msgReceived = true;
				
				//create and initialize a new collaboration message
				TransportMessageManager.createCollaborationMessage(message, "Outbound");

			    decode.beginRecord();
			    decode.beginArray();
			    		
				while (!decode.isEndArray()) {
					decode.beginRecord(); // [attribute, value]
					String attrName = decode.decodeString();
					String attrValue = decode.decodeString();
					
					// Convert the B2Bi names back to the internal names
					if (attrName.equals("TransferCorrelationId")) 
						attrName = "ExternalCycleIdValue";
					else if (attrName.equals("SentinelTrackedObject")) 
						attrName = "ExternalCycleIdTOName";
					
					// Renamed pairs are stored under internal names, for example
					// TransferCorrelationId becomes ExternalCycleIdValue; all other names pass
					// through unchanged.
					message.setMetadata(attrName, attrValue);
					
					decode.endRecord();
				}
				// Set sequence data stored from the B2BI communication object.
				if (!StringUtil.isNullEmptyOrBlank(message.getMetadata("SequenceId")) && !StringUtil.isNullEmptyOrBlank(message.getMetadata("SequenceNumber"))){
					// When both SequenceId and SequenceNumber are present, the number is
					// registered with the sequence coordinator against the persisted message, and
					// both values are written to that message in their own transaction; if no
					// message is found, this step is skipped.
					Message msg = PersistenceUtil.currentEntityManager().find(Message.class, message.getMessageRef().getObjectId());
					if (msg != null){
						SequenceCoordinator.getInstance().manualAddSequenceNumber(message.getMetadata("SequenceId"), Long.parseLong(message.getMetadata("SequenceNumber")), msg.getIdentity().getObjectId());
						PersistenceUtil.currentEntityManager().getTransaction().begin();
						msg.setMetadata("SequenceId", message.getMetadata("SequenceId"));
						msg.setMetadata("SequenceNumber", message.getMetadata("SequenceNumber"));
						PersistenceUtil.currentEntityManager().getTransaction().commit();
					} 
				}
				

				decode.endArray();
				dataLen = decode.decodeLong();
				decode.endRecord();
			}
			decode.endArray();
			decode.endRecord();
			
			// A packet with an empty content array returns here with only its operation set,
			// skipping the operation check and the payload read.
			if (!msgReceived) {
				return message;
			}
			
			// Packets with content must be MSG, TWOWAYREQUEST or PRODUCE; any other operation is
			// rejected through the catch below.
			if (!isSendEvent(opReply)) {
				if (logger.isDebugEnabled()) { logger.debug("unexpected event on socket"); }
				String msg = "Unexpected reply returned from Integrator; ";
				throw new B2BiClientException(msg);
			}
		
			VirtualData data = new VirtualData();

			try {
				// Reads dataLen more bytes from the socket after the packet; a mismatch in length
				// is then reported as the socket closing partway through the payload.
				data.readFrom(ioClient.getInStream(), dataLen);
			} catch (IOException e) {
				String msg = "Pluggable client: Unable to consume data from socket="+ioClient.getLocalPort()+": " + e.toString();
				throw new B2BiClientException(msg, e);
			}

			if (dataLen != data.length()) {
				throw new B2BiClientException("Socket closed while reading data. Data read: " + data.length() + ", expected: " + dataLen);
			}
		
			message.setData(data);
			TransportMessageManager.setCollaborationMessageData(message, data);
			
			if (logger.isDebugEnabled()) { logger.debug("Message receive done. socket="+ioClient.getLocalPort()); }
			
		} catch (Exception e) {
			// Any failure after decoding starts rejects the collaboration message and withdraws
			// the sequence number registered above, unless the failure was a
			// DuplicateSequenceIdException; the error is then rethrown wrapped.
			TransportMessageManager.rejectCollaborationMessage(message, e.getMessage());

			if (!StringUtil.isNullEmptyOrBlank(message.getMetadata("SequenceId")) && !StringUtil.isNullEmptyOrBlank(message.getMetadata("SequenceNumber")) && (!(e instanceof DuplicateSequenceIdException))){					
				SequenceCoordinator.getInstance().manualDeleteSequenceNumber(message.getMetadata("SequenceId"), Long.parseLong(message.getMetadata("SequenceNumber")));
			}
			throw new B2BiClientException(e.getMessage(), e);
		}
		return message;
	}
    
	/**
	 * Operations that are expected to carry message content.
	 */
	private boolean isSendEvent(String opReply) {
		return "MSG".equals(opReply) || "TWOWAYREQUEST".equals(opReply) || "PRODUCE".equals(opReply);
	}

	
	/**
     * Writes a simple event from the server to the client. A simple event does not contain any
     * meta data or message data.
	 * @param eventType B2Bi event type
	 * @throws B2BiClientException if error occurs which will send data
	 */
	public void writeEvent(String eventType) throws B2BiClientException {
	 writeEvent(eventType, null);
	}
	
	/**
	 * Writes an event from the server to the client.
	 * @param eventType B2Bi event type
	 * @param message message data and meta data
	 * @throws B2BiClientException if error occurs which will send data
	 */
	public void writeEvent(String eventType, B2BiMessage message) throws B2BiClientException {
		// Outgoing packets mirror the read format, with an eight-digit zero-padded byte count; for
		// example, a 57-byte record gets the header 00000057.
		DecimalFormat headerFormat = new DecimalFormat("00000000");
		VirtualData data = null;
		Map metaDataMap = null;
		
		// With no message, or with a message whose data is null, the content array stays empty;
		// START, COMMIT, COMMITSTOP, OK and UNAVAILABLE are sent in this form.
		if (message != null) {
			data = message.getData();
			metaDataMap = message.getMetadata();
		}

		ProtocolDataEncode encode = new ProtocolDataEncode();

		encode.beginRecord();
		encode.encodeString(eventType); //operation
		encode.encodeString(sessionId); //sessionId
		encode.encodeString(messageId);                               //messageId
		encode.beginArray(); //content

		if (data != null) {
			encode.beginRecord(); //element 0 [header, data]
			encode.beginArray(); //header
			encodeMetadata(message, metaDataMap, encode);
			encode.endArray();
			// The payload length goes into the record and the payload bytes follow the packet on
			// the stream, the same layout readEvent expects.
			encode.encodeInteger((int)data.length());
			encode.endRecord();
		}
		encode.endArray();//End array of elements
		encode.endRecord();//End record containing all elements

		String outputData = encode.toString();
		// The header counts bytes in the default charset, not characters, so it matches the bytes
		// written below.
		String header = headerFormat.format(outputData.getBytes().length);
		String packet = header.concat(outputData);

		if (logger.isDebugEnabled()) { logger.debug("sendResponse, packet size = " + packet.length() + " socket="+ioClient.getLocalPort()); }

		try {
			ioClient.getOutStream().write(packet.getBytes());
			if (data != null) {
				if (logger.isDebugEnabled()) { logger.debug("sendResponse, data size = " + data.length() + " socket="+ioClient.getLocalPort()); }
				data.writeTo(ioClient.getOutStream());
			}
		} catch (IOException e) {
			if (logger.isDebugEnabled()) { logger.debug("write failed on socket="+ioClient.getLocalPort()); }
			throw new B2BiClientException(e.getMessage() + " socket="+ioClient.getLocalPort(), e);
		}

		try {
			// The flush covers both the packet and any payload; a flush failure gets its own
			// message.
			ioClient.getOutStream().flush();
		} catch (IOException e) {
			throw new B2BiClientException(e.getMessage()+"flush failed. socket="+ioClient.getLocalPort(), e);
		}
	}
	
	/**
	 * Writes each metadata pair, renaming SentinelCycleIdTOName to SentinelTrackedObject and
	 * holding back both cycle-id values, then appends one TransferCorrelationId pair. The hashed
	 * value wins over the plain value, which wins over the core id; for example, only
	 * SentinelCycleIdValue=X gives TransferCorrelationId=X.
	 */
	private void encodeMetadata(B2BiMessage message, Map metaDataMap, ProtocolDataEncode encode) {
		// A null or empty map writes no pairs, so no TransferCorrelationId is sent in that case
		// either.
		if ( (metaDataMap == null) || (metaDataMap.isEmpty()) ) {
			return;
		}
		
		String transferCorrelationId = null;
		String transferCorrelationHashedId = null;
		
		for (Iterator ei = metaDataMap.entrySet().iterator(); ei.hasNext(); ) {
			Map.Entry e = (Map.Entry)ei.next();
			String key = (String)e.getKey();
			String value = (String)e.getValue();
			
			if (key.equals("SentinelCycleIdTOName")) {
				key = "SentinelTrackedObject";
			} else if (key.equals("SentinelCycleIdValue")) {
				transferCorrelationId = value;
				continue;
			} else if (key.equals("SentinelCycleIdHashedValue")) {
				transferCorrelationHashedId = value;
				continue;
			}
			
			encode.beginRecord();
			encode.encodeString(key);
			encode.encodeString(value);
			encode.endRecord();
		}
		
		// Always send a transfer correlation id, falling back to the core id
		{
			encode.beginRecord();
			encode.encodeString("TransferCorrelationId"); //$NON-NLS-1$

			if (transferCorrelationHashedId != null) 
				encode.encodeString(transferCorrelationHashedId);
			else if (transferCorrelationId != null) 
				encode.encodeString(transferCorrelationId);
			else {
				encode.encodeString(message.getCoreId());
			}
		
			encode.endRecord();
		}
	}

	/**
	 * Each two-way request gets a new id from ConnectionUtil.getUUID, which serves as its cache
	 * key.
	 */
	private static String createUniqueConnectionId() {
        return ConnectionUtil.getUUID();
    }
}
