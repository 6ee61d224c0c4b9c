/*
 * Checks CompressedPayload and message transfer. A 400-line order document carried compressed in a
 * SimpleMessage comes out of ApiMessage byte for byte, with its sender and metadata. Three lines,
 * seeded random bytes, and content below a raised threshold all stay at their raw size. Content
 * compressed before the threshold was raised stays compressed and expands through unloadTo and
 * getExpanded. A core metadata bag refuses names outside its list, before and after Java
 * serialization.
 */
package com.elronor.api.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

import com.elronor.api.metadata.CoreMetadata;
import com.elronor.api.metadata.CoreMetadataBag;
import com.elronor.api.metadata.SimpleMetadataItem;
import com.elronor.tradingengine.transport.api.ApiMessage;
import com.elronor.util.VirtualDataInputStream;

/** An application's message, with a compressed payload, reaches the engine's API transport as it was written. */
public class MessagingApiTest {

	/**
	 * Each line is ASCII, so its byte count equals its character count. The item suffix cycles
	 * through seven values, so the text repeats and compresses well.
	 */
	private static byte[] orders(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append("PO1*").append(i).append("*10*EA*9.25**BP*ITEM").append(i % 7).append("~\n");
		}
		return b.toString().getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void compressedPayloadReachesTheEngineExpanded() throws Exception {
		byte[] data = orders(400);
		CoreMetadataBag metadata = new CoreMetadataBag();
		metadata.setMetadataItem(new SimpleMetadataItem(CoreMetadata.RECEIVER_ROUTING_ID_TYPE, "duns"));
		SimpleMessage message = new SimpleMessage(metadata, new CompressedPayload(data));
		message.setSenderRoutingId(new SimpleRoutingId("ACME", "duns"));
		// The payload's stored size must be under a quarter of the raw length of the 400 lines.
		assertTrue(message.getPayload().size() < data.length / 4);

		ApiMessage received = new ApiMessage(message);
		assertArrayEquals(data, new VirtualDataInputStream(received.getData()).readAllBytes());
		assertEquals("ACME", received.getAPIMessage().getSenderRoutingId().getRoutingId());
		assertEquals("duns", received.getAPIMessage().getMessageMetadata().getMetadataItem(CoreMetadata.RECEIVER_ROUTING_ID_TYPE).getValue());
	}

	@Test
	public void compressionOnlyWhereItPays() throws Exception {
		byte[] small = orders(3);
		CompressedPayload p = new CompressedPayload(small);
		// Three lines keep their raw size and content, so this short input is not left compressed.
		assertEquals(small.length, p.size());
		assertArrayEquals(small, p.getContent());

		byte[] noise = new byte[5000];
		// Seed 7 makes the noise repeatable across runs. Random bytes do not shrink, and the
		// payload keeps all 5000 of them at raw size.
		new Random(7).nextBytes(noise);
		p = new CompressedPayload(new ByteArrayInputStream(noise));
		assertEquals(noise.length, p.size());
		assertArrayEquals(noise, p.getContent());

		byte[] big = orders(100);
		p = new CompressedPayload(big);
		// Raising the threshold to twice the raw length leaves the content already compressed as
		// it is. unloadTo returns the expanded byte count.
		p.setThreshold(big.length * 2);
		assertTrue(p.size() < big.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(big.length, p.unloadTo(out));
		assertArrayEquals(big, out.toByteArray());
		assertArrayEquals(big, p.getExpanded().getContent());
		p.setContent(big);
		assertEquals("the raised threshold applies to later content", big.length, p.size());
	}

	@Test
	public void messageWithMetadataSerializes() throws Exception {
		CoreMetadataBag metadata = new CoreMetadataBag();
		metadata.setMetadataItem(new SimpleMetadataItem(CoreMetadata.RECEIVER_ROUTING_ID_TYPE, "duns"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new SimpleMessage(metadata, new SimplePayload("PO1*1~".getBytes(StandardCharsets.US_ASCII))));
		}
		SimpleMessage read = (SimpleMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("duns", read.getMessageMetadata().getMetadataItem(CoreMetadata.RECEIVER_ROUTING_ID_TYPE).getValue());
		try {
			read.getMessageMetadata().setMetadataItem(new SimpleMetadataItem("Colour", "blue"));
			fail("a serialized core metadata bag still accepts only its names");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void coreMetadataAcceptsOnlyItsNames() {
		CoreMetadataBag bag = new CoreMetadataBag();
		try {
			bag.setMetadataItem(new SimpleMetadataItem("Colour", "blue"));
			fail("not a core metadata name");
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(java.util.Arrays.asList(bag.getValidMetadataItemNames()).contains(CoreMetadata.RECEIVER_ROUTING_ID_TYPE));
	}
}
