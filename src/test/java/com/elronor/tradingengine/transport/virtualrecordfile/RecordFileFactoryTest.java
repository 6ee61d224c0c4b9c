package com.elronor.tradingengine.transport.virtualrecordfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordAttributes;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordFormat;
import com.elronor.util.VirtualData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * A local text file is presented as EBCDIC fixed records, as a PeSIT transfer with EBCDIC
 * data encoding names them, through the installed single-byte table, and such records are
 * written back as local text lines.
 */
public class RecordFileFactoryTest {

	@Test
	public void localTextIsReadAndWrittenAsEbcdicFixedRecords() throws Exception {
		InstallConf.conf();
		RecordAttributes virtual = new RecordAttributes(RecordFormat.FIXED_TEXT, 8, 0, "EBCDIC");
		RecordAttributes local = new RecordAttributes(RecordFormat.VARIABLE_TEXT, 80);
		byte[] record = {(byte) 0xC8, (byte) 0xC9, 0x40, (byte) 0xF1, (byte) 0xF2, 0x40, 0x40, 0x40}; // "HI 12" in EBCDIC, padded

		RecordFileAccess reader = RecordFileFactory.getReaderInstance(
				new VirtualData("HI 12\n".getBytes(StandardCharsets.US_ASCII)), virtual, local);
		reader.start(0, 0, 0);
		byte[] read = new byte[8];
		assertEquals(8, reader.read(read, 0, 8));
		assertArrayEquals(record, read);

		VirtualData written = new VirtualData();
		RecordFileAccess writer = RecordFileFactory.getWriterInstance(written, virtual, local);
		writer.start(0, 0, 0);
		writer.write(record, 0, 8);
		writer.end(true);
		byte[] text = new byte[(int) written.length()];
		written.setReadPosMarker(0);
		written.read(text);
		assertEquals("HI 12\n", new String(text, StandardCharsets.US_ASCII));
	}

	@Test
	public void seekCountsOnlyThePayloadOfFixedTextRecords() throws Exception {
		RecordAttributes local = new RecordAttributes(RecordFormat.FIXED_TEXT, 4);
		RecordFileAccess reader = RecordFileFactory.getReaderInstance(
				new VirtualData("ABCD\nEFGH\n".getBytes(StandardCharsets.US_ASCII)), local, local);
		reader.start(0, 0, 0);
		assertEquals(2, reader.seekEof());
		// As read() counts them: the line separators are not record bytes.
		assertEquals(8, reader.getByteCount());
	}

	@Test
	public void recordInAStatefulCharsetEndsInItsInitialState() throws Exception {
		RecordFileAccess reader = iso2022JpReader();
		byte[] read = new byte[80];
		int count = reader.read(read, 0, 80);
		assertEquals("\u65e5\u672c", new String(read, 0, count, "ISO-2022-JP"));
		// The closing escape back to ASCII ends the record.
		assertArrayEquals(new byte[] {0x1B, '(', 'B'}, Arrays.copyOfRange(read, count - 3, count));
	}

	@Test
	public void seekCountsTranscodedBytesOfVariableRecords() throws Exception {
		RecordFileAccess reader = iso2022JpReader();
		assertEquals(1, reader.seekEof());
		// ESC $ B, two 2-byte characters, ESC ( B: the 6 UTF-8 bytes become 10.
		assertEquals(10, reader.getByteCount());
	}

	/** "\u65e5\u672c" as a UTF-8 local line, read as ISO-2022-JP variable records. */
	private static RecordFileAccess iso2022JpReader() throws Exception {
		InstallConf.conf();
		RecordAttributes virtual = new RecordAttributes(RecordFormat.VARIABLE_TEXT, 80, 0, "ISO-2022-JP");
		RecordAttributes local = new RecordAttributes(RecordFormat.VARIABLE_TEXT, 80, 0, "UTF-8");
		RecordFileAccess reader = RecordFileFactory.getReaderInstance(
				new VirtualData("\u65e5\u672c\n".getBytes(StandardCharsets.UTF_8)), virtual, local);
		reader.start(0, 0, 0);
		return reader;
	}
}
