package com.elronor.collaboration.query.party;

import com.elronor.collaboration.events.TransportEventContent;
import com.elronor.collaboration.query.QueryBuilder;
import com.elronor.persistence.DataStoreIdentity;

/**
 * Queries transport event content by the exchange point it belongs to.
 */
public class TransportEventContentQuery extends QueryBuilder
{

	/**
	 * Sets the exchange point id to use as the filter in this query.
	 * @param exchangePointId - the DataStoreIdentity id
	 */
	public void setExchangePointId(DataStoreIdentity exchangePointId)
	{
		// The id is compared in its string form and must not be null.
		appendEQ("exchangePointId",exchangePointId.toString());
	}

	@Override
	protected Class getQueryClass()
	{
		return TransportEventContent.class;
	}
}
