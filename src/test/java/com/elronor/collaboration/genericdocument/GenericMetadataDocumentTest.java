/*
 * Feeds GenericMetadataDocument small documents built by parse(). parse() wraps each test's body
 * in a generic-protocol root that already holds a From metadata item. The tests then read back
 * metadata values, payload locations and decoded payload bytes by name and id.
 */
package com.elronor.collaboration.genericdocument;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.elronor.util.VirtualDataInputStream;

/** A generic message metadata document is read into its metadata items and payloads. */
public class GenericMetadataDocumentTest {

	/**
	 * The body goes after the From item and before the closing root tag, so each test gives only
	 * the elements under the root; the string reaches the constructor as a stream of its UTF-8
	 * bytes.
	 */
	private static GenericMetadataDocument parse(String body) throws Exception {
		String xml = "<MessageMetadataDocument id=\"T1\" protocol=\"generic\" protocolVersion=\"1.0\">"
				+ "<Metadata name=\"From\" type=\"duns\">ACME</Metadata>" + body
				+ "</MessageMetadataDocument>";
		return new GenericMetadataDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void privateExtensionsAreSkipped() throws Exception {
		// Unknown Ext elements, each with a nested child, sit both between the metadata items and
		// first inside MessagePayloads; the To item and payload p1 that follow them must still be
		// read.
		GenericMetadataDocument mmd = parse("<Ext><Inner/></Ext><Metadata name=\"To\" type=\"duns\">PARTNER</Metadata>"
				+ "<MessagePayloads><Ext><Inner/></Ext>"
				+ "<Payload id=\"p1\"><Location type=\"filePath\">/data/order.txt</Location></Payload>"
				+ "</MessagePayloads>");
		assertEquals("PARTNER", mmd.getMetadataItem("To").getValue());
		assertEquals("/data/order.txt", mmd.getPayload("p1").getLocation());
	}

	@Test
	public void unknownPayloadChildIsSkipped() throws Exception {
		GenericMetadataDocument mmd = parse("<Metadata name=\"To\" type=\"duns\">PARTNER</Metadata><MessagePayloads>"
				+ "<Payload id=\"p1\"><Ext><Inner/></Ext><Location type=\"filePath\">/data/order.txt</Location></Payload>"
				+ "<Payload id=\"p2\"><Location type=\"filePath\">/data/invoice.txt</Location></Payload>"
				+ "</MessagePayloads>");
		// p2 is checked too: after the nested Ext inside p1 is skipped, the parser must still read
		// p1's Location and then the next Payload.
		assertEquals("/data/order.txt", mmd.getPayload("p1").getLocation());
		assertEquals("/data/invoice.txt", mmd.getPayload("p2").getLocation());
	}

	@Test
	public void base64PayloadInSeveralTextPartsIsDecodedWhole() throws Exception {
		GenericMetadataDocument mmd = parse("<Metadata name=\"To\" type=\"duns\">PARTNER</Metadata><MessagePayloads>"
				+ "<Payload id=\"p1\"><Location type=\"xs:base64Binary\" decodeBase64Content=\"true\">QU<![CDATA[JD]]></Location></Payload>"
				+ "</MessagePayloads>");
		// readAllBytes drains the payload's VirtualData through a stream; the bytes are then
		// compared as US-ASCII text.
		byte[] content = new VirtualDataInputStream(mmd.getPayload("p1").getPayload()).readAllBytes();
		assertEquals("ABC", new String(content, StandardCharsets.US_ASCII));
	}
}
