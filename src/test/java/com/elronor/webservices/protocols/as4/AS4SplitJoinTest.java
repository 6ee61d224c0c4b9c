package com.elronor.webservices.protocols.as4;

import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.Message;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.context.MessageContext;
import org.junit.After;
import org.junit.Test;

/**
 * PK-20 split: the sender of a signed SwA message that its protocol splits records, in the
 * current Axis message context, the non-repudiation data of the whole message, a digest of each
 * attachment by the SwA profile's attachment content transform (its raw octets) and of the
 * eb:Messaging header.
 */
public class AS4SplitJoinTest {

	private static final String EB = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";

	@After
	public void noCurrentContext() {
		MessageContext.setCurrentMessageContext(null);
	}

	@Test
	public void aSplitMessageRecordsTheDigestOfItsAttachmentOctets() throws Exception {
		byte[] payload = "<po:Order xmlns:po=\"urn:po\">\r\n</po:Order>".getBytes(StandardCharsets.UTF_8);
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		MessageContext context = new MessageContext();
		SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
		SOAPEnvelope envelope = factory.getDefaultEnvelope();
		SOAPHeaderBlock messaging = envelope.getHeader().addHeaderBlock("Messaging", factory.createOMNamespace(EB, "eb"));
		messaging.addAttribute("Id", "ebMessaging", factory.createOMNamespace(AS4Util.createWSUName("Id").getNamespaceURI(), "wsu"));
		context.setEnvelope(envelope);
		context.addAttachment("part1@test", new DataHandler(new ByteArrayDataSource(payload, "text/xml")));
		context.setProperty("enableSwA", "true");
		MessageContext.setCurrentMessageContext(context);

		Message message = new Message(null);
		message.setDirection("Outbound");
		message.setMetadata("SplitMessage", "true");
		message.setMetadata("UserMessage", "<eb:UserMessage xmlns:eb=\"" + EB + "\"><eb:PartyInfo><eb:From/><eb:To/></eb:PartyInfo>"
				+ "<eb:PayloadInfo><eb:PartInfo href=\"cid:part1@test\"/></eb:PayloadInfo></eb:UserMessage>");
		new NonRepudiationManager(context, message).setNonRepudiationMetadata();

		String nrr = message.getMetadata("NonRepudiationInformation");
		String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(payload));
		assertTrue(nrr, nrr.contains("URI=\"cid:part1@test\"") && nrr.contains(digest) && nrr.contains("URI=\"#ebMessaging\""));
	}
}
