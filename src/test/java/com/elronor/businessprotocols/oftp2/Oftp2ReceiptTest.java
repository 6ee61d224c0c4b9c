/*
 * Drives an inbound OFTP 2.0 file through Oftp2_0ProtocolReceiver at a server exchange point whose
 * back end generates receipts, then commits it. It then sends a back-end receipt through
 * Oftp2_0ProtocolSender that names the file by its id. The file id joins the consumption filename,
 * the virtual-file date and time metadata, and the two routing ids with colons. The commit
 * persists the received file before the receipt step starts a fresh transaction.
 */
package com.elronor.businessprotocols.oftp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.OFTP_2_0;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.oftp.OftpSessionTest;
import com.elronor.util.VirtualData;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: a file received over OFTP 2.0 at a server exchange point whose back end
 * generates the receipts; the back end's receipt request makes the sender build the EERP for that
 * file, packaged under the receipt's id and signed, as the unsigned file asked, with the key that
 * the community's PSE prefers.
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
				// OftpSessionTest builds the server exchange point and the partner listener with
				// the given ids and passwords inside this transaction.
				OftpTcpServerExchangePoint server = OftpSessionTest.server((LocalParty) setup.community, "EERPHUB", "pwH", 1, store);
				server.setBackendGenerateReceipt(true);
				// the partner's protocol, by which the receipt's collaboration is built
				OftpSessionTest.partnerListener(setup.partner, "EERPPARTNER", "pwP", store);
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
				received.setMetadata("oftp2.mdn.SignedRequested", "true");
				received.setConsumedState();
				((LocalParty) setup.community).setPseId(setup.pse.getId());
				// The EERP can be signed only because the community points at the setup's PSE and
				// this certificate is its preferred one, so both are set before the receive call.
				setup.pse.getPolicy().setPreferredSigningCertificate(setup.cert.getCertificateId());
				new Oftp2_0ProtocolReceiver().receive(received);
				// ORDERS, then the date and time metadata, then eerppartner and eerpcommunity,
				// give this five-part colon-joined id.
				String fileId = "ORDERS:20260101:1200000001:eerppartner:eerpcommunity";
				assertEquals(fileId, received.getCurrentMessageId());
				store.getTransaction().commit();
				store.getTransaction().begin();

				Message receipt = new Message(null);
				receipt.setSenderAndReceiverParties(setup.community, setup.partner);
				// These three metadata values mark the message as a positive back-end receipt and
				// point it at the received file's id.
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
				assertTrue(receipt.getCurrentPackagingState().isSigned());
			} finally {
				// By this point a transaction has been committed and a new one begun, or an
				// exception came earlier; rollback runs only when one is active.
				if (store.getTransaction().isActive()) store.getTransaction().rollback();
			}
		}
	}
}
