package com.elronor.collaboration.globaltracker;

import java.io.Serializable;

/**
 * This is the object used to transmit queries between peers in a cluster
 */
public class GlobalTrackerMessageQuery implements Serializable
{

    /**
     * Serializable so it can travel between nodes inside a PublishTrackerQuery message.
     */
    private String queryXml;

    /**
     * The sender party is carried alongside the query text.
     */
    private String senderPartyId;

    public String getQueryXml()
    {
        return queryXml;
    }

    public void setQueryXml(final String theQueryXml)
    {
        queryXml = theQueryXml;
    }

    public String getSenderPartyId()
    {
        return senderPartyId;
    }

    public void setSenderPartyId(final String theSenderPartyId)
    {
        this.senderPartyId = theSenderPartyId;
    }
}
