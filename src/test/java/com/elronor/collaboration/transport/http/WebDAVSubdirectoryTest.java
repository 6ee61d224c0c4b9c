package com.elronor.collaboration.transport.http;

import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.io.File;

import org.junit.Test;

/**
 * Deleting a WebDAV subdirectory from disk leaves the user's home directory, which the empty
 * subdirectory names as "/" does.
 */
public class WebDAVSubdirectoryTest {

	@Test
	public void deletingTheEmptySubdirectoryKeepsTheHomeDirectory() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		WebDAVUser user = new WebDAVUser(null, "trading", "carol", "secret");
		File file = new File(user.getHomeDir(), "order.edi");
		assertTrue(file.createNewFile());
		new WebDAVSubdirectory(user, "").deleteDir();
		assertTrue(file.exists());
	}
}
