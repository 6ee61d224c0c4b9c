/*
 * Writes a small pain.002.001.02 status report with indented, line-broken XML to a temporary file
 * and parses it with the parser that EbicsPSRParserFactory picks for that path. It checks the
 * single entry that results: the host id comes from the group header's initiating party name, and
 * the order id comes from the original message id.
 */
package com.elronor.businessprotocols.ebics;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A payment status report (pain.002.001.02) as a bank formats it is read entry by entry. */
public class EbicsPSRv2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anIndentedReportKeepsItsInitiatingParty() throws Exception {
		// TemporaryFolder deletes the report after the test, so no file outlives the run.
		File psr = tmp.newFile("psr.xml");
		Files.write(psr.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Document>\n  <pain.002.001.02>\n    <GrpHdr>\n"
				+ "      <MsgId>HAC-1</MsgId>\n      <CreDtTm>2026-01-02T10:00:00</CreDtTm>\n      <InitgPty>\n"
				+ "        <Nm>BANKHOST</Nm>\n      </InitgPty>\n    </GrpHdr>\n    <OrgnlGrpInfAndSts>\n"
				+ "      <OrgnlMsgId>A001</OrgnlMsgId>\n      <OrgnlMsgNmId>pain.001</OrgnlMsgNmId>\n"
				+ "      <GrpSts>ACCP</GrpSts>\n    </OrgnlGrpInfAndSts>\n  </pain.002.001.02>\n</Document>\n")
				.getBytes(StandardCharsets.UTF_8));

		List<EbicsPSREntry> entries = EbicsPSRParserFactory.newParserInstance(psr.getPath()).parse();
		assertEquals(1, entries.size());
		assertEquals("BANKHOST", entries.get(0).getHostId());
		assertEquals("A001", entries.get(0).getOrderId());
	}
}
