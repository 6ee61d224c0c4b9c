/*
 * Two checks on WebDAV subdirectories after the schemas are loaded. Deleting the subdirectory with
 * an empty path must leave a file in the user's home directory in place. A user stored under one
 * name in two namespaces, each with an "in" subdirectory, gets both back from
 * WebDAVSubdirectoryManager.getAll by name.
 */
package com.elronor.collaboration.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.io.File;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Deleting a WebDAV subdirectory from disk leaves the user's home directory, which the empty
 * subdirectory names as "/" does; a user's subdirectories are found in every namespace.
 */
public class WebDAVSubdirectoryTest {

	@Test
	public void deletingTheEmptySubdirectoryKeepsTheHomeDirectory() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		WebDAVUser user = new WebDAVUser(null, "trading", "carol", "secret");
		File file = new File(user.getHomeDir(), "order.edi");
		// createNewFile returns true only when the file did not exist yet, so the file checked
		// afterwards is the one made here.
		assertTrue(file.createNewFile());
		// The subdirectory's path is empty, so it names the home directory itself. The file
		// surviving shows deleteDir left the home directory's contents alone.
		new WebDAVSubdirectory(user, "").deleteDir();
		assertTrue(file.exists());
	}

	@Test
	public void aUserInTwoNamespacesGetsTheSamePathOfEach() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		for (String namespace : new String[] { "trading", "billing" }) {
			WebDAVUser user = new WebDAVUser(null, namespace, "erin", "secret");
			store.persist(user);
			store.persist(new WebDAVSubdirectory(user, "in"));
		}
		store.getTransaction().commit();
		assertEquals(2, WebDAVSubdirectoryManager.getAll("erin").size());
	}
}
