/*
 * Builds an RNIF 2.0 message, signs it with SHA-256 and, when asked, encrypts it with triple DES
 * from the service header on, using the certificate and PSE that SignedSendSetup provides. It then
 * unpacks the bytes with the same PSE. An untouched message must come back whole with no
 * disposition. A signed-only message whose content was changed in transit must carry a signature
 * verification exception as its disposition.
 */
package com.elronor.rosettanet.packaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.smimemsg.exception.SmimeMessageSignatureVerificationException;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An RNIF 2.0 message (preamble, delivery header, service header, service content and an
 * attachment) signed and encrypted from its service header on, read back with the PSE's key; a
 * service content changed on the way fails its signature.
 */
public class RosettaNet2MessageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static VirtualData xml(String s) {
		return new VirtualData(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Unlike the RNIF 1.1 test's helper, this one trims the part itself.
	 */
	private static String text(DocumentContent c) throws Exception {
		return new String(new VirtualDataInputStream(c.getVirtualData()).readAllBytes(), StandardCharsets.UTF_8).trim();
	}

	/**
	 * A negative encryptionType skips encryption, so the message is only signed. Response type -1
	 * is set before signing and must be read back unchanged.
	 */
	private static byte[] written(SignedSendSetup setup, int encryptionType) throws Exception {
		RosettaNet2Message out = new RosettaNet2Message();
		out.setPreamble(xml("<Preamble/>"));
		out.setDeliveryHeader(xml("<DeliveryHeader/>"));
		out.setServiceHeader(xml("<ServiceHeader/>"));
		out.setServiceContent(xml("<Pip3A4PurchaseOrderRequest/>"));
		DocumentContent attachment = DocumentContent.getInstance("text/plain");
		attachment.setContent("drawing".getBytes(StandardCharsets.UTF_8));
		out.addAttachment(attachment);
		out.setResponseType(-1);
		out.signMessage(setup.pse.getId(), setup.cert.getCertificateId(), AlgorithmIdentifier.sha256);
		if (encryptionType >= 0) {
			out.setEncryptionType(encryptionType);
			// Triple DES with a 192-bit key, for the setup's certificate.
			out.encryptMessage(AlgorithmIdentifier.des_EDE3_CBC, 192, setup.cert.getCertificateId(), setup.pse.getId());
		}
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		out.writeTo(wire);
		return wire.toByteArray();
	}

	/**
	 * The message source must be set before unpackage, which decrypts and verifies with the PSE's
	 * key.
	 */
	private static RosettaNet2Message read(SignedSendSetup setup, byte[] wire) throws Exception {
		RosettaNet2Message in = new RosettaNet2Message();
		in.setMessageSource(new ByteArrayInputStream(wire));
		in.unpackage(setup.pse.getId());
		return in;
	}

	@Test
	public void signedAndEncryptedPartsAreReadBackAndAChangedContentIsRefused() throws Exception {
		// The setup is closed by try-with-resources once the test ends.
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "rn", null)) {
			byte[] wire = written(setup, 1);
			String text = new String(wire, StandardCharsets.ISO_8859_1);
			// the preamble and delivery header stay in clear, the service header is encrypted
			assertTrue(text, text.contains("<DeliveryHeader/>"));
			assertFalse(text, text.contains("<ServiceHeader/>"));
			RosettaNet2Message in = read(setup, wire);
			// A message read back unchanged has no disposition.
			assertNull(String.valueOf(in.getDisposition()), in.getDisposition());
			assertTrue(in.shouldSign() && in.shouldEncrypt());
			assertEquals("<Preamble/>", text(in.getPreamble()));
			assertEquals("<DeliveryHeader/>", text(in.getDeliveryHeader()));
			assertEquals("<ServiceHeader/>", text(in.getServiceHeader()));
			assertEquals("<Pip3A4PurchaseOrderRequest/>", text(in.getServiceContent()));
			assertEquals("drawing", text(in.getAttachments()[0]));
			assertEquals(-1, in.getResponseType());

			// The signed-only message leaves the content in clear, so the replace hits it.
			// "Request" and "RequesX" are both seven characters long, so every other byte keeps
			// its place.
			String changed = new String(written(setup, -1), StandardCharsets.ISO_8859_1).replace("PurchaseOrderRequest", "PurchaseOrderRequesX");
			RosettaNet2Message forged = read(setup, changed.getBytes(StandardCharsets.ISO_8859_1));
			// The broken signature is recorded as the disposition instead of being thrown from
			// unpackage.
			assertTrue(String.valueOf(forged.getDisposition()), forged.getDisposition() instanceof SmimeMessageSignatureVerificationException);
		}
	}
}
