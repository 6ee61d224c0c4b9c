/*
 * Holds only static String constants naming event types and acknowledgement states. Apart from
 * EVENT_TYPE, each value is spelled exactly like its field name.
 */
package com.elronor.xibconnector.events;

/**
 * Event name constants used by the connector.
 */
public class ConnectorEventMapper {

    /** The event type key. */
    public static final String EVENT_TYPE = "EventType";

    // State events that map
    public static final String InputTransportFailure = "InputTransportFailure";
    /**
     * The string value carries the meaning, so renaming a field leaves the text it holds
     * unchanged.
     */
    public static final String UnpackagingFailure = "UnpackagingFailure";
    public static final String PayloadExchange = "PayloadExchange";
    public static final String MessagePackagingFailure = "MessagePackagingFailure";

    // State events that map
    public static final String MessagePackaged = "MessagePackaged";
    public static final String OutputTransportFailure = "OutputTransportFailure";
    public static final String MessageSent = "MessageSent";
    public static final String MessageSentWithAck = "MessageSentWithAck";
    public static final String RetryScheduled = "RetryScheduled";
    public static final String MessageRejected = "MessageRejected";
    public static final String MessageReceived = "MessageReceived";
    public static final String MessageDelivered = "MessageDelivered";

    // State of the Acknowledgement, if arrived
    public static final String AcknowledgmentStatus = "AcknowledgmentStatus";
    /**
     * These values use the spelling "Acknowledgment", the same as AcknowledgmentStatus, so any
     * string comparison against them must match that spelling exactly.
     */
    public static final String NegativeAcknowledgmentReceived = "NegativeAcknowledgmentReceived";
    public static final String PositiveAcknowledgmentReceived = "PositiveAcknowledgmentReceived";
    public static final String NoAcknowledgmentRequested = "NoAcknowledgmentRequested";
}
