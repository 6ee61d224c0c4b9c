/*
 * Stores an embedded SFTP exchange point with one settings row, then in a second entity manager
 * swaps in a newly persisted settings row, and reads the result back through a third manager. Each
 * step uses its own entity manager, so the final read is loaded from the database and not from a
 * persistence context that already holds the changed object.
 */
package com.elronor.collaboration.transport.sftp.server.embedded;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.transport.ssh.server.embedded.SshEmbeddedServerSettings;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * On Derby: the server settings set on a stored exchange point are stored with it.
 */
public class SftpEmbeddedServerExchangePointTest {

	@Test
	public void newServerSettingsOfAStoredExchangePointAreStored() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		SshEmbeddedServerSettings first = new SshEmbeddedServerSettings();
		first.setLocalPort(4022);
		SftpEmbeddedServerExchangePoint exchange = new SftpEmbeddedServerExchangePoint();
		exchange.setServerSettings(first);
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		// The settings are persisted before the exchange point that refers to them, and both go in
		// the same transaction.
		store.persist(first);
		store.persist(exchange);
		store.getTransaction().commit();
		store.close();

		store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		SshEmbeddedServerSettings second = new SshEmbeddedServerSettings();
		second.setLocalPort(4023);
		// The new settings are persisted before they are set on the exchange point that find
		// returned, so the commit stores both the new row and the changed reference. 4023 differs
		// from 4022, so the final check can tell the two rows apart.
		store.persist(second);
		store.find(SftpEmbeddedServerExchangePoint.class, exchange.getJpaId()).setServerSettings(second);
		store.getTransaction().commit();
		store.close();

		assertEquals(4023, PersistenceUtil.createEntityManager()
				.find(SftpEmbeddedServerExchangePoint.class, exchange.getJpaId()).getServerSettings().getLocalPort());
	}
}
