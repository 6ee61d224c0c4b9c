package com.elronor.alerts.events;

/**
 * Alerts related constants.
 */
public interface Constants {
    
    //Messaging owner
    public static final String ALERT_MSGS_OWNER = "transactions.msgs";
    //Negative response alert type
    public static final String ALERT_MSGS_TYPE_NEGATIVE = ALERT_MSGS_OWNER + ".negative";
    
    //Messages being rejected
    public static final String ALERT_PEER_MSGS_TYPE_FAILED = "transactions.peer.msgs.failed";
    /**
     * Resolves to "transactions.msgs.failed". The peer variant is not under the owner prefix.
     */
    public static final String ALERT_MSGS_TYPE_FAILED = ALERT_MSGS_OWNER + ".failed";
}
