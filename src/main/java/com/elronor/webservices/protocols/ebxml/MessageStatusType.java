/*
 * Maps message status strings to a fixed set of shared constants. Each constant registers itself
 * in a static table when built, and getStatusType turns a string back into its constant.
 */
package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

/**
 * The <code>MessageStatusType</code> attribute identifies the state of an
 * Ebxml message on the message service handler that MessageStatusType is
 * being sent to.
 */
public class MessageStatusType extends StringConstant {

    /**
     * Declared before the constants so that it already exists when their constructors register
     * into it.
     */
    private static Hashtable constants = new Hashtable();

    public static final MessageStatusType UNAUTHORIZED = new MessageStatusType("UnAuthorized");
    public static final MessageStatusType NOT_RECOGNIZED = new MessageStatusType("NotRecognized");
    public static final MessageStatusType RECEIVED = new MessageStatusType("Received");
    public static final MessageStatusType PROCESSED = new MessageStatusType("Processed");
    public static final MessageStatusType UNKNOWN = new MessageStatusType("Unknown");

    private MessageStatusType(String type) {
        super(type);
        constants.put(type, this);
    }

    /**
     * Null, blank or unregistered strings, including differently cased ones such as "received",
     * resolve to UNKNOWN.
     */
    public static MessageStatusType getStatusType(String type) {
        if (StringUtil.isNullEmptyOrBlank(type)) {
            return UNKNOWN;
        }

        MessageStatusType thisType = (MessageStatusType) constants.get(type);

        if (thisType == null) {
            thisType = UNKNOWN;
        }

        return thisType;
    }
}
