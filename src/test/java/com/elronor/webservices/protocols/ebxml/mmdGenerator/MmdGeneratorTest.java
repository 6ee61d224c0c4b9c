/*
 * Runs the MMD generator's Driver through MainRunner against a CPA from the test resources, then
 * parses each message metadata document it wrote. One test lets the generator choose its outputs:
 * an MMD for each action the given party sends, then a Ping and a StatusRequest. The other names a
 * single service, action and payload file, and also checks that an action the CPA does not offer
 * is refused.
 */
package com.elronor.webservices.protocols.ebxml.mmdGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.test.GeneratedConf;
import com.elronor.test.MainRunner;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlMsgMetadataDocParser;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlPayload;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MMD generator fills the templates of conf/ebXML/templates from a CPA. */
public class MmdGeneratorTest {

	/**
	 * Each test gets a fresh output folder, so the list of files written reflects only that run.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String cpa() throws Exception {
		// The CPA is passed as a -f path, so the classpath resource has to be turned into a file
		// path; this only works while the resource is a plain file and not inside a jar.
		return Paths.get(getClass().getResource("/ebxml/cpa.xml").toURI()).toString();
	}

	@Test
	public void writesAnMmdPerActionThePartySendsThenPingAndStatusRequest() throws Exception {
		File out = tmp.newFolder("out");
		MainRunner r = MainRunner.run(GeneratedConf.bin(), Driver.class.getName(), "-f", cpa(), "-o", out.getPath(),
				"-fr", "111111111", "-ar", "true");
		// The generator's output is the failure message, so a non-zero exit shows why it failed.
		assertEquals(r.output, 0, r.exitCode);
		String[] files = out.list();
		// File.list gives no order, so the names are sorted before they are compared.
		Arrays.sort(files);
		// For party 111111111 this CPA yields one action, so mmd1 is PurchaseOrder, mmd2 is the
		// Ping and mmd3 is the StatusRequest, as checked below.
		assertEquals(r.output, Arrays.asList("mmd1.xml", "mmd2.xml", "mmd3.xml"), Arrays.asList(files));

		Map order = parse(new File(out, "mmd1.xml"));
		assertEquals("ebXML", order.get("BusinessProtocol"));
		assertEquals("uri:cpa-ab", order.get("CPAId"));
		assertEquals("111111111", order.get("SenderRoutingId"));
		assertEquals("urn:duns", order.get("SenderRoutingIdType"));
		assertEquals("222222222", order.get("ReceiverRoutingId"));
		assertEquals("Buyer", order.get("FromRole"));
		assertEquals("Seller", order.get("ToRole"));
		assertEquals("OrderService", order.get("Service"));
		assertEquals("PurchaseOrder", order.get("Action"));
		// -ar true becomes AckRequested TRUE; duplicate elimination was not requested and reads
		// back FALSE.
		assertEquals(Boolean.TRUE, order.get("AckRequested"));
		assertEquals(Boolean.FALSE, order.get("DuplicateElimination"));
		// The int 1 is boxed to an Integer, so this assertion also requires the parser to return
		// the count as an Integer.
		assertEquals(1, order.get("PayloadCount"));
		EbxmlPayload payload = (EbxmlPayload) ((java.util.Collection) order.get("Payloads")).iterator().next();
		// No -p was given, so the payload location comes from the generator and must name an
		// existing file.
		assertTrue(payload.getLocation(), new File(payload.getLocation()).isFile());

		assertEquals("ebXML.Ping", parse(new File(out, "mmd2.xml")).get("ebXML.SignalType"));
		assertEquals("ebXML.StatusRequest", parse(new File(out, "mmd3.xml")).get("ebXML.SignalType"));
	}

	@Test
	public void writesOneMmdForAServiceAndActionWithTheGivenPayload() throws Exception {
		File out = tmp.newFolder("one");
		File edi = tmp.newFile("order.edi");
		MainRunner r = MainRunner.run(GeneratedConf.bin(), Driver.class.getName(), "-f", cpa(), "-o", out.getPath(),
				"-s", "OrderService", "-a", "PurchaseOrder", "-p", edi.getPath(), "-fr", "111111111");
		// The list is not sorted here because only one file is expected.
		assertEquals(r.output, Arrays.asList("mmd1.xml"), Arrays.asList(out.list()));
		EbxmlPayload payload = (EbxmlPayload) ((java.util.Collection) parse(new File(out, "mmd1.xml")).get("Payloads")).iterator().next();
		// The location is the exact path passed with -p, so the payload is referenced where it is
		// rather than copied.
		assertEquals(edi.getPath(), payload.getLocation());
		assertEquals("application/EDI-X12", payload.getMimeContentType());

		// The second run goes to the same folder; only its printed message is checked, not its
		// exit code.
		r = MainRunner.run(GeneratedConf.bin(), Driver.class.getName(), "-f", cpa(), "-o", out.getPath(),
				"-s", "OrderService", "-a", "Invoice", "-fr", "111111111");
		assertTrue(r.output, r.output.contains("The Service and Action entered are invalid."));
	}

	private static Map parse(File mmd) throws Exception {
		return new EbxmlMsgMetadataDocParser().parse(new FileInputStream(mmd));
	}
}
