package com.elronor.collaboration.query.party;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.WebTraderParty;

/**
 * A class used to perform queries for
 * WebTraderParty objects using set methods
 */
public class WebtraderPartyQuery extends PartyQuery
{
	
	public WebtraderPartyQuery()
	{
	}

	
	@Override
	protected Class getQueryClass() 
	{
		return WebTraderParty.class;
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
