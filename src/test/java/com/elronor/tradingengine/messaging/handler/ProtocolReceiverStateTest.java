package com.elronor.tradingengine.messaging.handler;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.api.messaging.MessageId;
import com.elronor.api.messaging.SimplePayload;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerSettings;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.messaging.config.ProtocolReceiverFactory;
import com.elronor.tradingengine.messaging.config.ProtocolSenderFactory;
import com.elronor.tradingengine.startup.ProtocolFactoryStarter;
import com.elronor.tradingengine.transport.api.MessageServiceImpl;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Test;

/**
 * TR-54 on a TE with its protocol handlers loaded as ProtocolFactoryStarter loads them: a payload
 * submitted through the Message Service, consumed at the API server exchange point, is handed by
 * the job's protocol receiver state to RawReceiver. (The job's later states meet the licence.)
 */
public class ProtocolReceiverStateTest {

	@After
	public void tearDown() {
		MembershipManager.getInstance().disconnect();
		ProtocolSenderFactory.resetInstance();
		ProtocolReceiverFactory.resetInstance();
	}

	@Test
	public void aPayloadOfTheMessageServiceIsReceivedAsRaw() throws Exception {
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
		store.persist(exchange);
		store.getTransaction().commit();

		MessageId id = new MessageServiceImpl().submitPayload(new SimplePayload("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII)));
		store.getTransaction().begin();
		try {
			Message message = Message.getInstanceCoreId(id.getMessageId());
			new MessageHandlerJob(message).getCurrentState().handleMessage();
			assertEquals("RAW", message.getCurrentBusinessProtocol());
		} finally {
			store.getTransaction().rollback();
		}
	}
}
