package com.elronor.clustercontroller.controlnode.startup.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elronor.test.InstallConf;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.util.Date;

import org.junit.Test;

/**
 * With install/conf's tuning the synchronizer lets the node start at once; the packet that
 * one node's broadcaster encodes is what another node's receiver decodes from its 512-byte
 * datagram, and anything that is not such a packet decodes to nothing.
 */
public class StartupSynchronizerTest {

	@Test(timeout = 5000)
	public void disabledByTuningStartsAtOnce() throws Exception {
		InstallConf.conf();
		StartupSynchronizer.getInstance().start("cn1");
		StartupSynchronizer.getInstance().stop();
	}

	/** What the receiver makes of the bytes, received into its datagram buffer. */
	private static Packet receive(byte[] data) throws Exception {
		DatagramPacket datagram = new DatagramPacket(new byte[512], 512);
		System.arraycopy(data, 0, datagram.getData(), 0, Math.min(data.length, 512));
		Method getPacket = MulticastReceiver.class.getDeclaredMethod("getPacket", DatagramPacket.class);
		getPacket.setAccessible(true);
		return (Packet) getPacket.invoke(new MulticastReceiver("232.92.56.63", 6789), datagram);
	}

	private static byte[] serialize(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	@Test
	public void receiverDecodesTheSendersPacketAndNothingElse() throws Exception {
		Method getPacketData = MulticastSender.class.getDeclaredMethod("getPacketData", Packet.class);
		getPacketData.setAccessible(true);
		byte[] data = (byte[]) getPacketData.invoke(new MulticastSender("232.92.56.63", 6789),
				new Packet("te_node_12", "cyclonedb:1527:cycloneuser"));
		assertTrue(data.length + " bytes", data.length <= 512);
		Packet packet = receive(data);
		assertEquals("te_node_12", packet.getNodeName());
		assertEquals("cyclonedb:1527:cycloneuser", packet.getDatabaseId());

		assertNull(receive(serialize(new Date())));
		assertNull(receive("not a packet".getBytes("UTF-8")));
	}
}
