package com.elronor.businessprotocols.oftp2;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.OFTP_2_0;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PK-11, PK-12 on Derby: a file received over OFTP 2.0 at a server exchange point whose back end
 * generates the receipts; the back end's receipt request makes the sender build the EERP for that
 * file, packaged under the receipt's id.
 */
public class Oftp2ReceiptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aBackEndReceiptIsPackagedUnderTheReceiptIdOfTheFile() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "eerp", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				OftpTcpServerExchangePoint server = new OftpTcpServerExchangePoint();
				server.setOwningParty(setup.community);
				server.setBackendGenerateReceipt(true);
				store.persist(server);
				Message received = new Message(null);
				received.setSenderAndReceiverParties(setup.partner, setup.community);
				received.setSenderRoutingId(new RoutingId(null, "eerppartner"));
				received.setReceiverRoutingId(new RoutingId(null, "eerpcommunity"));
				received.setConsumptionExchangePoint(server);
				received.setConsumptionFilename("ORDERS");
				received.setConsumingState();
				received.setContent(new VirtualData("UNB+UNOA:1'".getBytes(StandardCharsets.US_ASCII)));
				received.setMetadata("oftp.virtualfile.date", "20260101");
				received.setMetadata("oftp.virtualfile.time", "1200000001");
				received.setConsumedState();
				new Oftp2_0ProtocolReceiver().receive(received);
				String fileId = "ORDERS:20260101:1200000001:eerppartner:eerpcommunity";
				assertEquals(fileId, received.getCurrentMessageId());
				store.getTransaction().commit();
				store.getTransaction().begin();

				Message receipt = new Message(null);
				receipt.setSenderAndReceiverParties(setup.community, setup.partner);
				receipt.setMetadata("oftp.backend.IsReceipt", "true");
				receipt.setMetadata("oftp.backend.RefToMessageId", fileId);
				receipt.setMetadata("oftp.backend.IsPositive", "true");
				BinaryCollaboration collaboration = new BinaryCollaboration();
				collaboration.setSender(RoutingId.getRoutingId("eerpcommunity"));
				collaboration.setReceiver(RoutingId.getRoutingId("eerppartner"));
				collaboration.setBusinessProtocol(new OFTP_2_0());
				receipt.setBinaryCollaboration(collaboration);
				new Oftp2_0ProtocolSender().send(receipt);
				assertEquals(fileId + "_MDN", receipt.getCurrentPackagingState().getMessageId());
			} finally {
				if (store.getTransaction().isActive()) store.getTransaction().rollback();
			}
		}
	}
}
