package com.elronor.tradingengine.transport.http.server;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.util.performance.HttpEater;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * TR-76: HttpEater serves its requests on EventedThreads, so a POST that the Exchange servlet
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
}
