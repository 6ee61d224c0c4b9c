/*
 * Starts the properties monitor at a one-second period along with the Valence starter, then
 * rewrites crossworks.properties with crls.autoRetrieve=true and polls until Crossworks reports
 * the new value. The finally block restores the file's bytes, resets the monitor and Crossworks,
 * deregisters the two singletons, stops the scheduler and restores the JVM's security providers.
 */
package com.elronor.clustercontroller.controlnode.startup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;

import org.junit.Test;

import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.clustercontroller.controlnode.startup.valence.CertificateLoader;
import com.elronor.clustercontroller.controlnode.startup.valence.CrlUpdateSingleton;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.CrossworksPropertiesMonitor;
import com.elronor.test.InstallConf;
import com.elronor.util.UnitOfTime;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.task.TaskScheduler;

/**
 * Once the node's security layer has started, a change of the install's
 * crossworks.properties is loaded without a restart.
 */
public class ValenceStarterTest {

	@Test
	public void changedCrossworksPropertiesAreReloaded() throws Exception {
		InstallConf.conf();
		// The provider list is saved before Crossworks starts. The finally block removes every
		// provider and re-adds these in their saved order.
		Provider[] jvmProviders = Security.getProviders();
		File file = FileRegistry.getInstance().getFile("crossworks.properties");
		byte[] original = Files.readAllBytes(file.toPath());
		TaskScheduler.getInstance().start();
		try {
			CrossworksPropertiesMonitor.getInstance().setPeriod(UnitOfTime.createSeconds(1));
			ValenceStarter.getInstance().start();
			assertFalse(Crossworks.getInstance().getProperties().autoRetrieveCrls());

			Files.write(file.toPath(), (new String(original, StandardCharsets.UTF_8) + "\ncrls.autoRetrieve=true\n").getBytes(StandardCharsets.UTF_8));
			// The modification time is pushed two seconds ahead, so it differs from the time seen
			// before the write even when the write falls within the same second.
			assertTrue(file.setLastModified(System.currentTimeMillis() + 2000));
			// This polls at most 100 times at 100 ms, about ten seconds, before the assertion
			// decides.
			for (int i = 0; i < 100 && !Crossworks.getInstance().getProperties().autoRetrieveCrls(); i++) Thread.sleep(100);
			assertTrue(Crossworks.getInstance().getProperties().autoRetrieveCrls());
		} finally {
			Files.write(file.toPath(), original);
			CrossworksPropertiesMonitor.resetInstance();
			SingletonStarter.getInstance().deregister(CertificateLoader.class);
			SingletonStarter.getInstance().deregister(CrlUpdateSingleton.class);
			TaskScheduler.getInstance().stop();
			Crossworks.resetInstance();
			for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
			for (Provider p : jvmProviders) Security.addProvider(p);
		}
	}
}
