/*
 * Checks that ProcessSpecification, built from a parsed BPSS root element, finds a business
 * transaction by its nameID and reads its name along with its requesting and responding
 * activities.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/** A BPSS document element is read into its process specification model. */
public class ProcessSpecificationTest {

	@Test
	public void businessTransactionIsReadWithItsActivities() throws Exception {
		// A minimal specification: one business document and one transaction, whose requesting
		// activity carries a document envelope and whose responding activity has no content.
		String bpss = "<ProcessSpecification xmlns=\"http://www.ebxml.org/BusinessProcess\" name=\"Ordering\" uuid=\"urn:uuid:1\" version=\"1.0\">"
				+ "<BusinessDocument name=\"PO\" nameID=\"bd1\"/>"
				+ "<BusinessTransaction name=\"Order\" nameID=\"bt1\">"
				+ "<RequestingBusinessActivity name=\"Send\"><DocumentEnvelope businessDocument=\"PO\" nameID=\"env1\"/></RequestingBusinessActivity>"
				+ "<RespondingBusinessActivity name=\"Reply\"/>"
				+ "</BusinessTransaction></ProcessSpecification>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the parsed elements would carry no namespace URI, and a
		// lookup by namespace would miss them.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(bpss.getBytes(StandardCharsets.UTF_8))).getDocumentElement();

		// The lookup key is the nameID bt1, not the name Order.
		BusinessTransaction bt = new ProcessSpecification(root).getBusinessTransaction("bt1");
		assertNotNull(bt);
		assertEquals("Order", bt.getName());
		assertEquals("Send", bt.getRequestingBusinessActivity().getName());
		// The responding activity has no child elements, yet its name is still read.
		assertEquals("Reply", bt.getRespondingBusinessActivity().getName());
	}
}
