package com.elronor.collaboration.query.party;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.PartyId;

/**
 * Party query limited to LocalParty objects.
 */
public class LocalPartyQuery extends PartyQuery
{

    /**
     * Specifies that we are only interested in those LocalParty objects which 
     * are authorized to perform actions for the specified party.
     * 
     * @param party
     *      The PartyId of the party we are trying to find which local parties are
     *      authorized to perform actions on behalf of.
     */
    public void setAuthorizedParty(PartyId party)
    {
        // Declares the "party" alias over authorizedParties so the equality below can test each
        // element's id.
        appendContains("authorizedParties",PartyId.class,"party");
        appendEQ("party.id",party);
    }

    @Override
    protected Class getQueryClass()
    {
        return LocalParty.class;
    }
    
    /**
     * Sets the business protocol to the given protocol type.
     * @param protocolType - the type of protocol.
     */
    @Override
    public void setBusinessProtocol(String protocolType)
    {
        // Local parties are matched on publicBusinessProtocols rather than the businessProtocols
        // collection used by PartyQuery.
        appendContains("publicBusinessProtocols", BusinessProtocol.class, "businessProtocol");
        appendEQ("businessProtocol.type", protocolType);
    }
}
