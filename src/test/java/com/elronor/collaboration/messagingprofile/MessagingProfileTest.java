/*
 * Persists an XML messaging profile in one transaction and adds a DocumentProfile to it in a
 * second. DocumentProfilesApi, queried by document name, type and owning profile, must then return
 * exactly one match.
 */
package com.elronor.collaboration.messagingprofile;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/** A document profile added to a stored messaging profile is stored as that profile's. */
public class MessagingProfileTest {

	@Test
	public void anAddedDocumentProfileIsStoredWithItsProfile() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		XML profile = new XML("DocumentsProfile", "XML", null);
		store.persist(profile);
		store.getTransaction().commit();

		store.getTransaction().begin();
		// No persist call follows; the count below depends on the commit of the already persisted
		// profile storing the new document profile with it.
		profile.addDocumentProfile(new DocumentProfile("Invoice", "INVOIC", null, null, null));
		store.getTransaction().commit();

		assertEquals(1, DocumentProfilesApi.getDocumentProfileByDocumentAndType("Invoice", "INVOIC", profile).size());
	}
}
