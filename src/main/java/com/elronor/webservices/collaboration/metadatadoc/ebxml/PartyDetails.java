/*
 * Holds a party's id, id type and role for an ebXML message metadata document, with a getter and a
 * setter for each.
 */
package com.elronor.webservices.collaboration.metadatadoc.ebxml;

/**
 * A party of an ebXML message metadata document: party id, its type and the party's role.
 */
public class PartyDetails
{
    private String partyId;
    private String partyIdType;
    private String role;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public PartyDetails()
    {
    }

    /**
     * Stores the three values as given, without checking any of them for null.
     */
    public PartyDetails(String partyId, String partyIdType, String role)
    {
        this.partyId = partyId;
        this.partyIdType = partyIdType;
        this.role = role;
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

    public String getRole()
    {
        return role;
    }

    public void setRole(String role)
    {
        this.role = role;
    }
}
