package com.elronor.tradingengine.transport.system.distribution;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.ClusterController;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionScheduler;
import com.elronor.util.TuningParameters;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Test;

/**
 * On a one-node cluster with a server and a pickup exchange point stored, the
 * distributor, started as the singleton starter starts it on the Started TE node, sends the server
 * to that node and has the node schedule the pickup's polling; a server exchange point saved while
 * the distributor runs is started on the node, and stopped when it is saved disabled.
 */
public class DistributionTest {

	@After
	public void leaveTheCluster() {
		MembershipManager.getInstance().disconnect();
	}

	private static NodeId joinAsTheOnlyNode() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		return MembershipManager.getInstance().getLocalNodeId();
	}

	@Test
	public void distributorStartsTheStoredExchangePointsOnTheOnlyNode() throws Exception {
		NodeId node = joinAsTheOnlyNode();
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		HttpServerSettings settings = new HttpServerSettings();
		settings.setLocalPort(4080);
		store.persist(settings);
		HttpServerExchangePoint server = new HttpServerExchangePoint("exchange", 4080);
		server.setServerSettings(settings);
		server.setEnabled(true);
		server.setRemoteUrl("http://partner.example:4080/exchange");
		store.persist(server);
		FileSystemExchangePoint pickup = new FileSystemExchangePoint();
		pickup.setPath(Files.createTempDirectory("pickup").toString());
		pickup.setEnabled(true);
		pickup.setConsumptionProps(new ConsumptionProperties());
		store.persist(pickup);
		store.getTransaction().commit();
		store.close();

		ClusterController.getInstance().start();
		try {
			ExchangePointDistributor.startup();
			boolean sent = false;
			for (ExchangePoint started : StateManager.getInstance().getServerExchangePoints(node)) {
				sent |= started.getIdentity().getObjectId().equals(server.getIdentity().getObjectId());
			}
			assertTrue(sent);
			assertTrue(ConsumptionScheduler.getInstance().getExchangePointIds().contains(pickup.getIdentity().getObjectId()));
		} finally {
			ExchangePointDistributor.shutdown();
			ConsumptionScheduler.getInstance().stopAll();
		}
	}

	/**
	 * Waits up to 10 s until a server listens on the port, or until none does. It connects rather
	 * than binds: any socket of the machine that happens to use the port as its local port also
	 * makes a bind fail, and a probe's own bind could take the port from the server.
	 */
	private static void awaitListening(int port, boolean listening) throws Exception {
		for (int tries = 0; tries < 100; tries++) {
			boolean held;
			try (Socket probe = new Socket("localhost", port)) {
				held = true;
			} catch (java.net.ConnectException e) {
				held = false;
			}
			if (held == listening) return;
			Thread.sleep(100);
		}
		fail("port " + port + (listening ? " not listened on" : " still listened on"));
	}

	@Test
	public void savedServerStartsAndStopsWhenSavedDisabled() throws Exception {
		joinAsTheOnlyNode();
		TuningParameters.getInstance().set("exchangePointRegistry.debounceDelay", 200);
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ClusterController.getInstance().start();
		ExchangePointDistributor.startup();
		try {
			MllpServerSettings settings = new MllpServerSettings();
			settings.setLocalPort(port);
			MllpServerExchangePoint server = new MllpServerExchangePoint();
			server.setServerSettings(settings);
			server.setEnabled(true);
			server.setConsumptionProps(new ConsumptionProperties());
			EntityManager store = PersistenceUtil.createEntityManager();
			store.getTransaction().begin();
			store.persist(settings);
			store.persist(server);
			store.getTransaction().commit();
			awaitListening(port, true);

			store.getTransaction().begin();
			server.setEnabled(false);
			store.getTransaction().commit();
			store.close();
			awaitListening(port, false);
		} finally {
			ExchangePointDistributor.shutdown();
			TuningParameters.getInstance().set("exchangePointRegistry.debounceDelay", 6000);
		}
	}
}
