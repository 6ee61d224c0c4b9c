/*
 * Sends an AS3 message that asks for an unsigned receipt and reads it back as the partner. It then
 * hand-builds the partner's MDN with the ediint.mdn metadata and sends it through
 * AS3ProtocolSender on a reversed collaboration. Both directions share one rolled-back transaction
 * and one SignedSendSetup, and the read helper unpackages each produced content with the same PSE.
 */
package com.elronor.businessprotocols.ediint.as3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.AS3;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.RoutingId;
import com.elronor.ediintmsg.as3.AS3Message;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.codec.Base64;

import java.io.ByteArrayInputStream;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AS3ProtocolSender asks for a receipt at the protocol's disposition
 * notification URL, and the partner's MDN, which AS3ProtocolSender packages from the metadata that
 * the receiver's createMdn leaves on it, goes back from the partner to the community and names the
 * sent message's id and MIC, by which the community matches it.
 */
public class AS3ReceiptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theReceiptGoesBackToTheSenderWithTheSentIdAndMic() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "a3", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				setup.community.getContact().setEmail("edi@a3community.example");
				AS3 as3 = new AS3();
				as3.setAckRequested(true);
				as3.setDispositionNotificationUrl("ftp://localhost:2121/mdn");
				Message sent = setup.consumedMessage("<Order/>", as3, RoutingId.getRoutingId("a3community"), RoutingId.getRoutingId("a3partner"));
				sent.setType(1);
				new AS3ProtocolSender().send(sent);
				PackagedMessageState state = (PackagedMessageState) sent.getCurrentPackagingState();
				// No MDN signing is configured on this AS3 protocol, so the request is UNSIGNED.
				assertEquals(ReceiptType.UNSIGNED, state.getReceiptRequested());

				// the partner reads it and answers with an MDN, its metadata as createMdn sets it
				AS3Message in = read(sent.getContent(), setup);
				assertEquals("ftp://localhost:2121/mdn", in.getEdiintReceiptRequest().getDispositionNotificationTo());
				Message mdn = new Message(null);
				mdn.setType(2);
				mdn.setSenderAndReceiverParties(setup.partner, setup.community);
				// The referenced message is empty; the id and MIC that the receipt names are all
				// supplied through the metadata that follows.
				mdn.setRefToMessage(new Message(null));
				// To and From are swapped relative to the received message, so the receipt is
				// addressed back to the original sender.
				mdn.setMetadata("ediint.mdn.To", in.getAS3From());
				mdn.setMetadata("ediint.mdn.From", in.getAS3To());
				mdn.setMetadata("ediint.mdn.OriginalMessageId", in.getMessageId());
				// The partner's MIC is stored Base64-encoded without line breaks, the form the
				// final assertion decodes back to bytes.
				mdn.setMetadata("ediint.mdn.ReceivedContentMic", Base64.encodeWithoutLineSuffix(in.getMic()));
				mdn.setMetadata("ediint.mdn.ReceivedContentMicAlgorithm", "sha1");
				CreatedReceiptState created = new CreatedReceiptState();
				created.setMessagingProtocol("AS3", "1.0");
				// A CreatedReceiptState carrying the AS3 protocol and its version becomes the
				// unpackaged state, which is what the sender packages the receipt from.
				mdn.setUnpackagedState(created, null);
				// Sender and receiver routing ids are reversed, so the receipt travels from
				// a3partner to a3community, as the From and To assertions check.
				BinaryCollaboration back = new BinaryCollaboration();
				back.setSender(RoutingId.getRoutingId("a3partner"));
				back.setReceiver(RoutingId.getRoutingId("a3community"));
				back.setBusinessProtocol(new AS3());
				mdn.setBinaryCollaboration(back);
				new AS3ProtocolSender().send(mdn);

				AS3Message receipt = read(mdn.getContent(), setup);
				assertEquals("a3partner", receipt.getAS3From());
				assertEquals("a3community", receipt.getAS3To());
				assertEquals(state.getMessageId(), receipt.getReceipt().getMdn().getOriginalMessageId());
				assertArrayEquals(Base64.decode(state.getContentMic()), receipt.getReceipt().getMic());
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/**
	 * Copies the VirtualData into memory and unpackages it with the setup's PSE, so one helper
	 * reads both the sent message and the MDN.
	 */
	private static AS3Message read(VirtualData content, SignedSendSetup setup) throws Exception {
		AS3Message message = new AS3Message();
		message.setMessageSource(new ByteArrayInputStream(new VirtualDataInputStream(content).readAllBytes()));
		message.unpackage(setup.pse.getId());
		return message;
	}
}
