package com.elronor.webservices.protocols.ws2.axis2.handlers.util;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageLockManager;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.RMSequence;
import com.elronor.collaboration.transport.rm.ReliableMessagingJob;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.webservices.protocols.FaultProcessedException;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultSubCode;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.SOAPFaultValue;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingConstants;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.Sandesha2Constants;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.util.SpecSpecificConstants;
import org.apache.sandesha2.wsrm.Identifier;
import org.apache.sandesha2.wsrm.SequenceFault;

/**
 * Fault manager for Reliable Messaging.
 * 
 */
public class FaultManager {
    
    private static Logger logger = Logger.getLogger(FaultManager.class.getCanonicalName());
    
	/**
	 * True only when the body holds a fault with a code whose element has a wsrm prefix in scope
	 * for one of the two WS-RM namespaces. No fault, or a fault using other namespaces, gives
	 * false.
	 */
	public static boolean isRMFault(MessageContext mc) {
		SOAPFault fault = mc.getEnvelope().getBody().getFault();
		
		// The prefix must be "wsrm". A fault that binds the WS-RM namespace to another prefix is
		// not matched.
		if( fault == null || 
			fault.getCode() == null || 
			fault.getCode() == null || 
        	(fault.findNamespace("http://docs.oasis-open.org/ws-rx/wsrm/200702","wsrm") == null &&
        	 fault.findNamespace("http://schemas.xmlsoap.org/ws/2005/02/rm","wsrm") == null)){
        	return false;
        }

		return true;
	}
	
	/**
     * Create an Axis2 Fault for the WSRM specification identified within the
     * incoming message.
     * 
     * @return AxisFault The correctly formatted AxisFault for the WSRM spec version
     */
    public static AxisFault createFault(MessageContext relatesTo, String code, QName faultCode, String reason, String sequenceID) throws SandeshaException {
        // get the SOAP factory for the WSRM spec version
        SOAPFactory factory = (SOAPFactory) relatesTo.getEnvelope().getOMFactory();
        // The factory's SOAP version decides the layout below. SOAP 1.2 gets Code/Value plus
        // Subcode/Value, while SOAP 1.1 gets only the faultcode text.
        String SOAPNamespaceValue = factory.getSoapVersionURI();
        
        // ensure the namespace is declared on the fault code
        SOAPFaultCode soapFaultCode = factory.createSOAPFaultCode();
        // The rm prefix is declared on the code element so that a QName written as text into a
        // value can resolve its prefix.
        soapFaultCode.declareNamespace(faultCode.getNamespaceURI(), Sandesha2Constants.WSRM_COMMON.NS_PREFIX_RM);
        if (SOAPNamespaceValue.equals(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI)) {
            // set the code/value element
            SOAPFaultValue faultCodeValue = factory.createSOAPFaultValue(soapFaultCode);
            // For SOAP 1.2 the top-level value is the plain code string, such as "Sender", and the
            // WS-RM QName goes into the subcode.
            faultCodeValue.setText(code);

            // set the code/subcode element
            SOAPFaultSubCode faultSubCode = factory.createSOAPFaultSubCode(soapFaultCode);
            SOAPFaultValue faultSubcodeValue = factory.createSOAPFaultValue(faultSubCode);
            faultSubcodeValue.setText(faultCode);
            soapFaultCode.setSubCode(faultSubCode);
            soapFaultCode.setValue(faultCodeValue);
        } else {
            // for SOAP 1.1, just set the value of the faultcode text
            SOAPFaultValue faultCodeValue = factory.createSOAPFaultValue(soapFaultCode);
            // SOAP 1.1 has no subcode, so the WS-RM QName itself becomes the faultcode and the
            // code argument is not used.
            faultCodeValue.setText(faultCode);
        }

        SOAPFaultReason faultReason = factory.createSOAPFaultReason();
        SOAPFaultText soapfaultText = factory.createSOAPFaultText();
        soapfaultText.setText(reason);
  
        // A SOAP 1.2 reason is a list of Text children, but a SOAP 1.1 faultstring holds the text
        // directly. So soapfaultText is attached only for 1.2.
        if (SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(SOAPNamespaceValue)) {
        	faultReason.addSOAPText(soapfaultText);
        } else {
        	// for SOAP 1.1, just set the value of the text element
        	faultReason.setText(reason);
        }


        SOAPFaultDetail detail = factory.createSOAPFaultDetail();

        // create the Identifier detail element if the sequenceID is not null
        if (sequenceID != null) {
            // The Identifier entry always uses the 2007/02 namespace, whatever namespace faultCode
            // carries.
            OMElement identifierEl = factory.createOMElement(
            		"Identifier", 
            		Sandesha2Constants.SPEC_2007_02.NS_URI, 
            		Sandesha2Constants.WSRM_COMMON.NS_PREFIX_RM);
            
            identifierEl.setText(sequenceID);
            detail.addDetailEntry(identifierEl);
        }
        
        // create the MaxMessageNumber detail element if we're dealing with
        // a MessageRolloverFault
        if (faultCode.equals(SpecSpecificConstants.getFaultSubcode(
        		faultCode.getNamespaceURI(), 
        		2))) {
            // Subcode index 2 is the one createMessageRolloverFault passes, so only that fault
            // gets this entry.
            OMElement maxMsgNumEl = factory.createOMElement(
            		"MaxMessageNumber", 
            		Sandesha2Constants.SPEC_2007_02.NS_URI, 
            		Sandesha2Constants.WSRM_COMMON.NS_PREFIX_RM);
            
            // The advertised maximum is always Long.MAX_VALUE (9223372036854775807), whatever the
            // sequence.
            maxMsgNumEl.setText(Long.toString(Long.MAX_VALUE));
            detail.addDetailEntry(maxMsgNumEl);
        }

        // Only code, reason and detail are supplied; role and node stay null.
        AxisFault fault = new AxisFault(soapFaultCode, faultReason, null, null, detail);
        // The fault code is set again as a QName with the rm prefix, so the AxisFault reports it
        // under the prefix declared on the code element.
        fault.setFaultCode(new QName(
        		faultCode.getNamespaceURI(),
        		faultCode.getLocalPart(),
        		Sandesha2Constants.WSRM_COMMON.NS_PREFIX_RM));
        return fault;
    }

    /**
     * Process the WSRM Fault returned from a third party.
     * 
     * @param context
     * @throws SandeshaException
     * @throws FaultProcessedException
     * @throws IllegalStateTransitionException 
     */
	public static void handleRMFault(MessageContext context) throws SandeshaException, FaultProcessedException, IllegalStateTransitionException {
		// The trading-engine message must be stored under "ci.message", because its metadata is
		// read right below.
		Message msg = (Message) context.getProperty("ci.message");
		// The transaction begun here is committed just before the final throw, so the reject,
		// routing changes and sequence flags are persisted together.
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		
		// close the connection if there was a TCP connection
		String connId = msg.getMetadata("ConnectionId");
		if (!StringUtil.isNullEmptyOrBlank(connId)) {
			// The fault is taken as a handled response, so the response code is set to OK before
			// the connection is closed.
			msg.setMetadata("TransportResponseCode", HttpResponseCode.OK.toString());
			ConnectionUtil.closeConnection(msg);
		}
		
        // get the RelatesTo for the fault
        OMElement relatesToOM = context.getEnvelope().getHeader().getFirstChildWithName(
        		new QName(AddressingConstants.Final.WSA_NAMESPACE, AddressingConstants.WSA_RELATES_TO, AddressingConstants.WSA_DEFAULT_PREFIX));
        // relatesToID stays null when there is no wsa:RelatesTo header in the Final addressing
        // namespace. Processing then falls to the SequenceFault branch.
        String relatesToID = null;
        if (relatesToOM != null) {
            relatesToID = relatesToOM.getText();
        }
        // This is the body fault. For SOAP 1.1 the WS-RM details are read from the header instead.
        SOAPFault fault = context.getEnvelope().getBody().getFault();
        
        // With RelatesTo the fault answers one request, which gets rejected. Without it the fault
        // can only be tied to a sequence through its Identifier.
        if (relatesToID != null) {
            SequenceMessage originalRMMessage = SequenceManager.getSequenceMessage(relatesToID, 0);
            if (originalRMMessage == null) {
                logger.error("Unable to find WS request message with messageId : " + relatesToID);
            } else {
            	// find the partner/party which had this fault
            	Message originalMsg = originalRMMessage.getMessage();
            	
            	// The event is published against the fault message even when the original message
            	// is null or already rejected.
            	Event.publish(EventType.Messaging_Message_UnexpectedProcessingError,
            			msg,
            			new ExtendedEventContent("SOAP Fault", fault.getReason().getText()));
            	
            	// Already rejected messages are skipped, so a repeated fault does not reject
            	// twice.
            	if (originalMsg != null && !originalMsg.isRejected()) {
                    // lock and reload the original message before rejecting it
                    originalMsg = MessageLockManager.getInstance().lockAndLoadMessage(
                    		originalMsg.getIdentity(), 
                    		originalMsg.getCoreId(), 
                    		true);
                
                	// The rejection runs on the instance returned by the lock call. Routing on the
                	// fault message is then swapped to mirror the original.
                	originalMsg.reject(fault.getReason().getText());

                    // transfer senders and receivers from the requesting to the response message
                	msg.setSenderRoutingId(originalMsg.getReceiverRoutingId());
                	msg.setSenderPartyId(originalMsg.getReceiverPartyId());
                	msg.setReceiverRoutingId(originalMsg.getSenderRoutingId());
                	msg.setReceiverPartyId(originalMsg.getSenderPartyId());
            	}
            }
        } else {
        	Identifier rmIdentifier = null;
        	RMSequence sequence = null;
        	QName faultCode = null;
        	String sequenceID = null;
        	// Only SOAP 1.1 and 1.2 envelopes are handled. Any other version leaves faultCode null
        	// and the sequence untouched.
        	if (SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(context.getEnvelope().getNamespace().getNamespaceURI())) {
                // SequenceFault for the SOAP 1.1 is in the header
        		SOAPHeaderBlock sequenceFaultHeader = (SOAPHeaderBlock) context.getEnvelope().getHeader().getFirstChildWithName(Sandesha2Constants.SPEC_2007_02.QNames.SequenceFault);
	            if (sequenceFaultHeader != null) {
	                // The header lookup and the parse both use the 2007/02 names, so a 2005/02
	                // SequenceFault header is not found here.
	                SequenceFault sequenceFault = new SequenceFault(Sandesha2Constants.SPEC_2007_02.NS_URI);
	                sequenceFault.fromHeaderBlock(sequenceFaultHeader);
	                faultCode = sequenceFault.getFaultCode().getFaultCode();
	                rmIdentifier = (Identifier) sequenceFault.getFaultCode().getDetailOMElement().getFirstChildWithName(Sandesha2Constants.SPEC_2007_02.QNames.Identifier);
	            }
        	} else if (SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(context.getEnvelope().getNamespace().getNamespaceURI())) {
	            // SequenceFault for the SOAP 1.2 is in the body
        		try {
        			// A missing Code, Subcode or Detail element throws NullPointerException,
        			// caught below, and leaves faultCode or rmIdentifier null.
        			faultCode = fault.getCode().getSubCode().getQName();
        			rmIdentifier = (Identifier) fault.getDetail().getFirstChildWithName(Sandesha2Constants.SPEC_2007_02.QNames.Identifier);
	            } catch (NullPointerException npe) {
	            	// it is OK, the message simply doesn't have this field
	            }
        	} else {
        		logger.error("unknown/unsupported soap version");
        	}
        	
        	if (rmIdentifier != null) {
        		sequenceID = rmIdentifier.getIdentifier();
        	}
        	
        	// Both the sequence ID and the fault code are needed. If either is missing, the
        	// transaction is just committed and the fault reported as processed.
        	if (sequenceID != null && faultCode != null) {
        		// find the sequence that this fault relates to
        		sequence = SequenceManager.getSequenceById(sequenceID);
        		// get the transaction lock
        		TokenManager.getInstance().getToken(sequenceID, new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
        		
        		// Only the local part is compared, so these three faults match in either WS-RM
        		// namespace.
        		String faultCodeString = faultCode.getLocalPart();
        		if ("UnknownSequence".equals(faultCodeString) ||
        				"SequenceTerminated".equals(faultCodeString) || 
                		"SequenceClosed".equals(faultCodeString)) {
                	// the sequence cannot be used if the other partner can't find it or
                	// if they say it is closed
                	if (!sequence.isTerminated() && !sequence.isClosed()) {
                		// schedule the RM job for the sequence
            			ReliableMessagingJob rmJob = null;
                		// Outbound sequences get the two-argument job with false. Every other
                		// sequence is cast to InboundSequence.
                		if (sequence instanceof OutboundSequence) {
                			rmJob = new ReliableMessagingJob(sequence, false);
                		} else {
                			rmJob = new ReliableMessagingJob((InboundSequence) sequence);
                		}
                        // The job is scheduled only while the sequence is still open. The flags
                        // set below stop a repeated fault from scheduling it again.
                        rmJob.schedule();
                	}
                	
                	// mark the sequence as unusable
                	sequence.setClosed(true);
                	sequence.setTerminated(true);
                }
        	}
        }
        
    	// The sequence and message changes are committed before the exception is thrown.
    	PersistenceUtil.currentEntityManager().getTransaction().commit();

       // This is thrown on every completed path to signal that the fault was handled. It is not an
       // error.
       throw new FaultProcessedException("WSRM Fault processed");
	}
	
    /**
     * Create the AxisFault for an UnknowSequence to be returned to the sender.
     * 
     * @param faultContext
     * @return
     * @throws SandeshaException
     */
	public static AxisFault createUnknownSequenceFault(RMMsgContext faultContext, String sequenceID) throws SandeshaException {
		// create the fault names for the spec version
		QName faultCode = SpecSpecificConstants.getFaultSubcode(
				faultContext.getRMNamespaceValue(), 
				1);
		// The code is "Sender" for SOAP 1.2 envelopes and "Client" otherwise. The subcode index
		// picks the fault for the message's RM namespace.
		String code = getCodeSenderByNamespace(
				faultContext.getSOAPEnvelope().getNamespace().getNamespaceURI());
		
		return createFault(faultContext.getMessageContext(), code, faultCode, "Unknown Sequence", sequenceID);
	}
	
    /**
     * Create the AxisFault for an SequenceClosed to be returned to the sender.
     * 
     * @param faultContext
     * @return
     * @throws SandeshaException
     */
	public static AxisFault createSequenceClosedFault(RMMsgContext faultContext, String sequenceID) throws SandeshaException {
		// create the fault names for the spec version
		QName faultCode = SpecSpecificConstants.getFaultSubcode(
				faultContext.getRMNamespaceValue(), 
				6);
		String code = getCodeSenderByNamespace(
				faultContext.getSOAPEnvelope().getNamespace().getNamespaceURI());
		
		return createFault(faultContext.getMessageContext(), code, faultCode, "Sequence closed", sequenceID);
	}
	
    /**
     * Create the AxisFault for an SequenceTerminated to be returned to the sender.
     * 
     * @param faultContext
     * @return
     * @throws SandeshaException
     */
	public static AxisFault createSequenceTerminatedFault(RMMsgContext faultContext, String sequenceID) throws SandeshaException {
		// create the fault names for the spec version
		QName faultCode = SpecSpecificConstants.getFaultSubcode(
				faultContext.getRMNamespaceValue(), 
				7);
		String code = getCodeSenderByNamespace(
				faultContext.getSOAPEnvelope().getNamespace().getNamespaceURI());
		
		return createFault(faultContext.getMessageContext(), code, faultCode, "Sequence terminated", sequenceID);
	}

    /**
     * Create the AxisFault for an MessageRollOver to be returned to the sender.
     * 
     * @param faultContext
     * @return
     * @throws SandeshaException
     */
	public static AxisFault createMessageRolloverFault(RMMsgContext faultContext, String sequenceID) throws SandeshaException {
		// create the fault names for the spec version
		QName faultCode = SpecSpecificConstants.getFaultSubcode(
				faultContext.getRMNamespaceValue(), 
				2);
		// Index 2 makes createFault add the MaxMessageNumber detail entry.
		String code = getCodeSenderByNamespace(
				faultContext.getSOAPEnvelope().getNamespace().getNamespaceURI());
		
		return createFault(faultContext.getMessageContext(), code, faultCode, "Message number rollover", sequenceID);
	}
	
    /**
     * Create the AxisFault for an InvalidAcknowledgment to be returned to the sender.
     * 
     * @param faultContext
     * @return
     * @throws SandeshaException
     */
	public static AxisFault createInvalidAcknowledgmentFault(RMMsgContext faultContext, String sequenceID) throws SandeshaException {
		// create the fault names for the spec version
		QName faultCode = SpecSpecificConstants.getFaultSubcode(
				faultContext.getRMNamespaceValue(), 
				3);
		String code = getCodeSenderByNamespace(
				faultContext.getSOAPEnvelope().getNamespace().getNamespaceURI());
		
		return createFault(faultContext.getMessageContext(), code, faultCode, "Invalid Acknowledgement", sequenceID);
	}
	
	/**
	 * Determines the code/value WSRM fault for the SOAP version
	 * 
	 * @param namespace the SOAP namespace for the message
	 * @return the code/value for the WSRM fault based on the SOAP version
	 */
	private static String getCodeSenderByNamespace(String namespace) {
		String code;
		// Any namespace other than SOAP 1.2, including null, gets the SOAP 1.1 "Client" code.
		if (SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(namespace)) {
			code = "Sender";
		} else {
			code = "Client";
		}
		return code;
	}
}
