package com.elronor.businessprotocols.x400;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.x400.X420SubsystemExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: an X.420 message whose originator asks for positive notifications is answered
 * with an acknowledgement addressed back to the originator under the received message's id, as
 * the X.420 client sends its receipt notification; one that asks for negative ones only is not.
 */
public class X420ProtocolReceiverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aPositiveNotificationRequestIsAnsweredToTheOriginator() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "x420", null)) {
			setup.validationActionTree();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Message[] answered = new X420ProtocolReceiver().receive(received(setup, "X420-7", "2"));
				assertEquals(2, answered.length);
				Message ack = answered[1];
				assertEquals("x420community", ack.getMetadata("SenderRoutingId"));
				assertEquals("x420partner", ack.getMetadata("ReceiverRoutingId"));
				assertEquals("X420-7", ack.getMetadata("X400.ACK.OriginalMessageId"));
				assertEquals("MTS7", ack.getMetadata("X400.UserAgentRNID"));
				assertEquals("true", answered[0].getMetadata("X400.Receipt.Generated"));

				assertEquals(1, new X420ProtocolReceiver().receive(received(setup, "X420-8", "1")).length);
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	static Message received(SignedSendSetup setup, String contentId, String notificationRequest) {
		Message received = new Message(new VirtualData("UNB+UNOA:1'".getBytes(StandardCharsets.US_ASCII)));
		// Both known from the start, so the direction is taken from the parties, not the licence.
		received.setSenderAndReceiverParties(setup.partner, setup.community);
		received.setConsumptionExchangePoint(new X420SubsystemExchangePoint());
		received.setMetadata("SenderRoutingId", "x420partner");
		received.setMetadata("ReceiverRoutingId", "x420community");
		received.setMetadata("X400.P1.ContentId", contentId);
		received.setMetadata("X400.UserAgentRNID", "MTS" + contentId.substring(5));
		received.setMetadata("X420.P2.NotificationRequest", notificationRequest);
		return received;
	}
}
