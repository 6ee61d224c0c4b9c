/*
 * Starts an in-VM ActiveMQ broker named jmstest without persistence or JMX and points the JMS
 * client at it through ActiveMQ's JNDI initial context factory. The first test sends with one
 * client and reads back with a second one. The second test sends and reads with a single client
 * for each of the text and stream types. Every test stops its broker in a finally block.
 */
package com.elronor.tradingengine.transport.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * A message sent by the JMS client to a queue that it finds through JNDI (an
 * in-process broker) is taken back from that queue with its metadata.
 */
public class JmsClientImplTest {

	private static JmsClientSettings settings(String url) {
		JmsClientSettings settings = new JmsClientSettings();
		settings.setQueueUtilClassName(DefaultQueueUtil.class.getName());
		// The queue-util settings are positional: the broker URL first, then the initial context
		// factory class.
		settings.setQueueUtilSettings(new ArrayList<String>(Arrays.asList(url,
				"org.apache.activemq.jndi.ActiveMQInitialContextFactory")));
		settings.setJmsQueueConnectionFactory("QueueConnectionFactory");
		// With ActiveMQ's JNDI context, a name under dynamicQueues/ yields a queue named by the
		// rest, here "orders".
		settings.setJmsQueue("dynamicQueues/orders");
		settings.setReceiveTimeout(5000);
		settings.setJmsMessageType("bytes");
		return settings;
	}

	private static BrokerService startBroker() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		BrokerService broker = new BrokerService();
		broker.setBrokerName("jmstest");
		// Messages live only in memory and do not outlast the broker.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		return broker;
	}

	@Test
	public void messageSentToAQueueIsReceivedBack() throws Exception {
		BrokerService broker = startBroker();
		try {
			String url = "vm://jmstest?create=false";
			JmsClientImpl sender = new JmsClientImpl(settings(url));
			sender.connect();
			JmsMessage message = new JmsMessage("core-1");
			message.setData(new VirtualData("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII)));
			message.setMetadata("SenderRoutingId", "ACME");
			sender.send(message);
			// The sender disconnects before the receiver connects, so the message has to stay
			// queued on the broker in between.
			sender.disconnect();

			JmsClientImpl receiver = new JmsClientImpl(settings(url));
			receiver.connect();
			JmsMessage received = receiver.retrieve();
			receiver.delete();
			receiver.disconnect();
			assertEquals("UNB+UNOA:1", new String(new VirtualDataInputStream(received.getData()).readAllBytes(), StandardCharsets.US_ASCII));
			assertEquals("ACME", received.getMetadata().get("SenderRoutingId"));
		} finally {
			broker.stop();
		}
	}

	/** Text and stream messages longer than one 40960-byte read keep every byte of a UTF-8 body. */
	@Test
	public void longTextAndStreamMessagesAreReceivedWhole() throws Exception {
		BrokerService broker = startBroker();
		try {
			// "€" takes three UTF-8 bytes, so 20000 of them make 60000 bytes; 40960 divided by 3
			// leaves remainder 1, so the first 40960-byte read ends one byte into a character.
			byte[] payload = "\u20ac".repeat(20000).getBytes(StandardCharsets.UTF_8);
			for (String type : new String[] { "text", "stream" }) {
				JmsClientSettings settings = settings("vm://jmstest?create=false");
				settings.setJmsMessageType(type);
				JmsClientImpl client = new JmsClientImpl(settings);
				client.connect();
				JmsMessage message = new JmsMessage("core-" + type);
				message.setData(new VirtualData(payload));
				client.send(message);
				JmsMessage received = client.retrieve();
				client.delete();
				client.disconnect();
				// The type is the assertion message, so a failure names the message type that lost
				// bytes.
				assertArrayEquals(type, payload, new VirtualDataInputStream(received.getData()).readAllBytes());
				// their overflow files go to the working folder when no node has set a temporary one
				message.getData().free();
				received.getData().free();
			}
		} finally {
			broker.stop();
		}
	}
}
