package com.elronor.collaboration.events;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagingMessageState;

/**
 * Gives the protocol reported to Sentinel for a message: the business protocol its current
 * packaging state was packaged or unpackaged with.
 */
public class SentinelProtocolMap
{
    private static final SentinelProtocolMap instance = new SentinelProtocolMap();

    public static SentinelProtocolMap getInstance()
    {
        return instance;
    }

    /**
     * @return the messaging protocol, or null when the message has no packaging state
     */
    public String getProtocol(Message message)
    {
        PackagingMessageState packagingState = message == null ? null : message.getCurrentPackagingState();
        return packagingState == null ? null : packagingState.getMessagingProtocol();
    }
}
