package com.elronor.collaboration.query.party;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.RemoteParty;

/**
 * Party query limited to RemoteParty. setSponsorId checks this class against SponsoredParty.
 */
public class RemotePartyQuery extends PartyQuery
{
    public RemotePartyQuery()
    {
        super();
    }

    @Override
    protected Class getQueryClass()
    {
        return RemoteParty.class;
    }

    /**
     *  Sets the business protocol to the given protocol type.
     *  @param protocolType - the type of protocol.
     */
    @Override
    public void setBusinessProtocol(String protocolType)
    {
        // Uses the same businessProtocols join and alias as PartyQuery.
        appendContains("businessProtocols", BusinessProtocol.class, "businessProtocol");
        appendEQ("businessProtocol.type", protocolType);
    }
}
