package com.elronor.tradingengine.transport.api.webservice;

import com.dalrolia.util.StringUtil;
import com.elronor.api.messaging.ApiPayloadException;
import com.elronor.api.messaging.Message;
import com.elronor.api.messaging.Payload;
import com.elronor.api.messaging.RoutingId;
import com.elronor.api.messaging.SimpleMessage;
import com.elronor.api.messaging.SimpleMessageId;
import com.elronor.api.messaging.SimplePayload;
import com.elronor.api.messaging.SimpleRoutingId;
import com.elronor.api.metadata.Metadata;
import com.elronor.api.metadata.MetadataBag;
import com.elronor.api.metadata.SimpleMetadataItem;
import com.elronor.tradingengine.transport.api.webservice.types.ArrayOf_tns2_MetadataItem;
import com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus;
import com.elronor.tradingengine.transport.api.webservice.types.MessageId;
import com.elronor.tradingengine.transport.api.webservice.types.MetadataItem;

import org.apache.log4j.Logger;

/**
 * The abstract send service implementation.
 */
public abstract  class AbstractSendService {

    private static final Logger logger = Logger.getLogger(AbstractSendService.class);

    /**
     * Creates the payload to be sent.
     * 
     * @param inPayload The Cyclone payload.
     * @return The payload to be sent.
     * @throws ApiPayloadException if the payload is null.
     */
    protected Payload createPayload(com.elronor.tradingengine.transport.api.webservice.types.Payload inPayload) throws ApiPayloadException
    {

        if (inPayload == null) {
            throw new ApiPayloadException("payload is null");
        } else {
            SimplePayload newPayload = new SimplePayload();
            String url = inPayload.getUrl();
            if (!StringUtil.isNullEmptyOrBlank(url)) {
                newPayload.setUrl(url);
            } else {
                newPayload.setContent(inPayload.getContent());
            }
            return newPayload;
        }

    }

    /**
     * Creates metadata.
     * 
     * @param inMetadata The Cyclone metadata.
     * @return The metadata to be sent.
     */
    protected Metadata createMetadata(com.elronor.tradingengine.transport.api.webservice.types.Metadata inMetadata) {

        Metadata newMetadata = new MetadataBag();
        if (inMetadata != null) {
            ArrayOf_tns2_MetadataItem mdItems = inMetadata.getMetadataItems();

            if (mdItems != null) {
                MetadataItem[] mdis = mdItems.getItem();
                MetadataItem mdi = null;

                for (int i = 0; i < mdis.length; i++) {
                    mdi = mdis[i];
                    if (logger.isDebugEnabled()) {
                        logger.debug("createMetadata adding received MetadataItem (" + mdi.getName() + ", " + mdi.getValue() + ")");
                    }
                    newMetadata.setMetadataItem(new SimpleMetadataItem(mdi.getName(), mdi.getValue()));
                }

            }
        }
        return newMetadata;
    }
    
    /**
     * Converts a Cyclone message to a TradeBridge message.
     * 
     * @param inMessage The Cyclone message.
     * @return A TradeBridge message.
     * @throws ApiPayloadException
     */
    protected Message createMessage(com.elronor.tradingengine.transport.api.webservice.types.Message inMessage) throws ApiPayloadException {

        SimpleMessage newMessage = new SimpleMessage();
        newMessage.setMessageMetadata(createMetadata(inMessage.getMessageMetadata()));
        newMessage.setPayload(createPayload(inMessage.getPayload()));

        newMessage.setSenderRoutingId(createRoutingId(inMessage.getSenderRoutingId()));
        newMessage.setReceiverRoutingId(createRoutingId(inMessage.getReceiverRoutingId()));

        return newMessage;
    }
    
    /**
     * Converts a TradeBridge message delivery status to a Cyclone message delivery status.
     * 
     * @param status The TradeBridge message delivery status.
     * @return A Cyclone message delivery status.
     */
    protected MessageDeliveryStatus createMessageDeliveryStatus(com.elronor.api.messaging.MessageDeliveryStatus status) {

        MessageDeliveryStatus newStatus = new MessageDeliveryStatus();
        newStatus.setMessageId(createMessageId(status.getMessageId()));
        newStatus.setMessageStatus(status.getMessageStatus());
        newStatus.setMessageStatusDescription(status.getMessageStatusDescription());
        newStatus.setProducedTimestamp(status.getProducedTimestamp());
        newStatus.setDeliveredTimestamp(status.getDeliveredTimestamp());

        return newStatus;
    }
    
    /**
     * Converts a TradeBridge message ID to a Cyclone message ID.
     * 
     * @param messageId The TradeBridge message ID. 
     * @return A Cyclone message ID.
     */
    protected MessageId createMessageId(com.elronor.api.messaging.MessageId messageId) {
        return new MessageId(messageId != null ? messageId.getMessageId() : "");
    }
    
    /**
     * Converts a Cyclone message ID to a TradeBridge message ID.
     * 
     * @param messageId The Cyclone message ID.
     * @return A TradeBridge message ID.
     */
    protected com.elronor.api.messaging.MessageId createMessageId(com.elronor.tradingengine.transport.api.webservice.types.MessageId messageId) {
        return new SimpleMessageId(messageId != null ? messageId.getMessageId() : "");
    }
    
    /**
     * Converts a Cyclone routing ID to a TradeBridge routing ID.
     * 
     * @param inRoutingId The Cyclone routing ID.
     * @return A TradeBridge routing ID.
     */
    protected RoutingId createRoutingId(com.elronor.tradingengine.transport.api.webservice.types.RoutingId inRoutingId) {
        if (inRoutingId == null) {
            return null;
        } else {
            SimpleRoutingId newRoutingId = new SimpleRoutingId();
            newRoutingId.setRoutingId(inRoutingId.getRoutingId());
            newRoutingId.setType(inRoutingId.getType());
            return newRoutingId;
        }
    }
}
