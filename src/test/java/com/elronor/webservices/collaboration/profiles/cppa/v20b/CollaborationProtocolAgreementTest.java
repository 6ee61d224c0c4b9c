package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.test.InstallConf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** A CPA read by CPAParser is written back as it was read. */
public class CollaborationProtocolAgreementTest {

	@Test
	public void aParsedCpaIsWrittenBackWithoutItsAbsentOptionalParts() throws Exception {
		InstallConf.conf();
		CollaborationProtocolAgreement cpa;
		try (InputStream in = getClass().getResourceAsStream("/ebxml/cpa.xml")) {
			cpa = new CPAParser(in).getCPA();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cpa.writeTo(out);
		String written = out.toString("UTF-8");
		// the CanSend has no OtherPartyActionBinding and the Constituent no minOccurs or maxOccurs
		assertTrue(written, written.contains("aSendsOrder") && written.contains("idref=\"part\""));
		assertFalse(written, written.contains("OtherPartyActionBinding"));
		assertFalse(written, written.contains("Occurs"));
	}
}
