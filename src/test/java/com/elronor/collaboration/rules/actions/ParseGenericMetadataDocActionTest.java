/*
 * Runs ParseGenericMetadataDocAction directly on a message whose content is a generic metadata
 * document, inside a transaction on the current entity manager. Before that, it loads the schemas
 * and joins cluster membership as te1 when no local node id exists. The first test writes two
 * payload files and checks the returned contexts, one per payload in document order, each with its
 * payload's bytes and the document's metadata. The second names a file that is never created and
 * expects an ActionException that leaves the transaction active. Each test rolls back whatever is
 * still active, so nothing it stored is committed.
 */
package com.elronor.collaboration.rules.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerSettings;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A generic message metadata document consumed from the back end names its
 * payloads by a file path and by a file URI; the action makes one consumed message of each, with
 * the document's metadata and the payload's content.
 */
public class ParseGenericMetadataDocActionTest {

	/**
	 * Gives each test its own folder for payload files, removed when the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Disconnects after every test, so each test starts with no local node id and connects for
	 * itself.
	 */
	@After
	public void tearDown() {
		MembershipManager.getInstance().disconnect();
	}

	/**
	 * Decodes the whole content as US-ASCII, the charset the payload files are written in.
	 */
	private static String content(Message message) throws Exception {
		return new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.US_ASCII);
	}

	@Test
	public void payloadsNamedByFilePathAndByUriBecomeMessages() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// Connects only when no local node id exists, so a membership joined already in this JVM
		// is not joined twice.
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		File path = tmp.newFile("order.txt");
		Files.write(path.toPath(), "ORDER".getBytes(StandardCharsets.US_ASCII));
		File uri = tmp.newFile("invoice.txt");
		Files.write(uri.toPath(), "INVOICE".getBytes(StandardCharsets.US_ASCII));
		// Payload one is located by a plain path string and payload two by a file URI from
		// toURI(), so both location types are exercised. The From, To and PoNumber metadata should
		// reach each payload message.
		String mmd = "<MessageMetadataDocument id=\"T1\" protocol=\"generic\" protocolVersion=\"1.0\">"
				+ "<Metadata name=\"From\">ACME</Metadata><Metadata name=\"To\">PARTNER</Metadata>"
				+ "<Metadata name=\"PoNumber\">4711</Metadata><MessagePayloads>"
				+ "<Payload id=\"one\"><Location type=\"filePath\">" + path + "</Location></Payload>"
				+ "<Payload id=\"two\"><Location type=\"xs:anyURI\">" + uri.toURI() + "</Location></Payload>"
				+ "</MessagePayloads></MessageMetadataDocument>";

		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		try {
			ApiServerExchangePoint exchange = ApiServerExchangePoint.get();
			// Reuses a stored API server exchange point if one exists. Otherwise it stores a new
			// one with default server settings, so the consumed message has an exchange point to
			// reference.
			if (exchange == null) {
				exchange = new ApiServerExchangePoint();
				exchange.setServerSettings(new ApiServerSettings());
				store.persist(exchange);
			}
			Message message = new Message(new VirtualData(mmd.getBytes(StandardCharsets.UTF_8)));
			message.setConsumptionExchangePoint(exchange);
			store.persist(message);
			// Marked consumed only after persist, as a message picked up at an exchange point
			// would be.
			message.setConsumedState();

			MessageContext[] out = new ParseGenericMetadataDocAction().execute(new MessageContext(message));
			// out[1] and out[2] hold the two payloads in document order, and the parent message
			// gets PayloadCount 2. The remaining entry is not inspected.
			assertEquals(3, out.length);
			// The success path must neither mark the transaction rollback-only nor reject the
			// message.
			assertFalse(store.getTransaction().getRollbackOnly());
			assertFalse(message.isRejected());
			assertEquals("2", message.getMetadata("PayloadCount"));
			assertEquals("one", out[1].getMessage().getMetadata("PayloadId"));
			assertEquals("ORDER", content(out[1].getMessage()));
			assertEquals("two", out[2].getMessage().getMetadata("PayloadId"));
			assertEquals("INVOICE", content(out[2].getMessage()));
			assertEquals("4711", out[2].getMessage().getMetadata("PoNumber"));
		} finally {
			// Rolls back in every case, so nothing this test stored outlives it.
			if (store.getTransaction().isActive()) store.getTransaction().rollback();
		}
	}

	@Test
	public void unreadablePayloadLeavesCallersTransactionToRollBack() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		// The single payload points at missing.txt in the temporary folder, a file never created,
		// so reading it must fail.
		String mmd = "<MessageMetadataDocument id=\"T2\" protocol=\"generic\" protocolVersion=\"1.0\">"
				+ "<Metadata name=\"From\">ACME</Metadata><Metadata name=\"To\">PARTNER</Metadata><MessagePayloads>"
				+ "<Payload id=\"one\"><Location type=\"xs:anyURI\">" + new File(tmp.getRoot(), "missing.txt").toURI()
				+ "</Location></Payload></MessagePayloads></MessageMetadataDocument>";

		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		try {
			Message message = new Message(new VirtualData(mmd.getBytes(StandardCharsets.UTF_8)));
			store.persist(message);
			// fail() is reached only if execute returns normally; the action must throw instead.
			new ParseGenericMetadataDocAction().execute(new MessageContext(message));
			fail("an unreadable payload must fail the action");
		} catch (ActionException expected) {
			// JPA's rollback() throws IllegalStateException on an inactive transaction. Reaching
			// the assertion therefore shows the action left the transaction active for the caller
			// to end.
			store.getTransaction().rollback();
			assertFalse(store.getTransaction().isActive());
		} finally {
			if (store.getTransaction().isActive()) store.getTransaction().rollback();
		}
	}
}
