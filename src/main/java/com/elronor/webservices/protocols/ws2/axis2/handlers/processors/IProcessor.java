/*
 * Contract for the WS-RM message processors: each implementation handles one RM message kind, with
 * processInMessage acting on a received message and processOutMessage shaping one being sent, both
 * reporting problems as AxisFault. The constants are the WS-RM 200702 action URIs and the RM
 * anonymous address the implementations share.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import org.apache.axis2.AxisFault;
import org.apache.sandesha2.RMMsgContext;

public interface IProcessor {

	/**
	 * Used both as a prefix, completed with ?id= and a UUID, for anonymous ReplyTo addresses and
	 * as the substring that marks a stored ReplyTo as anonymous.
	 */
	public static final String RM_ANONYMOUS_ADDRESSING = "http://docs.oasis-open.org/ws-rx/wsmc/200702/anonymous";
	public static final String CREATE_SEQUENCE = "http://docs.oasis-open.org/ws-rx/wsrm/200702/CreateSequence";
	public static final String CREATE_SEQUENCE_RESPONSE = "http://docs.oasis-open.org/ws-rx/wsrm/200702/CreateSequenceResponse";
	public static final String CLOSE_SEQUENCE = "http://docs.oasis-open.org/ws-rx/wsrm/200702/CloseSequence";
	public static final String CLOSE_SEQUENCE_RESPONSE = "http://docs.oasis-open.org/ws-rx/wsrm/200702/CloseSequenceResponse";
	public static final String TERMINARE_SEQUENCE = "http://docs.oasis-open.org/ws-rx/wsrm/200702/TerminateSequence";
	public static final String TERMINARE_SEQUENCE_RESPONSE = "http://docs.oasis-open.org/ws-rx/wsrm/200702/TerminateSequenceResponse";
	public static final String ACK_REQUESTED = "http://docs.oasis-open.org/ws-rx/wsrm/200702/AckRequested";
	public static final String SEQUENCE_ACK = "http://docs.oasis-open.org/ws-rx/wsrm/200702/SequenceAcknowledgement";
	
	/**
	 * Handles an inbound RM message.
	 * @param rmMsgContext
	 * @throws AxisFault
	 */
	public void processInMessage(RMMsgContext rmMsgContext)throws AxisFault;
	
	/**
	 * Prepares an outbound RM message.
	 * @param rmMsgContext
	 * @throws AxisFault
	 */
	public void processOutMessage(RMMsgContext rmMsgContext)throws AxisFault;
	
}
