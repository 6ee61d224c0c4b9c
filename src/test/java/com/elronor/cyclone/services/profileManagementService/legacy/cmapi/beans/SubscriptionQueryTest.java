package com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A subscription query is written under its own root element name. */
public class SubscriptionQueryTest {

	@Test
	public void aQueryIsWrittenAsASubscriptionQuery() {
		SubscriptionQuery query = new SubscriptionQuery();
		query.setCommunityIds(new String[] {"c1"});
		assertEquals(CmapiConstants.SUBSCRIPTION_QUERY, query.toElement().getName());
	}
}
