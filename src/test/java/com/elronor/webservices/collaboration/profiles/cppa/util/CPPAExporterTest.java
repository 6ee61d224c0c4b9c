/*
 * Checks that exporting a CPA model keeps the transport security the model holds. The test loads
 * the install configuration and both schema sets. It then edits the bundled CPA text so that its
 * transport gains a TransportSender with TLS client security and each action binding gains an
 * OtherPartyActionBinding. Finally it parses that text into a Cpa model, exports it into memory
 * and looks for the encryption algorithm in the output.
 */
package com.elronor.webservices.collaboration.profiles.cppa.util;

import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPAParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** A CPA built from the stored model is exported with the transport security it holds. */
public class CPPAExporterTest {

	@Test
	public void exportKeepsTheEncryptionAlgorithmsOfTransportSecurity() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		String receiver = "<tp:TransportReceiver><tp:TransportProtocol tp:version=\"1.1\">HTTP</tp:TransportProtocol><tp:Endpoint tp:uri=\"http://127.0.0.1:4080/exchange\"/>";
		// The sender is put in front of the receiver string, and that string is written back after
		// it, so both stay. Each replace changes text only where its target matches exactly,
		// including the newline and indentation before the closing CanSend and CanReceive. If a
		// target does not match, that edit does nothing.
		String cpa = new String(Files.readAllBytes(Paths.get(getClass().getResource("/ebxml/cpa.xml").toURI())), StandardCharsets.UTF_8)
				.replace(receiver, "<tp:TransportSender><tp:TransportProtocol tp:version=\"1.1\">HTTP</tp:TransportProtocol>"
						+ "<tp:TransportClientSecurity><tp:TransportSecurityProtocol tp:version=\"1.2\">TLS</tp:TransportSecurityProtocol>"
						+ "<tp:EncryptionAlgorithm>TLS_RSA_WITH_AES_128_CBC_SHA</tp:EncryptionAlgorithm></tp:TransportClientSecurity>"
						+ "</tp:TransportSender>" + receiver)
				.replace("</tp:ThisPartyActionBinding>\n        </tp:CanSend>",
						"</tp:ThisPartyActionBinding><tp:OtherPartyActionBinding>bReceivesOrder</tp:OtherPartyActionBinding></tp:CanSend>")
				.replace("</tp:ThisPartyActionBinding>\n        </tp:CanReceive>",
						"</tp:ThisPartyActionBinding><tp:OtherPartyActionBinding>aSendsOrder</tp:OtherPartyActionBinding></tp:CanReceive>");
		Cpa model = new Cpa(new CPAParser(new ByteArrayInputStream(cpa.getBytes(StandardCharsets.UTF_8))).getCPA());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CPPAExporter.getInstance().exportCpa(model, out);
		String exported = out.toString("UTF-8");
		assertTrue(exported, exported.contains("TLS_RSA_WITH_AES_128_CBC_SHA"));
	}
}
