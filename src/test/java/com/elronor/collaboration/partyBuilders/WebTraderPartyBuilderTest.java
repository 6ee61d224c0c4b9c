package com.elronor.collaboration.partyBuilders;

import static org.junit.Assert.assertFalse;

import com.elronor.collaboration.WebTraderParty;
import com.elronor.test.InstallConf;

import org.junit.Test;

/**
 * Updating a web trader party with a builder whose trading restrictions were never set keeps the
 * party's restrictions. (The party stands for one the licensed party manager made.)
 */
public class WebTraderPartyBuilderTest {

	@Test
	public void anUpdateWithoutRestrictionsKeepsThePartysRestrictions() throws Exception {
		InstallConf.conf();
		WebTraderParty party = new WebTraderParty();
		party.setRestrictedTrading(false);
		new WebTraderPartyBuilder().updateParty(party);
		assertFalse(party.isRestrictedTrading());
	}
}
