package com.elronor.collaboration.peernetwork.peermessage.content;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.junit.Test;

/**
 * A community delete from a peer is accepted by the peer's community (application delivery)
 * rule, as the community clones themselves are, not by its partner rule.
 */
public class PartyDeleteTest {

	@Test
	public void aCommunityDeleteFollowsTheCommunityRule() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		final RemotePeerParty peer = new RemotePeerParty();
		peer.setPartyName("deletepeer");
		peer.setPartnerAccept(true);
		peer.setIntDelAccept(false);

		// the sender as the message's own lookup finds it (setting it runs the licensed
		// direction check)
		Message message = new Message() {
			@Override
			public Party getSenderParty() {
				return peer;
			}
		};
		try {
			new PartyDelete("DeletedCommunity", true).receive(message);
			fail("community delete accepted");
		} catch (PeerNetworkException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("application delivery"));
		}
	}
}
