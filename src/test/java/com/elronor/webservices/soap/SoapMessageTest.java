/*
 * These tests build SOAP messages through the SAAJ factories named in system properties, write
 * them out and read them back the way the HTTP receiver does. The written bytes are split at the
 * first blank line into MIME headers and a body stream, and SOAPMessageFactoryImpl then picks the
 * SOAP version from the Content-Type header. The @BeforeClass setup must run before any
 * MessageFactory.newInstance call, because that lookup reads the system property. Further tests
 * cover faults with detail entries, SOAP 1.2 output, rejection of a non-SOAP content type, and how
 * basic auth credentials are split from an endpoint's user info.
 */
package com.elronor.webservices.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.junit.BeforeClass;

import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.http.HttpClientSettings;
import com.elronor.util.VirtualData;
import org.junit.Test;

import com.elronor.webservices.soap.versions.ver1_1.SOAP1_1MessageBuilder;
import com.elronor.webservices.soap.versions.ver1_1.SOAPMessageFactory1_1Impl;
import com.elronor.webservices.soap.versions.ver1_2.SOAP1_2MessageBuilder;
import com.elronor.webservices.soap.versions.ver1_2.SOAPMessageFactory1_2Impl;

/** SOAP messages are built, written and read back through the SAAJ factories that the web-services starter installs. */
public class SoapMessageTest {

	@BeforeClass
	public static void factories() throws Exception {
		InstallConf.conf();
		// As WSCollaborationManagerStarter does at node start.
		System.setProperty("javax.xml.soap.MessageFactory", SOAPMessageFactory1_1Impl.class.getName());
		// Both properties stay set for the rest of the JVM, so every test here gets the SOAP 1.1
		// implementations from the standard newInstance lookups.
		System.setProperty("javax.xml.soap.SOAPFactory", com.elronor.webservices.soap.versions.ver1_1.SOAPFactory1_1Impl.class.getName());
	}

	private static byte[] written(SOAPMessage m) throws Exception {
		// saveChanges runs before writeTo so the content type and MIME headers reflect the parts
		// added, such as an attachment that turns the message multipart.
		m.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// reread and the version test expect these bytes to begin with the MIME header lines,
		// ended by a blank line, followed by the body.
		m.writeTo(out);
		return out.toByteArray();
	}

	/** As the HTTP receiver hands it on: the MIME headers apart, the body as a stream, the version chosen by the factory. */
	private static SOAPMessage reread(SOAPMessage m) throws Exception {
		// ISO-8859-1 maps each byte to one char and back, so string offsets equal byte offsets and
		// the body bytes, UTF-8 text or attachment data alike, survive the later getBytes
		// unchanged.
		String wire = new String(written(m), StandardCharsets.ISO_8859_1);
		// If no blank line is found, end is -1 and the substring call throws
		// StringIndexOutOfBoundsException.
		int end = wire.indexOf("\r\n\r\n");
		MimeHeaders headers = new MimeHeaders();
		for (String line : wire.substring(0, end).split("\r\n")) {
			// Each line is split at its first colon, so any later colons stay in the value.
			int colon = line.indexOf(':');
			headers.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		// end + 4 skips the CRLFCRLF separator.
		return new SOAPMessageFactoryImpl().createMessage(headers, new ByteArrayInputStream(wire.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void messageWithHeaderBodyAndAttachmentRoundTrip() throws Exception {
		// This is the SOAP 1.1 implementation chosen in the setup.
		SOAPMessage m = MessageFactory.newInstance().createMessage();
		SOAPEnvelope env = m.getSOAPPart().getEnvelope();
		Name msgHeader = env.createName("MessageHeader", "eb", "urn:test:msg");
		SOAPHeaderElement he = env.getHeader().addHeaderElement(msgHeader);
		he.setMustUnderstand(true);
		he.addChildElement("ConversationId", "eb").addTextNode("conv-1");
		SOAPBodyElement order = env.getBody().addBodyElement(env.createName("Order", "o", "urn:test:order"));
		// The ampersand must be escaped on write and unescaped on read, since the check at 94
		// compares against the raw text.
		order.addChildElement("Id", "o").addTextNode("PO-42 & more");
		// As the WS and ebXML senders attach a payload: its content with its MIME type.
		AttachmentPart ap = ((SOAPMessageImpl) m).createAttachmentPart(new VirtualData("ISA*00~".getBytes(StandardCharsets.US_ASCII)), "application/EDI-X12");
		// The Content-Id is the key that getAttachmentPart uses to find the part after the round
		// trip.
		ap.setContentId("payload-1@test");
		m.addAttachmentPart(ap);

		SOAPMessage back = reread(m);
		// An attachment makes the message multipart/related; the content type is passed as the
		// assertion message so a failure shows it.
		assertTrue(((SOAPMessageImpl) back).getContentType(), ((SOAPMessageImpl) back).getContentType().startsWith("multipart/related"));
		SOAPEnvelope benv = back.getSOAPPart().getEnvelope();
		Iterator<?> hs = benv.getHeader().examineAllHeaderElements();
		// MessageHeader is the only header element added, so it must come first.
		SOAPHeaderElement bhe = (SOAPHeaderElement) hs.next();
		assertEquals("MessageHeader", bhe.getElementName().getLocalName());
		assertEquals("urn:test:msg", bhe.getElementName().getURI());
		assertTrue(bhe.getMustUnderstand());
		SOAPBody body = benv.getBody();
		SOAPBodyElement bOrder = (SOAPBodyElement) body.getChildElements(benv.createName("Order", "o", "urn:test:order")).next();
		// trim drops any whitespace around the text before the comparison.
		assertEquals("PO-42 & more", bOrder.getTextContent().trim());
		// Only the one added attachment counts; the SOAP part is not included.
		assertEquals(1, back.countAttachments());
		AttachmentPart bap = ((SOAPMessageImpl) back).getAttachmentPart("payload-1@test");
		assertNotNull(bap);
		assertEquals("application/EDI-X12", bap.getContentType());
		assertEquals("ISA*00~", new String(bap.getDataHandler().getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
	}

	/** Over HTTP the envelope is the body as it is, also with a line longer than e-mail allows (as a signed header's). */
	@Test
	public void longEnvelopeIsReadBackAsWritten() throws Exception {
		SOAPMessage m = MessageFactory.newInstance().createMessage();
		SOAPEnvelope env = m.getSOAPPart().getEnvelope();
		// Five characters repeated 300 times give a single 1500-character line, more than the 998
		// characters allowed on an e-mail line.
		String value = "A1b2=".repeat(300);
		env.getBody().addBodyElement(env.createName("SignatureValue", "ds", "urn:test:dsig")).addTextNode(value);
		SOAPBody body = reread(m).getSOAPPart().getEnvelope().getBody();
		assertEquals(value, body.getFirstChild().getTextContent());
	}

	@Test
	public void faultIsBuiltAndReadBack() throws Exception {
		// A null detail Name builds a fault without a detail element.
		SOAPMessage fault = SOAP1_1MessageBuilder.createFault(SOAPFaultCodeType.CLIENT, "Bad CPA", (Name) null);
		SOAPMessage back = reread(fault);
		SOAPBody body = back.getSOAPPart().getEnvelope().getBody();
		assertTrue(body.hasFault());
		SOAPFault f = body.getFault();
		// endsWith accepts the code whatever namespace prefix it carries.
		assertTrue(f.getFaultCode(), f.getFaultCode().endsWith("Client"));
		assertEquals("Bad CPA", f.getFaultString());
	}

	/** A fault of either version built with two detail elements holds both as entries of its one Detail. */
	@Test
	public void faultWithTwoDetailElementsHoldsBoth() throws Exception {
		// The detail elements belong to a separate DOM document, not the message's own, so the
		// builders have to bring them into the envelope.
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		java.util.ArrayList<org.w3c.dom.Element> details = new java.util.ArrayList<org.w3c.dom.Element>();
		for (String text : new String[] { "line 1", "line 2" }) {
			org.w3c.dom.Element e = doc.createElementNS("urn:err", "e:Error");
			e.appendChild(doc.createTextNode(text));
			details.add(e);
		}
		// Both versions get the same list, and the checks below expect the entries in list order.
		for (SOAPMessage fault : new SOAPMessage[] { SOAP1_1MessageBuilder.createFault(SOAPFaultCodeType.CLIENT, "Bad CPA", details),
				SOAP1_2MessageBuilder.createFault(SOAPFaultCodeType.CLIENT, "Bad CPA", details) }) {
			Iterator<?> entries = fault.getSOAPPart().getEnvelope().getBody().getFault().getDetail().getDetailEntries();
			assertEquals("line 1", ((javax.xml.soap.DetailEntry) entries.next()).getValue());
			assertEquals("line 2", ((javax.xml.soap.DetailEntry) entries.next()).getValue());
		}
	}

	@Test
	public void versionFollowsTheContentType() throws Exception {
		// The 1.2 factory is built directly rather than through the system property, which names
		// 1.1.
		SOAPMessage m12 = new SOAPMessageFactory1_2Impl().createMessage();
		m12.getSOAPPart().getEnvelope().getBody().addBodyElement(m12.getSOAPPart().getEnvelope().createName("Ping", "p", "urn:p"));
		StreamingMimeMessage mime = new StreamingMimeMessage(new ByteArrayInputStream(written(m12)));
		// application/soap+xml is the SOAP 1.2 media type; a 1.1 message would be text/xml.
		assertTrue(mime.getContentType(), mime.getContentType().startsWith("application/soap+xml"));
		String xml = new String(mime.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// This is the SOAP 1.2 envelope namespace.
		assertTrue(xml, xml.contains("http://www.w3.org/2003/05/soap-envelope") && xml.contains("<p:Ping"));

		MimeHeaders h = new MimeHeaders();
		h.addHeader("Content-Type", "application/json");
		// fail is reached only if createMessage accepts the JSON content type; any exception other
		// than SOAPException propagates and also fails the test.
		try {
			new SOAPMessageFactoryImpl().createMessage(h, new ByteArrayInputStream("{}".getBytes(StandardCharsets.US_ASCII)));
			fail("not SOAP");
		} catch (SOAPException expected) {
		}
	}

	/** The user info of an endpoint URL gives the basic auth user and password apart. */
	@Test
	public void endpointUserInfoGivesBasicAuthUserAndPassword() throws Exception {
		HttpClientSettings settings = new HttpClientSettings();
		// The user info is split at its first colon, so "bob:p:w" gives the user "bob" and the
		// password "p:w".
		new SOAPConnectionImpl().initAuthenticationInfo(settings, "bob:p:w");
		assertEquals("bob", settings.getBasicAuthUser());
		assertEquals("p:w", settings.getBasicAuthPassword());
	}
}
