/*
 * Drives the community, acting as an ebXML intermediary, through the receipt of a partner's
 * message whose To header names a third party. The test registers that third party, writes an
 * ebXML message from impartner to imlast, wraps it as a message received at a file-system exchange
 * point, and runs EbxmlIntermediaryReceiver on it. It then checks that a packaged copy goes from
 * the community to the third party, with the same message id and byte-identical content.
 * Everything runs inside one transaction that is rolled back at the end.
 */
package com.elronor.webservices.protocols.ebxmlintermediary;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.ebxmlintermediary.EbxmlIntermediary;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.protocols.ebxml.PartyId;
import com.elronor.webservices.protocols.ebxml.Service;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The community, as an ebXML intermediary, takes a partner's message addressed to a third
 * party and forwards it to that party as it came.
 */
public class EbxmlIntermediaryReceiverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aMessageIsForwardedUnchangedToThePartyOfItsToHeader() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "im", "urn:duns")) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			// The party created below and whatever the receiver stores are all written inside this
			// transaction, which the finally block undoes.
			store.getTransaction().begin();
			try {
				// Registers imlast with type urn:duns, the same PartyId the To header is given
				// below.
				Party last = SignedSendSetup.party(PartyManagerFactory.getPartyManager().createRemoteParty(), "imlast", "urn:duns", store);
				Ebxml2Message ebxml = new Ebxml2Message();
				ebxml.setFrom(new com.elronor.webservices.protocols.ebxml.Party(new PartyId("impartner", "urn:duns"), "Buyer"));
				ebxml.setTo(new com.elronor.webservices.protocols.ebxml.Party(new PartyId("imlast", "urn:duns"), "Seller"));
				ebxml.setService(new Service("urn:services:order", "process"));
				ebxml.setAction("NewOrder");
				ebxml.setCPAId("cpa-1");
				ebxml.setConversationId("conv-7");
				ebxml.setMessageId("mid-1@buyer");
				ByteArrayOutputStream wire = new ByteArrayOutputStream();
				// The written bytes are kept so the forwarded content can be compared with them
				// exactly.
				ebxml.writeTo(wire);
				Message received = setup.receivedMessage(new FileSystemExchangePoint(), new EbxmlIntermediary(),
						new VirtualData(wire.toByteArray()), "text/xml");
				// The anonymous subclass changes only setRerouted; receive itself runs unchanged.
				Message[] results = new EbxmlIntermediaryReceiver() {
					// marking the received message delivered meets the licence
					@Override
					protected void setRerouted() {
					}
				}.receive(received);

				// The rejected reason serves as the failure message, so if the received message
				// was rejected the test shows why.
				assertEquals(received.getRejectedReason(), UnpackagedRequestState.TYPE, received.getCurrentStateType());
				assertEquals(2, results.length);
				// The forwarded message is read from index 1; the test makes no assertion about
				// index 0.
				Message forwarded = results[1];
				assertEquals(PackagedMessageState.TYPE, forwarded.getCurrentStateType());
				// The sender is the community itself, not impartner, while the receiver is the
				// party matched from the To header.
				assertEquals(setup.community.getId(), forwarded.getSenderPartyId());
				assertEquals(last.getId(), forwarded.getReceiverPartyId());
				assertEquals("mid-1@buyer", forwarded.getCurrentMessageId());
				// Both sides are decoded as ISO-8859-1, one char per byte, so this is a
				// byte-for-byte comparison of the forwarded content with the original wire.
				assertEquals(wire.toString("ISO-8859-1"),
						new String(new VirtualDataInputStream(forwarded.getContent()).readAllBytes(), StandardCharsets.ISO_8859_1));
			} finally {
				// A rollback rather than a commit, so neither imlast nor the received and
				// forwarded messages outlive the test.
				store.getTransaction().rollback();
			}
		}
	}
}
