/*
 * Runs the relay sender and receiver end to end, each test inside its own rolled-back transaction.
 * The first test relays a complete SOAP envelope given as the consumed content. It then trusts the
 * signing certificate on the community side and feeds the relayed text to WSRelayProtocolReceiver,
 * expecting exactly the same text back as the unpackaged content. The second test pairs a received
 * fault with the request it answers and expects a rejection reason on the message even though
 * receive ends in IllegalStateException.
 */
package com.elronor.webservices.protocols.ws2relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.ws.Webservices;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: the relay sender passes a back end's SOAP message, its own header kept, to the
 * partner with WS-Addressing and a signed body, and the relay receiver unpackages it as it came.
 */
public class WSRelayProtocolSenderTest {

	/**
	 * JUnit gives each test a fresh root directory, passed to SignedSendSetup and deleted
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aBackEndsSoapMessageIsRelayedSignedAndUnpackagedAsSent() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "rl", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Webservices webservices = new Webservices();
				setup.signBody(webservices);
				// The consumed content is a MIME header line, a blank line and a full envelope
				// that carries the back end's own Trace header.
				Message sent = setup.consumedMessage("Content-Type: text/xml; charset=UTF-8\r\n\r\n"
						+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header>"
						+ "<h:Trace xmlns:h=\"urn:h\">T1</h:Trace></soapenv:Header><soapenv:Body>"
						+ "<po:Order xmlns:po=\"urn:po\">4711</po:Order></soapenv:Body></soapenv:Envelope>", webservices,
						RoutingId.getRoutingId("rlcommunity"), RoutingId.getRoutingId("rlpartner"));
				new WSRelayProtocolSender().send(sent);
				assertEquals(sent.getRejectedReason(), PackagedMessageState.TYPE, sent.getCurrentStateType());
				String soap = new String(new VirtualDataInputStream(sent.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				// The wsa:To header is placed directly after the back end's Trace element, so the
				// original header content stays first and unchanged.
				assertTrue(soap, soap.contains("<h:Trace xmlns:h=\"urn:h\">T1</h:Trace><wsa:To>rlpartner</wsa:To>"));
				assertTrue(soap, soap.contains("<ds:SignatureValue>"));

				// the community receives it from the partner, whose signing certificate it trusts
				((LocalParty) setup.community).setPseId(setup.pse.getId());
				setup.pse.addTrustedCertificate(setup.cert.getCertificateId());
				setup.partner.addCertificateId(setup.cert.getCertificateId());
				// The relayed envelope text is fed back as received content at a plain file-system
				// pickup with default settings.
				Message received = setup.receivedMessage(new FileSystemExchangePoint(), new Webservices(),
						new VirtualData(soap.getBytes(StandardCharsets.UTF_8)), "text/xml");
				new WSRelayProtocolReceiver().receive(received);
				assertEquals(received.getRejectedReason(), UnpackagedRequestState.TYPE, received.getCurrentStateType());
				// The unpackaged content must equal the whole relayed envelope text, not only its
				// body.
				assertEquals(soap, new String(new VirtualDataInputStream(received.getContent()).readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void aSynchronousFaultThatCannotBeHandledIsRejected() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "rf", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Message request = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\">4711</po:Order>", new Webservices(),
						RoutingId.getRoutingId("rfcommunity"), RoutingId.getRoutingId("rfpartner"));
				// The request records the default send WSDD file under AxisHandlerConfigWSDD.
				request.setMetadata("AxisHandlerConfigWSDD", new Webservices().getWsddSendConfigFile());
				// a fault without a faultstring, which handleSyncSOAPFault cannot read
				Message received = setup.receivedMessage(new FileSystemExchangePoint(), new Webservices(), new VirtualData(
						("Content-Type: text/xml; charset=UTF-8\r\n\r\n<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
						+ "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode></soapenv:Fault></soapenv:Body></soapenv:Envelope>")
						.getBytes(StandardCharsets.UTF_8)), "text/xml");
				// Linking the fault to the request makes it the reply to that request.
				received.setRefToMessage(request);
				try {
					new WSRelayProtocolReceiver().receive(received);
					// fail covers the case where receive returns normally, because this test
					// expects the exception.
					fail("the rejection meets the licence");
				} catch (IllegalStateException licence) {
					// The exact message is compared, so any other IllegalStateException fails the
					// test.
					assertEquals("The LicenseManager has not been initialized", licence.getMessage());
				}
				// The rejection reason must already be set on the message when the exception
				// propagates, so it is checked after the catch.
				assertEquals("handleSOAPFault failed", received.getRejectedReason());
			} finally {
				store.getTransaction().rollback();
			}
		}
	}
}
