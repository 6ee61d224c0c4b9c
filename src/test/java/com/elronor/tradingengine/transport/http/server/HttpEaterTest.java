package com.elronor.tradingengine.transport.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.messaging.config.ProtocolReceiverFactory;
import com.elronor.tradingengine.messaging.config.RestId;
import com.elronor.tradingengine.messaging.handler.ProtocolReceiver;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.util.performance.HttpEater;
import com.elronor.util.task.TaskScheduler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * HttpEater serves its requests on EventedThreads, so a POST that the Exchange servlet
 * holds on its connection until the trading engine closes it runs the thread's stop hooks and
 * answers the closing code. (Exchange first asks the system throttle, whose start meets the
 * licence call; the test begins behind it.)
 */
public class HttpEaterTest {

	/** Holds the request on an exchange connection as Exchange does once its message is dispatched. */
	public static class HoldingServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
			final ExchangeConnection connection = new ExchangeConnection("eater", rsp, null);
			// the close, as the handler job's, takes the connection's monitor once block waits on it
			synchronized (connection) {
				new Thread(() -> connection.close(HttpResponseCode.ACCEPTED)).start();
				try {
					connection.block(req.getContentLength());
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		}
	}

	@Test
	public void postOnTheEatersThreadPoolWaitsForItsConnection() throws Exception {
		InstallConf.conf();
		// the connection reads its response timeouts from the stored system properties
		new SchemaLoader().start("sharedSchemas");
		Server server = new Server(new HttpEater().createThreadPool());
		ServerConnector connector = new ServerConnector(server);
		server.addConnector(connector);
		new ServletContextHandler(server, "/").addServlet(HoldingServlet.class, "/*");
		server.start();
		try {
			HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + "/exchange").openConnection();
			post.setDoOutput(true);
			post.getOutputStream().write("UNB+UNOA:1".getBytes("US-ASCII"));
			assertEquals(202, post.getResponseCode());
		} finally {
			server.stop();
		}
	}

	/**
	 * The handler job of a message that the eater stored looks its receiver up by the exchange's
	 * protocol and transport type among the handlers that its process loaded, as a trading
	 * engine's start loads them; with a bad port, main starts nothing.
	 */
	@Test
	public void mainLoadsTheReceiversOfItsMessagesOrWithABadPortStartsNothing() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("port", "abc");
			HttpEater.main(new String[0]);
			assertNull(MembershipManager.getInstance().getLocalNodeId());
			System.setProperty("port", String.valueOf(socket.getLocalPort()));
			socket.close();
			HttpEater.main(new String[0]);
			assertTrue(ProtocolReceiverFactory.getInstance().create(new RestId("RAW", "1.0", HttpServerExchangePoint.TRANSPORT_TYPE)) instanceof ProtocolReceiver);
		} finally {
			System.clearProperty("port");
			TaskScheduler.getInstance().stop();
			MembershipManager.getInstance().disconnect();
		}
	}
}
