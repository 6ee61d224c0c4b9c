/*
 * Runs the cXML sender and receiver against a SignedSendSetup that supplies a PSE, a certificate
 * and parties. The signed test packages an order request with SHA-1 digest signing, then
 * unpackages the packaged content in a new Message and verifies the signature against the same
 * PSE. The unsigned test feeds a raw posted request to the protocol receiver and expects the
 * unpackaged request state. Each test works inside one transaction on the current entity manager,
 * rolled back in finally, so nothing it stores is committed.
 */
package com.elronor.businessprotocols.cxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.CXML;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: a cXML order request that the sender packages with its signature (the cXML
 * signature profile, RSA key of a PSE) is verified by the receiver's unpackager against that PSE;
 * the receiver unpackages an unsigned request.
 */
public class CXMLSignatureTest {

	/**
	 * The JUnit TemporaryFolder rule gives each test its own directory as the setup's root and
	 * deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSignedCXMLRequestIsVerifiedByTheUnpackager() throws Exception {
		// The name cxml matches the identities cxmlcommunity and cxmlpartner in the XML below, the
		// same naming that request uses for its name.
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "cxml", "NetworkId")) {
			PSE pse = setup.pse;
			PersonalX509Certificate cert = setup.cert;
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				CXML cxml = new CXML();
				MessageSecurity security = cxml.getMessageSecurity();
				security.setSignMessage(true);
				security.setSigningCertificateId(cert.getCertificateId());
				// Security gets a clone of the shared sha1 identifier rather than the shared
				// instance itself.
				security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha1.clone());
				Message message = setup.consumedMessage("<cXML><Header><From><Credential domain=\"NetworkId\"><Identity>cxmlcommunity</Identity>"
						+ "</Credential></From><To><Credential domain=\"NetworkId\"><Identity>cxmlpartner</Identity></Credential></To>"
						+ "<Sender/></Header><Request><OrderRequest/></Request></cXML>", cxml,
						RoutingId.getRoutingId("cxmlcommunity", "NetworkId"), RoutingId.getRoutingId("cxmlpartner", "NetworkId"));

				new CXMLProtocolSender().send(message);
				// A successful send leaves the message in the packaged state, with content that
				// carries the XML signature value element.
				assertEquals(PackagedMessageState.TYPE, message.getCurrentStateType());
				String packaged = new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(packaged, packaged.contains("<ds:SignatureValue>"));

				// The received message holds only the packaged content, with no parties or
				// exchange point, unlike the one in the unsigned test.
				Message received = new Message(null);
				received.setContent(message.getContent());
				CXMLUnpackager unpackager = new CXMLUnpackager(received);
				// The order matters: the MIME content is parsed first and the PSE set, then the
				// cXML signature is validated and verified. The certificate id and signature
				// algorithm are read only afterwards, and must be the sender's certificate with
				// RSA over SHA-1.
				unpackager.parseMimeMessage(new StreamingMimeMessage(new VirtualDataInputStream(received.getContent())), received.getContent());
				unpackager.setPSE(pse);
				unpackager.validateCXMLSignature();
				unpackager.verifySignature(null);
				assertEquals(cert.getCertificateId(), unpackager.getCertificateId());
				assertEquals("http://www.w3.org/2000/09/xmldsig#rsa-sha1", unpackager.getSignatureAlgo());
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void anUnsignedCXMLRequestIsUnpackagedByTheReceiver() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "cxmlin", "NetworkId")) {
			setup.validationActionTree();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				// The message is given the partner as sender, an exchange point owned by the
				// community and the consuming state, then its content, then the consumed state,
				// which is how the receiver gets it.
				Message received = new Message(null);
				received.setSenderAndReceiverParties(setup.partner, setup.community);
				FileSystemExchangePoint in = new FileSystemExchangePoint();
				in.setOwningParty(setup.community);
				received.setConsumptionExchangePoint(in);
				received.setConsumingState();
				received.setContent(request("cxmlin"));
				received.setConsumedState();

				new CXMLProtocolReceiver().receive(received);
				assertEquals(UnpackagedRequestState.TYPE, received.getCurrentStateType());
				assertEquals("cXML", received.getCurrentPackagingState().getMessagingProtocol());
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/** An unsigned order request, as posted, from the partner to the community of SignedSendSetup(name, "NetworkId"). */
	public static VirtualData request(String name) {
		// The line before the blank line is a Content-Type header. In the body, From and Sender
		// are name plus partner and To is name plus community, so with cxmlin they read
		// cxmlinpartner and cxmlincommunity.
		return new VirtualData(("Content-Type: text/xml\r\n\r\n<cXML payloadID=\"p1@partner\" timestamp=\"2026-01-01T00:00:00+00:00\">"
				+ "<Header><From><Credential domain=\"NetworkId\"><Identity>" + name + "partner</Identity></Credential></From><To><Credential "
				+ "domain=\"NetworkId\"><Identity>" + name + "community</Identity></Credential></To><Sender><Credential domain=\"NetworkId\">"
				+ "<Identity>" + name + "partner</Identity></Credential><UserAgent>a</UserAgent></Sender></Header><Request><OrderRequest/>"
				+ "</Request></cXML>").getBytes(StandardCharsets.UTF_8));
	}
}
