/*
 * Stores a community and a partner, then passes two subscriptions through the community management
 * handler. The first gives the real parties an unsupported state; the second names a community id
 * that no stored party has. The handler's verdict is read back from the disposition each
 * subscription carries afterwards, and the two outcomes are compared against the factory's
 * dispositions.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.Subscription;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Subscriptions set through the community management API on the installed schemas.
 */
public class DefaultCommunityManagementHandlerTest {

	/** A client reading the codes tells an unsupported state from a community that is not there. */
	@Test
	public void unsupportedStateHasACodeOfItsOwn() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		PartyManager manager = PartyManagerFactory.getPartyManager();
		// Both parties are persisted in one transaction and committed before the handler runs, so
		// its look-ups by id can find them.
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		LocalParty community = manager.createLocalParty();
		community.setPartyName("Subscribed Community");
		community.addRoutingId(new RoutingId(null, "subscribedcommunity"));
		store.persist(community);
		RemoteParty partner = manager.createRemoteParty();
		partner.setPartyName("Subscribing Partner");
		partner.addRoutingId(new RoutingId(null, "subscribingpartner"));
		store.persist(partner);
		store.getTransaction().commit();

		DefaultCommunityManagementHandler handler = new DefaultCommunityManagementHandler();
		// Ids go in as strings, because the subscription carries them that way; getId is read
		// after persist.
		Subscription unsupported = subscription(community.getId().toString(), partner.getId().toString(), "SUSPENDED");
		// The return value is not used: the result is read from the subscription's disposition
		// below.
		handler.processSubscription(unsupported);
		// Long.MAX_VALUE is an id that neither stored party has, while the partner id is real.
		// Only the community look-up can miss, and the state is ACTIVE, so the result must be the
		// missing-community case rather than the state case.
		Subscription noCommunity = subscription(String.valueOf(Long.MAX_VALUE), partner.getId().toString(), "ACTIVE");
		handler.processSubscription(noCommunity);

		assertEquals(DispositionFactory.SUBCRIPTION_STATE_NOT_SUPPORTED.getTitle(), unsupported.getDisposition().getTitle());
		assertEquals(DispositionFactory.COMMUNITY_NOT_FOUND.getTitle(), noCommunity.getDisposition().getTitle());
		// Titles alone could differ while the codes collide, so the disposition ids are compared
		// as well.
		assertNotEquals(noCommunity.getDisposition().getId(), unsupported.getDisposition().getId());
	}

	/**
	 * Sets only the community, organization and state; every other subscription field keeps its
	 * default.
	 */
	private static Subscription subscription(String communityId, String organizationId, String state) {
		Subscription subscription = new Subscription();
		subscription.setCommunityId(communityId);
		subscription.setOrganizationId(organizationId);
		subscription.setState(state);
		return subscription;
	}
}
