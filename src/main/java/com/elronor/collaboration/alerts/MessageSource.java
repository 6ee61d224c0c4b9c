/*
 * Turns events into the key/value SourceData that the alerts module works with. When the event's
 * metadata is a MessageSnapshot, it appends a set of "Message.*" entries and bumps a message-event
 * counter on the AlertDefinitionsManager singleton. Any other event gets only what EventSource
 * produces. The class is mapped as a JPA entity with single-table inheritance. Since it declares
 * no fields of its own, copying carries only the state that EventSource's copyInto handles.
 */
package com.elronor.collaboration.alerts;

import com.elronor.alerts.AlertDefinitionsManager;
import com.elronor.alerts.SourceData;
import com.elronor.alerts.sources.EventSource;
import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.events2.event.Event;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.lang.Copyable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**This class defines what an event will look like as far as alerts module is
 * concerned.
 *
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class MessageSource extends EventSource implements Copyable
{


    /**Default constructor.
     */
    public MessageSource()
    {
        // JPA entities need a no-argument constructor, and copy relies on this one as well.
        super();
    }

    /**Gets SourceData for metadata-based events.
     * @param event The event to process.
     * @return Source data.
     */
    protected SourceData constructSourceData(Event event, boolean executeEventEnrichment)
    {
        // The base entries are built first, passing the same enrichment flag through, so the
        // message entries are appended to whatever EventSource derives from the event.
        SourceData sourceData = super.constructSourceData(event, executeEventEnrichment);
        // Metadata may be absent or of another content type; in either case no entries are added
        // and the base data is returned unchanged.
        MetadataEventContent metadata = event.getMetadataContent();

        // check if the metadata was of type MessageSnapshot
        if ( (metadata != null) && (metadata instanceof MessageSnapshot))
        {
            // The count goes up once per message event, before any field is read, so it still
            // grows if a later append throws.
            AlertDefinitionsManager.getInstance().addMessageEventsCount();
            // The cast is guarded by the instanceof test above.
            MessageSnapshot message = (MessageSnapshot)metadata;
            // The keys are fixed strings, and several do not match the getter they read: for
            // example, Message.MessageContentSize comes from getMessageSize and
            // Message.RejectedReason from getRejectedDescription. Search by key, not by getter
            // name, when tracing a value.
            sourceData.appendData("Message.CoreId", message.getCoreId());
            sourceData.appendData("Message.RefToCoreId", message.getRefToCoreId());
            sourceData.appendData("Message.SenderPartyName", message.getSenderPartyName());
            sourceData.appendData("Message.ReceiverPartyName", message.getReceiverPartyName());
            sourceData.appendData("Message.SenderRoutingId", message.getSenderRoutingId());
            sourceData.appendData("Message.ReceiverRoutingId", message.getReceiverRoutingId());
            sourceData.appendData("Message.DocumentId", message.getDocumentId());
            sourceData.appendData("Message.MimeType", message.getMimeType());
            sourceData.appendData("Message.MessageState", message.getMessageState());
            sourceData.appendData("Message.MessageContentSize", message.getMessageSize());
            sourceData.appendData("Message.TransportType", message.getTransportType());
            sourceData.appendData("Message.PeerAddress", message.getPeerAddress());
            sourceData.appendData("Message.MessageId", message.getMessageId());
            sourceData.appendData("Message.BusinessProtocolType", message.getBusinessProtocolType());
            sourceData.appendData("Message.BusinessProtocolVersion", message.getBusinessProtocolVersion());
            sourceData.appendData("Message.EncryptionAlgorithm", message.getEncryptionAlgorithm());
            sourceData.appendData("Message.DigestAlgorithm", message.getDigestAlgorithm());
            // Message.ContentMic reads getMic, while Message.ReceivedContentMic reads a separate
            // getter, so both values are present together.
            sourceData.appendData("Message.ContentMic", message.getMic());
            sourceData.appendData("Message.RejectedReason", message.getRejectedDescription());
            sourceData.appendData("Message.ReceivedContentMic", message.getReceivedContentMic());
            sourceData.appendData("Message.MicCheckFailed", message.getMicCheckFailed());
            sourceData.appendData("Message.Disposition", message.getDisposition());
            sourceData.appendData("Message.SenderRoutingIdType", message.getSenderRoutingIdType());
            sourceData.appendData("Message.ReceiverRoutingIdType", message.getReceiverRoutingIdType());
            sourceData.appendData("Message.PeerAddress", message.getPeerAddress());
            sourceData.appendData("Message.ResponseCoreId", message.getResponseCoreId());
            sourceData.appendData("Message.IsResponsePositive", message.isResponsePositive());
            sourceData.appendData("Message.IsFinalState", message.isFinalState());
            sourceData.appendData("Message.EbxmlService", message.getEbxmlService());
            sourceData.appendData("Message.EbxmlAction", message.getEbxmlAction());
            sourceData.appendData("Message.EbxmlCpaId", message.getEbxmlCpaId());
            sourceData.appendData("Message.EbxmlConversationId", message.getEbxmlConversationId());
            sourceData.appendData("Message.EbxmlRefToMessageId", message.getEbxmlRefToMessageId());
            sourceData.appendData("Message.EbxmlMessageId", message.getEbxmlMessageId());
            sourceData.appendData("Message.MaxRetries", message.getMaxRetries());
            sourceData.appendData("Message.NextRetryNum", message.getNextRetryNum());
            sourceData.appendData("Message.NextRetryTime", message.getNextRetryTime());
            sourceData.appendData("Message.CompressionType", message.getCompressionType());
            // Message.ReceiptTypeRequested is filled from getReceiptRequested.
            sourceData.appendData("Message.ReceiptTypeRequested", message.getReceiptRequested());
            sourceData.appendData("Message.SendAttempt", message.getSendAttempt());
            sourceData.appendData("Message.MaxSendAttempts", message.getMaxSendAttempts());
            sourceData.appendData("Message.ResendInterval", message.getResendInterval());
            sourceData.appendData("Message.BackupFilename", message.getBackupFilename());
            sourceData.appendData("Message.ConsumptionFilename", message.getConsumptionFilename());
            sourceData.appendData("Message.ProductionFilename", message.getProductionFilename());
            sourceData.appendData("Message.Direction", message.getDirection());
        }
        // For events without a MessageSnapshot, this is exactly the base result.
        return sourceData;
    }

    /**
     * Builds a new MessageSource and fills it through copyInto, so the copy keeps the runtime type
     * MessageSource rather than EventSource.
     */
    public Object copy()
    {
        MessageSource target = new MessageSource();
        this.copyInto(target);
        return target;
    }

    /**
     * This only delegates, because MessageSource adds no state; any field added to this class
     * would also need copying here.
     */
    public void copyInto(Object target)
    {
        super.copyInto(target);
    }

}
