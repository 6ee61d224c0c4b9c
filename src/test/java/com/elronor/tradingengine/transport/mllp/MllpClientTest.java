package com.elronor.tradingengine.transport.mllp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.VirtualData;

/**
 * The MLLP client frames an HL7 message for a listener on loopback and reads the
 * listener's acknowledgement. (The console tester asks the database whether to go through
 * a DMZ proxy, as every TCP client does; here the system property cache answers.)
 */
public class MllpClientTest {

	private static final String HL7 = "MSH|^~\\&|LAB|HOSP|||20261214||ORU^R01|1|P|2.5\r";

	private ServerSocket listener;
	private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	private volatile byte[] reply;

	/** A listener that takes one frame a connection and answers with the reply bytes as they are. */
	@Before
	public void startListener() throws Exception {
		// the system property that the database would hold: no outbound DMZ proxy
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!listener.isClosed()) {
				try (Socket s = listener.accept()) {
					InputStream in = s.getInputStream();
					ByteArrayOutputStream frame = new ByteArrayOutputStream();
					int b;
					while ((b = in.read()) != -1) {
						frame.write(b);
						byte[] f = frame.toByteArray();
						if (f.length >= 2 && f[f.length - 2] == 0x1C && f[f.length - 1] == 0x0D) {
							break;
						}
					}
					received.add(frame.toByteArray());
					OutputStream out = s.getOutputStream();
					out.write(reply);
					out.flush();
				} catch (Exception closed) {
					// listener closed
				}
			}
		}, "mllp listener");
		t.setDaemon(true);
		t.start();
	}

	@After
	public void stopListener() throws Exception {
		listener.close();
	}

	private static byte[] frame(String body) {
		return ("\u000b" + body + "\u001c\r").getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void framesTheMessageAndReadsTheAcknowledgement() throws Exception {
		reply = frame("\u0006MSA|AA|1\r");
		MllpMessage ack = send(true);
		assertArrayEquals(frame(HL7), received.poll(5, TimeUnit.SECONDS));
		assertEquals(MllpMessage.ResponseCode.ACK, ack.getResponseCode());
		assertEquals("MSA|AA|1\r", new String(VirtualData.valueOf(ack.getData()), StandardCharsets.ISO_8859_1));
	}

	private MllpMessage send(boolean expectAck) throws Exception {
		MllpClientSettings settings = new MllpClientSettings();
		settings.setHost("127.0.0.1");
		settings.setPort(listener.getLocalPort());
		settings.setStartBlockCharacter((byte) 0x0B);
		settings.setEndBlockCharacter((byte) 0x1C);
		settings.setAcknowledgementExpected(expectAck);
		settings.setReadTimeoutMs(5000);
		MllpClient client = MllpClientFactory.getInstance().createMllpClient(settings);
		client.connect();
		try {
			MllpMessage message = new MllpMessage();
			message.setData(new VirtualData(HL7.getBytes(StandardCharsets.ISO_8859_1)));
			return client.send(message);
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void readsANakAndToleratesAnAnswerWithoutStartBlockButNotOneCutShort() throws Exception {
		reply = frame("\u0015MSA|AE|1\r");
		MllpMessage nak = send(true);
		assertEquals(MllpMessage.ResponseCode.NAK, nak.getResponseCode());
		assertEquals("MSA|AE|1\r", new String(VirtualData.valueOf(nak.getData()), StandardCharsets.ISO_8859_1));

		reply = "MSA|AA|1".getBytes(StandardCharsets.ISO_8859_1);
		assertNull(send(true));

		reply = "\u000bMSA|AA|1".getBytes(StandardCharsets.ISO_8859_1);
		try {
			send(true);
			fail("an answer without end block was taken");
		} catch (UnableToProduceException expected) {
			// cut short
		}
	}

	@Test
	public void aFailedConnectLeavesNoConnectionToSendOn() throws Exception {
		int closedPort;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = free.getLocalPort();
		}
		MllpClientSettings settings = new MllpClientSettings();
		settings.setHost("127.0.0.1");
		settings.setPort(closedPort);
		settings.setConnectTimeoutMs(5000);
		MllpClient client = MllpClientFactory.getInstance().createMllpClient(settings);
		try {
			client.connect();
			fail("connected to a closed port");
		} catch (UnableToConnectException expected) {
			// refused
		}
		MllpMessage message = new MllpMessage();
		message.setData(new VirtualData(HL7.getBytes(StandardCharsets.ISO_8859_1)));
		try {
			client.send(message);
			fail("sent without a connection");
		} catch (UnableToProduceException expected) {
			assertEquals("mllp client: Unable to produce: no socket connection established", expected.getMessage());
		}
	}
}
