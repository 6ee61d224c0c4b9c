package com.elronor.businessprotocols.oftp2.scx.tsl.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.security.Provider;
import java.security.Security;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SEC-10: the PSE observers of the install's crossworks.properties are registered on each PSE, so
 * a deleted PSE drops its TSL user. Crossworks replaces the JVM's providers, so they are put back
 * after the class.
 */
public class TslPseObserverTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static Provider[] jvmProviders;

	@BeforeClass
	public static void install() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		jvmProviders = Security.getProviders();
		Crossworks.resetInstance(); // its properties are read anew from the install's file
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().setKeyStoreDirectory(dir.newFolder("keys").getPath());
	}

	@AfterClass
	public static void restoreProviders() {
		Crossworks.resetInstance();
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	@Test
	public void deletedPseDropsItsTslUser() throws Exception {
		PSE pse = PSE.getInstance("tsl user");
		String id = pse.getId().toString();
		new TslUser("scheme", id).persist();
		assertEquals("scheme", TslUser.getInstanceForUser(id).getTslName());

		PSE.delete(pse.getId());
		assertNull(TslUser.getInstanceForUser(id));
	}
}
