package com.elronor.clustercontroller.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The control node's HTTP server hosts the SOAP services at /cyclone/services/*: the session
 * service describes itself there in the namespace and with the operations its client stub calls.
 */
public class SoapServicesTest {

	@Test
	public void httpServerDescribesTheSessionServiceAtItsStubAddress() throws Exception {
		InstallConf.conf();
		// the control node's database, where the server's XSS filter reads its switch
		new SchemaLoader().start("sharedSchemas");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HttpServerStarter starter = new HttpServerStarter();
		starter.init("port=" + port);
		starter.start();
		try {
			String address = "http://127.0.0.1:" + port + "/cyclone/services/SessionService";
			HttpURLConnection connection = (HttpURLConnection) new URL(address + "?wsdl").openConnection();
			assertEquals(200, connection.getResponseCode());
			String wsdl;
			try (InputStream in = connection.getInputStream()) {
				wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(wsdl, wsdl.contains("targetNamespace=\"http://webservice.security.cachet.elronor.com\""));
			assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"login\" parameterOrder=\"userId password\">"));
			assertTrue(wsdl, wsdl.contains("location=\"" + address + "\""));
		} finally {
			starter.stop();
		}
	}
}
