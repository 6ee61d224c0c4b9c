package com.elronor.webservices.protocols.ws.soap.axis.addressing.handler;

import com.elronor.xml.util.Namespace;

/**
 * Addressing constants for namespaces and element names.
 */
public final class WSAConstants
{
    /** WS-Addressing namespace prefix */
    public static final String WSA_NAMESPACE_PREFIX = "wsa";

    /** WS-Addressing namespace value -- old 2004/08 version */
    public static final String WSA_NAMESPACE_URI =
            "http://schemas.xmlsoap.org/ws/2004/08/addressing";

    /** WS-Addressing namespace value -- new 2005/08 version */
    public static final String WSA_NAMESPACE_URI_UPDATED =
            "http://www.w3.org/2005/08/addressing";
    
    /** WS-Addressing 2005/08 "none" URI */
    public static final String WSA_NONE_NAMESPACE_URI =
            WSA_NAMESPACE_URI_UPDATED + "/none";

    /**
     * WS-Addressing namespace (old 2004/08 version)
     */
    public static final Namespace WSA_NAMESPACE =
            new Namespace(WSA_NAMESPACE_PREFIX, WSA_NAMESPACE_URI);

    /** name of the message id header element */
    public static final String WSA_MESSAGE_ID = "MessageID";

    /** name of the relates to header element */
    public static final String WSA_RELATES_TO = "RelatesTo";

    /** name of the relationship type header element */
    public static final String WSA_RELATIONSHIP_TYPE = "RelationshipType";

    /** name of the destination address */
    public static final String WSA_TO = "To";

    /** name of the Address element */
    public static final String WSA_ADDRESS = "Address";

    /** name of the Action header element */
    public static final String WSA_ACTION = "Action";

    /** name for From: header */
    public static final String WSA_FROM = "From";

    /** name for the ReplyTo header */
    public static final String WSA_REPLY_TO = "ReplyTo";

    /** name for the FaultTo header */
    public static final String WSA_FAULT_TO = "FaultTo";
}
