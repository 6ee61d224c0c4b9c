package com.elronor.webservices.protocols.as4;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.GeneratedConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.as4.AS4;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PK-20 on Derby: a consumed message from a community to a partner whose AS4 delivery is its
 * default is packaged by the AS4 sender, with the install's axis2_as4.xml, into a SOAP 1.2
 * envelope whose eb:Messaging header is valid against the ebMS 3 header schema of the install.
 */
public class AS4ProtocolSenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aUserMessageHeaderIsValidAgainstTheEbms3Schema() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "as4", "urn:test:party")) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				setup.community.setEnabled(true);
				setup.partner.setEnabled(true);
				AS4 as4 = new AS4();
				setup.partner.addBusinessProtocol(as4);
				AS4HttpExchangePoint exchange = new AS4HttpExchangePoint();
				exchange.setUrl("http://localhost/as4");
				exchange.setEnabled(true);
				as4.setExchangePoint(exchange);
				as4.setEnabled(true);
				store.persist(as4);
				store.persist(exchange);
				Message message = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\"/>", as4,
						RoutingId.getRoutingId("as4community"), RoutingId.getRoutingId("as4partner"));
				message.setType(1);
				message.setMetadata("SenderRoutingId", "as4community");
				message.setMetadata("ReceiverRoutingId", "as4partner");
				message.setMetadata("FromRole", "urn:test:buyer");
				message.setMetadata("ToRole", "urn:test:seller");
				message.setMetadata("Service", "urn:test:orders");
				message.setMetadata("Action", "order");

				new AS4ProtocolSender().send(message);
				assertEquals(message.getRejectedReason(), PackagedMessageState.TYPE, message.getCurrentStateType());
				String soap = new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				Matcher messaging = Pattern.compile("<eb:Messaging .*</eb:Messaging>", Pattern.DOTALL).matcher(soap);
				assertEquals(soap, true, messaging.find());
				File schemas = new File(GeneratedConf.conf(), "ebXML/schemas");
				String[] names = {"xml.xsd", "xmldsig-core-schema.xsd", "xlink.xsd", "soap-1_1.xsd", "soap-1_2.xsd", "ebms-header-3_0-200704.xsd"};
				Source[] header = new Source[names.length];
				for (int i = 0; i < names.length; i++) header[i] = new StreamSource(new File(schemas, names[i]));
				// the header as it stands in the envelope, with the SOAP namespace of its mustUnderstand
				String element = messaging.group().replaceFirst("<eb:Messaging ",
						"<eb:Messaging xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" ");
				SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(header).newValidator()
						.validate(new StreamSource(new StringReader(element)));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}
}
