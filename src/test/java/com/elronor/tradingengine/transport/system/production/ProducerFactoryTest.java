package com.elronor.tradingengine.transport.system.production;

import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.transport.b2bi.B2BiSynchronousExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.system.production.producers.B2BiProducer;
import com.elronor.tradingengine.transport.system.production.producers.Producer;

import org.junit.Test;

/**
 * The synchronous reply to a two-way request of the B2Bi server goes out through the
 * exchange point that RawMessageDeliveryBuilder sets for a message with a B2BiConnectionId, which
 * names no application, so it is never complete as a B2Bi delivery is; the factory hands it the
 * B2Bi producer that writes the reply to the waiting connection.
 */
public class ProducerFactoryTest {

	@Test
	public void theSynchronousB2BiReplyGetsTheB2BiProducer() throws Exception {
		InstallConf.conf();
		// the B2Bi delivery's URL names the global B2Bi client's host, stored on first use
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		B2BiSynchronousExchangePoint reply = new B2BiSynchronousExchangePoint();
		reply.setEnabled(true);
		reply.setDoBackup(true);
		Producer producer = ProducerFactory.getInstance().getProducer(reply);
		try {
			assertTrue(producer instanceof B2BiProducer);
		} finally {
			ProducerFactory.getInstance().returnProducer(producer);
		}
	}
}
