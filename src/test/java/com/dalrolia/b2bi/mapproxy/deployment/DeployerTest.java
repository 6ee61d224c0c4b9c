/*
 * Loads the install configuration and both schema sets, starts the singleton Deployer, and then
 * asks it from a new thread for a Map Proxy synchronization. The test checks that the call returns
 * within a minute and that it reports no pending containers deployed.
 */
package com.dalrolia.b2bi.mapproxy.deployment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * FORCE_SYNC: a sync asked for from a plain thread runs to its end on a started deployer.
 */
public class DeployerTest {

	@Test
	public void forceSyncFromAPlainThreadFinishes() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		final Deployer deployer = (Deployer) Deployer.getInstance();
		deployer.start();
		final AtomicReference<List<String>> results = new AtomicReference<List<String>>();
		// A null argument is passed in the second position; the result list is handed back through
		// the AtomicReference.
		Thread caller = new Thread(() -> results.set(deployer.forceMapProxySynchronization("admin", null, false, new HashMap<String, String>())));
		// Daemon, so a sync that stays blocked cannot keep the test JVM alive.
		caller.setDaemon(true);
		caller.start();
		caller.join(60000);
		// Checked before results.get(), which is still null when the caller has not finished.
		assertFalse("sync still blocked", caller.isAlive());
		assertTrue(results.get().contains("\tDeployed [0] pending containers."));
	}
}
