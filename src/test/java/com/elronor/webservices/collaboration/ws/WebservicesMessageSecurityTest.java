/*
 * Checks on Derby that a web-services delivery whose message security asks for a timestamp sends
 * an envelope whose wsu:Created and wsu:Expires are exactly the configured time-to-live apart. The
 * community and partner come from a signed-send setup and are enabled. The delivery is given
 * SHA-256 signing of the body and an HTTP exchange point. A consumed message is then packaged by
 * the web-services sender, inside one transaction that the finally block rolls back.
 */
package com.elronor.webservices.collaboration.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.protocols.ws2.WSProtocolSender;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: the web-services security that a partner's delivery stores reaches the
 * envelope through the collaboration that the node builds from a copy of it.
 */
public class WebservicesMessageSecurityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aPartnersTimestampWithItsTimeToLiveIsSent() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wst", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				setup.community.setEnabled(true);
				setup.partner.setEnabled(true);
				((LocalParty) setup.community).setPseId(setup.pse.getId());
				setup.community.setDefaultSigningCert(setup.cert.getCertificateId());
				Webservices webservices = new Webservices();
				WebservicesMessageSecurity security = (WebservicesMessageSecurity) webservices.getMessageSecurity();
				security.setSignMessage(true);
				security.setSignBody(true);
				// A clone is passed instead of the shared sha256 constant, so this security holds
				// an object of its own.
				security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha256.clone());
				security.setIncludeTimestamp(true);
				security.setTimestampTimeToLive(600);
				HttpExchangePoint exchange = new HttpExchangePoint();
				exchange.setUrl("http://localhost/ws");
				exchange.setEnabled(true);
				webservices.setExchangePoint(exchange);
				webservices.setEnabled(true);
				setup.partner.addBusinessProtocol(webservices);
				store.persist(webservices);
				store.persist(exchange);
				Message message = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\"/>", null,
						RoutingId.getRoutingId("wstcommunity"), RoutingId.getRoutingId("wstpartner"));
				// The binary collaboration is set on the message before sending; it is the route
				// by which the partner's stored security reaches the envelope.
				message.setBinaryCollaboration(CollaborationManager.getInstance().getBinaryCollaboration(message));

				new WSProtocolSender().send(message);
				// The rejected reason serves as the assertion message, so a failed packaging
				// reports why.
				assertEquals(message.getRejectedReason(), PackagedMessageState.TYPE, message.getCurrentStateType());
				String soap = new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				Matcher timestamp = Pattern.compile("<wsu:Created>([^<]+)</wsu:Created><wsu:Expires>([^<]+)</wsu:Expires>").matcher(soap);
				assertTrue(soap, timestamp.find());
				// With a time-to-live of 600, Expires must equal Created plus 600 seconds; for
				// example, Created 10:00:00Z gives Expires 10:10:00Z. Both values are parsed as
				// ISO-8601 instants, so each must carry a zone designator.
				assertEquals(Duration.ofSeconds(600), Duration.between(Instant.parse(timestamp.group(1)), Instant.parse(timestamp.group(2))));
			} finally {
				// Rolling back keeps the parties, delivery, exchange point and message out of the
				// store for later tests.
				store.getTransaction().rollback();
			}
		}
	}
}
