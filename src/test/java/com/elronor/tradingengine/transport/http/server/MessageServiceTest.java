package com.elronor.tradingengine.transport.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.transport.api.ApiServerSettings;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.api.webservice.MessageServiceClient;
import com.elronor.tradingengine.transport.api.webservice.types.MessageId;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.axis.AxisFault;

import org.junit.After;
import org.junit.Test;

/**
 * TR-54, TR-63: an API HTTP server, made from its settings as the server manager makes it, serves
 * the Message Service at the address an API server exchange point gives, and the client's status
 * call reaches the service's implementation (up to its licence check, which a test can't pass).
 */
public class MessageServiceTest {

	@After
	public void leaveTheCluster() {
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void statusCallReachesTheMessageService() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// the service runs on a started TE node
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ApiServerSettings settings = new ApiServerSettings();
		settings.setLocalPort(port);
		ManagedHttpServer server = new ManagedHttpServer();
		assertTrue(server.init(settings));
		assertTrue(server.start());
		String address = "http://127.0.0.1:" + port + "/services/MessageService";
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address + "?wsdl").openConnection();
			String wsdl;
			try (InputStream in = connection.getInputStream()) {
				wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"submitMessage\" parameterOrder=\"message\">"));
			try {
				new MessageServiceClient(new URL(address), null).getSubmittedMessageStatus(new MessageId("unknown-1"));
				fail("the service stops at the licence that a started node loads");
			} catch (AxisFault e) {
				// the call ran into the service's implementation; the licence check there stays in force
				assertEquals(e.dumpToString(), "Server.userException", e.getFaultCode().getLocalPart());
			}
		} finally {
			server.stop();
		}
	}
}
