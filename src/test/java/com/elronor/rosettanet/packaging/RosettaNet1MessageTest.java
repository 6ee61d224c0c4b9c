/*
 * Writes an RNIF 1.1 message with three XML parts and reads it back into a new message from its
 * bytes. The written form must use the agent MIME type, and each part must come back with the same
 * text.
 */
package com.elronor.rosettanet.packaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

/** An RNIF 1.1 object (preamble, service header, service content) in its agent MIME wrapper is written and read back. */
public class RosettaNet1MessageTest {

	/**
	 * Reads all of a part's data and decodes it as UTF-8.
	 */
	private static String text(DocumentContent c) throws Exception {
		return new String(new VirtualDataInputStream(c.getVirtualData()).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void unsignedObjectRoundTrip() throws Exception {
		RosettaNet1Message out = new RosettaNet1Message();
		out.setPreamble(new VirtualData("<Preamble><standardName>RosettaNet</standardName></Preamble>".getBytes(StandardCharsets.UTF_8)));
		out.setServiceHeader(new VirtualData("<ServiceHeader><pip>3A4</pip></ServiceHeader>".getBytes(StandardCharsets.UTF_8)));
		out.setServiceContent(new VirtualData("<Pip3A4PurchaseOrderRequest/>".getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		out.writeTo(wire);
		// ISO-8859-1 maps each byte to one character, so the raw bytes can be searched as text.
		String s = wire.toString("ISO-8859-1");
		assertTrue(s, s.contains("application/x-rosettanet-agent"));

		RosettaNet1Message in = new RosettaNet1Message();
		in.readFrom(new ByteArrayInputStream(wire.toByteArray()));
		// Parts are compared after trim, so whitespace that the MIME wrapping adds around them
		// does not count.
		assertEquals("<Preamble><standardName>RosettaNet</standardName></Preamble>", text(in.getPreamble()).trim());
		assertEquals("<ServiceHeader><pip>3A4</pip></ServiceHeader>", text(in.getServiceHeader()).trim());
		assertEquals("<Pip3A4PurchaseOrderRequest/>", text(in.getServiceContent()).trim());
	}
}
