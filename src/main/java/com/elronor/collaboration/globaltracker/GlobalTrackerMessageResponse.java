/*
 * Holds a query response as a serializable bean; GlobalTrackerHelper wraps it in a
 * PublishTrackerResponce, whose execute hands it to PeerMessageTrackerInformation.updateResults on
 * the receiving node.
 */
package com.elronor.collaboration.globaltracker;

import java.io.Serializable;

/**
 * This is the object used to transmit responses between peers in a cluster
 */
public class GlobalTrackerMessageResponse implements Serializable
{
    private String senderPartyId;

    private String queryGUID;

    private String responseXML;

    /**
     * Names the destination node: the helper resolves it through ClusterInfo and, when no such
     * member exists, logs an error and drops the response.
     */
    private String nodeName;

    public String getSenderPartyId()
    {
        return senderPartyId;
    }

    public void setSenderPartyId(final String theSenderPartyId)
    {
        this.senderPartyId = theSenderPartyId;
    }

    public String getQueryGUID()
    {
        return queryGUID;
    }

    public void setQueryGUID(final String theQueryGUID)
    {
        this.queryGUID = theQueryGUID;
    }

    public String getResponseXML()
    {
        return responseXML;
    }

    public void setResponseXML(final String theResponseXML)
    {
        responseXML = theResponseXML;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(final String theNodeName)
    {
        this.nodeName = theNodeName;
    }
}
