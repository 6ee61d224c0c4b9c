/*
 * Builds the session-start (SSID) and file-start (SFID) commands for releases 1.3 of RFC 2204, 1.4
 * and 2. Each command is written with a CommandExchangeBuffer of its release, and its byte length
 * and fixed positions are checked. The same buffer then parses those bytes, and the fields are
 * compared with what was set. The last test writes a release 2 SFID with its extra fields unset
 * and checks the defaults that are read back.
 */
package com.elronor.tradingengine.transport.oftp;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.elronor.tradingengine.transport.oftp.commands.OftpConstants;
import com.elronor.tradingengine.transport.oftp.commands.vx.SFID;
import com.elronor.tradingengine.transport.oftp.commands.vx.SSID;
import com.elronor.tradingengine.transport.oftp.exchangebuffers.CommandExchangeBuffer;

/**
 * The OFTP commands that open a session and a file (the listener and the speaker rest on them), written by the
 * speaker's exchange buffer and read back by the listener's, in the field widths of each
 * protocol release (the listener and speaker themselves need the database).
 */
public class OftpCommandRoundTripTest {

	/**
	 * The order matters: the length table of the SFID test is indexed in parallel with this array.
	 */
	private static final int[] RELEASES = {OftpConstants.PROTOCOL_VERSION_1_3_RFC2204,
			OftpConstants.PROTOCOL_VERSION_1_4, OftpConstants.PROTOCOL_VERSION_2};

	private static byte[] wire(CommandExchangeBuffer buffer, com.elronor.tradingengine.transport.oftp.commands.OftpCommand command)
			throws Exception {
		// The copy below takes the bytes from the buffer's position up to its limit, that is,
		// everything the command was written into.
		ByteBuffer stream = buffer.generateByteStream(command);
		byte[] bytes = new byte[stream.remaining()];
		stream.get(bytes);
		return bytes;
	}

	@Test
	public void startSessionKeepsItsFieldsInEveryRelease() throws Exception {
		for (int release : RELEASES) {
			SSID ssid = new SSID(release);
			ssid.setProtocolReleaseVersion(release);
			ssid.setSenderIdentificationCode("O0013000000ACME");
			ssid.setPassword("SECRET");
			ssid.setDataExchangeBufferSize(2048);
			ssid.setSendReceiveCapabilities('B');
			ssid.setCompression(false);
			ssid.setRestartCapable(true);
			ssid.setSpecialLogicIndicator(false);
			ssid.setCredit(7);
			ssid.setSecureAuthentication(false);
			CommandExchangeBuffer buffer = new CommandExchangeBuffer(release);
			byte[] bytes = wire(buffer, ssid);
			// The SSID is 61 bytes in each release, with a carriage return at index 60. The first
			// two bytes equal "X" plus the release, so each release constant prints as a single
			// digit.
			assertEquals(61, bytes.length);
			assertEquals("X" + release, new String(bytes, 0, 2, "US-ASCII"));
			assertEquals('\r', bytes[60]);

			SSID read = (SSID) buffer.parseCommand(ByteBuffer.wrap(bytes));
			assertEquals(release, read.getProtocolReleaseVersion());
			// Values read back may carry padding up to their field width, so they are trimmed
			// before comparison.
			assertEquals("O0013000000ACME", read.getSenderIdentificationCode().trim());
			assertEquals("SECRET", read.getPassword().trim());
			assertEquals(2048, read.getDataExchangeBufferSize());
			// The capability set as the char 'B' comes back as the String "B".
			assertEquals("B", read.getSendReceiveCapabilities());
			assertEquals(true, read.isRestartCapable());
			assertEquals(7, read.getCredit());
		}
	}

	@Test
	public void startFileKeepsItsFieldsInEveryRelease() throws Exception {
		// RFC 2204 and RFC 5024: 128 bytes before 2.0, 165 plus the description in 2.0
		int[] lengths = {128, 128, 167};
		for (int i = 0; i < RELEASES.length; i++) {
			int release = RELEASES[i];
			SFID sfid = new SFID(release);
			sfid.setVirtualFileDatasetName("INVOICE.EDI");
			sfid.setVirtualFileDateStamp("20261214");
			sfid.setVirtualFileTimeStamp("1530000000");
			sfid.setUserData("");
			sfid.setDestination("O0013000000GLOBEX");
			sfid.setOriginator("O0013000000ACME");
			sfid.setFileFormat('U');
			sfid.setTransmittedFileSize(12);
			sfid.setOriginalFileSize(12);
			sfid.setRestartPosition(5);
			sfid.setSecurityLevel(0);
			sfid.setCipherSuite(0);
			sfid.setFileCompressionAlgorithm(0);
			sfid.setFileEnvelopeFormat(0);
			sfid.setSignedEerpRequest(false);
			sfid.setVirtualFileDescription("ok");
			CommandExchangeBuffer buffer = new CommandExchangeBuffer(release);
			byte[] bytes = wire(buffer, sfid);
			assertEquals("release " + release, lengths[i], bytes.length);

			SFID read = (SFID) buffer.parseCommand(ByteBuffer.wrap(bytes));
			assertEquals("INVOICE.EDI", read.getVirtualFileDatasetName().trim());
			// Release 1.3 keeps only six digits of the date stamp, so 20261214 is read back as
			// 261214; the later releases keep all eight.
			assertEquals(release == OftpConstants.PROTOCOL_VERSION_1_3_RFC2204 ? "261214" : "20261214", read.getVirtualFileDateStamp());
			assertEquals("O0013000000GLOBEX", read.getDestination().trim());
			assertEquals("O0013000000ACME", read.getOriginator().trim());
			assertEquals("U", read.getFileFormat());
			assertEquals(12, read.getTransmittedFileSize());
			assertEquals(5, read.getRestartPosition());
			// Only release 2 carries the description; the earlier releases read it back as an
			// empty string.
			assertEquals(release == OftpConstants.PROTOCOL_VERSION_2 ? "ok" : "", read.getVirtualFileDescription());
		}
	}

	@Test
	public void startFileOfRelease2GoesOutWithTheDefaultsOfItsExtraFields() throws Exception {
		int release = OftpConstants.PROTOCOL_VERSION_2;
		SFID sfid = new SFID(release);
		sfid.setVirtualFileDatasetName("INVOICE.EDI");
		sfid.setVirtualFileDateStamp("20261214");
		sfid.setVirtualFileTimeStamp("1530000000");
		sfid.setDestination("O0013000000GLOBEX");
		sfid.setOriginator("O0013000000ACME");
		sfid.setFileFormat('U');
		sfid.setTransmittedFileSize(12);
		sfid.setRestartPosition(0);
		CommandExchangeBuffer buffer = new CommandExchangeBuffer(release);
		byte[] bytes = wire(buffer, sfid);
		// 165 is the release 2 length with an empty description, the base length that the previous
		// test adds "ok" to.
		assertEquals(165, bytes.length);

		SFID read = (SFID) buffer.parseCommand(ByteBuffer.wrap(bytes));
		// Unset fields come back as zero, false and an empty string.
		assertEquals(0, read.getOriginalFileSize());
		assertEquals(0, read.getSecurityLevel());
		assertEquals(false, read.isSignedEerpRequest());
		assertEquals("", read.getVirtualFileDescription());
	}
}
