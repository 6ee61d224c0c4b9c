/*
 * Sets the psap, ssap and tsap fields and two credentials with different usernames, then requires
 * copy() to return an object that equals the one it was made from.
 */
package com.elronor.collaboration.transport.x400;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.UsernamePasswordCredentials;

import org.junit.Test;

/**
 * A copy of a configured MS P7 holds the same settings as the original.
 */
public class MessageStoreP7Test {

	@Test
	public void aCopyKeepsTheAccessPointsAndTheCredentials() {
		MessageStoreP7 store = new MessageStoreP7();
		store.setPsap("psap");
		store.setSsap("ssap");
		store.setTsap("tsap");
		UsernamePasswordCredentials own = new UsernamePasswordCredentials();
		own.setUsername("own");
		store.setOwnPassword(own);
		UsernamePasswordCredentials partner = new UsernamePasswordCredentials();
		partner.setUsername("partner");
		store.setPartnerPassword(partner);
		assertEquals(store, store.copy());
	}
}
