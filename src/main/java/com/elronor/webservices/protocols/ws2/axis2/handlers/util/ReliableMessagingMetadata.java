package com.elronor.webservices.protocols.ws2.axis2.handlers.util;

/**
 * Simple interface to store common and message metadata values for WS2 protocol.
 * 
 */
public interface ReliableMessagingMetadata {

    // Constants for the Message metadata records
	/**
	 * metadata that indicates if the reply for this message will be synchronous.
	 */
    String RM_SYNCHRONOUS_REPLY = "rm.synchronous.reply";
    
    /**
     * metadata on the original message to keep track if the synchronous reply 
     * was displaced into a new message instance.
     */
    String RM_REPLY_GENERATED = "rm.reply.generated";

	/**
	 * metadata to hold the CreateSequence wsa:MessageId for HTTP Wait State to deliver the 
	 * SequenceId back to the sender; compare the RelatesTo field with this ID
	 */
    String WS_MESSAGE_ID = "ws.message.id";
    
    /**
     * The metadata field for the sequence key
     */
	String RM_SEQUENCE_KEY = "rm.sequence.key";
	/**
	 * Name of the metadata value for the sequence
	 */
    String RM_SEQUENCE_ID = "rm.sequence.id";
    /**
     * Name of the metadata flag to indicate that the message is a
     * Createsequence/Terminate/?
     */
    String RM_SEQUENCE_MESSAGE_TYPE = "rm.sequence.message.type";
    /**
     * Name of the message number belonging to a sequence
     */
	String RM_SEQUENCE_MSG_NUM = "rm.sequence.message.number";
    /**
     * Name of the flag value on l the last message of a sequence
     */
	String RM_SEQUENCE_MSG_LAST = "rm.sequence.message.last";
    /**
     * Name of the expiration time for a message as defined on the
     * inbound request.
     */
	String RM_SEQUENCE_MSG_EXPIRATION = "rm.sequence.message.expiration";
	
	/**
	 * These names are MessageContext properties rather than Message metadata.
	 * placeInWaitProcessing expects a Boolean under PLACE_IN_WAIT_PROCESSING and logs a warning
	 * for any other type.
	 */
	interface RMInternal {
	    // Boolean flag to indicate if the message should be placed in a wait state during processing
	    String PLACE_IN_WAIT_PROCESSING = "rm.placeInWaitState";
	}
}
