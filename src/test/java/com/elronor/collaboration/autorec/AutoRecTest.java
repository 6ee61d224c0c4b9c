/*
 * Checks the MIME types that AutoRec gives to XML held in memory. install() runs once for the
 * class: it prepares the install configuration, resets the PipManager singleton and builds one
 * shared AutoRec. Every test then passes its strings through type(), which wraps their UTF-8 bytes
 * as VirtualData.
 */
package com.elronor.collaboration.autorec;

import static org.junit.Assert.assertEquals;

import com.elronor.rosettanet.pip.PipManager;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The recognizers of the install's autorec.xml, in their order. */
public class AutoRecTest {

	/**
	 * Built once by install(); every call to type() uses this same instance.
	 */
	private static AutoRec autoRec;

	@BeforeClass
	public static void install() throws Exception {
		InstallConf.conf();
		// Runs after the configuration step and before AutoRec is built, so the recognizer is made
		// against this install's state.
		PipManager.resetInstance();
		autoRec = new AutoRec();
	}

	private static String type(String content) {
		return autoRec.determineMimeType(new VirtualData(content.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void recognizesMessageMetadataDocumentsByProtocol() {
		// The template takes a protocol and an optional extra attribute. ebXML at protocolVersion
		// 2.0 gives xml/mmd-ebxml, but the same protocol at 4.0 falls to plain xml/mmd, so
		// recognition depends on both attributes.
		String mmd = "<?xml version=\"1.0\"?>\n<MessageMetadataDocument id=\"m1\" protocol=\"%s\"%s><Metadata name=\"To\">b</Metadata></MessageMetadataDocument>";
		assertEquals("xml/mmd-ebxml", type(String.format(mmd, "ebXML", " protocolVersion=\"2.0\"")));
		assertEquals("xml/mmd-ws", type(String.format(mmd, "webservices", "")));
		assertEquals("xml/mmd-rnif", type(String.format(mmd, "RosettaNet", " protocolVersion=\"2.0\"")));
		assertEquals("xml/mmd", type(String.format(mmd, "ebXML", " protocolVersion=\"4.0\"")));
		assertEquals("xml/mmd-generic", type(String.format(mmd, "generic", "")));
	}

	@Test
	public void recognizesRosettaNetServiceContentBeforePlainXml() {
		// Both documents carry an XML declaration and differ only in their root name, so only the
		// first one is matched by a RosettaNet recognizer.
		assertEquals("xml/rnif-action", type("<?xml version=\"1.0\"?><Pip3A4PurchaseOrderRequest/>"));
		assertEquals("application/xml", type("<?xml version=\"1.0\"?><PurchaseOrder/>"));
	}
}
