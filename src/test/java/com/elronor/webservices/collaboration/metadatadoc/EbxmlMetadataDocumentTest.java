/*
 * Checks EbxmlMsgMetadataDocument against EbxmlMsgMetadataDocParser. A document filled with
 * parties, service, action, ids, flags and one payload is written to bytes and then parsed into a
 * map of message metadata under keys such as SenderRoutingId. The same bytes can also be read back
 * into an EbxmlMsgMetadataDocument, which keeps the sequence number. A truncated document makes
 * the parser throw UnableToParseException.
 */
package com.elronor.webservices.collaboration.metadatadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import com.elronor.collaboration.genericdocument.LocationType;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlMsgMetadataDocParser;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlMsgMetadataDocument;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.PartyDetails;

/** An ebXML message metadata document is written as the integration side builds it and read by the metadata parser into message metadata. */
public class EbxmlMetadataDocumentTest {

	@Test
	public void documentRoundTripGivesTheMessageMetadata() throws Exception {
		EbxmlMsgMetadataDocument mmd = new EbxmlMsgMetadataDocument();
		// The first two arguments come back as SenderRoutingId and SenderRoutingIdType; the
		// receiver's come back as ReceiverRoutingId.
		mmd.setFromParty(new PartyDetails("123456789", "urn:duns", "Buyer"));
		mmd.setToParty(new PartyDetails("987654321", "urn:duns", "Seller"));
		mmd.setService("urn:services:order");
		mmd.setAction("NewOrder");
		mmd.setCpaId("cpa-1");
		mmd.setConversationId("conv-7");
		// These are Boolean objects, and the map gives them back as Boolean.
		mmd.setAckRequested(Boolean.TRUE);
		mmd.setSyncReply(Boolean.FALSE);
		// The payload gets a location, a location type and a MIME type; the location and MIME type
		// are checked on the parsed payload.
		Payload payload = new Payload("p1");
		payload.setLocation("file:///data/out/order1.xml");
		payload.setLocationType(LocationType.ANY_URI_TYPE);
		payload.setMimeContentType("application/xml");
		mmd.addPayload(payload);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mmd.writeTo(out, null);
		// The written text is kept so that it can serve as the failure message in later checks.
		String xml = out.toString("UTF-8");
		// The written document names its protocol in an attribute.
		assertTrue(xml, xml.contains("protocol=\"ebXML\""));

		Map<?, ?> m = new EbxmlMsgMetadataDocParser().parse(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(xml, "ebXML", m.get("BusinessProtocol"));
		// The test never sets a version, so 2.0 comes from the document or the parser.
		assertEquals("2.0", m.get("BusinessProtocolVersion"));
		assertEquals("123456789", m.get("SenderRoutingId"));
		assertEquals("urn:duns", m.get("SenderRoutingIdType"));
		assertEquals("987654321", m.get("ReceiverRoutingId"));
		assertEquals("urn:services:order", m.get("Service"));
		assertEquals("NewOrder", m.get("Action"));
		assertEquals("cpa-1", m.get("CPAId"));
		assertEquals("conv-7", m.get("ConversationId"));
		assertEquals(Boolean.TRUE, m.get("AckRequested"));
		assertEquals(Boolean.FALSE, m.get("SyncReply"));
		// The int 1 is boxed to an Integer, so the map value must be an Integer for equals to
		// hold.
		assertEquals(1, m.get("PayloadCount"));
		// Payloads is a collection of Payload objects; its first and only element is the payload
		// added above.
		Payload p = (Payload) ((java.util.Collection<?>) m.get("Payloads")).iterator().next();
		assertEquals("file:///data/out/order1.xml", p.getLocation());
		assertEquals("application/xml", p.getMimeContentType());
	}

	@Test
	public void sequenceNumberIsKeptWhenTheDocumentIsRead() throws Exception {
		EbxmlMsgMetadataDocument mmd = new EbxmlMsgMetadataDocument();
		mmd.setFromParty(new PartyDetails("123456789", "urn:duns", "Buyer"));
		mmd.setToParty(new PartyDetails("987654321", "urn:duns", "Seller"));
		mmd.setService("urn:services:order");
		mmd.setAction("NewOrder");
		// Only the document read back from bytes is checked here, not the parser's map.
		mmd.setSequenceNumber(3);
		mmd.setSequenceStatus("Continue");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mmd.writeTo(out, null);

		// The constructor that takes a stream parses the written bytes into a new document.
		EbxmlMsgMetadataDocument read = new EbxmlMsgMetadataDocument(new ByteArrayInputStream(out.toByteArray()));
		// On failure the written XML is shown, which tells whether the number was lost in writing
		// or in reading.
		assertEquals(out.toString("UTF-8"), 3, read.getSequenceNumber());
	}

	@Test
	public void brokenDocumentIsRefused() {
		try {
			// The root's start tag is never closed, so the input is not well-formed XML.
			new EbxmlMsgMetadataDocParser().parse(new ByteArrayInputStream("<MessageMetadataDocument".getBytes(StandardCharsets.UTF_8)));
			fail("not XML");
		} catch (UnableToParseException expected) {
		}
	}
}
