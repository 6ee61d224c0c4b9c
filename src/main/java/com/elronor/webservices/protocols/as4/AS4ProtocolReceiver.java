/*
 * Receives one inbound AS4 SOAP message and turns it into unpackaged payload messages, fragment
 * group bookkeeping, pull-request handling, or a synchronous receipt or error signal. receive runs
 * a fixed chain: it parses the MIME and SOAP content into an Axis2 MessageContext, diverts SOAP
 * faults, resolves parties and the PSE, then runs the Axis engine and branches on whether the
 * message is a fragment, a pull request, a response or a user message. The steps share the
 * inherited receivedMessage and the fields below, notably the parsed context, the payload counter
 * and the duplicate OID. Problems are recorded as ebXML.Error.* metadata through setAS4Error and
 * turned into SOAP faults or rejections by handleException, whose paths all end in an exception
 * that receive catches.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.ProtocolMsgCreatedState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.ResubmitInfo;
import com.elronor.collaboration.ResubmittedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.TriggeringPullProcessingState;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.WaitingProcessingState;
import com.elronor.collaboration.parsers.xml.XmlParser;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.actions.MessageWrapper;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.rm.ReliableMessagingJob;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.messaging.handler.MessageTooLargeException;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.TuningParameters;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.Property;
import com.elronor.webservices.protocols.FaultProcessedException;
import com.elronor.webservices.protocols.ReceiveProcessingCompletedException;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ebxml.EbxmlProtocolReceiver;
import com.elronor.webservices.protocols.ws2.axis2.config.AxisConfigHelper;
import com.elronor.webservices.protocols.ws2.axis2.soap.MessageParser;
import com.elronor.webservices.protocols.ws2.axis2.soap.SOAPFaultBuilderFactory;
import com.elronor.webservices.protocols.ws2.util.ConfigurationContextManager;
import com.elronor.webservices.protocols.ws2.util.EncryptionAlgorithmHolder;
import com.elronor.webservices.protocols.ws2.util.EncryptionCertificateHolder;
import com.elronor.webservices.protocols.ws2.util.Util;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.XmlencEncryptionAlgorithms;
import com.elronor.xml.util.datatype.Duration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.xml.soap.SOAPException;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.attachments.CachedFileDataSource;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.engine.Handler;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.openjpa.util.UserException;
import org.apache.sandesha2.util.Range;
import org.apache.sandesha2.util.RangeString;
import org.apache.ws.security.WSSecurityException;
import org.jaxen.JaxenException;

/**
 * The AS4 steps here sit on top of EbxmlProtocolReceiver. receivedMessage, contentSource and pse
 * are inherited fields, and validateResponse, setParties, sendSOAPFault, closeConnection and
 * findDuplicateMessage come from the superclass. The instance fields below hold the state of the
 * message being received, so every helper in this class assumes receive has already set
 * receivedMessage.
 */
public class AS4ProtocolReceiver extends EbxmlProtocolReceiver {
	
    private static final Logger logger = Logger.getLogger(AS4ProtocolReceiver.class);

	/**
	 * Axis2 context filled by MessageParser in parseMessage. The engine call, payload extraction,
	 * security getters and fault checks all read it, so parseMessage must succeed first. It stays
	 * null only if parseMessage fails before creating it, which is why deleteBackingFiles and
	 * isFault test for null.
	 */
	private MessageContext msgContext;
	/**
	 * Transport headers captured by parseMessage; getStagedHttpSyncReplyURL reads
	 * Receipt-Delivery-Option from them and therefore depends on parsing having run.
	 */
	private InternetHeaders headers;
	/**
	 * Starts as true and is overwritten by the parser. It picks the SOAP 1.1 or 1.2 fault builder
	 * in createSOAPFault and the Client or Sender fault code in checkSenderExists.
	 */
	private boolean soapVersion11 = true;
	/**
	 * Running count of payloads taken from the SOAP body and from attachments. While it is zero,
	 * the next payload reuses receivedMessage itself; after that, a copy is made. Receipt request
	 * details are stored only on the payload made at zero, and the final value is written as
	 * PayloadCount metadata.
	 */
	private int numPayloads = 0;
	/**
	 * Result of the duplicate lookup: 0 until checkForDuplicates runs, -1 when findDuplicateJdbc
	 * finds nothing, and otherwise the OID of an earlier message with the same MessageId. A
	 * positive value forces invokeAxis to answer with a response and makes createSyncResponse
	 * reuse the earlier message's first response.
	 */
	private long duplicateMsgOID = 0L;
	/**
	 * Read once when the class loads, with a default of false. When true, a Body element without
	 * any child nodes still counts as a body and handleSoapBody gives the message empty content;
	 * when false, such a body is treated as absent.
	 */
	private static final boolean ALLOW_EMPTY_SOAP_BODY = TuningParameters.getInstance().getBoolean("ws.allowEmptySOAPBody", false);
	
	/**
	 * Registers this receiver for business protocol type AS4, version 1.2, the same pair this
	 * class stamps on every state it creates.
	 */
	public AS4ProtocolReceiver()  {
		super("AS4", "1.2");
	}
	
	public AS4ProtocolReceiver(String businessProtocolType, String businessProtocolVersion) {
		super(businessProtocolType, businessProtocolVersion);
	}

	/**
	 * Entry point. The returned array always begins with the received message, followed by any
	 * payload copies and any synchronous response message built along the way.
	 */
	public Message[] receive(Message message) {
        if (logger.isDebugEnabled()) logger.debug("AS4ProtocolReceiver starting Message receive");

        // Stored in the inherited field so every helper below works on the same message without
        // passing it around.
        receivedMessage = message;
        
        ArrayList<Message> results;
        results = new ArrayList<Message>();
        // Index 0 must stay the received message, because isRejectedWithNoResponse reads
        // results.get(0) and the list size to decide whether to drop the connection.
        results.add(receivedMessage);
        // The order matters: parseMessage builds the msgContext that handleSOAPFault reads,
        // setParties resolves the receiver party that setPSE needs, and invokeAxis relies on all
        // of them. Each step can stop the chain by throwing one of the three exceptions caught
        // below.
        try {
        	validateResponse();
        	parseMessage();
        	handleSOAPFault();
        	setParties();
        	setPSE();
        	invokeAxis(results);
		} catch (UnrecoverableReceiveException e) {
			logger.error("Error receiving AS4 SOAP Message", e);
	        receivedMessage.reject(e.getEventType() != null ? e.getEventType() : EventType.Messaging_Message_UnexpectedProcessingError,
	        		e.getExtendedEventContent() != null ? e.getExtendedEventContent() : new ExtendedEventContent("Error", e.getMessage()));
		} catch (FaultProcessedException e) {
        	if (logger.isDebugEnabled()) logger.debug("Received AS4 SOAP Fault message: " + e.getMessage());
		} catch (ReceiveProcessingCompletedException e) {
        	if (logger.isDebugEnabled()) logger.debug(e.getMessage());
        } finally {
        	// Runs whether or not a step threw: attachment parts cached to temporary files are
        	// removed and the raw content stream is closed.
        	deleteBackingFiles(msgContext);
        	StreamUtil.ensureClosed(contentSource);
        	
        	// Only the received message is in the list and it is rejected, so no payload or
        	// response was produced for the open connection, which is closed with HTTP 500.
        	if (isRejectedWithNoResponse(results)) {
        		if (logger.isDebugEnabled())
        			logger.debug("Received AS4 SOAP Message was rejected, closing connection: " + receivedMessage.getMetadata("ConnectionId"));
	        	closeConnection(HttpResponseCode.INTERNAL_ERROR);
        	}
        }

        if (logger.isDebugEnabled()) logger.debug("AS4ProtocolReceiver finished Message receive");

		return results.toArray(new Message[results.size()]);
	}

	/**
	 * Turns the raw content into an Axis2 message context. Any exception, including one from the
	 * party lookup before parsing, gives the message a bare unpackaged state and goes to
	 * handleParsingException, which ends in ReceiveProcessingCompletedException or
	 * UnrecoverableReceiveException.
	 */
	private void parseMessage() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
        try {
            // A message resubmitted for a pull request takes the pull request as its reference, so
            // getReceiverPartyId and the later response checks treat it as a reply to that pull.
            ResubmittedMessageState state = (ResubmittedMessageState) receivedMessage.getState("Resubmitted");
            if (state != null && AS4Util.isPullRequest(state.getResubmittingMessage().getRefToMessage())) {
            	receivedMessage.setRefToMessage(state.getResubmittingMessage().getRefToMessage());
            }
            
        	// Runs before parsing so the parser and the handlers see the receiver;
        	// getReceiverPartyId decides which party that is.
        	receivedMessage.setReceiverPartyId(getReceiverPartyId());
			// Names the Axis2 global configuration that MessageParser and the engine load for AS4
			// messages.
			receivedMessage.setMetadata("AxisGlobalConfig", "axis2_as4.xml");
			MessageParser messageParser = new MessageParser(receivedMessage);
			// Created only on the first call; an existing context is kept and refilled by
			// parseInboundMessage.
			if (null == msgContext) {
			    msgContext = new MessageContext();
			}
			messageParser.parseInboundMessage(msgContext);
			headers = messageParser.getHeaders();
			soapVersion11 = messageParser.isSoap11();
			// Records "request" when a ConnectionId is present and "response" otherwise;
			// handleAS4Response uses it to decide whether to close the connection when it rejects
			// a receipt.
			receivedMessage.setMetadata("AxisMessageType", getWsMessageType());
		} catch (Exception e) {
			setUnpackagedStateForPreProcessing();
			handleParsingException(e);
		}
	}
	
	/**
	 * For a reply, where a reference message exists, the receiver is the party that sent the
	 * original message. Otherwise it is the owning party of the consumption exchange point, or
	 * null when that point has no owner.
	 */
	private PartyId getReceiverPartyId() {
		if (receivedMessage.getRefToMessage() == null)
			return receivedMessage.getConsumptionExchangePoint().getOwningParty() == null ? null : receivedMessage.getConsumptionExchangePoint().getOwningParty().getId();
		else
			return receivedMessage.getRefToMessage().getSenderPartyId();
	}
	
	/**
	 * Loads the inherited pse from the receiving local party. A missing party or a certificate
	 * store error sends a SOAP fault and stops receive with ReceiveProcessingCompletedException.
	 */
	private void setPSE() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException  {
		try {
			// Integration exchange points skip the lookup, so pse keeps whatever value it already
			// had.
			if (receivedMessage.getConsumptionExchangePoint().isIntegration())
				return;

			// The attached party object is used if present; otherwise the party is looked up by
			// id. A party still missing is raised as PartyManagerException so it takes the same
			// fault path as a lookup failure.
			LocalParty receiver = (LocalParty)receivedMessage.getReceiverParty();
			if (receiver == null)
				receiver = (LocalParty)PartyManagerFactory.getPartyManager().getPartyById(receivedMessage.getReceiverPartyId());
			if (receiver == null)
				throw new PartyManagerException("LocalParty " + receivedMessage.getReceiverRoutingId() + 
						" does not exist");
			pse = PSE.getInstance(receiver.getPseId());
		} catch (PartyManagerException e) {
			setUnpackagedStateForPreProcessing();
			sendSOAPFault(handlePartyManagerException(receivedMessage, e));
			throw new ReceiveProcessingCompletedException("Could not set PSE for received SOAP message Party information, receive processing complete", e);
		} catch (CertificateManagementException e) {
			setUnpackagedStateForPreProcessing();
			sendSOAPFault(handleCertificateManagementException(receivedMessage, e));
			throw new ReceiveProcessingCompletedException("Could not set PSE for received SOAP message Party information, receive processing complete", e);
		}
	}

	/**
	 * Runs the Axis2 handler chain on the parsed message, applies the configured security checks,
	 * dispatches by message kind, and finally decides whether a synchronous response goes into
	 * results. Errors found along the way are kept as ebXML.Error.* metadata and acted on in the
	 * hasAS4Error branch; errors raised through handleException end the method with an exception.
	 */
	private void invokeAxis(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException  {
		Handler.InvocationResponse response;
		// valid turns false at the first failed security check and then guards the later checks;
		// the three flags below steer the dispatch after the engine call.
		boolean valid = true;
		boolean isMessageFragment = false;
		boolean isAssembledMessage = false;
		boolean isErrorSignal = false;
		
		try {
            // Must run before AxisEngine.receive, because the encryption holders read later by
            // buildUnpackagedState and setUnpackagedStateForErrors are thread-local and would
            // otherwise keep another message's values.
            resetThreadLocalStorage();
			// Call the engine to validate the incoming message
			MessageContext.setCurrentMessageContext(msgContext);
			if (logger.isDebugEnabled()) logger.debug("Calling AxisEngine.receive() with " + msgContext);
			// The returned IDs are not used. Axiom's getAllContentIDs reads through the MIME
			// stream, so every attachment part is loaded before the AS4 message is built and the
			// engine runs.
			msgContext.getAttachmentMap().getAllContentIDs();
			// The size check runs before the engine, so an oversized message is refused with HTTP
			// 413 without running the handler chain.
			As4MessageFactory.createAS4Message(msgContext, receivedMessage);
			checkConsumedMessageSize(receivedMessage);
			
			response = AxisEngine.receive(msgContext);
			
			isMessageFragment = AS4Util.isFragment(receivedMessage);
			isAssembledMessage = Boolean.parseBoolean(receivedMessage.getMetadata("IsAssembledMessage"));
			isErrorSignal = AS4Util.isErrorSignal(receivedMessage);
			
			// No sender has been resolved so far, so the WS-Addressing From address is tried as
			// the sender routing id.
			if (receivedMessage.getSenderPartyId() == null) 
				setRoutingIdFromMessageContext();
			
			// Assembled messages and error signals skip these checks. Each check runs only while
			// valid is still true, so at most one of them records a VALUE_INCONSISTENT error; an
			// invalid receipt stops the chain without recording one here.
			if (!isAssembledMessage && !isErrorSignal) {
				 if (AS4Util.isInvalidReceipt(receivedMessage)) {
			        	valid = false;  
			        }

		        if (valid) 
		        	valid = checkSecurity();
		        if (valid)
				    valid = checkUsernameToken();
		        if (valid)
					valid = checkSigningAuthentication();
		        // Fragments skip these two checks. checkSenderExists ends in handleException when
		        // no sender party is known, while checkPullRequestPermission records an error
		        // instead of throwing.
		        if (valid && !isMessageFragment) {
					checkSenderExists();
					checkPullRequestPermission();
		        }
			}
			if (logger.isDebugEnabled()) logger.debug("AxisEngine.receive() returned response " + response);
		} catch (AxisFault axisFault) {
	    	handleWSSecurityException(axisFault);
			setUnpackagedStateForErrors();
			
			String errorDescription = receivedMessage.getMetadata("ebXML.Error.Description");
			handleException(errorDescription != null ? new Exception(errorDescription) : axisFault, 
					EventType.Messaging_Message_UnexpectedProcessingError, 
					"Error occurred invoking the SOAPHandlerChain");
		} catch (MessageTooLargeException e) {
			logger.error("Unable to process message: " + this.receivedMessage.getCoreId(), e);
			
			// Reject this message with a HTTP 413 Request Entity Too Large
			this.receivedMessage.setMetadata("TransportResponseCode", HttpResponseCode.REQUEST_ENTITY_TOO_LARGE.toString());

			setUnpackagedStateForErrors();
			handleException(e, EventType.Messaging_Message_MessageTooLarge, e.getMessage());
		}
		
		// Reached only when no exception was raised above. A signed message must use a certificate
		// configured on the sender, and the body may hold at most one element; both checks record
		// errors rather than throw.
		if (valid && !isMessageFragment && !isErrorSignal) {
			wsCheckVerificationCertificate();
			validateSOAPBody();                    
		}
			
		// Any error recorded so far, whether by the checks, the engine or the body validation, is
		// handled here unless the message is itself an error signal.
		if (AS4Util.hasAS4Error(receivedMessage) && !isErrorSignal) {
			setUnpackagedStateForErrors();
			String as4ErrorCode = receivedMessage.getMetadata("ebXML.Error.Code");
			String errorDescription = receivedMessage.getMetadata("ebXML.Error.Description");
			ErrorType as4ErrorType = ErrorType.getErrorType(as4ErrorCode);
			String httpResponseCode = receivedMessage.getMetadata("TransportResponseCode");
			
			// Receipts always carry the INVALID_RECEIPT code, so a receipt that failed the signing
			// check with VALUE_INCONSISTENT is re-coded. When no transport code is set,
			// CloseRejectedReceiptConnectionOverride is set to false, and the receipt is then
			// linked to its original message.
			if (AS4Util.isReceipt(receivedMessage)) {
				if (!ErrorType.INVALID_RECEIPT.getErrorCode().equals(as4ErrorCode)) {
					as4ErrorType = ErrorType.INVALID_RECEIPT;
					receivedMessage.setMetadata("ebXML.Error.Code", as4ErrorType.getErrorCode());
				}
		
				if (StringUtils.isBlank(httpResponseCode))
			        receivedMessage.setMetadata("CloseRejectedReceiptConnectionOverride", "false");
				findAndSetRefMessage();
			}
	
			ExtendedEventContent eventContent = new ExtendedEventContent("Error", AS4Util.formatErrorMsg(as4ErrorType, errorDescription));
			// Two cases go through handleException and therefore end in an exception: an invalid
			// receipt that is not a response, and a message whose sender stayed unknown. Any other
			// error only rejects the message, and receipts or error signals are then linked to the
			// original.
			if ((AS4Util.isInvalidReceipt(receivedMessage) && !Util.isResponseMessage(receivedMessage)) || receivedMessage.getSenderParty() == null) {
				String errorMsg;
				if (AS4Util.isInvalidReceipt(receivedMessage)) {
					errorMsg = "Received Invalid receipt signal message";
				} else {
					errorMsg = "Sender unknown: a sending party must be resolved; this may be from metadata configuration, UserNameToken resolution, X509 digital signature authentication or from WS-Addressing population";
				}
				
				handleException(new Exception(AS4Util.formatErrorMsg(as4ErrorType, errorDescription)), 
						EventType.Messaging_Message_UnexpectedProcessingError, 
    					errorMsg);
			} else {
			    receivedMessage.reject(EventType.Messaging_Message_MessageRejected, eventContent);
			    if (AS4Util.isReceipt(receivedMessage) || AS4Util.isErrorSignal(receivedMessage))
			    	findAndSetRefMessage();
			}
	        
	        // Reached only on the reject path above. A rejected fragment is also passed to
	        // handleException, which closes and terminates its group.
	        if (AS4Util.isFragment(receivedMessage))
            	handleException(new Exception(errorDescription), 
        			EventType.Messaging_Message_UnexpectedProcessingError,
        			"Error occurred while processing fragment");
			
		} else if (AS4Util.isFragment(receivedMessage)) {
	    	// A fragment's data becomes its own payloads and updates the group record through
	    	// handleMessageFragment.
	    	ArrayList<Message> resultsToProcess = new ArrayList<Message>();
			handleMessageFragment(resultsToProcess);
			results.addAll(resultsToProcess);

			String errorCode = receivedMessage.getMetadata("ebXML.Error.Code");
			String errorDescription = receivedMessage.getMetadata("ebXML.Error.Description");

			// An oversized fragment is answered at once with an error signal unless it replies to
			// a pull request. sendSyncErrorSignal always ends with
			// ReceiveProcessingCompletedException.
			if (!AS4Util.isPullRequest(receivedMessage.getRefToMessage()) && ErrorType.FRAGMENT_SIZE_EXCEEDED.getErrorCode().equals(errorCode))
				sendSyncErrorSignal(errorDescription);
		} else if (AS4Util.isPullRequest(receivedMessage)) {
			// A PartyManagerException means incomplete sender or receiver data and is answered
			// with a SOAP fault; any other failure goes through handleException.
			try {
            	handlePullRequest();
            } catch (PartyManagerException e) {
            	sendSOAPFault(handlePartyManagerException(receivedMessage, e));
            	throw new ReceiveProcessingCompletedException("Could not process pull request Party information, receive processing complete", e);
            } catch (Exception e) {
            	handleException(e, EventType.Messaging_Message_UnexpectedProcessingError,
            			"Error occurred while processing pull request");
            }
		} else if (AS4Util.isAS4SyncResponse(receivedMessage)) {
			handleSynchronousAS4Response();
		} else if (AS4Util.isAS4AsyncResponse(receivedMessage)) {
			handleAsynchronousAS4Response();
		} else {
			// From here on, the message is an ordinary user message whose payloads are extracted.
			ExchangePoint exchangePoint = AS4Util.getConsumptionExchangePoint(receivedMessage);
			if (exchangePoint != null && exchangePoint.shouldUseCommunityMessageDelivery())
			    receivedMessage.setMetadata("CommunityMessageDelivery", Boolean.TRUE.toString());

			// Makes sure all MIME parts are read before handlePayloads walks the attachment map.
			msgContext.getAttachmentMap().getAllContentIDs();

			// An assembled message's own SOAP part must not share a Content-ID with any fragment
			// root listed in AS4.FragmentRootContentIDList. A match records BAD_FRAGMENT_STRUCTURE
			// and ends in handleException.
			if (isAssembledMessage) {
                String rootContentId = msgContext.getAttachmentMap().getSOAPPartContentID();
                String fragmentRootList = receivedMessage.getMetadata("AS4.FragmentRootContentIDList");
                if (fragmentRootList != null) {
                	// StringTokenizer treats each ':' as a separate delimiter and skips empty
                	// tokens, so "a::b" yields "a" and "b".
                	StringTokenizer stringTokenizer = new StringTokenizer(fragmentRootList, "::");
                    while (stringTokenizer.hasMoreTokens()) {
                        String contentID = stringTokenizer.nextToken();
                        if (contentID != null && rootContentId != null && contentID.equals(rootContentId)) {
                            String description = " ContentID of the user message equals ContentID of fragment root ";
                            setAS4Error(ErrorType.BAD_FRAGMENT_STRUCTURE, description, null);
                            setUnpackagedStateForErrors();
                            handleException(new Exception(description), 
                                    EventType.Messaging_Message_UnexpectedProcessingError,
                                    "Error occurred while assembling fragments. ");
                        }
                    }
                }
            }
			
			// Body elements and attachment parts become payloads; every copy beyond the first is
			// appended to results after receivedMessage.
			ArrayList<Message> resultsToProcess = new ArrayList<Message>();
			handlePayloads(msgContext, resultsToProcess);
			results.addAll(resultsToProcess);
			
			// Must follow handlePayloads, because it adds part-property and schema metadata,
			// decompresses attachment payloads and runs the duplicate check over the payloads just
			// collected.
			postProcessAS4Payloads(results);
            try {
            	// For an assembled message, the signature flag comes from IsFragmentSigned
            	// metadata instead of from wasSigned.
            	boolean isSignedAssembledMessage = isAssembledMessage && Boolean.parseBoolean(receivedMessage.getMetadata("IsFragmentSigned"));

                // Non-repudiation metadata is written for signed non-fragment messages and for
                // assembled messages whose fragments were signed.
                if ((wasSigned() && !isMessageFragment) || isSignedAssembledMessage) {
                    NonRepudiationManager nrrManager = new NonRepudiationManager(msgContext, receivedMessage);
                    nrrManager.setNonRepudiationMetadata();
                }
            } catch (Exception e) {
            	handleException(e, EventType.Messaging_Message_UnexpectedProcessingError, 
            			"Error occurred while processing fragment");
            }
		}
		
		// Recomputed because the dispatch above may have recorded new errors, such as an empty MPC
		// for a pull request.
		boolean errorFound = AS4Util.hasAS4Error(receivedMessage) && !isErrorSignal;

		// A response is normally added when one is expected or an error was found. It is skipped
		// only when there is no error and no duplicate, and either the backend builds the response
		// or the message is a pull request. Example: duplicateMsgOID 42 with backend generation
		// still adds a copy of the earlier first response.
		if (isSynchronousResponseExpected() || errorFound) {
			if (!errorFound && duplicateMsgOID <= 0L && (isSynchronousResponseGeneratedInBackend() || AS4Util.isPullRequest(receivedMessage)))
				return;
			else
			    results.add(createSyncResponse());
		} else {
			// Otherwise, a receipt-aware, complete user message that answers a pull request or was
			// assembled from fragments still gets a response message. The exception is a
			// non-duplicate whose response the backend generates; in that case the method returns
			// before closing the connection.
			if (AS4Util.isAS4UserMessage(receivedMessage) && !AS4Util.isFragment(receivedMessage) && 
					(AS4Util.isPullRequest(receivedMessage.getRefToMessage()) || isAssembledMessage) && 
					AS4Util.isReceiptAware(receivedMessage)) {
				if (duplicateMsgOID <= 0L && isSynchronousResponseGeneratedInBackend())
					return;
				results.add(createSyncResponse());
			}

			closeConnection();
		}
	}

	/**
	 * Throws MessageTooLargeException when the consumption exchange point limits size and the
	 * content exceeds it. With a limit of 1000 bytes, content of 1500 bytes is flagged
	 * isDocumentOverSizeLimit and given resubmit info before the throw. The exchange point comes
	 * from receivedMessage, but the size comes from the argument.
	 */
	private void checkConsumedMessageSize(Message message) throws MessageTooLargeException, UnrecoverableReceiveException {
		ExchangePoint exchangePoint = AS4Util.getConsumptionExchangePoint(receivedMessage);
		
		if (exchangePoint != null && exchangePoint.isConsumableFileSizeRestricted() && 
				message.getContent().length() > exchangePoint.getMaxConsumableFileSize()) {
	        
			message.setMetadata("isDocumentOverSizeLimit", "true");
			message.setResubmitInfo(new ResubmitInfo(0, message.getCurrentStateType()));
			throw new MessageTooLargeException("Exceeds maximum configured message size. size=" + 
					message.getContent().length() + " bytes, max=" + exchangePoint.getMaxConsumableFileSize() + " bytes");
		}
	}

	/**
	 * Links the received signal to the message it refers to, found either through the existing
	 * reference or by RefToMessageId metadata. That original is set delivered with an
	 * UnexpectedProcessingError event. Nothing happens when no original is found, and an illegal
	 * state change is only logged.
	 */
	private void findAndSetRefMessage() {
		Message originalMessage;
		if (receivedMessage.getRefToMessage() != null) {
			originalMessage = receivedMessage.getRefToMessage();
		} else {
			originalMessage = AS4Util.getOriginalMessageByRefToMessageId(receivedMessage.getMetadata("RefToMessageId"), true);
		}
		
		if (originalMessage != null) {
			try {
				if (AS4Util.isFragment(originalMessage) || AS4Util.isSplittingSourceMessage(originalMessage)) {
					String groupId = AS4Util.isFragment(originalMessage) ? originalMessage.getMetadata("GroupId") : originalMessage.getMetadata("MessageId");
	        		// Takes the token of the group (GroupId for a fragment, MessageId for a split
	        		// source) in the current transaction, then refreshes the original so it is
	        		// reread after the token is held.
	        		TokenManager.getInstance().getToken(groupId, new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
	        		originalMessage.refresh();
				}

				Message.setDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(), EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage, false, true);
		        receivedMessage.setRefToMessage(originalMessage);
		        // A signal without its own sender takes the original message's receiver as its
		        // sender.
		        if (receivedMessage.getSenderRoutingId() == null) {
		        	receivedMessage.setSenderRoutingId(originalMessage.getReceiverRoutingId());
		        	receivedMessage.setSenderPartyId(originalMessage.getReceiverPartyId());
		        }
				
				// For fragmented or split originals, the fragment processor is scheduled with both
				// the original and the received signal.
				if (AS4Util.isFragment(originalMessage) || AS4Util.isSplittingSourceMessage(originalMessage))
					AS4Util.scheduleFragmentProcessor(originalMessage, receivedMessage, false);
			}
			catch (IllegalStateTransitionException e) {
				logger.error("AS4ProtocolReceiver invokeAxis caught IllegalStateTransitionException: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Extracts payloads in a fixed order: header metadata, then body elements, then attachment
	 * parts, so body payloads take the first slots. SOAPException and IOException go to
	 * handleException, which ends with an exception.
	 */
	private void handlePayloads(MessageContext msgContext, ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
		try {
			if (shouldParseHeaderForMetadata(receivedMessage))
				parseHeaderForMetadata(receivedMessage, msgContext.getEnvelope());
			
			if (hasSoapBody(msgContext.getEnvelope()) && shouldIntegrateSoapBody(receivedMessage)) {
				handleSoapBody(msgContext, results);
			}

			if (hasAttachments(msgContext) && shouldIntegrateAttachments(receivedMessage)) {
				handleAttachments(msgContext, results);
				AS4Util.addGroupAttachmentsInformation(receivedMessage);
			}
			
			// Written after both sources are done; for example, one body element and two
			// referenced attachments give PayloadCount 3.
			receivedMessage.setMetadata("PayloadCount", Integer.toString(numPayloads));

			// When neither the body nor the attachments produced a payload, receivedMessage still
			// gets a filename, a SOAPAction and an unpackaged state.
			if (receivedMessage.getCurrentPackagingState() == null)
				populateMessage(receivedMessage, msgContext);
		} catch (SOAPException se) {
			handleException(se, EventType.Messaging_Message_UnexpectedProcessingError,
					"Error occurred extracting payload or attachments from SOAPMessage");
		} catch (IOException e) {
			handleException(e, EventType.Messaging_Message_UnexpectedProcessingError,
					"Error occurred extracting payload or attachments from SOAPMessage");
		}
	}
	
	
	/**
	 * Runs per payload, including receivedMessage at index 0, then once over the whole list for
	 * duplicates.
	 */
	private void postProcessAS4Payloads(ArrayList<Message> results) {
        for (Iterator<Message> iterator = results.iterator(); iterator.hasNext();) {
            Message payload = iterator.next();
            setMessageMetadata(payload);
            decompressAS4Payloads(payload);
        }
        checkForDuplicates(results);
	}

	/**
	 * Skips the check when the receiver party is unknown or its validation config disables it for
	 * this message. Otherwise it stores the lookup result in duplicateMsgOID, which later decides
	 * the response.
	 */
	private void checkForDuplicates(ArrayList<Message> results) {
		Party receivingParty = receivedMessage.getReceiverParty();
		if (receivingParty == null) {
			logger.error("Unable to check AS4 duplicate messages. Error retrieving receiver party with routing ID: " + receivedMessage.getReceiverRoutingId() + " for message: " + receivedMessage.getCoreId());
			return;
		}
		
		MessageValidationConfig mvc = MessageValidationConfig.create(receivingParty.getId().toString());
		
		if (!mvc.getDupAS4Check().shouldPerformCheckDuplicate(receivedMessage)) {
		    return;
		}

		duplicateMsgOID = findDuplicateMessage();
		
		if(duplicateMsgOID > 0L) {
			if (logger.isDebugEnabled()) {
	    		logger.debug("Duplicate check found duplicate Message coreId: " + receivedMessage.getCoreId() + " ebXML MessageId=" + receivedMessage.getMetadata("MessageId")); 
	    	}
	    	// Payloads are marked as duplicates only when the lookup also set receivedMessage to
	    	// ignored, as findDuplicateJdbc does for a duplicate that is not a resubmission.
	    	if (receivedMessage.isIgnored()) {
	    		markPayloadsAsDuplicate(results);
		    }
	    }
	}
	
	/**
	 * Finds an earlier message with the same MessageId and protocol and returns its OID, or -1
	 * when there is none. receivedMessage must already hold an UnpackagedMessageState, since the
	 * cast below reads the MessageId from it.
	 */
	protected long findDuplicateJdbc() {

		UnpackagedMessageState currentState = (UnpackagedMessageState) receivedMessage.getCurrentPackagingState();
		
		// Received message does not have a messageid
		if (StringUtils.isBlank(currentState.getMessageId())) 
			return -1L;
		
		long oid = -1;
		
		// When CheckAllCommunitiesForDuplicate is true, the receiver filter is dropped and matches
		// are searched across all receivers.
		boolean checkAllCommunities = StringUtil.isTrue(this.receivedMessage.getMetadata("CheckAllCommunitiesForDuplicate"));
		String receiverRoutingId = checkAllCommunities ? null : this.receivedMessage.getReceiverRoutingId().getId();

		oid = isDuplicate(currentState.getMessageId(), currentState.getMessagingProtocol(), currentState.getMessagingProtocolVersion(), this.receivedMessage.getCoreId(), receiverRoutingId);
		
		if (logger.isDebugEnabled()) logger.debug("isDuplicate JDBC query returned Message OID " + oid);

		// A found OID whose message loads and is not a resubmission marks receivedMessage as a
		// duplicate and as ignored, with an OTHER error. The OID is returned even when the row
		// does not load, so the caller still sees a positive value.
		boolean duplicate = oid != -1;
		if (duplicate) {
			// There may actually be no message with this OID.
			Message duplicateMsg = PersistenceUtil.currentEntityManager().find(Message.class, oid);
			if (duplicateMsg != null) {
				if (!isResubmitted(duplicateMsg)) {
					// Fire an event here to show that we have received a duplicate AS4 message.
					Event.publish(EventType.Messaging_Message_Duplicate_Message, this.receivedMessage);
					this.receivedMessage.setDuplicate(true);
					
					// Set received message as ignored
					String duplicateError = AS4Util.formatErrorMsg(ErrorType.OTHER, "Duplicate message");
					this.receivedMessage.setIgnoredState(duplicateError);
				}
			}
		}
		return oid;
	}
	
	
	/**
	 * Determines if the received message contains a messageid that is already contained within a Message.
	 * 
	 * @param messageId The messageId to check for.
	 * @param messagingProtocol The messaging protocol to check for.
	 * @param protocolVersion The messaging protocol version to check for.
	 * @param coreId The core id of the current message.
	 * @param receiverRoutingId The routing id of the message receiver.
	 * @return the OID of the matching message, or -1 if none was found
	 */
	protected long isDuplicate(String messageId, String messagingProtocol, String protocolVersion, String coreId, String receiverRoutingId) {
		long oid = -1L;
		// Rejected messages never count as earlier copies. The current message is excluded by
		// CoreId when one is given, and the search is limited to one receiver routing id when one
		// is given.
		String sql = "SELECT m.OID FROM MessageStates s1, Messages m WHERE s1.MessageId=? AND s1.MessagingProtocol=? AND s1.ProtocolVersion=? AND s1.MessageOID=m.OID " +
				"AND m.CurrentStateType<>'Rejected'";
		if (StringUtils.isNotBlank(coreId)) {
			sql += " and m.CoreId<>?";
		}
		
		if (StringUtils.isNotBlank(receiverRoutingId)) {
			sql += " and m.ReceiverRoutingID=?";
		}
    	
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		try {
			conn = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
			stmt = conn.prepareStatement(sql);
			// Parameters are bound in the same order the clauses were appended; with a blank
			// coreId and receiver "R", "R" is bound at index 4 instead of 5.
			int index = 1;
			stmt.setString(index++, messageId);
			stmt.setString(index++, messagingProtocol);
			stmt.setString(index++, protocolVersion);
			if (StringUtils.isNotBlank(coreId)) {
				stmt.setString(index++, coreId);
			}
			if (StringUtils.isNotBlank(receiverRoutingId)) {
				stmt.setString(index, receiverRoutingId);
			}
			results = stmt.executeQuery();
			// Only the first row is read and the query has no ORDER BY, so with several matches
			// the database decides which OID is returned.
			boolean duplicate = results.next();
			if (duplicate) {
				oid = results.getLong("OID");
			}
		} catch (SQLException e) {
			// SQL errors surface as an unchecked OpenJPA UserException; the finally block still
			// closes the result set, statement and connection.
			throw new UserException("Error querying for duplicate AS4 MessageId", e);
		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
			GIDBUtil.close(conn);
		}
		return oid;
	}

    /**
     * In strict mode the body must have at least one child node; with ALLOW_EMPTY_SOAP_BODY any
     * Body element counts. The debug branch separates a body that holds nodes but no elements from
     * the other cases.
     */
    private boolean hasSoapBody(SOAPEnvelope soapEnvelope) {
    	boolean hasBody;

    	if (ALLOW_EMPTY_SOAP_BODY) {
    		hasBody = soapEnvelope.getBody() != null;
    	} else {
    		hasBody = soapEnvelope.getBody() != null && soapEnvelope.getBody().getFirstOMChild() != null;
    	}
    	
    	if (logger.isDebugEnabled()) {
	    	if (hasBody && !soapEnvelope.getBody().getChildElements().hasNext()) {
	    		logger.debug("hasSoapBody: body element found with no children. CoreId: " + receivedMessage.getCoreId());
	    	} else {
	    		logger.debug("hasSoapBody: " + hasBody + " CoreId: " + receivedMessage.getCoreId());
	    	}
    	}
		return hasBody;
	}

	/**
	 * Read from the AS4 business protocol of the consumption exchange point.
	 */
	private boolean shouldIntegrateSoapBody(Message message) throws UnrecoverableReceiveException {
		boolean integrate = AS4Util.getConsumptionBusinessProtocol(message).shouldIntegrateBody();
		if (logger.isDebugEnabled()) logger.debug("shouldIntegrateSoapBody: " + integrate + " CoreId: " + message.getCoreId());
		return integrate;
	}
	
	private boolean shouldIntegrateAttachments(Message message) throws UnrecoverableReceiveException {
		boolean integrate = AS4Util.getConsumptionBusinessProtocol(receivedMessage).shouldIntegrateAttachments();
		if (logger.isDebugEnabled()) logger.debug("shouldIntegrateAttachments: " + integrate + " CoreId: " + message.getCoreId());
		return integrate;
	}
	
	/**
	 * True only when header parsing is switched on and at least one XPath is configured.
	 */
	private boolean shouldParseHeaderForMetadata(Message message) throws UnrecoverableReceiveException {
		boolean parseMetadata = AS4Util.getConsumptionBusinessProtocol(receivedMessage).shouldParseMetadataFromHeader() &&
				!AS4Util.getConsumptionBusinessProtocol(receivedMessage).getHeaderMetadataXPaths().isEmpty();
		
		if (logger.isDebugEnabled()) logger.debug("shouldParseElementsAsMetadata: " + parseMetadata + " CoreId: " + message.getCoreId());
		return parseMetadata;
	}

	/**
	 * Evaluates each configured XPath against the SOAP header with namespaces wildcarded, and
	 * stores the first match as metadata named "ws" plus its local name. An element gives its text
	 * and an attribute its value; for example, a match on element ConversationId with text abc
	 * sets wsConversationId=abc. Bad XPaths and unexpected node types are logged as warnings and
	 * skipped.
	 */
	private void parseHeaderForMetadata(Message message, SOAPEnvelope soapEnvelope) throws UnrecoverableReceiveException {
		for(String metadataLocation : AS4Util.getConsumptionBusinessProtocol(receivedMessage).getHeaderMetadataXPaths()) {
			String diagnosticMsg = "";
			boolean warnMsg=false;
			String localName = null;
			String value = null;
			List matchedItems = Collections.emptyList();
			
			try {
    			AXIOMXPath xpathSelector2 = new AXIOMXPath(XmlParser.wildcardNamespace(metadataLocation));
    	        matchedItems=xpathSelector2.selectNodes(soapEnvelope.getHeader());
			} catch (JaxenException e) {
	            warnMsg = true;
	            diagnosticMsg = e.getMessage() + "   ";
			}
	        if (matchedItems.size() > 0) {
	            if(matchedItems.size() > 1) {
                	// Several matches are not an error: the first one is used and a debug note
                	// says so.
                	diagnosticMsg = "Found more than one match for xpath " + metadataLocation + ", using first occurrence.   ";
				}
                if(matchedItems.get(0) instanceof OMElement) {
                	localName=((OMElement)matchedItems.get(0)).getLocalName();
                	value=((OMElement)matchedItems.get(0)).getText();
                }
                else if (matchedItems.get(0) instanceof OMAttribute) {
                	localName=((OMAttribute)matchedItems.get(0)).getLocalName();
                	value=((OMAttribute)matchedItems.get(0)).getAttributeValue();
                }
                else {
                	warnMsg = true;
                	diagnosticMsg = diagnosticMsg + metadataLocation + " xpath resolved to unexpected xml element type:" + matchedItems.get(0).getClass().getName() + "   "; 
                }
	        }
	        else {
                diagnosticMsg = diagnosticMsg + "No value resolved for xpath " + metadataLocation;
	        }
	        
	        if (StringUtils.isNotBlank(diagnosticMsg)) {
	        	if (warnMsg)
	        		logger.warn(diagnosticMsg);
				else if (logger.isDebugEnabled())
					logger.debug(diagnosticMsg);
			}
	        
	        // Nothing is stored when the XPath matched nothing or matched a node of another type,
	        // because localName then stays null.
	        if (StringUtils.isNotBlank(localName) && value != null) {
	        	message.setMetadata("ws"+localName, value);
		        if (logger.isDebugEnabled()) {
		            logger.debug(metadataLocation + " xpath successful, metadata set: ws" + localName + "=" + value);
		        }
	        }
		}
	}

	/**
	 * Each child element of the body becomes one payload, serialized as its own XML document. The
	 * first becomes the content of receivedMessage itself; later ones become copies that are added
	 * both as child messages and to results.
	 */
	private void handleSoapBody(MessageContext msgContext, ArrayList<Message> results) throws SOAPException, IOException {
    	SOAPBody soapBody = msgContext.getEnvelope().getBody();
    	int bodyChildElementsFound = 0;
        for (Iterator iterator = soapBody.getChildElements(); iterator.hasNext(); ) {
        	Message payload = (numPayloads == 0) ? receivedMessage : receivedMessage.copy(false);
        	if (numPayloads == 0) {
				// Only the first payload takes the payload id stored under the context's "Body"
				// property.
				String payloadId = (String) msgContext.getProperty("Body");
				if (StringUtils.isNotBlank(payloadId)) 
					payload.setMetadata("PayloadId", payloadId);
        	}
        	populateMessage(payload, msgContext, (OMElement) iterator.next());
            if (payload != receivedMessage) {	// Child payloads have a parent message state of receivedMessage (i.e. the SOAP message)
	            receivedMessage.addChildMessage(payload);
	            results.add(payload);
            }
            ++numPayloads;
            ++bodyChildElementsFound;
        }
        // Empty SOAP body: the message gets empty content when that is allowed
        if (bodyChildElementsFound == 0 && ALLOW_EMPTY_SOAP_BODY) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Soap envelope body element is empty, message content will be empty.");
        	}
        	// Gives the message empty VirtualData content and counts it as one payload.
        	receivedMessage.setContent(new VirtualData());
        	populateMessage(receivedMessage, msgContext);
			++numPayloads;
        }
	}

	private boolean hasAttachments(MessageContext msgContext) {
		// A non-empty ID list includes the SOAP part's own ID, so this can be true with no real
		// attachment; handleAttachments then decides which parts become payloads.
		boolean hasAttach = msgContext.getAttachmentMap() != null && msgContext.getAttachmentMap().getAllContentIDs() != null && msgContext.getAttachmentMap().getAllContentIDs().length > 0;
		if (logger.isDebugEnabled()) logger.debug("hasAttachments: " + hasAttach + " CoreId: " + receivedMessage.getCoreId());
		return hasAttach;
	}

	
	/**
	 * Turns the referenced MIME parts after the SOAP part into payloads with Attachment as their
	 * packaging location. Parts without a payload id in the context are skipped with a warning,
	 * except in fragments, where every part is kept.
	 */
	private void handleAttachments(MessageContext msgContext, ArrayList<Message> results) throws IOException, SOAPException {
		Attachments attachmentMap = msgContext.getAttachmentMap();
		Boolean isAssembledMessage = Boolean.parseBoolean(receivedMessage.getMetadata("IsAssembledMessage"));
		if (!isAssembledMessage)
			receivedMessage.setMetadata("AS4.rootcontentId", attachmentMap.getSOAPPartContentID());
		
		// XOP packages are left alone here unless the message is a fragment, so their parts are
		// not turned into separate payloads.
		if (attachmentMap.getAttachmentSpecType().equals("application/xop+xml") && !AS4Util.isFragment(receivedMessage))
		{
			return;
		}
		String [] contentIds = attachmentMap.getAllContentIDs();

		boolean firstAttachment = true;
		for (String contentId : contentIds) {
			if (firstAttachment) { // the first one is the SOAP part.
				firstAttachment = false;
				continue;
			}

			// The context maps a Content-ID to its payload id; null means no payload id was stored
			// for this part.
			String payloadId = (String) msgContext.getProperty(contentId);
			if (payloadId == null && !AS4Util.isFragment(receivedMessage)) {
				String messageId = receivedMessage.getMetadata("MessageId");
				logger.warn("Ignoring the unreferenced attachment part with Content-ID:" + contentId + " for received AS4 message(" + messageId + ")");
				continue;
			}
			
			Message payload = (numPayloads == 0) ? receivedMessage : receivedMessage.copy(false);
			payload.setMetadata("packagingLocation", "Attachment");
			payload.setMetadata("PayloadMimeContentId", contentId);
			if (StringUtils.isNotBlank(payloadId)) {
				payload.setMetadata("PayloadId", payloadId);
			}

			populateMessage(payload, msgContext, attachmentMap.getDataHandler(contentId));
	        if (payload != receivedMessage)
	        	results.add(payload);
	        ++numPayloads;
		}
		// results here already holds any body copies, so the parent state lists every payload
		// after the first.
		if (results.size() > 0) {
			receivedMessage.setParentMessageState(results);
		}
	}
	
	/**
	 * Removes the temporary files behind attachment parts that Axiom cached to disk, closing each
	 * stream before the delete. Any exception is only logged as a warning, so a cleanup problem
	 * does not change the outcome of receive.
	 */
	private void deleteBackingFiles(MessageContext msgContext) {
		try {
			if (msgContext != null && msgContext.getAttachmentMap() != null) {
				Attachments attachmentMap = msgContext.getAttachmentMap();
				String [] contentIds = attachmentMap.getAllContentIDs();
				for (String contentId : contentIds) {
					if (attachmentMap.getDataHandler(contentId).getDataSource() instanceof CachedFileDataSource) {
						CachedFileDataSource src = (CachedFileDataSource)attachmentMap.getDataHandler(contentId).getDataSource();
						StreamUtil.ensureClosed(src.getInputStream());
						
						File cachedFile = src.getFile();
						if (cachedFile.exists() &&  !cachedFile.delete())
					    	logger.warn("Could not delete cached attachment file");
					}
				}
			}
		}
		catch (Exception e) {
			logger.warn("Could not delete cached attachment file");
		}
	}
	
	/**
	 * Skipped once receivedMessage is rejected; only payloads packaged as attachments are
	 * decompressed.
	 */
	private void decompressAS4Payloads(Message payload) {
		if (receivedMessage.isRejected())
			return;
		
		String packagingLocation = payload.getMetadata("packagingLocation");

		if (StringUtils.isNotBlank(packagingLocation) && packagingLocation.equals("Attachment"))
	        AS4Util.decompressPayload(payload, receivedMessage);
	}
	
	
	/**
	 * Copies the part properties stored in the context under "PartProperties_" plus the payload id
	 * into metadata named ebXML.Payload.PartProperty. plus the property name. A payload without a
	 * payload id gets none.
	 */
	private void setPartPropertiesMetadata(Message payload) {
		String payloadId = payload.getMetadata("PayloadId");
    	if (StringUtils.isNotBlank(payloadId)) {
    		PartProperties partProperties = (PartProperties) msgContext.getProperty("PartProperties_" + payloadId);
    		if (partProperties != null) {
    			for (Property partProperty : partProperties.getProperties()) {
    	        	String metadataName = "ebXML.Payload.PartProperty." + partProperty.getName();
    	        	payload.setMetadata(metadataName, partProperty.getValue());
    			}
    		}
    	}
	}
	
	/**
	 * Stores each schema of the payload under numbered keys starting at 1. Two schemas give
	 * SchemaLocation1, SchemaNamespace1 and SchemaVersion1, then the same three keys ending in 2.
	 */
	private void setSchemaMetadata(Message payload) {
		String payloadId = payload.getMetadata("PayloadId");
		if (StringUtils.isNotBlank(payloadId)) {
			SchemaList schemaList = (SchemaList)msgContext.getProperty("SchemaList_"+payloadId);
			if (schemaList != null) {
				int i = 1;
				for (Schema schema : schemaList.getSchemaList()) {
					payload.setMetadata("ebXML.Payload.SchemaLocation" + i, schema.getLocation());
					payload.setMetadata("ebXML.Payload.SchemaNamespace" + i, schema.getNamespace());
		    		payload.setMetadata("ebXML.Payload.SchemaVersion" + i, schema.getVersion());
		    		++i;
				}
			}
		}
	}

	private void setMessageMetadata(Message payload) {
		setPartPropertiesMetadata(payload);
		setSchemaMetadata(payload);
	}

    /**
     * Variant for a message whose content is already in place: it names the message, records the
     * SOAPAction and adds an unpackaged state only if none exists yet. Unlike the other variants,
     * it adds receipt details whenever the message is receipt-aware, not only for the first
     * payload.
     */
    private void populateMessage(Message payload, MessageContext msgContext) throws UnrecoverableReceiveException {
        String name = generateFilename(payload, "AS4ProtocolReceiver", null);
        payload.setConsumptionFilename(name);
        payload.setProductionFilename(name);
        populateSoapAction(payload, msgContext);

        UnpackagedMessageState state = buildUnpackagedState(payload, false);
        if (state != null) {
        	if (AS4Util.isReceiptAware(receivedMessage)) {
	        	state.setReceiptRequested(getRequestReceiptType());
	        	state.setReceiptMicAlgorithm(getRequestReceiptDigestAlgorithm());
        	}
        	state.setMessageId(receivedMessage.getMetadata("MessageId"));
        	payload.setUnpackagedState(state, payload.getContent());
        }
	}
    
	/**
	 * Variant for one body element, which is serialized into new content. When the payload already
	 * has a packaging state, only the content is replaced.
	 */
	private void populateMessage(Message payload, MessageContext msgContext, OMElement element) throws IOException, UnrecoverableReceiveException {
		payload.setContentMimeType("application/xml");
        
        String name = generateFilename(payload, "AS4ProtocolReceiver", null);
        payload.setConsumptionFilename(name);
        payload.setProductionFilename(name);
        populateSoapAction(payload, msgContext);
        
    	VirtualData payloadContent = serializeXml(element);
        UnpackagedMessageState state = buildUnpackagedState(payload, false);
        if (state == null) {
        	payload.setContent(payloadContent);
        } else {
        	// numPayloads is still zero only for the first payload, because the callers increment
        	// it after this call returns.
        	if (numPayloads==0 && AS4Util.isReceiptAware(receivedMessage)) {
	        	state.setReceiptRequested(getRequestReceiptType());
	        	state.setReceiptMicAlgorithm(getRequestReceiptDigestAlgorithm());
        	}
        	state.setMessageId(receivedMessage.getMetadata("MessageId"));
        	payload.setUnpackagedState(state, payloadContent);
        }
	}
	
	/**
	 * Copies the element into a new XML document that keeps the source's XML version and encoding,
	 * and serializes it into a VirtualData buffer. Serialization failures surface as IOException.
	 */
	private VirtualData serializeXml(OMElement element) throws IOException {
    	OMFactory factory = OMAbstractFactory.getOMFactory();
        OMDocument document = factory.createOMDocument();
        document.setXMLVersion(element.getXMLStreamReader().getVersion());
        document.setCharsetEncoding(element.getXMLStreamReader().getEncoding());

        // Cloning keeps the element inside the SOAP body untouched while the copy is attached to
        // the new document.
        OMElement elementCopy = element.cloneOMElement();

        document.addChild(elementCopy);
        VirtualData data = new VirtualData();
        try {
        	document.serialize(new VirtualDataOutputStream(data));
        } catch (Exception e) {
        	throw new IOException(e.toString(), e);
        }
        
        return data;
	}
	
	/**
	 * Variant for one attachment part. The part's stream is read into VirtualData and closed even
	 * when reading fails, the MIME type is reduced to type and subtype, and the filename comes
	 * from the data source.
	 */
	private void populateMessage(Message payload, MessageContext msgContext, DataHandler dataHandler) throws SOAPException, IOException {
	    InputStream in = dataHandler.getInputStream();
	    VirtualData payloadContent;
	    try {
	        payloadContent = new VirtualData(in);
	    } finally {
	        StreamUtil.ensureClosed(in);
	    }
        payload.setContentMimeType(getContentMimeType(dataHandler.getContentType()));
        
        String name = getConsumptionFilename(dataHandler, payload);
        payload.setConsumptionFilename(name);
        payload.setProductionFilename(name);
        populateSoapAction(payload, msgContext);

        UnpackagedMessageState state = buildUnpackagedState(payload, false);
        if (state == null) {
        	payload.setContent(payloadContent);
        } else {
        	if (numPayloads==0 && AS4Util.isReceiptAware(receivedMessage)) {
	        	state.setReceiptRequested(getRequestReceiptType());
	        	state.setReceiptMicAlgorithm(getRequestReceiptDigestAlgorithm());
        	}
        	
        	state.setMessageId(receivedMessage.getMetadata("MessageId"));
        	payload.setUnpackagedState(state, payloadContent);
        }
	}
	
    /**
     * Keeps only the primary type and subtype, so "application/pdf; name=a.pdf" becomes
     * "application/pdf". An unparsable value is logged and returned unchanged.
     */
    private String getContentMimeType(String contentType) {
		try {
	        ContentType ct = new ContentType(contentType);
	        contentType= ct.getPrimaryType() + "/" + ct.getSubType();
		} catch (ParseException e) {
			logger.error("getContentMimeType cannot parse AttachmentPart Content-Type: " + contentType + ", error: " + e.getMessage());
		}
		return contentType;
	}
	
	/**
	 * Handles one fragment of a split message. It extracts the fragment's attachment data, moves
	 * the message to ProtocolMsgCreatedState, validates it against its group record and hands over
	 * to processFragment. Any exception, including the AS4Exception thrown for recorded errors,
	 * goes to handleException.
	 */
	private void handleMessageFragment(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
		try {
			handleAttachments(msgContext, results);
			receivedMessage.transitionState(new ProtocolMsgCreatedState());
			
			long maxFragmentSize = AS4Util.getFragmentSize(receivedMessage);
			String groupId = receivedMessage.getMetadata("GroupId");
			String recvFragmentNum = receivedMessage.getMetadata("ebXML.FragmentNum");
			
			// Handle fragment based on size.
        	if (receivedMessage.getContent().length() > maxFragmentSize) {
                // An oversized fragment only records FRAGMENT_SIZE_EXCEEDED and leaves isError
                // false, so group processing continues and invokeAxis answers with an error
                // signal. With a maximum of 10240 bytes, the description says 10 KB.
                setAS4Error(ErrorType.FRAGMENT_SIZE_EXCEEDED, String.format("The size of the data part in a fragment message is greater than %d KB", maxFragmentSize / 1024), 
                        "GroupID: " + groupId + ", FragmentNum: " + recvFragmentNum);
        	}
        	
        	EntityManager dsm = PersistenceUtil.currentEntityManager();
        	// The group's token is taken in the current transaction before the group record is
        	// read or created.
        	TokenManager.getInstance().getToken(groupId, new KodoTransactionHandle(dsm));

        	AS4InboundGroup inboundGroup = getInboundGroup(groupId);
        	// The group must not be terminated, closed or expired.
        	boolean isError = validateInboundGroup(inboundGroup);
        	
        	// A non-numeric FragmentNum throws NumberFormatException, which the catch below passes
        	// to handleException.
        	long fragmentNum = Integer.parseInt(recvFragmentNum);
        	if (fragmentNum <= 0) {
        		String description = "One of the received Fragment(s) has an invalid value for FragmentNum. Valid value for FragmentNum is 1<=FragmentNum<=FragmentCount. ";
        		setAS4Error(ErrorType.BAD_FRAGMENT_NUM, description, null);
        		isError = true;
        	}
        	
        	// Built from the group's stored ranges. updateReceivedFragments adds this fragment to
        	// the same object, so processFragment sees the updated set.
        	RangeString rangeString = new RangeString(inboundGroup.getReceivedMessages());

        	if(!isError) 
        		isError = updateReceivedFragments(inboundGroup, rangeString, fragmentNum);
        	if (!isError) 
        		isError = updateFragmentCount(inboundGroup);
        	
        	// With a known count of 5, fragment 7 is refused here as BAD_FRAGMENT_NUM; a last
        	// number of 0 means no FragmentCount has arrived yet.
        	if (!isError) {
	        	// Check that the received fragment number does not exceed the known fragment count:
	    		if (inboundGroup.getLastMessageNum() != 0 && inboundGroup.getLastMessageNum() < fragmentNum) {
	    			String description = "Received message fragment:" + fragmentNum + " has a a value greater than the known FragmentCount:" + inboundGroup.getLastMessageNum();
	                setAS4Error(ErrorType.BAD_FRAGMENT_NUM, description, null);
	                isError = true;
	    		}
        	}
        	
        	processFragment(inboundGroup, rangeString, isError);
        } catch (Exception e) {
        	handleException(e, EventType.Messaging_Message_UnexpectedProcessingError,
        			"Error occurred extracting fragment from SOAPMessge");
        }
	}

	/**
	 * Returns the stored group for the id, refreshed, or creates and persists a new one. A new
	 * group rejects everything on an incomplete sequence and expires after the joining interval.
	 */
	private AS4InboundGroup getInboundGroup(String groupId) throws java.text.ParseException {
    	AS4InboundGroup inboundGroup = AS4FragmentGroupManager.getInboundGroup(groupId);
    	if (inboundGroup == null) {
    		inboundGroup = new AS4InboundGroup(groupId);
			// The interval is placed in the minutes field: 30 builds P0Y0M0DT0H30M0S, whose long
			// value validateInboundGroup compares with the milliseconds elapsed since creation.
			long expiresIn = Duration.parseDuration("P0Y0M0DT0H" + AS4Util.getJoiningInterval(receivedMessage) + "M0S").toLong();
    		inboundGroup.setExpirationTime(expiresIn);
    		inboundGroup.setIncompleteSequenceBehavior(ReliableMessagingJob.REJECT_ALL);
    		inboundGroup.persist();
    	} else {
    		inboundGroup.refresh();
    	}
		return inboundGroup;
	}

	/**
	 * Checks in order whether the group is terminated, closed or expired, and records only the
	 * first problem found as an AS4 error. An expiration time of 0 disables the expiry test, and
	 * an expired group is also flagged as expired.
	 */
	private boolean validateInboundGroup(AS4InboundGroup inboundGroup) {
		boolean isError = false;
		if (inboundGroup.isTerminated()) {
			String description = "Received Fragment relates to a group that was previously rejected";
			if (logger.isDebugEnabled()) { logger.debug(description); }
            setAS4Error(ErrorType.BAD_FRAGMENT_GROUP, description, null);
            isError = true;
		} 

		if (!isError && inboundGroup.isClosed()) {
        	String description = "Received Fragment relates to a group that was previously processed";
        	if (logger.isDebugEnabled()) { logger.debug(description); }
            setAS4Error(ErrorType.BAD_FRAGMENT_GROUP, description, null);
            isError = true;
		}
		
		if (!isError && inboundGroup.getExpirationTime() != 0 && (System.currentTimeMillis() - inboundGroup.getCreationTime() > inboundGroup.getExpirationTime())) {
            String description = AS4Util.getDescriptionForReceiveIntervalExceeded(receivedMessage, inboundGroup.getSequenceId());
			if (logger.isDebugEnabled()) { logger.debug(description); }
			inboundGroup.setExpired(true);
			setAS4Error(ErrorType.RECEIVE_INTERVAL_EXCEEDED, description, null);
			isError = true;
		}
		
		return isError;
	}

	/**
	 * A fragment number already in the stored ranges is a duplicate; otherwise it is added to the
	 * ranges and may raise the highest number seen. With ranges covering 1 to 3, fragment 2 is a
	 * duplicate, while fragment 5 is added and becomes the highest.
	 */
	private boolean updateReceivedFragments(AS4InboundGroup inboundGroup, RangeString rangeString, long fragmentNum) {
		boolean isError = false;
		// Check for valid FragmentNum in Fragment, if already received ,then it is a duplicate.
		if (rangeString.isMessageNumberInRanges(fragmentNum)) {
	        String description = "Fragment Num:" + fragmentNum + " in Group: " + inboundGroup.getGroupId() + " already received";
	        setAS4Error(ErrorType.DUPLICATE_FRAGMENT, description, null);
	        isError = true;
		} else {
        	// Update the ranges of Messages received
    		rangeString.addRange(new Range(fragmentNum));
    		inboundGroup.setReceivedMessages(rangeString.toString());
    		
    		// Update the highest in message number for the inbound group:
    		long highestInMsgNo = inboundGroup.getHighestInMessageNumber();
    		if (fragmentNum > highestInMsgNo) 
    			inboundGroup.setHighestInMessageNumber(fragmentNum);
		}
		return isError;
	}

	/**
	 * Only fragments carrying FragmentCount are checked. A second count is
	 * DUPLICATE_FRAGMENT_COUNT, and a count below the highest fragment number seen (for example 5
	 * after fragment 6 arrived) is BAD_FRAGMENT_COUNT. Otherwise the count becomes the group's
	 * last number; a non-numeric count throws NumberFormatException.
	 */
	private boolean updateFragmentCount(AS4InboundGroup inboundGroup) {
		boolean isError = false;
		
		String fragCount = receivedMessage.getMetadata("ebXML.FragmentCount");
		if (StringUtils.isBlank(fragCount))
			return isError;
			
		if (inboundGroup.getLastMessageNum() != 0) {
			String description = "Fragment Count " + fragCount + " already received";
	        setAS4Error(ErrorType.DUPLICATE_FRAGMENT_COUNT, description, null);
	        isError = true;
		} else {
        	long fragmentCount = Long.parseLong(fragCount);
			if (fragmentCount < inboundGroup.getHighestInMessageNumber()) {
				String description = "One of the received Fragment(s) has greater value  than received FragmentCount:" + fragCount;
		        setAS4Error(ErrorType.BAD_FRAGMENT_COUNT, description, null);
		        isError = true;
			} else
			    inboundGroup.setLastMessageNum(fragmentCount);
		}
		return isError;
	}

	/**
	 * Persists the fragment in the group and copies sender data. It then either waits for more
	 * fragments or closes the group and schedules assembly. On any error, the group is terminated
	 * and an AS4Exception with the recorded code is thrown.
	 */
	private void processFragment(AS4InboundGroup inboundGroup, RangeString rangeString, boolean isError) throws Exception {
    	// Store this message fragment id locally  
        String fragmentNum = String.format("%05d", Integer.parseInt(receivedMessage.getMetadata("ebXML.FragmentNum")));
    	// The fragment number is padded to five digits, so 7 is stored as "00007".
    	new SequenceMessage(inboundGroup, this.receivedMessage, fragmentNum, 3).persist();        	
    	
    	// Subsequent fragment messages may contain value for eb:From and eb:To
    	updateSenderReceiverInfo(inboundGroup, this.receivedMessage);
    	
        // Move to processing state if no errors so far
    	if (!isError) {
    		receivedMessage.transitionState(new WaitingProcessingState());
    		
    		// Check if all messages have been received based on fragment count
    		if (inboundGroup.getLastMessageNum() != 0 && rangeString.isRangeCompleted(new Range(1, inboundGroup.getLastMessageNum()))) {
    			// The group is complete when the ranges cover 1 through the known count. Assembly
    			// also needs sender and receiver data copied from a fragment that carried the
    			// UserMessage.
    			if (inboundGroup.hasSenderReceiverInfo()) {
	    			inboundGroup.setClosed(true);
	    			inboundGroup.persist();
	    			
	    			// Mark this message as the last fragment
					receivedMessage.setMetadata("LastFragment", "true");
					
    				AS4FragmentProcessorJob assemblerJob = new AS4FragmentProcessorJob(inboundGroup);
    				assemblerJob.schedule();
    			} else {
   	                String errorDescription = "None of received Fragments contains the copy of UserMessage element.";
   	                setAS4Error(ErrorType.BAD_FRAGMENT_STRUCTURE, errorDescription, null);
   	                isError = true;
    			}
    		} else {
    			// For an incomplete group, only the updated ranges and counts are saved.
    			inboundGroup.persist();
    		}
    	}

    	if (isError) {
    		// terminate group
    		// ensure inbound group is persisted even with exception
    		inboundGroup.setTerminated(true);
			// Persisted before throwing so the terminated flag is stored even though an exception
			// follows.
			inboundGroup.persist();
			
			String as4ErrorCode = this.receivedMessage.getMetadata("ebXML.Error.Code");
			String errorDescription = this.receivedMessage.getMetadata("ebXML.Error.Description");
			ErrorType as4ErrorType = ErrorType.getErrorType(as4ErrorCode);
    		throw new AS4Exception(receivedMessage, as4ErrorType, errorDescription);
    	}
	}

	/**
	 * Reads the UserMessage copy that a fragment may carry in UserMessage metadata and takes its
	 * From and To party ids as sender and receiver routing ids. The group stores From as To and To
	 * as ReplyTo, so the group's To points back at the sender.
	 */
	public void updateSenderReceiverInfo(AS4InboundGroup inboundGroup, Message fragmentMsg) throws Exception {
		String userMessage = fragmentMsg.getMetadata("UserMessage");
		if (StringUtils.isNotBlank(userMessage)) {
			UserMessage userMessageCopy = new UserMessage(new AS4SOAPHeader(null, fragmentMsg), AXIOMUtil.stringToOM(userMessage));

			RoutingId fromRoutingId = userMessageCopy.getFromPartyId();
			RoutingId toRoutingId = userMessageCopy.getToPartyId();
			fragmentMsg.setSenderRoutingId(fromRoutingId);
			fragmentMsg.setReceiverRoutingId(toRoutingId);
			// May throw PartyManagerException when the From routing id matches no known party.
			setSenderPartyId(fragmentMsg);
			
			inboundGroup.setTo(fromRoutingId.getId());
			inboundGroup.setReplyTo(toRoutingId.getId());
		}
	}

	/**
	 * Asks the pull manager for the next waiting message on the requested MPC for this sender and
	 * receiver, and moves the pull request to TriggeringPullProcessingState with that message.
	 * Sender data, receiver data and the linked exchange point found by checkPullRequestPermission
	 * must all be present; otherwise PartyManagerException is thrown.
	 */
	private void handlePullRequest() throws PartyManagerException, UnrecoverableReceiveException  {
		String mpc = receivedMessage.getMetadata("ebXML.MessagePartitionChannel");
		
		if (receivedMessage.getSenderPartyId() == null || receivedMessage.getSenderRoutingId() == null) {
			throw new PartyManagerException("Incomplete sender information." +
	    			" Party: " + receivedMessage.getSenderPartyId() +
	    			" RoutingId: " + receivedMessage.getSenderRoutingId());
		}
		
		if (receivedMessage.getReceiverPartyId() == null  || receivedMessage.getReceiverRoutingId() == null ||
				receivedMessage.getMetadata("ebXML.MessagePartitionChannel.linkedEP") == null) {
			throw new PartyManagerException("Incomplete receiver information." +
	    			" Party: " + receivedMessage.getReceiverPartyId() +
	    			" RoutingId: " + receivedMessage.getReceiverRoutingId() +
	    			" Receiver party Exchange Point OID: " + receivedMessage.getMetadata("ebXML.MessagePartitionChannel.linkedEP"));
		}
            		
        long waitForProcessMessageOID = AS4PullMessageManagerSingleton.getInstance().getNextWaitingProcessingMessage(mpc,
				receivedMessage.getJpaId(), receivedMessage.getMetadata("ConnectionId"), receivedMessage.getSenderPartyId().toString(),
				receivedMessage.getSenderRoutingId().getId(), receivedMessage.getMetadata("ebXML.MessagePartitionChannel.linkedEP"),
				receivedMessage.getReceiverPartyId().toString(), receivedMessage.getReceiverRoutingId().getId(),
				ClusterInfo.getInstance().getLocalNodeId().getName());

		// The manager answers -1 for an internal failure and 0 when no message is waiting, which
		// records EMPTY_MPC; any other value is the OID of the message to send.
		if (waitForProcessMessageOID == -1) {
			throw new RuntimeException("Unexpected internal error on checking queueing for MPC: " + mpc);
		} else if (waitForProcessMessageOID == 0) {
		    setAS4Error(ErrorType.EMPTY_MPC, "No message for requested MPC (" + 
		            (mpc==null?"":mpc) + ")", "//SOAPHeader/eb:Messaging/eb:SignalMessage/eb:PullRequest");
		}
		
		receivedMessage.transitionState(new TriggeringPullProcessingState(PersistenceUtil.currentEntityManager().find(Message.class, waitForProcessMessageOID)));
        receivedMessage.setContentMimeType("application/xml");
    	populateMessage(receivedMessage, msgContext);			
    }
    
	/**
	 * Uses the data source's name, so an attachment named invoice.xml keeps that name, and falls
	 * back to a generated name when it is blank.
	 */
	protected String getConsumptionFilename(DataHandler dataHandler, Message payload) {
		// Fall back to a generated name when the data source has none
        String filename = dataHandler.getDataSource().getName(); 
        if (StringUtils.isBlank(filename)) {
			filename = generateFilename(payload, "AS4ProtocolReceiver", null);
			if (logger.isDebugEnabled()) 
				logger.debug("Generated consumption filename: " + filename );
		}
		return filename;
	}
	
	/**
	 * Returns null when the payload already has a packaging state, which callers read as "only set
	 * the content". Otherwise it builds an AS4 1.2 state; the isReceipt argument is false in every
	 * call in this class.
	 */
	private UnpackagedMessageState buildUnpackagedState(Message payload, boolean isReceipt) {
		if (payload.getCurrentPackagingState() != null)
			return null;

		UnpackagedMessageState state = UnpackagedMessageState.createInstance(isReceipt);
		state.setMessagingProtocol("AS4", "1.2");

		Boolean isAssembledMessage = Boolean.parseBoolean(receivedMessage.getMetadata("IsAssembledMessage"));
		if (isAssembledMessage) {

		    String partyId = null;
		    // For assembled messages, no encryption or signature info is copied. Instead, the
		    // signing and encryption checks in the validation config are switched off for the pull
		    // request's sender (on a pull reply) or for the exchange point owner.
		    if (AS4Util.isPullRequest(receivedMessage.getRefToMessage())) {
		        partyId = receivedMessage.getRefToMessage().getSenderPartyId().toString();
		    } else if (receivedMessage.getConsumptionExchangePoint() != null) {
		        if (BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint()) != null) {
					partyId = BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint()).getOwningParty().getId().toString();
		        }
		    }
		    if (partyId != null && ActionManager.getInstance().getActionTree() != null) {
                MessageValidationConfig mvc = MessageValidationConfig.create(partyId); 
    			mvc.getSigningCheck().setEnableCheck(false);
                mvc.getEncryptionCheck().setEnableCheck(false);
		    }
		} else {
			// Encryption data comes from the thread-local holders, signature data from msgContext.
			state.setEncryptionInfo(getEncryptionCertificateId(), getEncryptionAlgorithm(),
					getEncryptionStrength());
			
			state.setSignatureInfo(getSigningCertificateId(), getDigestAlgorithm());	
		}
		return state;
	}
	
	/**
	 * Null when no encryption certificate was recorded for this message.
	 */
	private String getEncryptionCertificateId() {
    	return EncryptionCertificateHolder.get() == null ? null : EncryptionCertificateHolder.get().toString();
    }

    /**
     * Maps the recorded algorithm to the name of its algorithm identifier; null when the message
     * was not encrypted.
     */
    private String getEncryptionAlgorithm() {
		String encryptionAlgorithm = EncryptionAlgorithmHolder.get();
		if (encryptionAlgorithm == null) return null;
    	return XmlencEncryptionAlgorithms.getEncryptionAlgorithm(encryptionAlgorithm).getAlgorithmIdentifier().getName();
    }

    /**
     * Key length of the recorded algorithm, or 0 when none was recorded.
     */
    private int getEncryptionStrength() {
    	return EncryptionAlgorithmHolder.get() == null ? 0 : Util.getEncryptionKeyLength(
    			XmlencEncryptionAlgorithms.getEncryptionAlgorithm(EncryptionAlgorithmHolder.get()).getAlgorithmIdentifier());
    }

    /**
     * A message counts as signed when the parser recorded a non-blank signing certificate id.
     */
    private boolean wasSigned() {
    	return StringUtils.isNotBlank(getSigningCertificateId());
    }
    
    private String getSigningCertificateId() {
    	return MessageParser.getSigningCertificateId(msgContext);
    }

    private String getDigestAlgorithm() {
    	return MessageParser.getDigestAlgorithm(msgContext);
    }
    
	/**
	 * Assembled messages ask for a signed receipt when FragmentDigestAlgorithm is set; other
	 * messages do when the security header holds a signature.
	 */
	private ReceiptType getRequestReceiptType() {
        if (Boolean.parseBoolean(receivedMessage.getMetadata("IsAssembledMessage"))) {
        	String fragmentSignAlgorithm = receivedMessage.getMetadata("FragmentDigestAlgorithm");
        	return StringUtils.isNotBlank(fragmentSignAlgorithm) ? ReceiptType.SIGNED : ReceiptType.UNSIGNED;
        }
        return MessageParser.hasSecuritySignature(msgContext) ? ReceiptType.SIGNED : ReceiptType.UNSIGNED;
    }
    
    /**
     * Same split as getRequestReceiptType: the fragment digest for assembled messages, the
     * message's own digest otherwise.
     */
    private String getRequestReceiptDigestAlgorithm() {
        if (Boolean.parseBoolean(receivedMessage.getMetadata("IsAssembledMessage"))) {
        	return receivedMessage.getMetadata("FragmentDigestAlgorithm");
        }
    	return getDigestAlgorithm();
    }
    
    private void populateSoapAction(Message message, MessageContext msgContext) {
    	message.setMetadata("SOAPAction", msgContext.getSoapAction());
    	if (logger.isDebugEnabled()) logger.debug("SOAPAction Header for message " + message.getCoreId() + " " + msgContext.getSoapAction());
    }
    
    private boolean isSoap11() {
    	return soapVersion11;
    }

	/**
	 * Each call overwrites code, description and detail, so the last error recorded is the one
	 * that handleException and the error branch of invokeAxis report.
	 */
	private void setAS4Error(ErrorType errorType, String description, String errorDetail) {
	    receivedMessage.setMetadata("ebXML.Error.Code", errorType.getErrorCode());
	    receivedMessage.setMetadata("ebXML.Error.Description", description);
	    receivedMessage.setMetadata("ebXML.Error.Detail", errorDetail);
	}
	
	/**
	 * Treats the received message as a receipt or error signal for originalMsg. It gets an AS4
	 * state with security info, the Receipt document type, and sender and receiver swapped from
	 * the original; a receipt for a message that requested none is rejected. On an exception, an
	 * asynchronous response gets a SOAP fault reply, while for a synchronous one the exception is
	 * dropped and receive continues.
	 */
	private void handleAS4Response(Message originalMsg) throws UnrecoverableReceiveException, ReceiveProcessingCompletedException {
		try {
			receivedMessage.setProductionFilename(TransportClientUtil.getOutputFilename(null));
			UnpackagedMessageState state = UnpackagedMessageState.createInstance(true);
			state.setMessagingProtocol("AS4", "1.2");
			state.setMessageId(receivedMessage.getMetadata("MessageId"));
			state.setEncryptionInfo(getEncryptionCertificateId(), getEncryptionAlgorithm(), getEncryptionStrength());
			state.setSignatureInfo(getSigningCertificateId(), getDigestAlgorithm());
			receivedMessage.setUnpackagedState(state, receivedMessage.getContent());
	        receivedMessage.setContentMimeType("application/xml");
			receivedMessage.setMetadata("DocumentType", "Receipt");

			if (originalMsg != null) {
				receivedMessage.setRefToMessage(originalMsg);
		        receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
		        receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());

		        // For a rerouted original, the receiver routing id becomes the stored
		        // IntermediateSenderRoutingId with an empty routing id type.
		        if (AS4Util.isReRoutedMessage(originalMsg))
		        	receivedMessage.setReceiverRoutingId(new RoutingId("", originalMsg.getMetadata("IntermediateSenderRoutingId")));
		        else 
			        receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
		        receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());
		        
		        // Check to see if receipt was requested
				PackagingMessageState packagedMessageState = originalMsg.getCurrentPackagingState();
		        if (AS4Util.isReceipt(receivedMessage) && packagedMessageState != null && !packagedMessageState.isReceiptRequested()) {
		        	logger.warn("Rejecting receipt signal because message " + originalMsg.getCurrentMessageId() + " did not request a receipt");
		        	String messageType = receivedMessage.getMetadata("AxisMessageType");
		        	// Only a receipt that arrived as its own request has its connection closed
		        	// here.
		        	if("request".equals(messageType)) {
		        		closeConnection();
		        	}
		        	receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse,
		        			new ExtendedEventContent("Error", "No receipt signal was requested."));
		        }				
			}
		} catch (Exception e) {
			if (!isSynchronousResponse(receivedMessage)) {
				// The response message could not be processed, reply with a SOAP Fault.
				sendSOAPFault(processUnrecoverableFailure(receivedMessage, e, "handleAS4Response failed"));
				throw new ReceiveProcessingCompletedException("Failed to process AS4 response message, receive processing complete", e);
			}
		}
	}	
	
	/**
	 * Finds the original by RefToMessageId metadata; when it is missing, only the state and
	 * metadata changes are applied.
	 */
	private void handleAsynchronousAS4Response() throws UnrecoverableReceiveException, ReceiveProcessingCompletedException {
		String refToMessageId = receivedMessage.getMetadata("RefToMessageId");
		Message originalMsg = AS4Util.getOriginalMessageByRefToMessageId(refToMessageId, true);
		handleAS4Response(originalMsg);
	}
	
	/**
	 * Does nothing when the synchronous response has no reference message.
	 */
	private void handleSynchronousAS4Response() throws UnrecoverableReceiveException, ReceiveProcessingCompletedException {
		Message originalMsg = receivedMessage.getRefToMessage();
		if (originalMsg == null) 
			return;
		handleAS4Response(originalMsg);
	}

	/**
	 * Deals with a received SOAP fault before any other processing. Non-faults and synchronous
	 * error signals carried in a fault return at once. Every other path ends by throwing:
	 * FaultProcessedException once the fault is handled, ReceiveProcessingCompletedException after
	 * replying with a fault, or UnrecoverableReceiveException.
	 */
	protected void handleSOAPFault() throws FaultProcessedException, UnrecoverableReceiveException, ReceiveProcessingCompletedException {
		try {
			if (!isFault()) return;
			
			if (AS4Util.isAS4SyncErrorWithFault(msgContext)) 
				return;
			
			if (isSynchronousResponse(receivedMessage)) {
				Message originalMsg = receivedMessage.getRefToMessage();
				// Type 2 is the value setSyncReplyMetadata gives to outgoing signals, so a fault
				// that replies to a signal is set to ignored.
				if (originalMsg.getType() == 2) {
					String reason = "Ignored receipt received as response to Signal message";
				    receivedMessage.setIgnoredState(reason);
				    throw new FaultProcessedException(reason);
				}
			}
			
			if (logger.isDebugEnabled()) logger.debug("Handling received SOAP Fault Message");
	
			// The fault is stored as the message content with an AS4 state, the SOAP Fault
			// document type and text/xml.
			UnpackagedMessageState state = UnpackagedMessageState.createInstance(true);
			state.setMessagingProtocol("AS4", "1.2");
			receivedMessage.setUnpackagedState(state, receivedMessage.getContent());
			receivedMessage.setMetadata("DocumentType", "SOAP Fault");
			receivedMessage.setContentMimeType("text/xml");
			
			if (!isSynchronousResponse(receivedMessage)) {
				// Asynchronous SOAP Faults are ignored
				String reason = "Received asynchronous SOAP Fault, ignoring the Message";
	            receivedMessage.setIgnoredState(reason);
				throw new FaultProcessedException(reason);
			}
	
			handleSyncSOAPFault();
		} catch (FaultProcessedException e) {
			// An asynchronous fault still holds an open connection, which is answered with HTTP
			// 200 before rethrowing.
			if (!isSynchronousResponse(receivedMessage)) {
				closeConnection(HttpResponseCode.OK);
			}
			
			throw e;
		} catch (Exception e) {
			// Asynchronous faults get a fault reply and processing ends; for synchronous ones the
			// failure becomes UnrecoverableReceiveException, which receive turns into a rejection.
			if (!isSynchronousResponse(receivedMessage)) {
				// The fault message could not be processed, reply with a SOAP Fault.
                setUnpackagedStateForPreProcessing();
	        	sendSOAPFault(processUnrecoverableFailure(receivedMessage, e, "handleSOAPFault failed"));
	        	String desc = "SOAP message parsing failed, receive processing complete. " + e.getMessage(); 
	            throw new ReceiveProcessingCompletedException(desc, e);
			}
			else {
				throw new UnrecoverableReceiveException(e);
			}
		}
	}
	
	/**
	 * Publishes the fault reason as an event. The fault is then either ignored, when the original
	 * is missing or already rejected, or the original is set delivered with a PayloadDelivered
	 * event and the parties are swapped from it. Every path ends in FaultProcessedException.
	 */
	protected void handleSyncSOAPFault() throws FaultProcessedException, IllegalStateTransitionException {
		Message originalMsg = receivedMessage.getRefToMessage();
		SOAPFault fault = getSOAPFault();
		
        Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage,
                new ExtendedEventContent("SOAP Fault", fault.getReason().getText()));
		
		if (originalMsg == null || originalMsg.isRejected()) {
			String reason = "Received SOAP Fault processed, original request Message could not be found";
	        receivedMessage.setIgnoredState(reason);
			throw new FaultProcessedException(reason);
		} else {
			Message.setDeliveredState(originalMsg.getIdentity(), originalMsg.getCoreId(), EventType.Messaging_Message_PayloadDelivered, receivedMessage, false, true);
		
	        receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
	        receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
	        receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
	        receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());
	        
	        if (AS4Util.isFragment(originalMsg) || AS4Util.isSplittingSourceMessage(originalMsg)) 
				AS4Util.scheduleFragmentProcessor(originalMsg, receivedMessage, false);
	        
	        throw new FaultProcessedException("Received SOAP Fault processed, original request Message coreId: " + originalMsg.getCoreId() + " has been rejected");
		}
	}
    
	/**
	 * Logs the error and rejects the message with ValidationFailure, then builds a SOAP fault. If
	 * building fails, processUnrecoverableFailure tries again and ends with
	 * UnrecoverableReceiveException if that fails too.
	 */
	private Message handleCertificateManagementException(Message receivedMessage, 
			CertificateManagementException exception) throws UnrecoverableReceiveException {
    	logger.error(new StringBuilder("CertificateManagementException encountered retrieving PSE for LocalParty RoutingId").
    			append(receivedMessage.getReceiverRoutingId().getId()).
    			append(" PSE").
    			append(" - ").
    			append(exception.getMessage()).toString());
    	
        receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
                new ExtendedEventContent("Error", exception.getMessage()));
    	
        Message soapFault;
		try {
			soapFault = createSOAPFault(receivedMessage, exception);
		} catch (Exception e) {
			soapFault = processUnrecoverableFailure(receivedMessage, e,
					"handleCertificateManagementException encountered and unrecoverable error creating a SOAP Fault");
		}
		
		return soapFault;
	}

	/**
	 * Parsing failures are reported with the XML parsing failure event; handleException then ends
	 * in an exception.
	 */
	protected void handleParsingException(Exception exception) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
		logger.error("Error getting unpackaged SOAP content", exception);
		handleException(exception, EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
				"SOAP message parsing failed, receive processing complete");
	}

	/**
	 * Shared error path. It fills in the ebXML error metadata from what was recorded, the
	 * exception, or the error type's default. It then answers with a SOAP fault, rejects an error
	 * signal, or hands error signals replying to a pull request to handleInvalidSOAPFault. Every
	 * path throws: ReceiveProcessingCompletedException normally, UnrecoverableReceiveException
	 * when building the answer fails.
	 */
	private void handleException(Exception exception, EventType event, 
    		String description) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
        try {
        	logger.error("Error unpackaging message", exception);
        	
        	// Mark this received message with the correct error code
			String errorCode = receivedMessage.getMetadata("ebXML.Error.Code");
			String errorDescription = receivedMessage.getMetadata("ebXML.Error.Description");
			String httpResponseCode = receivedMessage.getMetadata("TransportResponseCode");

			// Receipts always end up with INVALID_RECEIPT and are linked to their original before
			// the fault is built.
			if (AS4Util.isReceipt(receivedMessage)) {
				if (StringUtils.isBlank(errorCode) || !ErrorType.INVALID_RECEIPT.getErrorCode().equals(errorCode)) {
	        		errorCode = ErrorType.INVALID_RECEIPT.getErrorCode();
	        		receivedMessage.setMetadata("ebXML.Error.Code", errorCode);
				}
		
				if (StringUtils.isBlank(httpResponseCode))
			        receivedMessage.setMetadata("CloseRejectedReceiptConnectionOverride", "false");
				findAndSetRefMessage();
			}

			ErrorType errorType = ErrorType.getErrorType(errorCode);
        	// Description priority is the stored description, then the exception message, then the
        	// error type's own description; for example, an exception with a null message and no
        	// stored text uses the type's description.
        	if (StringUtils.isBlank(errorDescription)) {
	    		errorDescription = exception.getMessage();
	    		if (StringUtils.isBlank(errorDescription))
	    			errorDescription = errorType.getDescription();
	        }
			String errorDetail = receivedMessage.getMetadata("ebXML.Error.Detail");
        	setAS4Error(errorType, errorDescription, errorDetail);
			
			// An error signal answering a pull request that carries a transport response code is
			// judged by that HTTP code instead of getting a SOAP fault.
			if (Util.isResponseMessage(this.receivedMessage) && 
					AS4Util.isPullRequest(this.receivedMessage.getRefToMessage()) && 
					AS4Util.isErrorSignal(this.receivedMessage) && StringUtils.isNotBlank(httpResponseCode)) 
			{
				handleInvalidSOAPFault(exception, httpResponseCode);
			} else {
				// createSOAPFault also rejects the received message before the fault is sent.
				if (!AS4Util.isErrorSignal(receivedMessage)) {
	    			Message soapFault = createSOAPFault(receivedMessage, exception, event);
	    			sendSOAPFault(soapFault);
	    			
		        	// A failed fragment rejects its whole group: under the group token, the group
		        	// gets the rejected state through setFragmentRejectedState and is closed and
		        	// terminated, unless it was already closed.
		        	if (AS4Util.isFragment(receivedMessage)) {
						String groupId = receivedMessage.getMetadata("GroupId");
						TokenManager.getInstance().getToken(groupId, new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
						AS4InboundGroup inboundGroup = AS4FragmentGroupManager.getInboundGroup(groupId);

						if (inboundGroup != null) {
		        			inboundGroup.refresh();
		        			if (!inboundGroup.isClosed()) {
			        			ExtendedEventContent eventContent = new ExtendedEventContent("Error", AS4Util.formatErrorMsg(errorType, errorDescription));
			        			AS4Util.setFragmentRejectedState(inboundGroup, eventContent);
		        				inboundGroup.setClosed(true);
			        			inboundGroup.setTerminated(true);
		        			}
						}
		        	}
				} else {
					// Reject the received error signal and link it to the original message.
					receivedMessage.reject(event,
			                new ExtendedEventContent("Error", getPrettyExceptionMessage(receivedMessage, exception)));
					findAndSetRefMessage();
				}

				throw new ReceiveProcessingCompletedException(description);
			}
        } catch (ReceiveProcessingCompletedException ex) {
        	throw ex;
        } catch (Exception ex) {
        	// Building or sending the answer failed, so the connection gets HTTP 500 and receive
        	// sees UnrecoverableReceiveException.
        	String desc = "UnrecoverableError encountered attempting to create a SOAP Fault due to: " + ex.getMessage();
        	logger.fatal(desc, ex);
    		closeConnection(HttpResponseCode.INTERNAL_ERROR);
        	throw new UnrecoverableReceiveException(desc, ex);
        }
	}

	

	
	/**
	 * Chooses the rejection by the HTTP response code of a received error. An HTTP error status
	 * also rejects the original request, 204 is treated as an invalid SOAP message, and other
	 * codes reject with the exception text. Each branch throws.
	 */
	protected void handleInvalidSOAPFault(Exception exception, String respCode) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
		try {
			HttpResponseCode httpResponseCode =  HttpResponseCode.build(respCode);
			if (httpResponseCode.isHttpErrorResponse()) {
				logger.error("Rejecting received error message, must be a properly formated SOAP Fault");
		        receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
		                new ExtendedEventContent("Error", "Invalid SOAP Fault"));
				
				// rejectOriginalMessage ends by throwing FaultProcessedException on both of its
				// paths.
				rejectOriginalMessage(respCode);
		        throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive processing complete");
		    } else if (HttpResponseCode.OK_NO_CONTENT.equals(httpResponseCode)) {
				logger.error("Rejecting received message, must be a properly formatted SOAP message");
		        receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
                        new ExtendedEventContent("Error", "Invalid SOAP message"));
		        throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive processing complete");
			} else {
				receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
		                new ExtendedEventContent("Error", getPrettyExceptionMessage(receivedMessage, exception)));
		        throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive processing complete");
			}
        } catch (ReceiveProcessingCompletedException ex) {
        	throw ex;
        }
		catch (Exception ex) {
        	// Any other failure closes the connection with HTTP 500.
        	String desc = "UnrecoverableError encountered attempting to create a SOAP Fault due to SOAP Message parsing failure";
        	logger.fatal(desc, ex);
    		closeConnection(HttpResponseCode.INTERNAL_ERROR);
    		throw new UnrecoverableReceiveException(desc, ex);
        }
	}
	
	/**
	 * Publishes an invalid-fault event, then rejects the original with a send failure carrying the
	 * HTTP code and swaps the parties from it. Without an original, the received message is set to
	 * ignored. Both paths throw FaultProcessedException.
	 */
	protected void rejectOriginalMessage(String respCode) throws FaultProcessedException {
		Message originalMsg = receivedMessage.getRefToMessage();
		Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage,
                new ExtendedEventContent("Invalid SOAP Fault", "HTTP error response did not contain a valid SOAP Fault"));
		
		if (originalMsg != null) {
			originalMsg.reject(EventType.Messaging_Transport_SendFailure,
	                new ExtendedEventContent("HTTP Error Response", respCode));
	        receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
	        receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
	        receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
	        receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());
			throw new FaultProcessedException("Received error response processed, original request Message coreId: " + originalMsg.getCoreId() + " has been rejected");
		}
		
		// Ignore the received message to prevent it from flowing.
		String reason = "Received HTTP error response, original request Message could not be found";
        receivedMessage.setIgnoredState(reason);
		throw new FaultProcessedException(reason);
    }
	
	/**
	 * Tries to build a SOAP fault. If that fails, it logs the original exception, answers with
	 * HTTP 500 and throws UnrecoverableReceiveException carrying the original exception.
	 */
	private Message processUnrecoverableFailure(Message receivedMessage, Exception exception,
            String description) throws UnrecoverableReceiveException {
    	try {
    		return createSOAPFault(receivedMessage, exception);
    	} catch (Exception e) {
			logger.fatal(description, exception);
    		closeConnection(HttpResponseCode.INTERNAL_ERROR);
    		throw new UnrecoverableReceiveException(description, exception);
    	}
	}
	
	/**
	 * Follows the same pattern as processUnrecoverableFailure for party errors, but attaches the
	 * nested creation error instead of the original.
	 */
	protected Message handlePartyManagerException(Message receivedMessage, PartyManagerException exception) throws UnrecoverableReceiveException {
		logger.error("Error determining sender and receiver parties", exception);
		try {
			return createSOAPFault(receivedMessage, exception);
		} catch (Exception e) {
			logger.fatal("handlePartyManagerException encountered and unrecoverable error creating a SOAP Fault", e);
			closeConnection(HttpResponseCode.INTERNAL_ERROR);
			throw new UnrecoverableReceiveException("handlePartyManagerException encountered and unrecoverable error creating a SOAP Fault", e);
		}
	}

	/**
	 * For replies, the receiver is the sender of the original; otherwise it is the exchange point
	 * owner. An unknown or non-local party rejects the message and throws PartyManagerException.
	 * Integration exchange points are skipped.
	 */
	protected void setReceiverPartyId(Message receivedMessage) throws PartyManagerException {
        if (receivedMessage.getConsumptionExchangePoint().isIntegration())
            return;
        
    	Party party = Util.isResponseMessage(receivedMessage) ?
    			receivedMessage.getRefToMessage().getSenderParty() : receivedMessage.getConsumptionExchangePoint().getOwningParty();
    	if (party == null) {
	        receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver,
	                new ExtendedEventContent("Error", "Receiver is unknown."));
	        throw new PartyManagerException("Receiver is unknown");
    	}
    	if (party.isLocal() == false) {
	        receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError,
	                new ExtendedEventContent("Party", "Party is not local: " + party.getPartyName()));
	        throw new PartyManagerException("Party " + party.getPartyName() + " is not local");
    	}
    	
    	receivedMessage.setReceiverPartyId(party.getId());
    	receivedMessage.setReceiverRoutingId(party.getDefaultRoutingId());
    }

	/**
	 * For replies, the sender party is the original's receiver. Otherwise a missing routing id is
	 * taken from the exchange point's configured sender, and the routing id is then resolved to a
	 * party; an unknown routing id rejects the message and throws. With no routing id at all, the
	 * method returns and leaves the sender unset.
	 */
	protected void setSenderPartyId(Message receivedMessage) throws PartyManagerException {
	    if (Util.isResponseMessage(receivedMessage)) {
	        receivedMessage.setSenderPartyId(receivedMessage.getRefToMessage().getReceiverPartyId());
	        return;
	    }
	    
		if (receivedMessage.getSenderRoutingId() == null) {
		    ExchangePoint exchangePt = receivedMessage.getConsumptionExchangePoint();
            if (exchangePt != null && exchangePt.getConsumptionProps() != null 
            		&& exchangePt.getConsumptionProps().getSender() != null) {
                PartyId senderId = exchangePt.getConsumptionProps().getSender();
		        if (StringUtils.isNotBlank(senderId.toString())) {
	                receivedMessage.setSenderPartyId(senderId);
	                Party sender = PartyManagerFactory.getPartyManager().getPartyById(senderId);
	                receivedMessage.setSenderRoutingId(sender.getDefaultRoutingId());
		        }
		    }
		}
		if (receivedMessage.getSenderRoutingId() == null)
			return;
		
	    PartyManager partyManager = PartyManagerFactory.getPartyManager();
	    Party party = partyManager.getPartyByRoutingId(receivedMessage.getSenderRoutingId());
	    if (party == null) {
	        receivedMessage.reject(EventType.Messaging_Message_UnknownSender,
	                new ExtendedEventContent("Error", "Sender Party is unknown: " + 
	                        receivedMessage.getSenderRoutingId()));
	        throw new PartyManagerException("Party " + receivedMessage.getSenderRoutingId() + " is unknown");
	    }
	    
	    receivedMessage.setSenderPartyId(party.getId());
    }

	
	/**
	 * Returns the first Receipt-Delivery-Option header value, or null when absent; the headers
	 * must already be parsed.
	 */
	public String getStagedHttpSyncReplyURL() {
		String[] stagedHttpReturnUrl = headers.getHeader("Receipt-Delivery-Option");
		return ((stagedHttpReturnUrl != null) && (stagedHttpReturnUrl.length > 0)) ? stagedHttpReturnUrl[0] : null;
	}

	/**
	 * Rejects the received message with the event and a readable message before building a fault
	 * for the parsed SOAP version.
	 */
	protected Message createSOAPFault(Message receivedMessage, Exception e, EventType eventType) throws SOAPException, IOException {
        receivedMessage.reject(eventType,
                new ExtendedEventContent("Error", getPrettyExceptionMessage(receivedMessage, e)));
		return SOAPFaultBuilderFactory.getSOAPFaultBuilder(isSoap11()).createSOAPFault(msgContext, receivedMessage, e, eventType);
	}

	/**
	 * False when parsing produced no context or no envelope.
	 */
	private boolean isFault() {
		boolean isFault = (msgContext != null && msgContext.getEnvelope() != null && msgContext.getEnvelope().getBody().hasFault());
		if (logger.isDebugEnabled()) logger.debug("isFault: " + isFault + " CoreId: " + receivedMessage.getCoreId());
		return isFault;
	}

	private SOAPFault getSOAPFault() {
		return msgContext.getEnvelope().getBody().getFault();
	}

	
	/**
	 * A response is expected for a receipt-aware message that is not itself a synchronous
	 * response, fragment, receipt or error signal, and always for pull requests and invalid
	 * receipts. If receipt awareness cannot be read, it counts as false.
	 */
	protected boolean isSynchronousResponseExpected() {
		boolean isReceiptAware = false;
		try {
			isReceiptAware = AS4Util.isReceiptAware(receivedMessage);
		} catch(UnrecoverableReceiveException e) {
			logger.warn("Could not determine if is receipt aware, considering it as false.", e);
		}
	    
	    return 
	        (!AS4Util.isSynchronousResponseMessage(receivedMessage) && isReceiptAware && 
	                !AS4Util.isFragment(receivedMessage) && !AS4Util.isReceipt(receivedMessage) && !AS4Util.isErrorSignal(receivedMessage)) ||
	        AS4Util.isPullRequest(receivedMessage) || AS4Util.isInvalidReceipt(receivedMessage);
	}
	
	/**
	 * Reads from the consumption AS4 protocol whether the backend, rather than this receiver,
	 * builds the synchronous reply.
	 */
	private boolean isSynchronousResponseGeneratedInBackend() throws UnrecoverableReceiveException {
		AS4 as4 = AS4Util.getConsumptionBusinessProtocol(receivedMessage);
		boolean generateInBackend = as4.isSyncRespGenInBackend();
		
		if (logger.isDebugEnabled()) logger.debug("isSyncRespGenInBackend: " + generateInBackend + " CoreId: " + receivedMessage.getCoreId());
		return generateInBackend;
	}
	
	/**
	 * A duplicate user message is answered with a copy of the first response sent for the
	 * original. Otherwise, or when no such response exists, a new empty message is used. Either
	 * way the message gets reply metadata and a CreatedReceiptState.
	 */
	private Message createSyncResponse() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
		Message responseMessage = null;
		if (AS4Util.isAS4UserMessage(receivedMessage) && duplicateMsgOID > 0L)
			// in case of duplicate response check for response message for original message.
			responseMessage = getFirstResponseForMessage();
		
		if (responseMessage == null) 
			responseMessage = new Message(null);
			
		setSyncReplyMetadata(responseMessage);
		setReceiptState(responseMessage);
		
		return responseMessage;
	}

	/**
	 * Builds a signal the way createSyncResponse does, runs it through the outbound Axis chain,
	 * stores a packaged AS4 state and sends it on the open connection. Send failures go to
	 * handleException, and the method always ends with ReceiveProcessingCompletedException
	 * carrying the error description.
	 */
	private void sendSyncErrorSignal(String errorDescription) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
		PackagedMessageState packagedSignalState = PackagedMessageState.createInstance(true);
    	Message errorSignal = createSyncResponse();
		try {
			buildSyncSignalBinaryCollaboration(errorSignal, false);
			executeAxisSend(errorSignal, packagedSignalState);
			packagedSignalState.setMessagingProtocol("AS4", "1.2");
			// The MessageId is read only after executeAxisSend has run the outbound chain on the
			// signal.
			String messageId = errorSignal.getMetadata("MessageId");
			packagedSignalState.setMessageId(messageId);
			errorSignal.setPackagedState(packagedSignalState, errorSignal.getContent());
			sendSyncMessage(false, errorSignal);
		} catch (AxisFault | FileNotFoundException e) {
			handleException(e, EventType.Messaging_Message_UnexpectedProcessingError, 
				"Error building warning error signal for fragment");
		}
		
		throw new ReceiveProcessingCompletedException(errorDescription);
	}
	
	/**
	 * Runs an out-only Axis2 operation over the interchange transport, using a new context that
	 * carries the signal and its packaged state as properties. The reply goes to the sender's From
	 * address. The local address falls back to the consumption URL when the context has none, a
	 * blank one, or the default local service address.
	 */
	private void executeAxisSend(Message errorSignal, PackagedMessageState packagedSignalState) throws AxisFault, FileNotFoundException {
		ConfigurationContext configurationContext = ConfigurationContextManager.getInstance().getConfigurationContext(
    			AxisConfigHelper.getAxisRepositoryPath(errorSignal), AS4Util.getAs4AxisConfigFile());

    	EndpointReference localEndPointReference = msgContext.getTo();
    	if(StringUtils.isNotBlank(receivedMessage.getConsumptionUrl()) && (localEndPointReference == null || StringUtils.isBlank(localEndPointReference.getAddress()) ||
		    	"http://localhost/axis2/services/ExchangeService/handleMessage".equals(localEndPointReference.getAddress())))
    		localEndPointReference = new EndpointReference(receivedMessage.getConsumptionUrl());
    	
    	MessageContext syncMsgContext;
		syncMsgContext = new MessageContext();
        // The context starts from Axiom's default SOAP 1.2 fault envelope.
        syncMsgContext.setEnvelope(OMAbstractFactory.getSOAP12Factory().getDefaultFaultEnvelope());
        syncMsgContext.setConfigurationContext(configurationContext);
        syncMsgContext.setTo(msgContext.getFrom());
        syncMsgContext.setFrom(localEndPointReference);
        syncMsgContext.setProperty("ci.packagedState", packagedSignalState);
        syncMsgContext.setSoapAction("responseMessage");
        syncMsgContext.setWSAAction("responseMessage");
        syncMsgContext.setProperty("ci.message", errorSignal);
        syncMsgContext.setProperty("ci.inlineMessage", new MessageWrapper(errorSignal));
        syncMsgContext.setProperty("ci.responseMessage", errorSignal);
       	syncMsgContext.setProperty("ci.inlineResponseMessage", new MessageWrapper(errorSignal));
        
       	// Sign the response when the sender party is unknown.
       	if (receivedMessage.getSenderPartyId() == null)
        	syncMsgContext.setProperty("ShouldSign", Boolean.TRUE);

        ServiceClient service = new ServiceClient(configurationContext, null);
        try {
	        Options options = new Options();
	        options.setTransportOut(configurationContext.getAxisConfiguration().getTransportOut("interchange"));
	        OperationClient client = service.createClient(ServiceClient.ANON_OUT_ONLY_OP);
	        client.setOptions(options);
	        client.addMessageContext(syncMsgContext);
	        // The execute call blocks; cleanup in finally releases the ServiceClient even when
	        // sending fails.
	        client.execute(true);
        } finally {
        	service.cleanup();
        }
	}
	
	/**
	 * Loads the first response sent for the duplicate's earlier message and returns a copy with
	 * its binary collaboration cleared, or null when there was none. Any failure ends with HTTP
	 * 500 and UnrecoverableReceiveException.
	 */
	private Message getFirstResponseForMessage() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
		try {
			Message firstResponse = getFirstResponseForMessage(duplicateMsgOID, "AS4", "1.2");
			if (firstResponse == null)	return null;
	    
	    	// Log duplicate message
			logDupFirstResponseMessage(firstResponse);

	    	try {
	            firstResponse = firstResponse.createFrom(true);  // copy the first response
	            firstResponse.setBinaryCollaboration(null);
	            return firstResponse;
	    	}
	    	catch(IOException e) {
	            Message soapFault = createSOAPFault(receivedMessage, e,EventType.Messaging_Message_UnexpectedProcessingError);
	            sendSOAPFault(soapFault);         
	            throw new ReceiveProcessingCompletedException("Error in creating receipt signal for duplicate message", e);
	    	}
    	} catch (Exception ex) {

        	String desc = "UnrecoverableError encountered attempting to create a SOAP Fault due to: " + ex.getMessage();
        	logger.fatal(desc, ex);
    		closeConnection(HttpResponseCode.INTERNAL_ERROR);
        	throw new UnrecoverableReceiveException(desc, ex);
        }
	}
	
	private void logDupFirstResponseMessage(Message firstResponse) {
		if (logger.isDebugEnabled()) {
    		logger.debug("Duplicate Message OID: " + duplicateMsgOID + " first response Message: coreId=" + firstResponse.getCoreId() + " ebXML MessageId=" + firstResponse.getMetadata("MessageId"));
    	}
	}

	/**
	 * The response gets an AS4 CreatedReceiptState with no content.
	 */
	private void setReceiptState(Message responseMessage) {
		CreatedReceiptState receiptState = new CreatedReceiptState();
		receiptState.setMessagingProtocol("AS4", "1.2");
		responseMessage.setUnpackagedState(receiptState, null);
	}

	/**
	 * Addresses the signal back to the received message's sender: parties and routing ids are
	 * swapped, the type is 2, DocumentType is Receipt, the code is HTTP 200, and RefToMessageId is
	 * the received message's current id. ConnectionId is copied only when the connection still
	 * exists, and ws.IsSyncResponse records which case applied.
	 */
	protected void setSyncReplyMetadata(Message signal) {
		boolean isSyncResponse = connectionExists(receivedMessage);
    	if (isSyncResponse)
    		signal.setMetadata("ConnectionId", receivedMessage.getMetadata("ConnectionId"));
    	signal.setMetadata("ws.IsSyncResponse", Boolean.toString(isSyncResponse));
		signal.setMetadata("SOAPVersion", receivedMessage.getMetadata("SOAPVersion"));
		signal.setReceiverPartyId(receivedMessage.getSenderPartyId());
		signal.setSenderPartyId(receivedMessage.getReceiverPartyId());
		signal.setSenderRoutingId(receivedMessage.getReceiverRoutingId());
		signal.setReceiverRoutingId(receivedMessage.getSenderRoutingId());
		signal.setRefToMessage(receivedMessage);
		signal.setType(2);
		signal.setMetadata("DocumentType", "Receipt");
		signal.setMetadata("TransportResponseCode", HttpResponseCode.OK.toString());
		signal.setMetadata("RefToMessageId", receivedMessage.getCurrentMessageId());
		signal.setDirection("Outbound");
		
		// Set the deliveryExchangeId for the sync response message.
		if (receivedMessage.getRefToMessage() != null) {
			signal.setMetadata("DeliveryExchangeId", receivedMessage.getRefToMessage().getMetadata("DeliveryExchangeId"));
		}
	}
    
	/**
	 * Gives the signal a new AS4 collaboration from its sender to its receiver, bound to either
	 * the staged HTTP exchange point or the synchronous one.
	 */
	protected void buildSyncSignalBinaryCollaboration(Message syncSignal, boolean usingStagedHttp) {
	    BinaryCollaboration binaryCollab = new BinaryCollaboration();
	    binaryCollab.setSender(syncSignal.getSenderRoutingId());
	    binaryCollab.setReceiver(syncSignal.getReceiverRoutingId());
	    AS4 as4 = new AS4();
	    as4.setExchangePoint((usingStagedHttp ? getStagedHttpExchangePoint() : getSynchronousExchangePoint()));
	    binaryCollab.setBusinessProtocol(as4);
	    syncSignal.setBinaryCollaboration(binaryCollab);
	}
	
    /**
     * Uses the WS-Addressing From address as a routing id with a null type, then resolves the
     * sender party; a lookup failure is only logged.
     */
    private void setRoutingIdFromMessageContext() {
        if (msgContext.getFrom() != null) 
        	receivedMessage.setSenderRoutingId(new RoutingId(null, msgContext.getFrom().getAddress()));
        
        try {
			setSenderPartyId(receivedMessage);
		} catch (PartyManagerException e) {
			logger.error("Error setting sender party id", e);
		}
    }	
	
	/**
	 * Applies only to signed messages. An unknown sender ends in handleException, while a
	 * certificate the sender has not configured only records an OTHER error that invokeAxis
	 * handles later.
	 */
	private void wsCheckVerificationCertificate() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
		if (!wasSigned())
			return;

		Party sender = null;
		try {
			sender = PartyManagerFactory.getPartyManager().getPartyById(receivedMessage.getSenderPartyId());
		} catch (PartyManagerException e) {
			logger.error("Error getting party id", e);
		}

		if (sender == null) {
			AxisFault fault = AxisFault.makeFault(new SecureSOAPMessageException(receivedMessage.getRejectedReason()));
	        handleException(fault, EventType.Messaging_Message_UnknownSender,
	                	"Unknown sender. Cannot validate signature certificate.");
	        return;
		}

		CertificateId signingCertificateId = CertificateId.getInstance(getSigningCertificateId());
		if (!sender.hasVerificationCertificate(signingCertificateId)) {
			String description ="Message signed with certificate that is not configured on sender." +
				" Certificate Id: " + signingCertificateId;
        	setAS4Error(ErrorType.OTHER, description, null);			
		}
	}
	
	private String getWsMessageType() {
		// A present ConnectionId means the message came in on its own request; its absence marks a
		// response.
		String type = StringUtils.isBlank(receivedMessage.getMetadata("ConnectionId")) ? "response" : "request";
		if (logger.isDebugEnabled()) logger.debug("getWsMessageType: " + type + " CoreId: " + receivedMessage.getCoreId());
		return type;
	}

	/**
	 * True only when the list holds exactly the received message and that message is rejected.
	 */
	private boolean isRejectedWithNoResponse(ArrayList results) {
		boolean isRejectedWithNoResponse = (((Message)results.get(0)).isRejected() && results.size() == 1);
		if (logger.isDebugEnabled()) logger.debug("isRejectedWithNoResponse: " + isRejectedWithNoResponse + " CoreId: " + receivedMessage.getCoreId());
		return isRejectedWithNoResponse;
	}
	
    private void resetThreadLocalStorage() {

        // Reset thread-local security values at the start of the message processing
        // so that values from a previous message are not reused.
        EncryptionCertificateHolder.reset();

        EncryptionAlgorithmHolder.reset();
    }
    
	/**
	 * Faults from this receiver are built for a fresh AS4 business protocol.
	 */
	@Override
	protected BusinessProtocol getBusinessProtocolForFault() {
		return new AS4();
	}
	
	/**
	 * Minimal state used before parsing results exist: protocol only, with no MessageId or
	 * security info and null content. Nothing is done when a state is already there, and type 2
	 * makes it a receipt state.
	 */
	private void setUnpackagedStateForPreProcessing() {
		if (receivedMessage.getCurrentPackagingState() == null) {
			boolean isReceipt = receivedMessage.getType() == 2;
			UnpackagedMessageState state = UnpackagedMessageState.createInstance(isReceipt);
			state.setMessagingProtocol("AS4", "1.2");
			receivedMessage.setUnpackagedState(state, null);
		}
	}
	
	/**
	 * Fuller error state for use once parsing has run, with MessageId, security info, receipt
	 * request data and fragment compression where they apply. A reply also takes swapped parties
	 * from its original, which is set delivered unless already final; a failed state change there
	 * is ignored.
	 */
	private void setUnpackagedStateForErrors() throws UnrecoverableReceiveException {
		if (receivedMessage.getCurrentPackagingState() == null) {
			Message originalMsg = receivedMessage.getRefToMessage();
			boolean isReceipt = receivedMessage.getType() == 2;
			UnpackagedMessageState state = UnpackagedMessageState.createInstance(isReceipt);
			state.setMessagingProtocol("AS4", "1.2");
			state.setMessageId(receivedMessage.getMetadata("MessageId"));
			state.setEncryptionInfo(getEncryptionCertificateId(), getEncryptionAlgorithm(), getEncryptionStrength());
			state.setSignatureInfo(getSigningCertificateId(), getDigestAlgorithm());
			
			if (!isReceipt) {
				if (AS4Util.isReceiptAware(receivedMessage)) {
					state.setReceiptRequested(getRequestReceiptType());
					state.setReceiptMicAlgorithm(getRequestReceiptDigestAlgorithm());
				}
				if (AS4Util.isFragment(receivedMessage)) {
	            	// Any SplitCompressionAlgorithm value marks the state as MIME gzip compressed.
	            	String compressionAlgorithm = receivedMessage.getMetadata("SplitCompressionAlgorithm");
					if (StringUtils.isNotBlank(compressionAlgorithm))
						state.setCompressionType(CompressionType.MIME_GZIP);
	            }
			} else if (StringUtils.isBlank(receivedMessage.getProductionFilename())) {
				// A receipt without a production filename gets a generated output name.
				receivedMessage.setProductionFilename(TransportClientUtil.getOutputFilename(null));
			}
			
        	if (originalMsg != null) {
				receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
				receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());

				receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
				receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());
				
				if (AS4Util.isReRoutedMessage(originalMsg))
					receivedMessage.setReceiverRoutingId(new RoutingId("", originalMsg.getMetadata("IntermediateSenderRoutingId")));

				// Mark the original message as delivered and schedule fragment processing where needed.
				try {
					if (!originalMsg.isFinalState()) {
						Message.setDeliveredState(originalMsg.getIdentity(), originalMsg.getCoreId(), EventType.Messaging_Message_PayloadDelivered, receivedMessage, false, true);
				        if (AS4Util.isFragment(originalMsg) || AS4Util.isSplittingSourceMessage(originalMsg)) 
				        	AS4Util.scheduleFragmentProcessor(originalMsg, receivedMessage, false);
					}
				} catch (IllegalStateTransitionException e) {
					// The original message cannot be moved to the delivered state; processing continues.
		        }
        	}
			receivedMessage.setUnpackagedState(state, null);
		}
	}
	
    /**
     * An unknown sender ends in handleException with the fault code soapenv:Client for SOAP 1.1 or
     * soapenv:Sender for SOAP 1.2.
     */
    private void checkSenderExists() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException   {
        if (receivedMessage.getSenderPartyId() == null) {
        	String faultDetail = "Sender unknown: a sending party must be resolved; this may be from metadata configuration, UserNameToken resolution, X509 digital signature authentication or from WS-Addressing population";
        	String faultCode = "soapenv" + (soapVersion11 ? ":Client" : ":Sender");
        	EventType eventType = EventType.Messaging_Message_UnknownSender;

        	setUnpackagedStateForErrors();
        	AxisFault fault = new AxisFault(faultDetail, faultCode);
        	handleException(fault, eventType, faultDetail);
        }
    }

	/**
	 * A pull request is allowed only when the sender party owns an AS4 HTTP or HTTPS exchange
	 * point for the requested MPC; otherwise VALUE_NOT_RECOGNIZED is recorded. A blank MPC, or the
	 * default one, uses the default-MPC queries.
	 */
	private void checkPullRequestPermission() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
		if (!AS4Util.isPullRequest(receivedMessage))
			return;

		String mpc = receivedMessage.getMetadata("ebXML.MessagePartitionChannel");
		
		try {
            boolean shouldAlsoCheckForDefaultMPC = StringUtils.isBlank(mpc) || "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC".equals(mpc);

			// HTTP points are checked first, and the HTTPS query runs only if HTTP found none. The
			// first hit stores the linked exchange point that handlePullRequest needs.
			if (this.areAS4ExchangePointsDefinedFor(shouldAlsoCheckForDefaultMPC ? "As4HttpExchangePoint.findByMessagePartitioningChannelCount.defaultMPC" : 
				    "As4HttpExchangePoint.findByMessagePartitioningChannelCount", shouldAlsoCheckForDefaultMPC) || 
				this.areAS4ExchangePointsDefinedFor(shouldAlsoCheckForDefaultMPC ? "As4HttpsExchangePoint.findByMessagePartitioningChannelCount.defaultMPC" : 
					"As4HttpsExchangePoint.findByMessagePartitioningChannelCount", shouldAlsoCheckForDefaultMPC) )
				return;
		} catch (PartyManagerException e) {
			// A party lookup failure is logged and falls through to the not-authorized error.
			logger.error("Could not get sender party", e);
		}

		String faultDetail = "Sender not authorized to pull the specified Message Partition Channel";
		setAS4Error(ErrorType.VALUE_NOT_RECOGNIZED, faultDetail, "Not authorized to pull requested MPC (" + (mpc == null ? "" : mpc) + ")");
	}
	
    /**
     * Allows only elements and comments directly in the body, with at most one element. The loop
     * stops at the first problem and records it as an OTHER error; for example, a body with two
     * elements records the multiple-child message.
     */
    private void validateSOAPBody() {
		// Validate SOAP Body
		SOAPBody body = msgContext.getEnvelope().getBody();
		Iterator childNodes = body.getChildren();
		if(childNodes != null) {
			String errorMsg = null;
			int elementCount = 0;
			
			while (errorMsg == null && childNodes.hasNext()) {
				OMNode bodyChild = (OMNode) childNodes.next();
				
				if (bodyChild != null) {
					int nodeType = bodyChild.getType();
					if (nodeType != OMNode.ELEMENT_NODE && nodeType != OMNode.COMMENT_NODE) {
						errorMsg = "Invalid SOAP Body. SOAP Body element contains non-XML content";
					} else if (nodeType == OMNode.ELEMENT_NODE) {
						elementCount++;
					}
				}
				
				if (elementCount > 1) errorMsg = "Invalid SOAP Body. SOAP Body element contains multiple child elements";
			}
			
			if (StringUtils.isNotBlank(errorMsg))
				setAS4Error(ErrorType.OTHER, errorMsg, null);
		}
	}
	
	/**
	 * Runs the named query for the sender party and MPC, and stores the first returned exchange
	 * point OID as linkedEP metadata. The default variant binds an empty MPC and the default MPC;
	 * the other variant binds only the requested MPC.
	 */
	private boolean areAS4ExchangePointsDefinedFor(String namedQuery, boolean shouldAlsoCheckForDefaultMPC) throws PartyManagerException {
		String mpc = receivedMessage.getMetadata("ebXML.MessagePartitionChannel");
		TypedQuery<Long> query = PersistenceUtil.currentEntityManager().createNamedQuery(namedQuery, Long.class);
		query.setParameter("party", PartyManagerFactory.getPartyManager().getPartyById(receivedMessage.getSenderPartyId()));
		
		if (shouldAlsoCheckForDefaultMPC) {
			query.setParameter("mpcEmpty", "");
			query.setParameter("mpc", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC");
		} else {
			query.setParameter("mpc", mpc);
		}

		List<Long> linkedExchangePointOIDs = query.getResultList();
		if (logger.isDebugEnabled()) logger.debug("AS4 Exchange points matching MPC: " + mpc + ": " + linkedExchangePointOIDs);

		if (linkedExchangePointOIDs != null && !linkedExchangePointOIDs.isEmpty()) {
			receivedMessage.setMetadata("ebXML.MessagePartitionChannel.linkedEP", Long.toString(linkedExchangePointOIDs.get(0)));
			return true;
		}
		return false;
	}

	/**
	 * Applies the receiving party's signing and encryption requirements and records
	 * VALUE_INCONSISTENT for the first one not met. Responses skip it unless they answer a pull
	 * request, and integration exchange points always pass.
	 */
	private boolean checkSecurity() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
        String faultDetail = null;
        boolean valid = true;
        
        if (Util.isResponseMessage(receivedMessage) && !AS4Util.isPullRequest(receivedMessage.getRefToMessage()))
        	return valid;
        
        if (receivedMessage.getConsumptionExchangePoint() != null && receivedMessage.getConsumptionExchangePoint().isIntegration())
        	return valid;
        
        String partyId = getSecurityValidationPartyId();

        if (partyId != null && ActionManager.getInstance().getActionTree() != null) {
            MessageValidationConfig mvc = MessageValidationConfig.create(partyId);
            if (mvc == null) return valid;
            
	        if (mvc.getSigningCheck().shouldPerformCheckSigning(receivedMessage) && !MessageParser.hasSecuritySignature(msgContext)) {
	        	valid = false;
    			faultDetail = "Signing is required for this configuration";
	        }
	
			if (valid && mvc.getEncryptionCheck().shouldPerformCheckEncryption(receivedMessage)) {
			    // Encryption is demanded only when there is a body, attachments or a username
			    // token in the message.
			    boolean hasPayload = hasSoapBody(msgContext.getEnvelope()) || hasAttachments(msgContext);
			    boolean hasUsernameToken = receivedMessage.getMetadata("WSUsernameTokenUser") != null;
	
		        if ((hasPayload || hasUsernameToken) && !MessageParser.hasSecurityEncryption(msgContext)) {
		        	valid = false;
	            	faultDetail = "Encryption is required for this configuration";
				}
			}
        }

		if (!valid) 	
			setAS4Error(ErrorType.VALUE_INCONSISTENT, faultDetail, null);
		
		return valid;
	}

    /**
     * For a reply to a pull request, the checks use the party that sent the pull request;
     * otherwise they use the owner of the consumption exchange point's business protocol. A null
     * result disables the checks.
     */
    private String getSecurityValidationPartyId() {
        String partyId = null;

        if (Util.isResponseMessage(receivedMessage) && AS4Util.isPullRequest(receivedMessage.getRefToMessage())) {
        	if (receivedMessage.getRefToMessage().getSenderPartyId() != null)
            	partyId = receivedMessage.getRefToMessage().getSenderPartyId().toString();
        } else if (receivedMessage.getConsumptionExchangePoint() != null && BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint()) != null) {
			partyId = BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint()).getOwningParty().getObjectIdAsString();
        }
        return partyId;
    }
	
	/**
	 * Applies the receiving party's UsernameToken requirement; unlike checkSecurity, replies to
	 * pull requests are skipped here. A token user must be present, and when digest is configured
	 * the password type must be PasswordDigest.
	 */
	private boolean checkUsernameToken() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException  {
        String faultDetail = null;
        boolean valid = true;
        
        if (Util.isResponseMessage(receivedMessage) && AS4Util.isPullRequest(receivedMessage.getRefToMessage()))
        	return valid;
        
        String partyId = getSecurityValidationPartyId();

        if (partyId != null && ActionManager.getInstance().getActionTree() != null) {
            MessageValidationConfig mvc = MessageValidationConfig.create(partyId);
            if (mvc == null) return valid;
            
	        if (mvc.getUsernameTokenCheck().shouldPerformCheckUsernameToken(receivedMessage)) {
			    if (StringUtils.isBlank( receivedMessage.getMetadata("WSUsernameTokenUser"))) {
		        	valid = false;
		        	faultDetail = "UsernameToken authentication is expected for this configuration";
			    }

			    if (valid && mvc.getUsernameTokenCheck().isUsernameTokenDigest() && 
			    		(receivedMessage.getMetadata("WSUsernameTokenPasswordType") == null || 
			    				!receivedMessage.getMetadata("WSUsernameTokenPasswordType").equals("PasswordDigest"))) {
				    valid = false;
		        	faultDetail = "UsernameToken authentication is expected for this configuration; " + 
		        			"password digest is expected";
			    }
	        }
        }

		if (!valid) 	
			setAS4Error(ErrorType.VALUE_INCONSISTENT, faultDetail, null);
		
		return valid;
	}

	
	/**
	 * Applies the X509 signing authentication requirement, under which a token subject must have
	 * been recorded. Every response skips it.
	 */
	private boolean checkSigningAuthentication() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException  {
        String faultDetail = null;
        boolean valid = true;
        
        if (Util.isResponseMessage(receivedMessage))
        	return valid;
        
        String partyId = getSecurityValidationPartyId();
        
        if (partyId != null && ActionManager.getInstance().getActionTree() != null) {
            MessageValidationConfig mvc = MessageValidationConfig.create(partyId);
            if (mvc == null) return valid;
            
            if (mvc.getSignAuthenticationCheck().shouldPerformSignAuthenticationCheck(receivedMessage) && 
    				StringUtils.isBlank(receivedMessage.getMetadata("WSX509TokenSubject"))) {
            	valid = false;
            	faultDetail = "X509 digital signature authentication is expected for this configuration";
            }
        }

        if (!valid) 	
			setAS4Error(ErrorType.VALUE_INCONSISTENT, faultDetail, null);
		
		return valid;
	}
	
	
	/**
	 * Builds the text used in rejections. The error code and short description form a prefix
	 * unless the exception message is null or already starts with EBMS:. The rest is the root
	 * cause's message when it has one, else the exception's own. With a stored code and exception
	 * text "bad header", the result is the code, its short description and "bad header", joined by
	 * " - ".
	 */
	private String getPrettyExceptionMessage(Message receivedMessage, Exception e) {
		String errorCode = "";
		if (e.getMessage() != null && !e.getMessage().startsWith("EBMS:")) {
    		ErrorType errorType = ErrorType.getErrorType(receivedMessage.getMetadata("ebXML.Error.Code"));
    		errorCode = errorType.getErrorCode() + " - " + errorType.getShortDescription() + " - ";
        }
		
		String errorDesc;
		if (ExceptionUtils.getRootCause(e) != null && ExceptionUtils.getRootCause(e).getMessage() != null)
			errorDesc = ExceptionUtils.getRootCause(e).getMessage();
		else
			errorDesc = e.getMessage();
		
		return errorCode + (errorDesc == null ? "" : errorDesc);
	}
	
	/**
	 * Applies to pull requests carrying an ebms-role security header. A WS-Security failure is
	 * mapped by its root cause's stack: a frame matching SignatureProcessor gives
	 * FAILED_AUTHENTICATION, and one matching EncryptedKeyProcessor gives FAILED_DECRYPTION; other
	 * failures keep their code.
	 */
	private void handleWSSecurityException(AxisFault axisFault) {
		// If inbound message has the security header, then set some metadata values that will give more precise error responses:
    	if (AS4Util.isPullRequest(receivedMessage) && MessageParser.hasSecurityHeaderWithRole(msgContext, "ebms") && axisFault != null && axisFault.getCause() instanceof WSSecurityException) {
    		
    		Throwable rootCause = ExceptionUtils.getRootCause(axisFault);
    		if (rootCause != null && !ArrayUtils.isEmpty(rootCause.getStackTrace())) {
    			if (AS4Util.checkStackForMatch(rootCause, "SignatureProcessor")) {
    				receivedMessage.setMetadata("ebXML.Error.Code", ErrorType.FAILED_AUTHENTICATION.getErrorCode());
    			} else if (AS4Util.checkStackForMatch(rootCause, "EncryptedKeyProcessor")) {
    				receivedMessage.setMetadata("ebXML.Error.Code", ErrorType.FAILED_DECRYPTION.getErrorCode());
    			}
    		}
    	}
	}
}
