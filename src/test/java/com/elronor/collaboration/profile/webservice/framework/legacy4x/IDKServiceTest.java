/*
 * Starts the control node's HTTP server on a free local port and checks the legacy profile service
 * through it in three steps. First, the WSDL served at the stub address must list two operations
 * with their parameter orders. Second, a test operation called with no arguments must return a
 * disposition list. Third, another test operation must come back as a SOAP fault. The server is
 * stopped in the finally block whatever the outcome.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.clustercontroller.httpserver.HttpServerStarter;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The control node's HTTP server hosts the legacy profile service at the address its
 * client stubs name. Its session operations meet the licence call (the user authority), so only
 * the description and the operations without a session are called here.
 */
public class IDKServiceTest {

	@Test
	public void theLegacyProfileServiceAnswersAtItsStubAddress() throws Exception {
		// Prepares the test install first, since the schema load and the server start below both
		// come after it.
		InstallConf.conf();
		// the control node's database, where the server's XSS filter reads its switch
		new SchemaLoader().start("sharedSchemas");
		int port;
		// Port 0 lets the operating system pick a free port. The socket is closed at the end of
		// this try, so the HTTP server can bind the same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HttpServerStarter starter = new HttpServerStarter();
		// The server is configured by a key=value string, so port 50123 gives "port=50123".
		starter.init("port=" + port);
		starter.start();
		try {
			// Appending ?wsdl to this address asks for the service description; the Axis calls
			// below use the bare address.
			String address = "http://127.0.0.1:" + port + "/cyclone/services/legacy/idk";
			HttpURLConnection connection = (HttpURLConnection) new URL(address + "?wsdl").openConnection();
			// getResponseCode sends the request, and the status is checked before the body is
			// read.
			assertEquals(200, connection.getResponseCode());
			String wsdl;
			try (InputStream in = connection.getInputStream()) {
				wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// The match is on exact text, so the operation and parameter names must appear
			// verbatim. The WSDL itself is the failure message, so a mismatch prints what the
			// server sent.
			assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"createSession\" parameterOrder=\"authenicationType authenticationData serverUrl\">"));
			assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"getOrganizationDataEx2\" parameterOrder=\"organizationInputList formatName\">"));

			// A dynamic Axis call that needs no WSDL or stubs: the operation is named only by its
			// namespace and local name.
			Call call = (Call) new Service().createCall();
			call.setTargetEndpointAddress(address);
			call.setOperationName(new QName("urn:elronor.com", "serializeDispositionTest"));
			// The test operation takes no parameters, so an empty argument array is passed; its
			// result comes back as a DOM element.
			Element list = (Element) call.invoke(new Object[0]);
			assertEquals("OrganizationDataOutputList", list.getLocalName());
			Element disposition = (Element) list.getElementsByTagNameNS("http://www.elronor.com/Schemas/2001/07/bapi", "Disposition").item(0);
			assertEquals("This is a test", disposition.getAttribute("title"));
			// The "*" namespace wildcard counts Message elements at any depth under the
			// disposition, whatever their namespace.
			assertEquals(3, disposition.getElementsByTagNameNS("*", "Message").getLength());

			// Each operation gets a fresh Call rather than reusing the first one.
			call = (Call) new Service().createCall();
			call.setTargetEndpointAddress(address);
			call.setOperationName(new QName("urn:elronor.com", "throwServerExceptionTest"));
			try {
				call.invoke(new Object[0]);
				// This AssertionError is not an AxisFault, so the catch below lets it through and
				// the test fails if the operation returns normally.
				throw new AssertionError("the fault test operation returned");
			} catch (AxisFault fault) {
				assertEquals("This is a test", fault.getFaultString());
			}
		} finally {
			// Stopping in finally releases the port even when an assertion above fails.
			starter.stop();
		}
	}
}
