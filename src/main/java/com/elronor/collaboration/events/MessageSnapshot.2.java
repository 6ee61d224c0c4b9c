package com.elronor.collaboration.events;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.DeliveredMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ProducedMessageState;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.protocols.as4.AS4Util;
import com.elronor.webservices.protocols.as4.ErrorType;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * Point-in-time copy of a message's state, taken once in the constructor and stored in
 * MessageEventSnapshots. Later changes to the message are not reflected here, and the entity is
 * kept out of the shared cache.
 */
@Entity
@Cacheable(false)
@Table(name = "MessageEventSnapshots")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"SE_TRANSIENT_FIELD_NOT_RESTORED", "DM_NUMBER_CTOR",
		"NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageSnapshot extends AbstractPersistableObject implements
							MetadataEventContent, Serializable, PersistenceCapable, Externalizable {

	private static final Logger logger = Logger.getLogger(MessageSnapshot.class);
	@Column(name = "MessageState")
	private String messageState;
	
	@Column(name = "TransportType")
	private String transportType;
	
	@Column(name = "PeerAddress")
	private String peerAddress;
	
	@Column(name = "ExchangePointName")
	private String exchangePointName;
	
	@Column(name = "MessageId")
	private String messageId;
	
	@Column(name = "BusinessProtocolType")
	private String businessProtocolType;
	
	@Column(name = "BusinessProtocolVersion")
	private String businessProtocolVersion;
	
	@Column(name = "EncryptionAlgorithm")
	private String encryptionAlgorithm;

	@Column(name = "DigestAlgorithm")
	private String digestAlgorithm;

	@Column(name = "ContentMic")
	private String contentMic;
	
	@Column(name = "RejectedDescription", length = 4000)
	private String rejectedDescription;

	@Column(name = "ReceivedContentMic")
	private String receivedContentMic;
	
	@Column(name = "MicCheckFailed")
	private boolean micCheckFailed;

	@Column(name = "Disposition", length = 2000)
	private String disposition ;

	@Column(name = "ResponseCoreId")
	private String responseCoreId;
	
	@Column(name = "ResponsePositive")
	private boolean isResponsePositive;

	@Column(name = "FinalState")
	private boolean isFinalState;

	@Column(name = "EbxmlService")
	private String ebxmlService ;
	
	@Column(name = "EbxmlAction")
	private String ebxmlAction ;
	
	@Column(name = "EbxmlCpaId")
	private String ebxmlCpaId ;
	
	@Column(name = "EbxmlConversationId")
	private String ebxmlConversationId ;
	
	@Column(name = "EbxmlRefToMessageId")
	private String ebxmlRefToMessageId;
	
	@Column(name = "EbxmlMessageId")
	private String ebmxlMessageId;
	
	@Column(name = "MaxRetries")
	private int maxRetries ;

	@Column(name = "NextRetryNum")
	private int nextRetryNum;

	@Column(name = "NextRetryTime")
	private long nextRetryTime;
	
	@Column(name = "CompressionType")
	private String compressionType;

	@Column(name = "ReceiptRequested")
	private String receiptRequested;

	@Column(name = "ReceiptMicAlgorithm")
	private String receiptMicAlgorithm;

	@Column(name = "SendAttempt")
	private int sendAttempt;

	@Column(name = "MaxSendAttempts")
	private int maxSendAttempts;

	@Column(name = "ResendInterval")
	private long resendInterval;

	@Column(name = "CoreID")
	private String coreId ;
	
	@Column(name = "RefToCoreID")
	private String refToCoreId;

	@Column(name = "RefToMessageId")
	private String refToMessageId;	

	@Column(name = "SenderPartyName")
	private String senderPartyName ;
	
	@Column(name = "ReceiverPartyName")
	private String receiverPartyName;

	@Column(name = "IntegrationID")
	private String integrationId;

	@Column(name = "SenderRoutingIDType")
	private String senderRoutingIdType;
	
	@Column(name = "SenderRoutingID")
	private String senderRoutingId;
	
	@Column(name = "ReceiverRoutingIDType")
	private String receiverRoutingIdType;

	@Column(name = "ReceiverRoutingID")
	private String receiverRoutingId;

	@Column(name = "DocumentID")
	private String documentId;
	
	@Column(name = "ContentMimeType")
	private String contentMimeType;

	@Column(name = "MessageContentSize")
	private long messageContentSize;

	@Column(name = "BackupFilename")
	private String backupFilename;

	@Column(name = "ConsumptionFilename")
	private String consumptionFilename;
	
	@Column(name = "ProductionFilename")
	private String productionFilename;

	@Column(name = "Direction")
	private String direction;
	
	@Column(name = "MessageType")
	private int messageType;
	
	// Transient fields are not columns. They live only on the in-memory snapshot while the event
	// is handled.
	private transient String cycleId = null;
	private transient String cycleIdHashed = null;
	private transient String cycleIdTo = null;
	private transient String externalCycleId = null;
	private transient String externalCycleIdTo = null;
	private transient String payloadCount = null;
	private transient String ebxmlSyncReply = null;	
	private transient boolean isWebTraderSender = false;	
	private transient MessageState stateResubmitted = null;
	private transient String coreIdRefResubmitted = null;

	private transient boolean error ;
		
	// Static, so one switch covers every snapshot built after enableSentinel is called.
	private static transient boolean isSentinelEnabled ;
	
	private transient long unpackedMessageSize ;
	private transient long eventTime = 0L;
	private transient boolean isReceipt = false;
	private transient boolean isXibConsumption = false;
	private transient boolean isB2biConsumption = false;
	private transient String b2biLoggerId;
	private transient String refToMessageMessageId = null;
	private transient HashMap<String, MessageSnapshotState> messageStates = null;
	private transient String uniqueParentWebtraderGuid = null;
	
	private transient Map<String, String> customAttributes = null;
	
	// The message and its current state must be non-null. Every value is read here, so the
	// snapshot shows the message as it was at construction time.
	public MessageSnapshot(final Message message) {
		eventTime = System.currentTimeMillis();
		customAttributes = new HashMap<String, String>();
		messageStates = new HashMap<String, MessageSnapshotState>();
		
		coreId = message.getCoreId();
		Message refToMessage = message.getRefToMessage();
		// Both reference ids stay null when the message refers to no other message.
		refToCoreId = (refToMessage != null) ? refToMessage.getCoreId() : null;
		refToMessageId = (refToMessage != null)
		  ? refToMessage.getCurrentMessageId() : null;
		integrationId = message.getMetadata("IntegrationId");
		senderRoutingId = (message.getSenderRoutingId() == null) ? null : message.getSenderRoutingId().getId();
		senderRoutingIdType = (message.getSenderRoutingId() == null) ? null : message.getSenderRoutingId().getType();
		receiverRoutingId = (message.getReceiverRoutingId() == null) ? null : message.getReceiverRoutingId().getId();
		receiverRoutingIdType = (message.getReceiverRoutingId() == null) ? null : message.getReceiverRoutingId().getType();
		documentId = message.getEdiControlId();
		contentMimeType = message.getContentMimeType();	
		rejectedDescription = message.getRejectedReason();	
		
		
		senderPartyName = (message.getSenderParty() == null) ? null : message.getSenderParty().getPartyName();
		receiverPartyName = (message.getReceiverParty() == null) ? null : message.getReceiverParty().getPartyName();
		consumptionFilename = message.getConsumptionFilename();
		productionFilename = message.getProductionFilename();

		direction = message.getDirection();

		MessageState currentState = message.getCurrentState();
		// The message must have a current state, or this throws.
		messageState = currentState.getName();
		isFinalState = currentState.isFinal();
		backupFilename = currentState.getBackupFilename();	
		
		isReceipt = message.isReceipt();
		if( message.getSenderParty() instanceof WebTraderParty )
			isWebTraderSender = true;
		
		ExchangePoint currentExchangePoint = currentState.getCurrentExchangePoint();
		
		if (currentExchangePoint != null) {
			transportType = currentExchangePoint.getTransportType();
			peerAddress = currentExchangePoint.getUrl();
			exchangePointName = currentExchangePoint.getFriendlyName();		
			if( currentExchangePoint.getTransportType() != null){
				// FTP and FTPS share one cast, which assumes an exchange point of either transport
				// type is an FtpExchangePoint.
				if( currentExchangePoint.getTransportType().equals( FtpExchangePoint.TRANSPORT_TYPE) || currentExchangePoint.getTransportType().equals( FtpsExchangePoint.TRANSPORT_TYPE)){
					customAttributes.put("UseImplicitSSL", Boolean.toString(((FtpExchangePoint)currentExchangePoint).isUseImplicitSSL()));
				}
			}	
		}
		
		else if( currentState.getType().equals("Produced") ){
			transportType = ((ProducedMessageState)currentState).getTransportType();
			peerAddress = message.getProductionUrl();
			exchangePointName = ((ProducedMessageState)currentState).getExchangePointName();
		}
				
		// When NextRetryNum is present, MaxRetries must also be present and numeric, or parseInt
		// throws and construction fails. The null-checked reads further down set the same two
		// fields again.
		if( message.getMetadata( "NextRetryNum" ) != null ){
			nextRetryNum = Integer.parseInt(message.getMetadata( "NextRetryNum" ));
			maxRetries = Integer.parseInt(message.getMetadata( "MaxRetries" ));
		}	

		// These casts rely on the state type name matching the state class.
		if( currentState.getType().equals("Produced") ){
			sendAttempt = ((ProducedMessageState)currentState).getSendAttempt();
			maxSendAttempts = ((ProducedMessageState)currentState).getMaxSendAttempts();
			resendInterval = ((ProducedMessageState)currentState).getResendInterval();
		}
		else if( currentState.getType().equals("Delivered") ){
			isResponsePositive = ((DeliveredMessageState)currentState).isPositiveResponse();
			responseCoreId = ((DeliveredMessageState)currentState).getResponseCoreId();
			
			// Missing receipt metadata becomes an empty string rather than null in the custom
			// attributes.
			if( message.isReceipt() ){
				String timestamp = (message.getCustomDataMap().get("ediint.mdn.OriginalProcessedTime") != null) ? 
						((Metadata)message.getCustomDataMap().get("ediint.mdn.OriginalProcessedTime")).getValue() : "";
				String description = (message.getCustomDataMap().get("ediint.mdn.Disposition.Description") != null) ? 
						((Metadata)message.getCustomDataMap().get("ediint.mdn.Disposition.Description")).getValue() : "";
				String strErrorType = (message.getCustomDataMap().get("ebXML.SignalType") != null ) ? 								
						 ((Metadata)message.getCustomDataMap().get("ebXML.SignalType")).getValue() : "";
								
				// A receipt with no disposition text but an ebXML error signal gets its
				// description built from the ebXML error code and error description.
				if(StringUtil.isNullEmptyOrBlank(description) && "ebXML.Error".equals(strErrorType)){
					String strErrorCode = (message.getCustomDataMap().get("ebXML.Error.Code") != null ) ?
									((Metadata)message.getCustomDataMap().get("ebXML.Error.Code")).getValue() : "";
					String strErrorDescription = (message.getCustomDataMap().get("ebXML.Error.Description") != null ) ?
									((Metadata)message.getCustomDataMap().get("ebXML.Error.Description")).getValue() : "";
					ErrorType errorType = ErrorType.getErrorType(strErrorCode);
					description = AS4Util.formatErrorMsg(errorType, strErrorDescription);
				}

				String recipient = (message.getCustomDataMap().get("ediint.mdn.OriginalRecipient") != null) ? 
						((Metadata)message.getCustomDataMap().get("ediint.mdn.OriginalRecipient")).getValue() : "";
				
				customAttributes.put("messageDate", timestamp);
				customAttributes.put("error", description);				
				customAttributes.put("originalReceiptAddress", recipient);
				
				String isNegativeReceipt = message.getMetadata("X400.ACK.IsNegativeReceipt");
				if (isNegativeReceipt!=null){
					customAttributes.put("X400.ACK.IsNegativeReceipt", isNegativeReceipt);
				}
									
				String messageTypeDesc = message.getMetadata("X400.InboundMessageTypeDesc");
				if (messageTypeDesc!=null){
					customAttributes.put("X400.InboundMessageTypeDesc", messageTypeDesc);
				}
				
			}
		}

		PackagingMessageState packagingState = message.getCurrentPackagingState();

		if( packagingState != null ){
			messageContentSize = packagingState.getMessageContentSize();

			// Stays 0 when there is no original message or it lacks the state read below.
			unpackedMessageSize = 0L ;
			Message originalMessage;
			// For a receipt, the unpacked size is taken from the message it acknowledges, not from
			// the receipt itself.
			if( message.isReceipt() )
				originalMessage = message.getRefToMessage();
			else
				originalMessage = message;
			
			if( originalMessage != null ){
				MessageState msgState = null;
				// An outbound message is measured at consumption, before packaging. Any other
				// direction is measured after unpackaging.
				if( "Outbound".equals(originalMessage.getDirection()) ){
					msgState = originalMessage.getState("Consumed");
				}
				else{
					msgState = originalMessage.getState("UnpackagedRequest");
				}
				if( msgState != null ){
					unpackedMessageSize = msgState.getMessageContentSize();	
				}
			}
			
			messageId = packagingState.getMessageId();
			businessProtocolType = packagingState.getMessagingProtocol();
			businessProtocolVersion = packagingState.getMessagingProtocolVersion();
			// Compression type and receipt-requested must be non-null on the packaging state.
			compressionType = packagingState.getCompressionType().getValue();
			receiptRequested = packagingState.getReceiptRequested().getValue();
			receiptMicAlgorithm = packagingState.getReceiptMicAlgorithm();
			encryptionAlgorithm = packagingState.getEncryptionAlgorithm();
			// Stored as "algorithm,strength", for example "X" with strength 128 becomes "X,128".
			if( encryptionAlgorithm != null ){
				encryptionAlgorithm += "," + packagingState.getEncryptionStrength();
			}
			digestAlgorithm = packagingState.getDigestAlgorithm();			
			String value = packagingState.getContentMic();
			// Stored as "mic,algorithm". A null algorithm yields the literal text "null" after the
			// comma.
			if ( value != null ) {
				contentMic = value + "," + packagingState.getMicAlgorithm();
			}
		}

		String value = message.getMetadata("ediint.mdn.ReceivedContentMic");
		if ( value != null ) {
			// The same "mic,algorithm" form applies here. If the algorithm metadata is missing,
			// the suffix is ",null".
			receivedContentMic = value + "," + message.getMetadata("ediint.mdn.ReceivedContentMicAlgorithm");
		}
		// Boolean.valueOf is true only for "true" in any case, so a missing value gives false.
		micCheckFailed = Boolean.valueOf(message.getMetadata("ediint.mdn.MicFailed"));
		
		disposition = message.getMetadata("ediint.mdn.Disposition.Description");
		
		ebxmlService = message.getMetadata("Service");
		ebxmlAction = message.getMetadata("Action");
		ebxmlCpaId = message.getMetadata("CPAId");
		ebxmlConversationId = message.getMetadata("ConversationId");
		ebxmlRefToMessageId = message.getMetadata("RefToMessageId");
		ebmxlMessageId = message.getMetadata("MessageId");
		ebxmlSyncReply = message.getMetadata("SyncReply");
		
		// The referenced message's id is used only when no ebXML RefToMessageId is set and a
		// conversation id shows this is an ebXML exchange.
		if(
			ebxmlRefToMessageId == null &&
			ebxmlConversationId != null && 
			message.getRefToMessage() != null
			) {
			ebxmlRefToMessageId = message.getRefToMessage().getCurrentMessageId();
		}
		
		payloadCount = message.getMetadata( "PayloadCount" );
		
		String maxRetriesStr = message.getMetadata( "MaxRetries" ) ;
		if( maxRetriesStr != null )
			maxRetries = Integer.parseInt(maxRetriesStr);
		
		String nextRetryNumStr = message.getMetadata( "NextRetryNum" ) ;
		if( nextRetryNumStr != null )
			nextRetryNum = Integer.parseInt(nextRetryNumStr);
		
		String nextRetryTimeStr = message.getMetadata( "NextRetryTime") ;
		if( nextRetryTimeStr != null )
			nextRetryTime = Long.parseLong(nextRetryTimeStr);

		
		cycleId = message.getMetadata( "SentinelCycleIdValue" );
		cycleIdHashed = message.getMetadata( "SentinelCycleIdHashedValue" );
		cycleIdTo = message.getMetadata( "SentinelCycleIdTOName" );
		
		externalCycleId = message.getMetadata( "ExternalCycleIdValue" );
		externalCycleIdTo = message.getMetadata( "ExternalCycleIdTOName" );	
		messageType = message.getType();
		
		// The guard avoids building the debug string when debug logging is off.
		if (logger.isDebugEnabled()){			
			logger.debug(message.getConsumptionExchangePoint() != null ? message.getConsumptionExchangePoint().getClass() + " " + message.getConsumptionExchangePoint().getFriendlyName() + " " + " Message ID: " + messageId : "No Consumption Exchange Point");
		}
		// instanceof is false for a null consumption exchange point, so both flags stay false when
		// there is none.
		if (message.getConsumptionExchangePoint() instanceof XibExchangePoint || message.getConsumptionExchangePoint() instanceof AsynchronousXibExchangePoint){
			isXibConsumption = true;
		}
		if (logger.isDebugEnabled())
			logger.debug("Is XIB Consumption:" + isXibConsumption);
		
		if (message.getConsumptionExchangePoint() instanceof B2BiServerExchangePoint) {
			isB2biConsumption = true;
		}
		if (logger.isDebugEnabled())
			logger.debug("Is B2Bi Consumption:" + isB2biConsumption);
		
		b2biLoggerId = message.getMetadata("Loggerid");
				
		// The user id is added only for CSOS orders, and it may be null.
		if(isCsosOrder(message)){
			customAttributes.put("CSOSOrderUserId", message.getMetadata("CSOSOrderUserId"));
		}
		
		// Sentinel loading errors are logged and swallowed so the snapshot is still created.
		try{
			if( isSentinelEnabled ){
				loadValuesForSentinel(message);
			}
		}
		catch( Exception ex ){
			logger.error("Errors in loading values for Sentinel", ex);
		}
	}

	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	public boolean isReceipt() {
		return isReceipt;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isXibConsumption() {
		return isXibConsumption;
	}

	public boolean isB2biConsumption() {
		return isB2biConsumption;
	}

	public String getB2biLoggerId() {
		return b2biLoggerId;
	}

	public boolean isWebTraderSender() {
		return isWebTraderSender;
	}

	// a CSOS order carries a DEA registration number
	private boolean isCsosOrder(Message message) {
		return message.getMetadata("CsosDeaRegistrationNumber") != null;
	}

	// Affects only snapshots constructed after the call.
	public static void enableSentinel(boolean enabled) {
		isSentinelEnabled = enabled;
	}
}
