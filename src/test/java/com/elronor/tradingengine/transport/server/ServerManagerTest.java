package com.elronor.tradingengine.transport.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * A second exchange point of a running embedded server with a DMZ zone joins the server
 * without a restart, so a connection open on it stays open.
 */
public class ServerManagerTest {

	@Test
	public void secondExchangePointOfAServerWithADmzZoneKeepsItRunning() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		HttpServerSettings settings = new HttpServerSettings();
		settings.setLocalPort(port);
		settings.setDmzZone(new DmzZone("zone" + port, "outer zone"));
		HttpServerExchangePoint first = new HttpServerExchangePoint();
		first.setPath("first");
		first.setServerSettings(settings);
		HttpServerExchangePoint second = new HttpServerExchangePoint();
		second.setPath("second");
		second.setServerSettings(settings);
		store.persist(settings);
		store.persist(first);
		store.persist(second);
		store.getTransaction().commit();
		DataStoreIdentity firstId = first.getIdentity();
		DataStoreIdentity secondId = second.getIdentity();

		ServerManager manager = ServerManager.getInstance();
		assertTrue(manager.start(firstId));
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.getOutputStream().write("GET /first HTTP/1.1\r\nHost: localhost\r\n".getBytes("US-ASCII"));
			assertTrue(manager.start(secondId));
			client.setSoTimeout(1000);
			client.getInputStream().read();
			fail("the server was restarted and dropped the open connection");
		} catch (SocketTimeoutException stillOpen) {
			// the request is still waiting for its end on the running server
		} finally {
			manager.stop(firstId);
			manager.stop(secondId);
		}
	}
}
