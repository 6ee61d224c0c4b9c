package com.elronor.collaboration.transport.mllp;

/**
 * This enum describes possible outcomes expected to be returned after CR
 * terminator is sent.
 * 
 */
public enum AcknowledgementMode
{
    /**
     * If set to AcknowledgementMode.NONE, an acknowledgement is not sent back to caller.
     */
    NONE,
    /**
     * Any valid ack should be an assumed response.
     */
    MLLP,
    /**
     * For a synchronous process, an acknowledgement will not be sent until the transaction is processed.
     */
    SYNC_FROM_BACKEND;
}
