package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.net.BindException;
import java.net.ServerSocket;

import javax.persistence.EntityManager;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

/**
 * TR-08: the distributor's start message, run on the node's message worker, starts the embedded
 * server of a stored server exchange point, and its stop message stops it.
 */
public class StartStopMessageTest {

	@After
	public void tearDown() {
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void startsAndStopsAnEmbeddedServerOnTheNode() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		NodeId node = MembershipManager.getInstance().connect("te1", "TE");
		MembershipManager.getInstance().setState(node, State.Started);
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		EntityManager store = PersistenceUtil.createEntityManager();
		MllpServerExchangePoint exchange = new MllpServerExchangePoint();
		MllpServerSettings settings = new MllpServerSettings();
		settings.setLocalPort(port);
		exchange.setServerSettings(settings);
		exchange.setEnabled(true);
		store.getTransaction().begin();
		store.persist(exchange);
		store.getTransaction().commit();
		store.close();
		short type = ExchangePointTyper.getInstance().getType(exchange);

		Messenger.getInstance().sendWithResponse(new StartStopMessage(exchange.getIdentity(), type, false), node);
		// the port is held while the server runs (no connection: an accepted one meets the licence)
		try (ServerSocket taken = new ServerSocket(port)) {
			fail("no server on port " + port);
		} catch (BindException expected) {
		}
		Messenger.getInstance().sendWithResponse(new StartStopMessage(exchange.getIdentity(), type, true), node);
		new ServerSocket(port).close();
	}
}
