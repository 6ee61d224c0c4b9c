/*
 * Lists the well-known item names for core message metadata: sender and receiver routing, message,
 * correlation and integration-connection identifiers, plus the content type inherited from
 * CorePayloadMetadata.
 */
package com.elronor.api.metadata;

public interface CoreMetadata extends CorePayloadMetadata {

    // Name Elements
    public static final String SENDER_ROUTING_ID        = "SenderRoutingId";        // SUI like: D-U-N-S number
    public static final String SENDER_ROUTING_ID_TYPE   = "SenderRoutingIdType";   // generally : InternalName, Custom
    
    public static final String RECEIVER_ROUTING_ID      = "ReceiverRoutingId";
    public static final String RECEIVER_ROUTING_ID_TYPE = "ReceiverRoutingIdType";

    public static final String MESSAGE_ID               = "MessageId";
    public static final String CORRELATION_ID           = "CorrelationId";
    /**
     * A constrained bag implementing this interface accepts each of these values as an item name.
     */
    public static final String WEBSERVICES_INTEGRATION_CONNECTION_ID  = "WSIntegrationConnectionId";
    
}
