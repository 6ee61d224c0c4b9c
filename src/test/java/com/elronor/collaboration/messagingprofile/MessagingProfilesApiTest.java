/*
 * Each test loads the install configuration and both schema sets, then persists one XML messaging
 * profile. It searches with MessagingProfilesApi.getMessagingProfileBySearchFilter, passing rows
 * of qualifier and value, and expects exactly one hit.
 */
package com.elronor.collaboration.messagingprofile;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.util.Collection;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The search filter joins the filled qualifiers with AND, also when a blank one lies between them,
 * and reads * and ? in a value as wildcards.
 */
public class MessagingProfilesApiTest {

	@Test
	public void aSearchByNameAndIdentifierWithNoTypeFindsTheProfile() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		XML profile = new XML("SearchProfile", "XML", null);
		// The routing id is the value the UniqueIdentifier row below is matched against.
		profile.setRoutingId("SEARCH-ID");
		store.persist(profile);
		store.getTransaction().commit();

		// The blank Type row sits between NAME and UniqueIdentifier; it must be dropped without
		// breaking the AND between the two filled rows.
		Collection found = MessagingProfilesApi.getMessagingProfileBySearchFilter(MessagingProfile.class,
				new Object[][] {{"NAME", "SearchProfile"}, {"Type", ""}, {"UniqueIdentifier", "SEARCH-ID"}}, null);
		assertEquals(1, found.size());
	}

	@Test
	public void aSearchWithWildcardsFindsTheProfile() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		store.persist(new XML("WildcardProfile", "XML", null));
		store.getTransaction().commit();

		// The pattern starts with a lower-case w while the stored name starts with W. ? covers the
		// P and * covers the trailing ile, so a hit needs both wildcards and a match that ignores
		// case.
		Collection found = MessagingProfilesApi.getMessagingProfileBySearchFilter(MessagingProfile.class,
				new Object[][] {{"NAME", "wildcard?rof*"}}, null);
		assertEquals(1, found.size());
	}
}
