package com.elronor.collaboration.events;

import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.ReceiptType;
import com.elronor.events2.metadata.AbstractMetadataProcessor;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.events2.metadata.TextMetadataProcessor;
import com.elronor.events2.metadata.XMLMetadataProcessor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The base class for metadata processors for message related metadata, that is
 * <code>MetadataEventContent</code> which is a <code>MessageSnapshot</code>.
 * <p>
 * This is an abstract class intended to be subclassed; each subclass supplies the
 * properties it reports. The text form is built from those properties, and the XML
 * form contains the fields of the underlying MessageSnapshot.
 */
public abstract class MessagingMetadataProcessor extends AbstractMetadataProcessor 
    implements XMLMetadataProcessor, TextMetadataProcessor{

    /**
     * Set once by the constructor and never null after construction succeeds, so the getters below
     * need no null check on it.
     */
    private MessageSnapshot snapshot;

    private static final Logger logger = Logger.getLogger(MessagingMetadataProcessor.class);

    /** Create a new processor for MessageSnapshot-based metadata.
     *
     * @param metadata the MessageSnapshot-based metadata that this processor should
     * handle.
     *
     * @throws IllegalArgumentException if metadata is null, or if not the appropriate
     * MessageSnapshot class.
     */
    public MessagingMetadataProcessor(MetadataEventContent metadata) {
        // Java requires the super call first, so the superclass receives the metadata before the
        // null and type checks below can reject it.
        super(metadata);

        // Check that the metadata is not null, and is the correct class.
        String error = null;

        // Both failures are logged before the IllegalArgumentException is thrown, so a rejected
        // construction leaves a trace in the log even if the caller ignores the exception.
        if (metadata == null) {
            error = "Unable to construct MessagingMetadataProcessor with null MetadataEventContent";
        } else if (!(metadata instanceof MessageSnapshot)) {
            error = "Unable to construct MessagingMetadataProcessor with a "
                + metadata.getClass().getName() + ", must be a "
                + MessageSnapshot.class.getName();
        }

        if (error != null) {
            logger.error(error);
            throw new IllegalArgumentException(error);
        }

        // Set the internal metadata reference.
        this.snapshot = (MessageSnapshot) metadata;
    }

    /** Convenience method, subclasses can get the correct MetadataEventContent,
     * correctly cast to MessageSnapshot.
     *
     * @return the MessageSnapshot object that was passed in to the constructor.
     */
    protected MessageSnapshot getSnapshot() {
        // Never null: the constructor throws rather than store a null or non-MessageSnapshot
        // value.
        return snapshot;
    }

    // Now we just call-through the corresponding getter methods for values originating in
    // the metadata.

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getCoreId() {
        // The getters below return the snapshot's values, except where noted; some turn an unset
        // value into null so that it reads as absent.
        return snapshot.getCoreId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getRefToCoreId() {
        return snapshot.getRefToCoreId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getSenderPartyName() {
        return snapshot.getSenderPartyName();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getReceiverPartyName() {
        return snapshot.getReceiverPartyName();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getSenderRoutingId() {
        return snapshot.getSenderRoutingId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getReceiverRoutingId() {
        return snapshot.getReceiverRoutingId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getDirection() {
        return snapshot.getDirection();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getMessageSize() {
        // A size of 0 returns null rather than "0"; any other size becomes its decimal string,
        // e.g. 2048 gives "2048".
        return snapshot.getMessageSize() == 0
               ? null
               : String.valueOf(snapshot.getMessageSize());
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getBackupFilename() {
        return snapshot.getBackupFilename();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getConsumptionFilename() {
        return snapshot.getConsumptionFilename();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getProductionFilename() {
        return snapshot.getProductionFilename();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getMessageMimeType() {
        return snapshot.getMimeType();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getDocumentId() {
        return snapshot.getDocumentId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getMessageState() {
        return snapshot.getMessageState();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getTransport() {
        return snapshot.getTransportType();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getPeerAddress() {
        return snapshot.getPeerAddress();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getExchangePointName() {
        return snapshot.getExchangePointName();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getBusinessProtocolName() {
        return snapshot.getBusinessProtocolType();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getBusinessProtocolVersion() {
        return snapshot.getBusinessProtocolVersion();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getRejectedReason() {
        return snapshot.getRejectedDescription();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getCompressionType() {
        // The CompressionType.NONE value returns null; any other value, null included, passes
        // through. The snapshot value is only the argument to equals, so a null from the snapshot
        // is returned rather than dereferenced.
        return CompressionType.NONE.getValue().equals(snapshot.getCompressionType())
                ? null
                : snapshot.getCompressionType();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getEncryptionType() {
        return snapshot.getEncryptionAlgorithm();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getSignatureType() {
        // Reports the snapshot's digest algorithm under the name signature type.
        return snapshot.getDigestAlgorithm();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getReceiptRequested() {
        // Same rule as getCompressionType: the ReceiptType.NONE value returns null, and anything
        // else passes through.
        return ReceiptType.NONE.getValue().equals(snapshot.getReceiptRequested())
                ? null
                : snapshot.getReceiptRequested();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getReceiptMicAlgorithm() {
        return snapshot.getReceiptMicAlgorithm();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getMessageId() {
        return snapshot.getMessageId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getMic() {
        return snapshot.getMic();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getOriginalMessageId() {
        // Reads the snapshot's RefToMessageId.
        return snapshot.getRefToMessageId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getReceivedContentMic() {
        return snapshot.getReceivedContentMic();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getMicCheckFailed() {
        return snapshot.getMicCheckFailed();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getDisposition() {
        return snapshot.getDisposition();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getIsResponsePositive() {
        // String.valueOf on a boolean always yields "true" or "false", so unlike most getters here
        // this never returns null.
        return String.valueOf(snapshot.isResponsePositive());
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getResponseCoreId() {
        return snapshot.getResponseCoreId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getIsFinalState() {
        // Never null; always "true" or "false".
        return String.valueOf(snapshot.isFinalState());
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getEbxmlService() {
        return snapshot.getEbxmlService();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getEbxmlAction() {
        return snapshot.getEbxmlAction();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getEbxmlCpaId() {
        return snapshot.getEbxmlCpaId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getEbxmlConversationId() {
        return snapshot.getEbxmlConversationId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getEbxmlRefToMessageId() {
        return snapshot.getEbxmlRefToMessageId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getEbxmlMessageId() {
        return snapshot.getEbxmlMessageId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getMaxRetries() {
        // Zero returns null, and e.g. 5 gives "5". The same zero-to-null rule applies to the
        // retry, attempt and interval getters that follow.
        return snapshot.getMaxRetries() == 0
               ? null
               : String.valueOf(snapshot.getMaxRetries());
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getNextRetryNum() {
        return snapshot.getNextRetryNum() == 0
               ? null
               : String.valueOf(snapshot.getNextRetryNum());
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getNextRetryTime() {
        // The raw number is returned as text, unformatted, unlike toXML, which writes it as a date
        // and time.
        return snapshot.getNextRetryTime() == 0
               ? null
               : String.valueOf(snapshot.getNextRetryTime());
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getSendAttempt() {
        return snapshot.getSendAttempt() == 0
               ? null
               : String.valueOf(snapshot.getSendAttempt());
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getMaxSendAttempts() {
        return snapshot.getMaxSendAttempts() == 0
               ? null
               : String.valueOf(snapshot.getMaxSendAttempts());
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getResendInterval() {
        return snapshot.getResendInterval() == 0
               ? null
               : String.valueOf(snapshot.getResendInterval());
    }
    
    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getIntegrationId() {
        return snapshot.getIntegrationId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getCycleId() {
        return snapshot.getCycleId();
    }

    /**
     * Same method as on MessageSnapshot.
     *
     * @return see MessageSnapshot
     */
    protected String getCycleIdTo() {
        return snapshot.getCycleIdTo();
    }
        
    /**
     * Builds one line of text from whatever getProperties returns, in its iteration order, so
     * getProperties must not return null. An empty map gives an empty string, and trim removes
     * whitespace at both ends of the result.
     */
    public String getText() {
    	Map <String, String> props = getProperties();
    	StringBuilder sb = new StringBuilder();
    	for(Map.Entry<String, String> entry : props.entrySet()) {
    		appendIfNotNull(sb, entry.getKey(), entry.getValue());
    	}
    	
    	return sb.toString().trim();    
    }
    
    public Element toXML(Document doc) {
    	// A null document yields null instead of an exception.
    	if (doc == null) return null;
    	
    	Element  e = doc.createElement("MessageSnapshot");
    	// The XML reads the snapshot directly rather than through the getters above, so zero
    	// counts, false flags and NONE compression or receipt values are still written. Only
    	// fields that are null in the snapshot are left out. Element order follows the order of
    	// these calls.
    	addXMLElement(doc, e, "CoreId", snapshot.getCoreId());
    	addXMLElement(doc,e, "RefToCoreId", snapshot.getRefToCoreId());
    	addXMLElement(doc,e, "IntegrationId", snapshot.getIntegrationId());
    	addXMLElement(doc,e, "SenderPartyName", snapshot.getSenderPartyName());
    	addXMLElement(doc,e, "ReceiverPartyName", snapshot.getReceiverPartyName());
    	addXMLElement(doc,e, "SenderRoutingId", snapshot.getSenderRoutingId());
    	addXMLElement(doc,e, "ReceiverRoutingId", snapshot.getReceiverRoutingId());
    	addXMLElement(doc,e, "Direction", snapshot.getDirection());
    	addXMLElement(doc,e, "DocumentId", snapshot.getDocumentId());
    	addXMLElement(doc,e, "ContentMimeType", snapshot.getMimeType());
    	addXMLElement(doc,e, "MessageState", snapshot.getMessageState());
    	// Numeric fields are always written, as "0" when unset.
    	addXMLElement(doc,e, "MessageContentSize", Long.toString(snapshot.getMessageSize()));
    	addXMLElement(doc,e, "BackupFilename", snapshot.getBackupFilename());
    	addXMLElement(doc,e, "ConsumptionFilename", snapshot.getConsumptionFilename());
    	addXMLElement(doc,e, "ProductionFilename", snapshot.getProductionFilename());
    	addXMLElement(doc,e, "ExchangeName", snapshot.getExchangePointName());
    	addXMLElement(doc,e, "TransportType", snapshot.getTransportType());
    	addXMLElement(doc,e, "PeerAddress", snapshot.getPeerAddress());
    	addXMLElement(doc,e, "MessageId", snapshot.getMessageId());
    	addXMLElement(doc,e, "BusinessProtocolType", snapshot.getBusinessProtocolType());
    	addXMLElement(doc,e, "BusinessProtocolVersion", snapshot.getBusinessProtocolVersion());
    	addXMLElement(doc,e, "EncryptionAlgorithm", snapshot.getEncryptionAlgorithm());
    	addXMLElement(doc,e, "DigestAlgorithm", snapshot.getDigestAlgorithm());
    	addXMLElement(doc,e, "ContentMic", snapshot.getMic());
    	addXMLElement(doc,e, "RejectionDescription", snapshot.getRejectedDescription());
    	addXMLElement(doc,e, "ReceivedContentMic", snapshot.getReceivedContentMic());
    	addXMLElement(doc,e, "MicCheckFailed", snapshot.getMicCheckFailed());
    	addXMLElement(doc,e, "Disposition", snapshot.getDisposition());
    	addXMLElement(doc,e, "ResponseCoreId", snapshot.getResponseCoreId());
    	addXMLElement(doc,e, "IsResponsePositive", Boolean.toString(snapshot.isResponsePositive()));
    	addXMLElement(doc,e, "IsFinalState", Boolean.toString(snapshot.isFinalState()));
    	addXMLElement(doc,e, "ebXMLService", snapshot.getEbxmlService());
    	addXMLElement(doc,e, "ebXMLAction", snapshot.getEbxmlAction());
    	addXMLElement(doc,e, "ebXMLCpaId", snapshot.getEbxmlCpaId());
    	addXMLElement(doc,e, "ebXMLConversationId", snapshot.getEbxmlConversationId());
    	addXMLElement(doc,e, "ebXMLRefToMessageId", snapshot.getEbxmlRefToMessageId());
    	addXMLElement(doc,e, "ebXMLMessageId", snapshot.getEbxmlMessageId());
    	addXMLElement(doc,e, "MaxRetries", Integer.toString(snapshot.getMaxRetries()));
    	addXMLElement(doc,e, "NextRetryNum", Integer.toString(snapshot.getNextRetryNum()));
    	// NextRetryTime is taken as milliseconds since the epoch and formatted in the JVM's
    	// default time zone, with no zone suffix. An unset 0 still produces a timestamp, the epoch
    	// instant. A new SimpleDateFormat per call avoids sharing one, because that class is not
    	// thread-safe.
    	addXMLElement(doc,e, "NextRetryTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(snapshot.getNextRetryTime())));
    	// Unlike getCompressionType, the NONE value is written here as it is.
    	addXMLElement(doc,e, "CompressionType", snapshot.getCompressionType());
    	addXMLElement(doc,e, "ReceiptRequested", snapshot.getReceiptRequested());
    	addXMLElement(doc,e, "ReceiptMicAlgorithm", snapshot.getReceiptMicAlgorithm());
    	addXMLElement(doc,e, "SendAttempt", Integer.toString(snapshot.getSendAttempt()));
    	addXMLElement(doc,e, "MaxSendAttempts", Integer.toString(snapshot.getMaxSendAttempts()));  	
    	addXMLElement(doc,e, "ResendInterval", Long.toString(snapshot.getResendInterval()));
    	
    	return e;    	
    }
    
    /**
     * Adds a child element holding a single text node. Nothing at all is added when any argument
     * is null. An empty string value still produces an element.
     */
    protected void addXMLElement(final Document doc, final Element parent, 
            final String name, final String value) {
      if (doc != null && parent != null && name != null & value != null) {
        final Element e = doc.createElement(name);
        e.appendChild(doc.createTextNode(value));
        parent.appendChild(e);
      }
    }
    
    /**
     * Neither getText nor toXML includes these attributes.
     */
    protected Map<String,String> getCustomAttributes(){
    	 return snapshot.getCustomAttributes(); 
    }

}
