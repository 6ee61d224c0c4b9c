package com.elronor.tradingengine.messaging.handler;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.api.inlineprocessing.MessageProcessor;
import com.elronor.api.messaging.MessageId;
import com.elronor.api.messaging.SimplePayload;
import com.elronor.businessprotocols.cxml.CXMLSignatureTest;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.collaboration.inlineprocessing.InlineProcessor;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerSettings;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.messaging.config.ProtocolReceiverFactory;
import com.elronor.tradingengine.messaging.config.ProtocolSenderFactory;
import com.elronor.tradingengine.startup.ProtocolFactoryStarter;
import com.elronor.tradingengine.transport.api.MessageServiceImpl;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On a TE with its protocol handlers loaded as ProtocolFactoryStarter loads them: a payload
 * submitted through the Message Service, consumed at the API server exchange point, is handed by
 * the job's protocol receiver state to RawReceiver. (The job's later states meet the licence.)
 */
public class ProtocolReceiverStateTest {

	/** An inline processor as a customer writes one: it tags the message with its parameters. */
	public static class Tag implements MessageProcessor {
		private String parameters;

		public void setParameters(String parameters) {
			this.parameters = parameters;
		}

		public void process(com.elronor.api.inlineprocessing.Message message) {
			message.setMetadata("Tagged", parameters);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		EntityManager store = PersistenceUtil.currentEntityManager();
		if (store.getTransaction().isActive()) store.getTransaction().rollback();
		MembershipManager.getInstance().disconnect();
		ProtocolSenderFactory.resetInstance();
		ProtocolReceiverFactory.resetInstance();
	}

	@Test
	public void aPayloadOfTheMessageServiceIsReceivedAsRaw() throws Exception {
		assertEquals("RAW", handled(new InlineProcessorList()).getCurrentBusinessProtocol());
	}

	/** The consumption exchange point's inline processors run on the message before its receiver. */
	@Test
	public void theExchangePointsInlineProcessorRunsOnTheMessage() throws Exception {
		InlineProcessorList processors = new InlineProcessorList();
		processors.add(new InlineProcessor(Tag.class.getName(), "seen", "tags"));
		Message message = handled(processors);
		assertEquals("seen", message.getMetadata("Tagged"));
		assertEquals("RAW", message.getCurrentBusinessProtocol());
	}

	/**
	 * A cXML request that a partner posts to the community's embedded HTTP server is consumed
	 * there and handed, under that exchange point's transport, to CXMLProtocolReceiver.
	 */
	@Test
	public void aCXMLRequestConsumedAtTheEmbeddedHttpServerIsUnpackaged() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "cxmlhttp", "NetworkId")) {
			setup.validationActionTree();
			new ProtocolFactoryStarter().start();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			HttpServerExchangePoint in = new HttpServerExchangePoint();
			in.setOwningParty(setup.community);
			ConsumptionProperties cxml = new ConsumptionProperties();
			cxml.setBusinessProtocolType("cXML");
			cxml.setBusinessProtocolVersion("1.0");
			in.setConsumptionProps(cxml);
			store.persist(in);
			Message received = new Message(null);
			received.setSenderAndReceiverParties(setup.partner, setup.community);
			received.setConsumptionExchangePoint(in);
			received.setConsumingState();
			received.setContent(CXMLSignatureTest.request("cxmlhttp"));
			received.setConsumedState();
			store.persist(received);
			store.getTransaction().commit();
			store.getTransaction().begin();
			new MessageHandlerJob(received).getCurrentState().handleMessage();
			assertEquals(UnpackagedRequestState.TYPE, received.getCurrentStateType());
			store.getTransaction().rollback();
		}
	}

	/** The message the job's protocol receiver state has handled, in a transaction that tearDown rolls back. */
	private static Message handled(InlineProcessorList processors) throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		ProtocolSenderFactory.resetInstance();
		ProtocolReceiverFactory.resetInstance();
		new ProtocolFactoryStarter().start();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		// the API server exchange point as a profile import makes it: an integration pickup of RAW 1.0
		ApiServerExchangePoint exchange = ApiServerExchangePoint.get();
		if (exchange == null) {
			exchange = new ApiServerExchangePoint();
			exchange.setServerSettings(new ApiServerSettings());
		}
		exchange.setIntegration(true);
		ConsumptionProperties raw = new ConsumptionProperties();
		raw.setBusinessProtocolType("RAW");
		raw.setBusinessProtocolVersion("1.0");
		exchange.setConsumptionProps(raw);
		exchange.setInlineProcessors(processors);
		store.persist(exchange);
		store.getTransaction().commit();

		MessageId id = new MessageServiceImpl().submitPayload(new SimplePayload("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII)));
		store.getTransaction().begin();
		Message message = Message.getInstanceCoreId(id.getMessageId());
		new MessageHandlerJob(message).getCurrentState().handleMessage();
		return message;
	}
}
