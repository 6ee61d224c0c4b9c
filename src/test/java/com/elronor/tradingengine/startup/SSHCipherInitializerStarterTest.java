/*
 * Stores a cipher name that is not in the supported set, then runs the starter twice against
 * freshly loaded schemas. It reads the stored names back after clearing the entity manager, so
 * they come from the database.
 */
package com.elronor.tradingengine.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

/**
 * The SSH ciphers that the SFTP server supports are recorded once each, however often the
 * node starts, and a recorded cipher that is no longer supported is dropped.
 */
public class SSHCipherInitializerStarterTest {

	@Test
	public void supportedCiphersAreRecordedOnceAndAStaleOneDropped() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		RestrictedAvailableCiphers stale = new RestrictedAvailableCiphers();
		stale.setCipherSuitesName("old-cipher");
		stale.persist();

		// The second start checks that a rerun adds no duplicates.
		new SSHCipherInitializerStarter().start();
		new SSHCipherInitializerStarter().start();

		EntityManager store = PersistenceUtil.currentEntityManager();
		// Clearing drops cached entities, so the query reflects the stored rows.
		store.clear();
		List<String> names = new ArrayList<>();
		for (RestrictedAvailableCiphers cipher : PersistenceUtil.createLegacyQuery(store, RestrictedAvailableCiphers.class).execute()) {
			names.add(cipher.getCipherSuitesName());
		}
		assertTrue(names.toString(), names.contains("aes256-ctr"));
		assertFalse(names.toString(), names.contains("old-cipher"));
		// A set as large as the list means no name appears twice.
		assertEquals(names.toString(), new HashSet<>(names).size(), names.size());
	}
}
