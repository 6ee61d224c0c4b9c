package com.elronor.businessprotocols.x400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.X435;
import com.elronor.collaboration.transport.x400.X435SubsystemExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: an X.435 message that asks for positive notifications with notification and
 * reception security is taken as asking for a class 4 receipt and is answered with an
 * acknowledgement that X435ProtocolSender packages signed, as the X.435 client sends its positive
 * notification; one that asks for negative notifications only (request 3, class 1) is not.
 */
public class X435ProtocolReceiverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSecuredPositiveRequestIsAnsweredWithASignedAcknowledgement() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "x435", null)) {
			setup.validationActionTree();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Message[] answered = new X435ProtocolReceiver().receive(received(setup, "X435-7", "2"));
				assertEquals(2, answered.length);
				assertEquals(ReceiptType.X435_CLASS_4, answered[0].getCurrentPackagingState().getReceiptRequested());
				Message ack = answered[1];
				assertEquals("x435partner", ack.getMetadata("ReceiverRoutingId"));
				assertEquals("X435-7", ack.getMetadata("X400.ACK.OriginalMessageId"));
				assertEquals("1", ack.getMetadata("X435.P35.NotificationSecurity"));
				assertTrue(new X435ProtocolSender().buildPackagedMessageState(ack, new X435()).isSigned());

				assertEquals(1, new X435ProtocolReceiver().receive(received(setup, "X435-8", "3")).length);
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/** X420ProtocolReceiverTest's message, consumed at an X.435 subsystem with both securities asked. */
	private static Message received(SignedSendSetup setup, String contentId, String notificationRequest) {
		Message received = X420ProtocolReceiverTest.received(setup, contentId, null);
		received.setConsumptionExchangePoint(new X435SubsystemExchangePoint());
		received.setMetadata("SenderRoutingId", "x435partner");
		received.setMetadata("ReceiverRoutingId", "x435community");
		received.setMetadata("X435.P35.NotificationRequest", notificationRequest);
		received.setMetadata("X435.P35.NotificationSecurity", "1");
		received.setMetadata("X435.P35.ReceptionSecurity", "1");
		return received;
	}
}
