package com.elronor.tradingengine.transport.mllp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Test;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientImpl;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.mllp.AcknowledgementMode;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;

/**
 * An HL7 message framed by MLLP that a sender writes to the embedded MLLP server becomes a
 * message of the MLLP server exchange point of the server's port, and the sender gets the MLLP
 * acknowledgement; the job begins behind the system throttle, whose start meets the licence.
 */
public class MllpServerAcceptorJobTest {

	@After
	public void leaveTheCluster() {
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void aFramedMessageIsReceivedAndAcknowledged() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		MembershipManager.getInstance().connect("te1", "TE");
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		MllpServerSettings stored = new MllpServerSettings();
		stored.setLocalPort(server.getLocalPort());
		MllpServerExchangePoint exchange = new MllpServerExchangePoint();
		exchange.setServerSettings(stored);
		ConsumptionProperties props = new ConsumptionProperties();
		props.setBusinessProtocolType("RAW");
		props.setBusinessProtocolVersion("1.0");
		exchange.setConsumptionProps(props);
		exchange.setDoBackup(true);
		exchange.setEnabled(true);
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.persist(stored);
		store.persist(exchange);
		store.getTransaction().commit();
		store.close();

		MllpProtocolSettings settings = new MllpProtocolSettings();
		settings.setAcknowledgementMode(AcknowledgementMode.MLLP);
		Thread session = new Thread(() -> {
			try {
				MllpServerAcceptorJob job = new MllpServerAcceptorJob(settings) {
					@Override
					protected boolean isSystemThrottleEngaged() {
						return false;
					}
				};
				job.setIoClient(new TcpIoClientImpl(server.accept()));
				job.execute();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		session.start();
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			client.getOutputStream().write("noise\u000bMSH|^~\\&|LAB|A|HIS|B|||ADT^A01|1|P|2.3\rPID|1\r\u001c\r".getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = client.getInputStream();
			assertArrayEquals(new byte[] {0x0b, 0x06, 0x1c, '\r'}, in.readNBytes(4));
		}
		session.join(10000);
		server.close();

		List<Message> received = SignedSendSetup.receivedAt(exchange);
		assertEquals(1, received.size());
		assertEquals("MSH|^~\\&|LAB|A|HIS|B|||ADT^A01|1|P|2.3\rPID|1\r", new String(VirtualData.valueOf(received.get(0).getContent()), StandardCharsets.ISO_8859_1));
	}
}
