/*
 * Builds a display snapshot of one processing step of a message for the tracker. The main
 * constructor reads an optional delivery state, an optional packaging state and the message, and
 * stores each shown value as a string in a map keyed by the byte field codes declared below. The
 * delivery block runs first and the packaging block may overwrite its values, such as the business
 * protocol. Callers then read values through get and getBoolean, and may add or overwrite values
 * with setField, setReceipt, setHasProtocolMessages and setExchangePointInfo. Related message oids
 * (children, aggregated members, references, protocol messages) are kept in separate collections.
 * compareTo orders steps for sorted collections and returns 0 only when both sides are the same
 * object.
 */
package com.elronor.tradingengine.messaging.tracker.processingsteps;

import com.elronor.collaboration.AggregatedMessageState;
import com.elronor.collaboration.InterruptedMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.ProducedMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.RejectedMessageState;
import com.elronor.collaboration.TriggerPullProcessingState;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.UnpackagedReceiptState;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PublicKey;
import com.elronor.crossworks.pgp.ManagedPGPCertificate;
import com.elronor.crossworks.pgp.PGPCertificateId;
import com.elronor.tradingengine.messaging.tracker.TrackerMessageHelper;
import com.elronor.tradingengine.transport.pesit.PesitConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ProcessingStep implements Comparable<ProcessingStep> {
    private static Logger logger = Logger.getLogger(ProcessingStep.class.getName());
    
    /**
     * Counter that hands out the field codes. It must stay declared above the constants because
     * static initializers run in textual order. Each constant pre-increments it, so the codes run
     * 1, 2, 3 and so on in declaration order. Inserting a constant shifts the code of every
     * constant after it. A byte tops out at 127, so 61 codes leave room for 66 more before the
     * values wrap to negative.
     */
    private static byte fieldNum                        = 0;
    public static final byte ACKNOWLEDGED_MESSAGE_OID   = ++fieldNum;
    public static final byte BACKUP_FILENAME            = ++fieldNum;
    public static final byte BUSINESS_PROTOCOL          = ++fieldNum;
    public static final byte CAN_BE_COMPRESSED          = ++fieldNum;
    public static final byte CAN_BE_ENCRYPTED           = ++fieldNum;
    public static final byte CAN_BE_SIGNED              = ++fieldNum;
    public static final byte CAN_REQUEST_RECEIPT        = ++fieldNum;
    public static final byte COMPRESSION_TYPE           = ++fieldNum;
    public static final byte CONTENT_LENGTH             = ++fieldNum;
    public static final byte DELIVERY_EXCHANGE_URL      = ++fieldNum;
    public static final byte DIGEST_ALGORITHM           = ++fieldNum;
    public static final byte ENCRYPTION_ALGORITHM       = ++fieldNum;
    public static final byte ENCRYPTION_CERTIFICATE_ID  = ++fieldNum;
    public static final byte ENCRYPTION_STRENGTH        = ++fieldNum;
    public static final byte FAILED_REASON              = ++fieldNum;
    public static final byte EXCHANGE_POINT_ID          = ++fieldNum;
    public static final byte EXCHANGE_POINT_LABEL       = ++fieldNum;
    public static final byte EXCHANGE_POINT_PARTY_ID    = ++fieldNum;
    public static final byte IS_DELIVERY_EXCHANGE_INTEGRATION_PICKUP = ++fieldNum;
    public static final byte IS_DELIVERY_EXCHANGE_INTEGRATION_DELIVERY = ++fieldNum;
    public static final byte IS_ENCRYPTED               = ++fieldNum;
    public static final byte IS_PROTOCOL_RAW            = ++fieldNum;
    public static final byte IS_RECEIPT                 = ++fieldNum;
    public static final byte IS_SIGNED                  = ++fieldNum;
    public static final byte MAX_SEND_ATTEMPTS          = ++fieldNum;
    public static final byte MESSAGE_BACKUP_PATH        = ++fieldNum;
    public static final byte MESSAGE_OID                = ++fieldNum;
    public static final byte PAYLOAD_BACKUP_PATH        = ++fieldNum;
    public static final byte RECEIPT_MIC_ALGORITHM      = ++fieldNum;
    public static final byte RECEIPT_RESPONSE           = ++fieldNum;
    public static final byte RECEIPT_FAILED_REASON      = ++fieldNum;
    public static final byte SEND_ATTEMPT               = ++fieldNum;
    public static final byte SIGNING_CERTIFICATE_ID     = ++fieldNum;
    public static final byte STATE_TYPE                 = ++fieldNum;
    public static final byte TRANSITION_TIME            = ++fieldNum;
    public static final byte TRANSPORT_NAME             = ++fieldNum;
    public static final byte TRANSPORT_TYPE             = ++fieldNum;
    public static final byte TYPE                       = ++fieldNum;
    public static final byte WAS_RECEIPT_REQUESTED      = ++fieldNum;
    public static final byte WAS_REFERENCED_MESSAGE_REROUTED = ++fieldNum;
    public static final byte WAS_SIGNED_RECEIPT_REQUESTED = ++fieldNum;
    public static final byte TRANSPORT_FRIENDLY_NAME    = ++fieldNum;
    public static final byte TRANSPORT_URL_AS_FRIENDLY  = ++fieldNum;
    public static final byte ENCRYPTION_CERTIFICATE_NAME= ++fieldNum;
    public static final byte SIGNING_CERTIFICATE_NAME   = ++fieldNum;
    public static final byte DMZ_ZONE                   = ++fieldNum;
    public static final byte INTERRUPT_REASON           = ++fieldNum;
    public static final byte CAN_HAVE_USERNAMETOKEN     = ++fieldNum;
    public static final byte HAS_USERNAMETOKEN          = ++fieldNum;
    public static final byte USERNAMETOKEN_USER         = ++fieldNum;
    public static final byte USERNAMETOKEN_PASSWORDTYPE = ++fieldNum;
    public static final byte LINKED_MESSAGE_OID         = ++fieldNum;
    public static final byte IS_PROTOCOL_MESSAGE        = ++fieldNum;
    public static final byte HAS_PROTOCOL_MESSAGES      = ++fieldNum;
    public static final byte PROTOCOL_SOURCE_MESSAGE_OID= ++fieldNum;
    public static final byte MESSAGE_WAITING_REASON     = ++fieldNum;
    public static final byte ENCRYPTION_PUBLIC_KEY_ID   = ++fieldNum;
    public static final byte ENCRYPTION_PUBLIC_KEY_NAME = ++fieldNum;
    public static final byte SIGNING_PUBLIC_KEY_ID      = ++fieldNum;
    public static final byte SIGNING_PUBLIC_KEY_NAME    = ++fieldNum;
    public static final byte STATE_INDEX                = ++fieldNum;
    
    /**
     * Values of the step keyed by field code. Null values are stored, so a null from get means
     * either never set or set to null.
     */
    private HashMap<Byte, String> fields = new HashMap<Byte, String>();
    
    private HashSet<String> childMessageOids = new HashSet<String>();
    private HashSet<String> contributingMessageOids = new HashSet<String>();
    /**
     * Assigned at the end of the constructor from TrackerMessageHelper.
     */
    private HashSet<String> nonReceiptReferencesOids;
    /**
     * Stays null until setLinkedProtocolMessageOids is called.
     */
    private List<String> protocolMessagesOids;
    
    /**
     * Display toggles that default to true and change only through their setters. Nothing in this
     * class reads them.
     */
    private boolean showCompressed = true;
    private boolean showSigned = true;
    private boolean showEncrypted = true;
    private boolean showReceiptRequest = true;
    private boolean showUsernameToken = true;
    /**
     * Set to true by updateFieldsWithExchangePoint or by the setter.
     */
    private boolean exchangePointInfoAvailable = false;
    
    /**
     * message and type must be non-null because both are dereferenced without checks.
     * deliveryState and packagingState may each be null, and then their whole block is skipped.
     */
    public ProcessingStep(String type, MessageState deliveryState, Date transitionTime, PackagingMessageState packagingState, Message message) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating ProcessingStep of type " + type + " for message with core id " + message.getCoreId() + " [deliveryState.type=" + 
                    (deliveryState == null ? "" : deliveryState.getType()) + ", packagingState.type=" + (packagingState == null ? "" : packagingState.getType())
                    + "]");
        }
        
        //first tuple is Type
        this.fields.put(TYPE, type);
        // indexOf returns -1 when the state is not in the message's list, so the stored value is
        // then "-1". This index is the ordering key compareTo uses within one message.
        this.fields.put(STATE_INDEX, String.valueOf(message.getAllStates().indexOf(deliveryState)));
        
        if(deliveryState != null) {
		    //childMessageOids will be available only when ParentMessageState state is passed as delivery state
			if("Parent".equals(deliveryState.getType())) {
				// Children are cast to Message, and their object ids go into a set, so duplicate
				// children are kept once.
				for (Iterator<?> iterator = ((ParentMessageState)deliveryState).getChildren().iterator(); iterator.hasNext();) {
					Message childMessage = (Message) iterator.next();
					this.childMessageOids.add(childMessage.getIdentity().getObjectId().toString());
				}
			}
			
			//aggregated case
			if ("Aggregated".equals(deliveryState.getType())) {
			        // Each member of an aggregated state contributes its object id to
			        // contributingMessageOids.
			        for (Iterator<?> iterator = ((AggregatedMessageState)deliveryState).getMembers().iterator(); iterator.hasNext();) {
					contributingMessageOids.add(((Message)iterator.next()).getIdentity().getObjectId().toString());
				}
			}
			
			//add linked state
			if("TriggeredPullProcessingState".equals(deliveryState.getType()) || "TriggeringPullProcessingState".equals(deliveryState.getType())) {
				// Both triggered and triggering pull states are cast to
				// TriggerPullProcessingState. The linked message is recorded by its JPA id, not by
				// its object id.
				Message linkedMessage = ((TriggerPullProcessingState)deliveryState).getLinkedMessage();
				if(linkedMessage != null) {
					// Left absent when the pull state has no linked message.
					this.fields.put(LINKED_MESSAGE_OID, java.lang.Long.toString(linkedMessage.getJpaId()));
				}
			}
			
			// The same exchangePoint value is reused below to choose the URL and the DMZ zone.
			ExchangePoint exchangePoint = deliveryState.getCurrentExchangePoint();
			if(exchangePoint != null) {
				updateFieldsWithExchangePoint(exchangePoint);
			}
			    
		    // A null transitionTime is stored as null, so compareTo falls back to the state index.
		    this.fields.put(TRANSITION_TIME, transitionTime == null ? null : String.valueOf(transitionTime.getTime()));
			
			// Unlike TRANSITION_TIME, this and the fields below are only written when a delivery
			// state is present.
			this.fields.put(STATE_TYPE, deliveryState.getType());
			
			// Label choice: heldForPickup gives the held label. Delivery, producing, receipt.sent
			// and receipt.consuming all give the delivery label. Any other type, such as
			// origination, gives the origination label.
			if(type.equals("message.processingStep.heldForPickup")) {
				fields.put(EXCHANGE_POINT_LABEL, "transaction.held.deliveryExchange");
			} else {
				fields.put(EXCHANGE_POINT_LABEL, type.equals("message.processingStep.delivery") ||
						type.equals("message.processingStep.producing") ? "transaction.delivery.deliveryExchange" : (type.equals("message.processingStep.receipt.sent") ||
						type.equals("message.processingStep.receipt.consuming")) ? "transaction.delivery.deliveryExchange" 
						: "transaction.origination.deliveryExchange");
			}
			
            // Delivery and producing steps store the delivery label key here. Otherwise the
            // receiver party id is used when the sender is remote or the receiver is local, and
            // the sender party id is used in all other cases. The value is null when that party is
            // absent.
            fields.put(EXCHANGE_POINT_PARTY_ID, type.equals("message.processingStep.delivery") || type.equals("message.processingStep.producing") ? "transaction.delivery.deliveryExchange" : 
            										 "PARTY_TYPE_REMOTE".equals(TrackerMessageHelper.getSenderPartyType(message)) || "PARTY_TYPE_LOCAL".equals(TrackerMessageHelper.getReceiverPartyType(message)) ?
		            		                         (message.getReceiverParty() == null ? null : message.getReceiverParty().getId().toString()) :
				                                      message.getSenderParty() == null ? null : message.getSenderParty().getId().toString());
			
			// The test uses getName(), not getType(). The cast depends on a state named "Produced"
			// being a ProducedMessageState, and any other state gets null.
			this.fields.put(TRANSPORT_TYPE, "Produced".equals(deliveryState.getName()) ? ((ProducedMessageState)deliveryState).getTransportType() : null);
			
			
			// A held-for-pickup step shows the current exchange point's display URL. Otherwise
			// delivery and producing steps use the production URL. The production URL is also used
			// when there is no exchange point and the state type is Produced or Producing. Every
			// other case uses the consumption URL.
			if(type.equals("message.processingStep.heldForPickup") && deliveryState.getCurrentExchangePoint() != null) {
			    this.fields.put(DELIVERY_EXCHANGE_URL, deliveryState.getCurrentExchangePoint().getUrlForDisplay());
			} else {
			    this.fields.put(DELIVERY_EXCHANGE_URL, type.equals("message.processingStep.delivery") || type.equals("message.processingStep.producing") ? 
		          message.getProductionUrl() : exchangePoint == null && ("Produced".equals(deliveryState.getType()) || "Producing".equals(deliveryState.getType())) ? 
		        		  message.getProductionUrl() : message.getConsumptionUrl());
			}		
			
			// Send counters exist only for ProducedMessageState. Other states store null.
			this.fields.put(SEND_ATTEMPT, deliveryState instanceof ProducedMessageState ? 
			String.valueOf(((ProducedMessageState)deliveryState).getSendAttempt()) : null);
			// One is added before storing, so a getMaxSendAttempts() of 3 is stored as "4".
			this.fields.put(MAX_SEND_ATTEMPTS, deliveryState instanceof ProducedMessageState ? 
			String.valueOf(((ProducedMessageState)deliveryState).getMaxSendAttempts() + 1) : null);		 
			// The raw backup filename is passed through TrackerMessageHelper.verifyBackupPath
			// before it is stored.
			this.fields.put(BACKUP_FILENAME, TrackerMessageHelper.verifyBackupPath(deliveryState.getBackupFilename()));
			
			//added to support content length data
			this.fields.put(CONTENT_LENGTH, deliveryState.getMessageContentSize() > 0 ? 
					String.valueOf(deliveryState.getMessageContentSize()) : null);
			
			// Because && binds tighter than ||, the zone is stored for an inbound origination step
			// or an outbound delivery step. It also needs a zone on the message and a
			// non-integration exchange point. For example, an inbound message's delivery step gets
			// no zone.
			if(message.getDmzZone() != null  && exchangePoint !=null && !exchangePoint.isIntegration() && 
			  ("Inbound".equals(message.getDirection()) && "message.processingStep.origination".equals(type) || 
			   "Outbound".equals(message.getDirection()) && "message.processingStep.delivery".equals(type))) {
				this.fields.put(DMZ_ZONE, message.getDmzZone());
			}
			
			// The message's protocol is a fallback that the packaging block replaces when a
			// packaging state is present.
			this.fields.put(BUSINESS_PROTOCOL, message.getCurrentBusinessProtocol());
			
			//add reason about interrupt state
            this.fields.put(INTERRUPT_REASON, deliveryState instanceof InterruptedMessageState ? 
                    ((InterruptedMessageState)deliveryState).getReason() : null);
        }
				
		// getMessagingProtocol() is called with equals on its result, so a packaging state must
		// report a non-null protocol.
		if(packagingState != null) {
			this.fields.put(IS_ENCRYPTED , String.valueOf(packagingState.isEncrypted()));
			this.fields.put(IS_SIGNED , String.valueOf(packagingState.isSigned()));
			
			// HAS_USERNAMETOKEN is "true" exactly when the username token user metadata is
			// present.
			this.fields.put(HAS_USERNAMETOKEN, String.valueOf(message.getMetadata("WSUsernameTokenUser") != null));
			this.fields.put(USERNAMETOKEN_USER, message.getMetadata("WSUsernameTokenUser"));
			this.fields.put(USERNAMETOKEN_PASSWORDTYPE, message.getMetadata("WSUsernameTokenPasswordType"));
			
			//get BP from packaging state
			this.fields.put(BUSINESS_PROTOCOL, packagingState.getMessagingProtocol());
			
			//dynamic fields must be put accordingly
			if(!packagingState.getMessagingProtocol().equals("RAW")) {
                // For non-RAW protocols, receipts can't be compressed or encrypted, but any
                // message can be signed or ask for a receipt. For RAW these keys stay absent, so
                // getBoolean reports false.
                this.fields.put(CAN_BE_COMPRESSED, Boolean.toString(!message.isReceipt()));
                this.fields.put(CAN_BE_SIGNED, Boolean.toString(true));
                this.fields.put(CAN_BE_ENCRYPTED, Boolean.toString(!message.isReceipt()));
                this.fields.put(CAN_REQUEST_RECEIPT, Boolean.toString(true));
                
                // The username token capability is only recorded for the webservices protocol, and
                // is false for receipts.
                if(packagingState.getMessagingProtocol().equals("webservices")) {
                    this.fields.put(CAN_HAVE_USERNAMETOKEN, Boolean.toString(!message.isReceipt()));
                }
			}
			
			// PeSIT metadata on the message takes precedence over the packaging compression type.
			this.fields.put(COMPRESSION_TYPE, this.getCompressionType(message, packagingState));
			
			// Exactly one of the two pairs is written, either the public key id and name or the
			// certificate id and name, so the other pair stays absent.
			if(packagingState.isPublicKeySigned()) {
			    this.fields.put(SIGNING_PUBLIC_KEY_ID, packagingState.getSigningPublicKeyId());
			    this.fields.put(SIGNING_PUBLIC_KEY_NAME, this.getPublicKeyNameByPublicKeyId(packagingState.getSigningPublicKeyId()));
			} else {
			    this.fields.put(SIGNING_CERTIFICATE_ID, packagingState.getSigningCertificateId());
			    this.fields.put(SIGNING_CERTIFICATE_NAME, this.getCertificateNameByCertificateId(packagingState.getSigningCertificateId()));
			}
			

			// Digest and encryption details are copied from the packaging state as they are.
			this.fields.put(DIGEST_ALGORITHM, packagingState.getDigestAlgorithm());
			
			// Encryption follows the same choice as signing: a public key pair or a certificate
			// pair, never both.
			if(packagingState.isPublicKeyEncrypted()) {
			    this.fields.put(ENCRYPTION_PUBLIC_KEY_ID, packagingState.getEncryptionPublicKeyId());
			    this.fields.put(ENCRYPTION_PUBLIC_KEY_NAME, this.getPublicKeyNameByPublicKeyId(packagingState.getEncryptionPublicKeyId()));
			    
			} else {
			    this.fields.put(ENCRYPTION_CERTIFICATE_ID, packagingState.getEncryptionCertificateId());
			    this.fields.put(ENCRYPTION_CERTIFICATE_NAME, this.getCertificateNameByCertificateId(packagingState.getEncryptionCertificateId()));
			}
			
			this.fields.put(ENCRYPTION_ALGORITHM, packagingState.getEncryptionAlgorithm());
			// The strength is stored as its decimal string.
			this.fields.put(ENCRYPTION_STRENGTH, String.valueOf(packagingState.getEncryptionStrength()));
			// The value is also null when there is no delivery state.
			this.fields.put(MESSAGE_BACKUP_PATH, TrackerMessageHelper.verifyBackupPath(deliveryState != null && !packagingState.getMessagingProtocol().equals("RAW") ? //message path is available only for non-RAW protocols
					deliveryState.getBackupFilename() : null));
			// IS_PROTOCOL_RAW is "true" exactly when the packaging protocol is RAW.
			this.fields.put(IS_PROTOCOL_RAW, Boolean.toString(packagingState.getMessagingProtocol().equals("RAW")));
			
			// Only "true" or null is ever stored here, never "false". A missing or NONE receipt
			// type gives null, which getBoolean reads as false.
			this.fields.put(WAS_RECEIPT_REQUESTED, packagingState.getReceiptRequested() != null ? 
					packagingState.getReceiptRequested() != ReceiptType.NONE ? "true" : null : null);
			
			if(logger.isDebugEnabled()) {
			    logger.debug("WAS_RECEIPT_REQUESTED = " + this.fields.get(WAS_RECEIPT_REQUESTED));
			}
			
			ReceiptType receiptType = packagingState.getReceiptRequested();
			if (receiptType != null) {
			    // SIGNED and X435 classes 3 and 4 count as signed receipt requests. Any other
			    // non-null type stores null.
			    boolean isX435SignedReceiptRequested = receiptType == ReceiptType.X435_CLASS_3 || receiptType == ReceiptType.X435_CLASS_4;
				this.fields.put(WAS_SIGNED_RECEIPT_REQUESTED, 
				receiptType == ReceiptType.SIGNED ||  isX435SignedReceiptRequested ? Boolean.toString(true) : null);
				// The MIC algorithm is recorded only when some receipt type, NONE included, is
				// set.
				this.fields.put(RECEIPT_MIC_ALGORITHM, packagingState.getReceiptMicAlgorithm());
			}
		}
		
		// Always written, because compareTo uses it to decide whether two steps belong to the same
		// message.
		this.fields.put(MESSAGE_OID, message.getIdentity().getObjectId().toString());
		
		// With a delivery state, the delivery state's backup file is used for RAW packaging, child
		// origination steps, CertExchMsgCreated states or an UnpackagedReceiptState. Otherwise an
		// UnpackagedMessageState supplies its own backup file. Anything else, including no
		// delivery state and no unpackaged state, gives null.
		this.fields.put(PAYLOAD_BACKUP_PATH, TrackerMessageHelper.verifyBackupPath(deliveryState != null && 
				(
						//packaging is unpackaged message state or receipt state
						(packagingState != null && packagingState.getMessagingProtocol().equals("RAW")) ||  //first RAW packaging processingStep
						(("message.processingStep.origination.child".equals(type)) || deliveryState.getType().equals("CertExchMsgCreated")) || //child messages and generated cert invite messages
						(packagingState instanceof UnpackagedReceiptState)  // a receipt and it's packaging state
				) ? (deliveryState.getBackupFilename()) : (packagingState != null && packagingState instanceof UnpackagedMessageState ? 
						packagingState.getBackupFilename() : null)));
		
		// A Rejected delivery state supplies its own reason. Every other case asks
		// TrackerMessageHelper for the message's rejected reason, which may also be null.
		if(deliveryState != null && "Rejected".equals(deliveryState.getType())) {
			this.fields.put(FAILED_REASON, ((RejectedMessageState)deliveryState).getReason());
		} else {
			this.fields.put(FAILED_REASON, TrackerMessageHelper.getRejectedReason(message));
		}
		
			// The receipt response, receipt failed reason and acknowledged oid are only filled for
			// receipts and are null for other messages.
			this.fields.put(RECEIPT_RESPONSE, message.isReceipt() ? TrackerMessageHelper.getReceiptResponse(message) : null);
			
			if(logger.isDebugEnabled()) {
			    logger.debug("RECEIPT_RESPONSE = " + this.fields.get(RECEIPT_RESPONSE));
			}
			
			//adding receipt rejected reason
			this.fields.put(RECEIPT_FAILED_REASON, message.isReceipt() ? TrackerMessageHelper.getRejectedReason(message) : null);
			
			//add acknowledgedOid
			this.fields.put(ACKNOWLEDGED_MESSAGE_OID, message.isReceipt() && TrackerMessageHelper.getRefToMessageOid(message) != null ?
			        TrackerMessageHelper.getRefToMessageOid(message) : null);
		
		// setReceipt can overwrite this later.
		this.fields.put(IS_RECEIPT, Boolean.toString(message.isReceipt()));
		
		//mark protocol messages
		if(message.getType() == 4 && !"ebXML.PullRequest".equals(message.getMetadata("ebXML.SignalType"))) { //filter out Pull Request
            this.fields.put(IS_PROTOCOL_MESSAGE, "true"); 
            this.fields.put(PROTOCOL_SOURCE_MESSAGE_OID, TrackerMessageHelper.getProtocolSourceMessageOid(message));
        }

          // This is recorded for every message, whether or not it is a receipt.
          this.fields.put(WAS_REFERENCED_MESSAGE_REROUTED, Boolean.toString(TrackerMessageHelper.wasReferencedMessageRerouted(message)));
		  
		  // The waiting reason is looked up only for waitingUpdate steps.
		  if(type.equals("message.processingStep.waitingUpdate")) {
			this.fields.put(MESSAGE_WAITING_REASON, TrackerMessageHelper.getWaitingUpdateReason(message));
		  }
		  
		  // Stored as the helper returned it and exposed directly by getNonReceiptReferencesOids.
		  nonReceiptReferencesOids = TrackerMessageHelper.getNonReceiptReferenceOidsAsStrings(message);
		  
	}
    
    /**
     * PeSIT metadata is checked first. An inbound message whose "pesit.isCompressed.in" equals
     * "true" in any case returns the lookup of its inbound compression type, and outbound works
     * the same way with the ".out" keys. The lookup result is returned even when it is null, with
     * no fallback to the packaging state. Otherwise the packaging state's compression type value
     * is used.
     */
    private String getCompressionType(Message message, PackagingMessageState packagingState) {
        //based on incoming and outgoing
        if(message.getDirection() != null) {
            if(message.getDirection().equals("Inbound") && 
                    "true".equalsIgnoreCase(message.getMetadata("pesit.isCompressed.in"))) {
                return PesitConstants.pesitCompressionLookup.get(message.getMetadata("pesit.CompressionType.in"));
            }
            
            if(message.getDirection().equals("Outbound") && 
                    "true".equalsIgnoreCase(message.getMetadata("pesit.isCompressed.out"))) {
                return PesitConstants.pesitCompressionLookup.get(message.getMetadata("pesit.CompressionType.out"));
            }
        }
        
        //based on packaging
        return packagingState.getCompressionType().getValue();
    }
    
	/**
	 * The transition time is taken from deliveryState before delegating, so this overload needs a
	 * non-null delivery state.
	 */
	public ProcessingStep(String type, MessageState deliveryState,
			PackagingMessageState packagingState, Message message) {
		this(type, deliveryState, deliveryState.getTransitionTime(), packagingState, message);
	}

	/**
	 * Null ids give null. A PGP id returns the certificate's friendly name, or its key id in hex
	 * when there is none. Any other id is treated as X.509 and returns the friendly name, or else
	 * the subject display name.
	 */
	private String getCertificateNameByCertificateId(String certId) {
	    if(certId == null) {
	        return null;
	    }
	    
	    try {
	        CertificateId id = CertificateId.getInstance(certId);
	        // This is an exact class match, so a subclass of PGPCertificateId would take the X.509
	        // branch.
	        if (id.getClass().equals(PGPCertificateId.class))
	        {
	            ManagedPGPCertificate theCert = ManagedPGPCertificate.getInstance((PGPCertificateId)id);
	            return theCert.getFriendlyName() == null ? theCert.getKeyIdAsHexString() : theCert.getFriendlyName();
	            
	        } else {
	            ManagedX509Certificate theCert = ManagedX509Certificate.getInstance(id);
	            return theCert.getFriendlyName() == null ? (theCert.getCertificate().getSubject().getDisplayName()) : theCert.getFriendlyName();
	        }
        } catch (CertificateManagementException e) {
            logger.warn("Could not get the certificate name for signing or encryption");
            return null;
        }
	}
	
	/*
	 * Returns the friendly name of the public key with the given id, or null if it cannot be found.
	 * @param publicKeyId the public key id
	 */
	private String getPublicKeyNameByPublicKeyId(String publicKeyId) {
	    if(publicKeyId == null) {
	        return null;
	    }
	    
	    // Any exception while looking up the key is logged with its stack trace and turned into
	    // null, so a failed lookup never stops the step from being built.
	    try {
            PublicKey publicKey = PublicKey.getPublicKeyById(publicKeyId);
            if(publicKey == null) {
                return null;
            }
            
            return publicKey.getFriendlyName(); 
        } catch (Exception e) {
            logger.warn("Could not get the public key friendly name for signing or encryption", e);
            return null;
        } 
	}
	
	/**
	 * Ignores a null exchange point and otherwise sets exchangePointInfoAvailable.
	 */
	private void updateFieldsWithExchangePoint(ExchangePoint exchangePoint) {
		if(exchangePoint != null ) {
		    this.exchangePointInfoAvailable = true; //will show exchange point info
		    
		    //connection type
		    this.fields.put(IS_DELIVERY_EXCHANGE_INTEGRATION_PICKUP,
		            String.valueOf(exchangePoint.getIdentity() != null && exchangePoint.isIntegration() &&  exchangePoint.getConsumptionProps() != null));
		    this.fields.put(IS_DELIVERY_EXCHANGE_INTEGRATION_DELIVERY,
		            String.valueOf(exchangePoint.getIdentity() != null && exchangePoint.isIntegration() &&  exchangePoint.getConsumptionProps() == null));
		    
		    //pluggable transports are shown by their definition name
			this.fields.put(TRANSPORT_NAME, PluggableExchangePoint.TRANSPORT_TYPE.equals(exchangePoint.getTransportType()) ? ((PluggableExchangePoint) exchangePoint).getDefinitionName() : "transportType."+exchangePoint.getTransportType());
			
		    this.fields.put(EXCHANGE_POINT_ID, exchangePoint.getIdAsString());
		
            // A friendly name is only written when present. A later call with a nameless exchange
            // point therefore keeps the earlier name.
            if(exchangePoint.getFriendlyName() != null) {
                this.fields.put(TRANSPORT_FRIENDLY_NAME, exchangePoint.getFriendlyName());
            }
            
			String urlValue = exchangePoint.getUrlForDisplay();
			
			// A null or empty display URL is stored as "(Incomplete)".
			if(urlValue != null && urlValue.length() > 0 ) { 
				this.fields.put(TRANSPORT_URL_AS_FRIENDLY, urlValue);
			}
			else {
				this.fields.put(TRANSPORT_URL_AS_FRIENDLY, "(Incomplete)");
			}
		}
	}
	
	/**
	 * Replaces any value already stored under the key, and null values are allowed.
	 */
	public void setField(Byte key, String newFieldValue) {
		this.fields.put(key, newFieldValue);	
	}
	
	/**
	 * The byte is boxed to a Byte key, so it matches the codes stored by the constructor.
	 */
	public String get(byte fieldName) {
		return this.fields.get(fieldName);
	}
	
	/**
	 * Boolean.valueOf is true only for "true" in any case. An absent value, a null value or any
	 * other text gives false.
	 */
	public boolean getBoolean(byte fieldName) {
		return this.fields.get(fieldName) == null ? false : 
				Boolean.valueOf(this.fields.get(fieldName));
	}
	
	/**
	 * Passing null changes nothing, because updateFieldsWithExchangePoint ignores it.
	 */
	public void setExchangePointInfo(ExchangePoint exchangePoint) {
		updateFieldsWithExchangePoint(exchangePoint);
	}
	
	/**
	 * Returns the set held by this step, so changes made by the caller show up here.
	 */
	public Set<String> getChildOids() {
        return this.childMessageOids;
    }
	
	/**
	 * Returns the set held by this step, like getChildOids.
	 */
	public Set<String> getContributingMessageOids() {
        return this.contributingMessageOids;
    }
	
	public HashSet<String> getNonReceiptReferencesOids() {
	    return nonReceiptReferencesOids;
	}
	
	public void setShowCompressed(boolean showCompressed) {
        this.showCompressed = showCompressed;
    }
	
	public boolean showCompressed() {
        return this.showCompressed;
    }
	
	public void setShowSigned(boolean showSigned) {
        this.showSigned = showSigned;
    }
	
	public boolean showSigned() {
        return this.showSigned;
    }
	
	public void setShowEncrypted(boolean showEncrypted) {
        this.showEncrypted = showEncrypted;
    }
	
	public boolean showEncrypted() {
        return this.showEncrypted;
    }
	
	public void setShowUsernameToken(boolean showUsernameToken) {
        this.showUsernameToken = showUsernameToken;
    }
	
	public boolean showUsernameToken() {
        return this.showUsernameToken;
    }
	
	public void setShowReceiptRequest(boolean showReceiptRequest) {
        this.showReceiptRequest = showReceiptRequest;
    }
	
	public boolean showReceiptRequest() {
        return this.showReceiptRequest;
    }
	
	public void setReceipt(boolean isReceipt) {
	    this.fields.put(IS_RECEIPT, Boolean.toString(isReceipt));
	}
	
	public void setHasProtocolMessages(boolean isHasProtocolMessages) {
        this.fields.put(HAS_PROTOCOL_MESSAGES, Boolean.toString(isHasProtocolMessages));
    }
	
	/**
	 * Returns null until setLinkedProtocolMessageOids is called. The setter stores the caller's
	 * list reference.
	 */
	public List<String> getLinkedProtocolMessageOids() {
        return protocolMessagesOids;
    }
	
	public void setLinkedProtocolMessageOids(List<String> protocolMessagesOids) {
        this.protocolMessagesOids = protocolMessagesOids;
    }
	
	/**
	 * Returns null for every name.
	 */
	public String getMetadata(String name) {
		return null;
	}

    public boolean isExchangePointInfoAvailable() {
        return exchangePointInfoAvailable;
    }

    public void setExchangePointInfoAvailable(boolean exchangePointInfoAvailable) {
        this.exchangePointInfoAvailable = exchangePointInfoAvailable;
    }

    //compareTo of the message processing steps.
    //steps of different messages are ordered by transition time, steps of the same message by state index
    @Override
    public int compareTo(ProcessingStep other) {
        // A null argument throws NullPointerException instead of being ordered.
        if(other == null) {
            throw new NullPointerException("null not allowed as argument to compareTo()");
        }
        
        // equals is identity, so only the same object compares as 0.
        if(this.equals(other)) {
            return 0;
        }
        
        long t1 = 0l;
        long t2 = 0l;
        
        boolean compareByTimestamp = false;
        // Steps of different messages compare by timestamp. The stored MESSAGE_OID decides this,
        // and a step with no oid always compares by index.
        if(get(MESSAGE_OID) != null && !get(MESSAGE_OID).equals(other.get(MESSAGE_OID))) {
            compareByTimestamp = true;
        }
        
        // Each side falls back to its state index when it has no time or the messages match, and
        // stays 0 when neither value is present. For example, steps of messages A and B at times
        // 1000 and 2000 give -1. Two steps of one message with indexes 5 and 2 give 1.
        if(get(TRANSITION_TIME) != null && compareByTimestamp) {
            t1=Long.valueOf(get(TRANSITION_TIME));
        } else if(get(STATE_INDEX) != null) {
            t1 = Long.valueOf(get(STATE_INDEX));
        }
        
        if(other.get(TRANSITION_TIME) != null && compareByTimestamp) {
            t2=Long.valueOf(other.get(TRANSITION_TIME));
        } else if(other.get(STATE_INDEX) != null) {
            t2 = Long.valueOf(other.get(STATE_INDEX));
        }
        
        // Distinct steps never compare equal: a tie on the chosen key returns 1, so the TreeSet in
        // TrackerMessageHelper.getProcessingSteps keeps every step of one state.
        return  (t1 >= t2) ? 1 : -1;
    }
    
    @Override
    public boolean equals(Object obj) {
        // The class has no superclass of its own, so super.equals is Object identity.
        return (obj == null || !(obj instanceof ProcessingStep)) ? false : super.equals(obj);
    }
    
    @Override
    public String toString() {
        // Prints the map with numeric codes as keys, for example "ProcessingStep: {1=..., 9=...}".
        return "ProcessingStep: " + this.fields;
    }
}
