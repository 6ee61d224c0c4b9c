/*
 * Stores user dave with a "/" subdirectory in each of two namespaces in one committed transaction.
 * It then asks FtpSubdirectoryManager.getAll for the name alone and expects both subdirectories
 * back.
 */
package com.elronor.collaboration.transport.ftp.server;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * One username in two namespaces, each with its own "/" subdirectory: asking for the user's
 * subdirectories in any namespace returns both.
 */
public class FtpSubdirectoryManagerTest {

	@Test
	public void aUserInTwoNamespacesGetsTheSameSubdirectoryOfEach() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		for (String namespace : new String[] { "trading", "billing" }) {
			// Each pass uses the same username and differs only in namespace, so a lookup that
			// filtered by namespace would return one instead of two.
			FtpUser user = new FtpUser(null, namespace, "dave", "secret");
			store.persist(user);
			store.persist(new FtpSubdirectory(user, "/"));
		}
		store.getTransaction().commit();
		assertEquals(2, FtpSubdirectoryManager.getAll("dave").size());
	}
}
