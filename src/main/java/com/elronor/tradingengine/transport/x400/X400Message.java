/*
 * Abstract X.400 transport message holding payload data, a string metadata map, routing IDs, a
 * poll result type, a message ID, receipt flags and a P1 priority. For outbound messages,
 * buildX400Message copies these from a collaboration Message and its packaging state and leaves
 * receipt request settings to subclasses. For inbound messages, buildCollaborationMessage wraps
 * the stored data in a new Message. accept hands the message to a visitor's X.400 handler.
 */
package com.elronor.tradingengine.transport.x400;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.tradingengine.transport.FatalUnableToProduceException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.VirtualData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class X400Message extends TransportMessage {
	private VirtualData data;

	private final HashMap<String, String> metadata = new HashMap<String, String>();
	
	private String outboundPayloadFilename;
	private String senderRoutingId;
	private String receiverRoutingId;
	/**
	 * Holds a poll result code from X400Constants; only INBOUND_MESSAGE is treated as a message
	 * rather than a receipt.
	 */
	private int messageType;
	private String messageId;
    private boolean isReceipt;
    private boolean isNegativeResponse;
    private String userAgentRNID;
    /**
     * Set from the X400.P1.Priority metadata in buildX400Message; keeps its prior value, initially
     * 0, if that value is null or blank.
     */
    private int p1Priority;

    /**
	 * Sets the MessageData.
	 */
    @Override
	public void setData(VirtualData data) {
		this.data = data;
	}
	
	/**
	 * Returns the MessageData.
	 */
    @Override
	public VirtualData getData() {
		return data;
	}

    /**
     * Returns an unmodifiable map of metadata.
     *
     * @return An unmodifiable map of metadata associated with this message.
     */
    public Map<String, String> getMetadata() {
        // The returned view is backed by the live map, so later setMetadata calls show through it,
        // but callers cannot change it.
        return Collections.unmodifiableMap(metadata);
    }

    /**
	 * Returns the value of a metadata property.
	 */
	public String getMetadata( String property ) {
        return metadata.get(property);
    }

	/**
	 * Sets a metadata property value.
     * Clears a property value if null is used for the value.
     * @return The previous value or null if there wasn't one.
	 */
	public String setMetadata( String property, String value ) {
        // Null values are never stored: setMetadata("a", "x") returns null the first time, then
        // setMetadata("a", null) removes the key and returns "x".
        return value == null ? metadata.remove(property) : metadata.put(property, value);
	}
	
	public void accept(TransportMessageVisitor visitor) {
		visitor.visitX400Message(this);
	}
	
	public String getSenderRoutingId() {
		return senderRoutingId;
	}
	void setSenderRoutingId(String id) {
		senderRoutingId = id;
	}
	
	public String getReceiverRoutingId() {
		return receiverRoutingId;
	}
	void setReceiverRoutingId(String id) {
		receiverRoutingId = id;
	}
	
	int getMessageType()
	{
		return messageType;
	}
	public void setMessageType( int messageType )
	{
		this.messageType = messageType;
	}
    public Message buildCollaborationMessage() {
    	Message collabMessage = new Message(this.data);
    	// Collaboration message type: 1 for a message, 2 for a receipt
    	collabMessage.setType((getMessageType()== X400Constants.INBOUND_MESSAGE)?1:2);
    	return collabMessage;
    }
    public String getMessageId() {
    	return messageId;
    }
    void setMessageId(String id) {
    	messageId = id;
    }
    public int getP1Priority() {
    	return p1Priority;
    }
    public void setP1Priority(int priority) {
    	p1Priority = priority;
    }

    public void buildX400Message(final Message message)
            throws UnableToProduceException {
    	// Fields are set one at a time, so if a later check throws, the data, routing IDs and
    	// perhaps the priority are already overwritten; both routing IDs must be non-null because
    	// getId is called on them.
    	setData(message.getContent());
    	setSenderRoutingId(message.getSenderRoutingId().getId());
    	setReceiverRoutingId(message.getReceiverRoutingId().getId());
    	// Any integer string is parsed, e.g. "1" gives priority 1; a non-integer such as "high"
    	// throws the fatal exception, and a null or blank value leaves the priority unchanged.
    	if (StringUtil.isInteger(message.getMetadata("X400.P1.Priority"))) {
    		setP1Priority(Integer.parseInt(message.getMetadata("X400.P1.Priority")));
        } else if (!StringUtil.isNullEmptyOrBlank(message.getMetadata("X400.P1.Priority"))) {
    		throw new FatalUnableToProduceException("Non-supported value (" + message.getMetadata("X400.P1.Priority") +
    			") for X400.P1.Priority attribute. " +
                "Supported values are: 0, 1 or 2.");
    	}
    	PackagingMessageState pkgState = message.getPackagedRequestOrReceiptState(false);
    	String filename = pkgState.getBackupFilename();
    	if (StringUtil.isNullEmptyOrBlank(filename)) {
    		throw new UnableToProduceException("The outbound packaged X.400 backup file is missing. Backups must be "+
    				"enabled to trade X.400 messages.");
    	}
    	setOutboundPayloadFilename(filename);
    	setMessageId(pkgState.getMessageId());
    	// Collaboration type 2 marks a receipt, matching buildCollaborationMessage; only the exact
    	// string "true" sets the negative flag, so "TRUE" or null gives false.
    	if (message.getType() == 2) {
    		setReceipt(true);
    		setUserAgentRNID(message.getMetadata("X400.UserAgentRNID"));
    		final String isNegative = message.getMetadata("X400.ACK.IsNegativeReceipt");
    		setNegativeResponse((isNegative != null && isNegative.equals( "true" )));
    	} 
    	else {
    		// Non-receipts pass the receipt and delivery notice requests from the packaging state
    		// to the subclass.
    		setupReceiptRequestParams(pkgState.getReceiptRequested(), pkgState.getDeliveryNoticeRequested());
    	}
    }
    
    protected abstract void setupReceiptRequestParams(ReceiptType receiptRequested, ReceiptType deliveryNoticeRequested);
    public boolean isReceipt() {
    	return isReceipt;
    }
    void setReceipt(final boolean isResponse) {
    	isReceipt = isResponse;
    }
    public boolean isNegativeResponse() {
    	return isNegativeResponse;
    }
    void setNegativeResponse(final boolean isNegativeResponse) {
    	this.isNegativeResponse = isNegativeResponse;
    }
    public String getOutboundPayloadFilename() {
    	return outboundPayloadFilename;
    }
    public void setOutboundPayloadFilename(final String filename) {
    	outboundPayloadFilename = filename;
    }
    public String getUserAgentRNID() {
    	return userAgentRNID;
    }
    void setUserAgentRNID(final String id) {
    	userAgentRNID = id;
    }
  
}
