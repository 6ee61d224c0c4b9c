package com.elronor.collaboration.genericdocument;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** A generic message metadata document is read into its metadata items and payloads. */
public class GenericMetadataDocumentTest {

	private static GenericMetadataDocument parse(String body) throws Exception {
		String xml = "<MessageMetadataDocument id=\"T1\" protocol=\"generic\" protocolVersion=\"1.0\">"
				+ "<Metadata name=\"From\" type=\"duns\">ACME</Metadata>" + body
				+ "</MessageMetadataDocument>";
		return new GenericMetadataDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void privateExtensionsAreSkipped() throws Exception {
		GenericMetadataDocument mmd = parse("<Ext><Inner/></Ext><Metadata name=\"To\" type=\"duns\">PARTNER</Metadata>"
				+ "<MessagePayloads><Ext><Inner/></Ext>"
				+ "<Payload id=\"p1\"><Location type=\"filePath\">/data/order.txt</Location></Payload>"
				+ "</MessagePayloads>");
		assertEquals("PARTNER", mmd.getMetadataItem("To").getValue());
		assertEquals("/data/order.txt", mmd.getPayload("p1").getLocation());
	}
}
