/*
 * Checks that a virtual file in fixed 80-byte records whose data ends in a 23-byte record throws
 * an IOException that names both lengths on the first read of a DATA exchange buffer. It also
 * checks that the short record is not padded from the record before it. The test joins the cluster
 * as node te1 before it builds the file, and tearDown leaves the cluster, so each run starts and
 * ends disconnected.
 */
package com.elronor.tradingengine.transport.oftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.oftp.commands.OftpConstants;
import com.elronor.tradingengine.transport.oftp.file.OftpVirtualFile;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/**
 * The speaker's virtual file of a message in fixed-length records, as SpeakerState reads
 * it into DATA exchange buffers (its restart information goes under the node's folder).
 */
public class OftpVirtualFileTest {

	@After
	public void tearDown() {
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void aShortLastFixedRecordIsRefusedNotFilledWithThePreviousRecord() throws Exception {
		InstallConf.conf();
		MembershipManager.getInstance().connect("te1", "TE");
		OftpProtocolSettings settings = new OftpProtocolSettings();
		settings.setProtocolReleaseLevel(OftpConstants.PROTOCOL_VERSION_2);
		settings.setDataExchangeBufferSize(4096);
		OftpMessage message = new OftpMessage();
		message.setProtocolVersion(OftpConstants.PROTOCOL_VERSION_2);
		message.setFileName("ORDERS");
		message.setSenderId("O0013000000ACME");
		message.setReceiverId("O0013000000GLOBEX");
		message.setDateField("20261215");
		message.setTimeField("1200000000");
		// Both record format and length pairs are fixed at 80 bytes, so the data fills one record
		// and leaves 23 bytes over.
		message.setLRecfmt('F');
		message.setLReclen(80);
		message.setVRecfmt('F');
		message.setVReclen(80);
		// one record of 80 bytes and a last one of 23
		message.setData(new VirtualData(("UNB+UNOC:3+ACME+GLOBEX+261215:1200+1'UNH+1+ORDERS:D:96A:UN'BGM+220+PO4711+9'DTM+"
				+ "LIN+1++4711:IN'UNZ+1+1'").getBytes(StandardCharsets.US_ASCII)));
		OftpVirtualFile file = OftpVirtualFile.newInstance(settings, message, true);
		file.open(0);
		try {
			// The 4096-byte exchange buffer can hold both records, so the first call already
			// reaches the short one and throws.
			file.getNextExchangeBuffer();
			fail("the short record went out filled to 80 bytes");
		} catch (IOException expected) {
			assertEquals("Invalid record length: 23, expected: 80", expected.getMessage());
		} finally {
			// close(false) sits in finally, so the file is closed whether or not the read throws.
			file.close(false);
		}
	}
}
