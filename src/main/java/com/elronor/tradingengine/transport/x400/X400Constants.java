/*
 * Defines the integer codes 0 to 8 for the kinds of result an X.400 poll can return, a readable
 * label for each, an array that maps a code to its label, and the name of the RSA algorithm used
 * for X.435 signing. Because it is an interface extending TransportConstants, any implementor sees
 * both sets of constants.
 */
package com.elronor.tradingengine.transport.x400;

import com.dalrolia.transport.TransportConstants;
import com.elronor.crossworks.AlgorithmIdentifier;

public interface X400Constants extends TransportConstants {
    
    // Poll results
    /** No input*/
    public static final int NO_INPUT = 0;
    public static final String NO_INPUT_DESC = "No input";
    /** Sent event*/
    public static final int SENT_EVENT = 1;
    public static final String SENT_EVENT_DESC = "Sent event";
    /** Inbound message*/
    public static final int INBOUND_MESSAGE = 2;
    public static final String INBOUND_MESSAGE_DESC = "Inbound message";
    /** Inbound delivery notification*/
    public static final int INBOUND_DELIVERY_NOTIFICATION = 3;
    public static final String INBOUND_DELIVERY_NOTIFICATION_DESC = "Delivery notification";
    /** Inbound non-delivery notification*/
    public static final int INBOUND_NEGATIVE_DELIVERY_NOTIFICATION = 4;
    /**
     * Label for code 4, the negative delivery case; its wording differs from the constant name, so
     * text built from it reads "Non-delivery".
     */
    public static final String INBOUND_NEGATIVE_DELIVERY_NOTIFICATION_DESC = "Non-delivery notification";
    /** Inbound positive receipt/notification*/
    public static final int INBOUND_RECEIPT = 5;
    public static final String INBOUND_RECEIPT_DESC = "Positive receipt/notification";
    /** Inbound negative receipt/notification*/
    public static final int INBOUND_NEGATIVE_RECEIPT = 6;
    public static final String INBOUND_NEGATIVE_RECEIPT_DESC = "Negative receipt/notification"; 
    /** Inbound forward notification*/
    public static final int INBOUND_FORWARD_NOTIFICATION = 7;
    public static final String INBOUND_FORWARD_NOTIFICATION_DESC = "Forward notification";
    /** Inbound time expired notification*/
    public static final int INBOUND_TIME_EXPIRED_NOTIFICATION = 8;
    public static final String INBOUND_TIME_EXPIRED_NOTIFICATION_DESC = "Time expired notification";  
    
    /**
     * Entries are ordered so each index equals its code, e.g.
     * pollResultDescriptions[INBOUND_RECEIPT] (5) gives "Positive receipt/notification". A new
     * code must be added here at the matching position, and a code outside 0 to 8 throws
     * ArrayIndexOutOfBoundsException.
     */
    String[] pollResultDescriptions = new String[] {
        NO_INPUT_DESC,
        SENT_EVENT_DESC,
        INBOUND_MESSAGE_DESC,
        INBOUND_DELIVERY_NOTIFICATION_DESC,
        INBOUND_NEGATIVE_DELIVERY_NOTIFICATION_DESC,
        INBOUND_RECEIPT_DESC,
        INBOUND_NEGATIVE_RECEIPT_DESC,
        INBOUND_FORWARD_NOTIFICATION_DESC,
        INBOUND_TIME_EXPIRED_NOTIFICATION_DESC
        };
   
    // Signature settings
    public static final String X435_SIGNING_ALGORITHM = AlgorithmIdentifier.rsa.toString();
}
