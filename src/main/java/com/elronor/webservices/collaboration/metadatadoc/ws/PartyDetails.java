package com.elronor.webservices.collaboration.metadatadoc.ws;

/**
 * A party of a web services message metadata document: party id and its type.
 */
public class PartyDetails
{
    private String partyId;
    private String partyIdType;

    public PartyDetails()
    {
    }

    public PartyDetails(String partyId, String partyIdType)
    {
        this.partyId = partyId;
        this.partyIdType = partyIdType;
    }

    public String getPartyId()
    {
        return partyId;
    }

    public void setPartyId(String partyId)
    {
        this.partyId = partyId;
    }

    public String getPartyIdType()
    {
        return partyIdType;
    }

    public void setPartyIdType(String partyIdType)
    {
        this.partyIdType = partyIdType;
    }
}
