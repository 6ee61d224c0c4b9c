/*
 * Checks the splitters that SplitterConfiguration hands out by MIME type for X12, EDIFACT and
 * STX/END transmissions. Each test feeds in-memory bytes and collects every child and abort
 * through a Pieces factory. Lookups are tested with mixed-case MIME types. The configuration
 * singleton is reset before the class, after it and around the configuration-file test, so that a
 * custom file never leaks into the other tests.
 */
package com.elronor.splitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.api.splitter.SplitAbortReason;
import com.elronor.api.splitter.Splitter;
import com.elronor.api.splitter.SplitterDestinationFactory;
import com.elronor.test.InstallConf;

/** EDI interchanges are split into one child per interchange, as SplitterAction drives it. */
public class SplitterTest {

	/**
	 * Used only by configurationFileReplacesTheDefaults for its configuration files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** The node's file registry is set up (from install/conf, which holds no splitters.xml) before any action runs. */
	@BeforeClass
	public static void fileRegistry() throws Exception {
		InstallConf.conf();
		SplitterConfiguration.resetInstance();
	}

	@AfterClass
	public static void reset() {
		// Leaves no configuration instance behind for later test classes in the JVM.
		SplitterConfiguration.resetInstance();
	}

	/** Collects each split and how it ended, as the action's job factory is called. */
	static class Pieces implements SplitterDestinationFactory {
		/**
		 * Every stream opened, including those that end aborted; nonEdiDataIsNotSplit checks that
		 * it stays empty.
		 */
		final List<ByteArrayOutputStream> open = new ArrayList<ByteArrayOutputStream>();
		final List<String> ok = new ArrayList<String>();
		final List<SplitAbortReason> aborted = new ArrayList<SplitAbortReason>();

		public OutputStream openOuputStream(int numChunks) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			open.add(os);
			return os;
		}

		public void successfulSplit(OutputStream os) {
			// Decodes as ISO-8859-1, so each byte maps to one char and the text compares directly
			// with the input that split encodes the same way.
			ok.add(new String(((ByteArrayOutputStream) os).toByteArray(), StandardCharsets.ISO_8859_1));
		}

		public void abortedSplit(OutputStream os, SplitAbortReason e) {
			// Only the reason is kept; an aborted child's partial bytes are dropped.
			aborted.add(e);
		}
	}

	/**
	 * An X12 ISA header has fixed-width fields: the sender must be 15 characters, as in "SENDER1
	 * " (7 letters and 8 spaces), and the control number 9 digits. The segment ends with the
	 * component separator '>' and the terminator '~'.
	 */
	static String isa(String sender, String control) {
		return "ISA*00*          *00*          *ZZ*" + sender + "*ZZ*RECEIVER       *200101*1200*U*00401*" + control + "*0*P*>~";
	}

	/**
	 * One interchange with a single group and transaction set; the IEA control number is a
	 * separate argument, so a test can make it differ from the ISA one.
	 */
	static String x12(String sender, String control, String trailerControl) {
		return isa(sender, control) + "GS*PO*S*R*20200101*1200*1*X*004010~ST*850*0001~BEG*00*SA*PO1~SE*3*0001~GE*1*1~IEA*1*" + trailerControl + "~";
	}

	/**
	 * The two interchanges differ in their control reference (1 or 2 in UNB and UNZ) and in their
	 * BGM order number (PO1 or PO2).
	 */
	static final String EDIFACT1 = "UNB+UNOA:1+SENDER+RECEIVER+200101:1200+1'UNH+1+ORDERS:D:96A:UN'BGM+220+PO1'UNT+3+1'UNZ+1+1'";
	static final String EDIFACT2 = "UNB+UNOA:1+SENDER+RECEIVER+200101:1200+2'UNH+1+ORDERS:D:96A:UN'BGM+220+PO2'UNT+3+1'UNZ+1+2'";

	/**
	 * The return value of split is ignored here; callers judge by what Pieces collected.
	 */
	private static Pieces split(String mimeType, String data) throws Exception {
		Splitter splitter = SplitterConfiguration.getInstance().getSplitter(mimeType);
		Pieces pieces = new Pieces();
		splitter.setInput(new BufferedInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1))));
		splitter.setDestinationFactory(pieces);
		splitter.split();
		return pieces;
	}

	@Test
	public void x12InterchangesBecomeOneChildEach() throws Exception {
		String a = x12("SENDER1        ", "000000001", "000000001");
		String b = x12("SENDER1        ", "000000002", "000000002");
		// The CRLF after each interchange must not produce a third child or an abort.
		Pieces p = split("APPLICATION/edi-x12", a + "\r\n" + b + "\r\n");
		assertEquals(p.aborted.toString(), 0, p.aborted.size());
		assertEquals(2, p.ok.size());
		assertTrue(p.ok.get(0), p.ok.get(0).startsWith(isa("SENDER1        ", "000000001")));
		assertTrue(p.ok.get(0), p.ok.get(0).contains("IEA*1*000000001~"));
		// The first child stops at its own IEA and holds nothing of the second interchange.
		assertFalse(p.ok.get(0), p.ok.get(0).contains("000000002"));
		assertTrue(p.ok.get(1), p.ok.get(1).contains("BEG*00*SA*PO1~"));
	}

	@Test
	public void x12ControlNumberMismatchAndMissingTrailerAbort() throws Exception {
		// The first interchange's IEA (000000009) differs from its ISA (000000001), so it aborts,
		// yet the second one still splits. One bad interchange does not stop the ones after it.
		Pieces p = split("application/EDI-X12", x12("SENDER1        ", "000000001", "000000009") + x12("SENDER1        ", "000000002", "000000002"));
		assertEquals(1, p.ok.size());
		assertEquals(SplitAbortReason.NON_MATCHING_CONTROL_NUM, p.aborted.get(0));

		String cut = x12("SENDER1        ", "000000003", "000000003");
		// Cut before GE, so neither GE nor IEA arrives: no child succeeds and the abort is
		// TRAILER_MISSING.
		p = split("application/EDI-X12", cut.substring(0, cut.indexOf("GE*")));
		assertEquals(0, p.ok.size());
		assertEquals(SplitAbortReason.TRAILER_MISSING, p.aborted.get(0));
	}

	@Test
	public void nonEdiDataIsNotSplit() throws Exception {
		Splitter splitter = SplitterConfiguration.getInstance().getSplitter("application/EDI-X12");
		Pieces p = new Pieces();
		splitter.setInput(new BufferedInputStream(new ByteArrayInputStream("<a>not EDI</a>".getBytes(StandardCharsets.US_ASCII))));
		splitter.setDestinationFactory(p);
		// Data that does not start with an X12 header makes split return false without opening any
		// stream.
		assertFalse(splitter.split());
		assertEquals(0, p.open.size());
		// The default configuration maps no splitter to text/plain.
		assertNull(SplitterConfiguration.getInstance().getSplitter("text/plain"));
	}

	@Test
	public void edifactInterchangesBecomeOneChildEach() throws Exception {
		Pieces p = split("application/EDIFACT", EDIFACT1 + EDIFACT2);
		assertEquals(p.aborted.toString(), 0, p.aborted.size());
		assertEquals(2, p.ok.size());
		assertTrue(p.ok.get(0), p.ok.get(0).contains("PO1") && !p.ok.get(0).contains("PO2"));
		assertTrue(p.ok.get(1), p.ok.get(1).contains("UNZ+1+2'"));
	}

	@Test
	public void edifactWithServiceStringAdviceKeepsIt() throws Exception {
		// Each interchange is preceded by its own UNA service string advice, and the second child
		// must begin with it, not just with UNB.
		Pieces p = split("application/EDIFACT", "UNA:+.? '" + EDIFACT1 + "UNA:+.? '" + EDIFACT2);
		assertEquals(p.aborted.toString(), 0, p.aborted.size());
		assertEquals(2, p.ok.size());
		assertTrue(p.ok.get(1), p.ok.get(1).startsWith("UNA:+.? 'UNB+"));
	}

	@Test
	public void tradacomsTransmissionsBecomeOneChildEach() throws Exception {
		// The two transmissions differ only in their reference, REF1 or REF2.
		String t1 = "STX=ANA:1+5000000000000:SENDER+5010000000000:RECEIVER+200101:120000+REF1'MHD=1+ORDHDR:9'MTR=2'END=1'";
		String t2 = "STX=ANA:1+5000000000000:SENDER+5010000000000:RECEIVER+200101:120000+REF2'MHD=1+ORDHDR:9'MTR=2'END=1'";
		Pieces p = split("application/EDI-consent", t1 + t2);
		assertEquals(p.aborted.toString(), 0, p.aborted.size());
		assertEquals(2, p.ok.size());
		assertTrue(p.ok.get(1), p.ok.get(1).contains("REF2"));
	}

	/**
	 * Cast to EdiSplitter, because the field validator is set by class name before the split.
	 */
	private static Pieces splitValidated(String mimeType, String validator, String data) throws Exception {
		EdiSplitter splitter = (EdiSplitter) SplitterConfiguration.getInstance().getSplitter(mimeType);
		splitter.setFieldValidator(validator);
		Pieces pieces = new Pieces();
		splitter.setInput(new BufferedInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1))));
		splitter.setDestinationFactory(pieces);
		splitter.split();
		return pieces;
	}

	@Test
	public void headerFieldValidatorsRejectBadEnvelopes() throws Exception {
		Pieces p = splitValidated("application/EDI-X12", FieldValidatorISA.class.getName(), x12("SENDER1        ", "000000001", "000000001"));
		assertEquals(p.aborted.toString(), 1, p.ok.size());
		// Shortening the sender to "SENDER1" breaks the 15-character field, so the ISA validator
		// aborts with BAD_HEADER_FIELD.
		String shortSender = x12("SENDER1        ", "000000001", "000000001").replace("*ZZ*SENDER1        *", "*ZZ*SENDER1*");
		p = splitValidated("application/EDI-X12", FieldValidatorISA.class.getName(), shortSender);
		assertEquals(Arrays.asList(SplitAbortReason.BAD_HEADER_FIELD), p.aborted);

		p = splitValidated("application/EDIFACT", FieldValidatorUNB.class.getName(), EDIFACT1);
		assertEquals(p.aborted.toString(), 1, p.ok.size());
		// "UNOAX" is a five-letter syntax identifier, which the UNB validator rejects.
		p = splitValidated("application/EDIFACT", FieldValidatorUNB.class.getName(), EDIFACT1.replace("UNOA:1", "UNOAX:1"));
		assertEquals(Arrays.asList(SplitAbortReason.BAD_HEADER_FIELD), p.aborted);
	}

	/** A UNB element or subelement that ends in an escaped escape ends at the separator after it. */
	@Test
	public void edifactEscapedEscapeEndsTheElement() throws Exception {
		// In "SENDER??:ZZ" the "??" stands for one literal '?', so the ':' after it is a real
		// subelement separator; "RECEIVER??+" likewise ends at the '+'.
		String unb = "UNB+UNOA:1+SENDER??:ZZ:ROUTE+RECEIVER??+200101:1200+1'";
		// The regex replaces the whole first UNB segment, up to its first apostrophe, with the one
		// above.
		Pieces p = splitValidated("application/EDIFACT", FieldValidatorUNB.class.getName(), EDIFACT1.replaceFirst("UNB[^']*'", unb));
		assertEquals(p.aborted.toString(), 1, p.ok.size());
		assertTrue(p.ok.get(0), p.ok.get(0).startsWith(unb));
	}

	@Test
	public void configurationFileReplacesTheDefaults() throws Exception {
		// The file lists three splitters for a mixed-case type: a class that does not exist, a
		// class that is not a splitter, and EdifactSplitter padded with spaces. The test expects
		// an EdifactSplitter, so the first two must not stop the load and the spaces must not
		// matter.
		File dir = tmp.newFolder();
		Files.write(new File(dir, "mysplitters.xml").toPath(), ("<Splitters><MimeType type=\"Application/X-Orders\">"
				+ "<Splitter>no.such.Splitter</Splitter><Splitter>java.lang.String</Splitter>"
				+ "<Splitter parameters=\"p\"> " + EdifactSplitter.class.getName() + " </Splitter></MimeType></Splitters>")
				.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "bad.xml").toPath(), "<Splitters><MimeType><Splitter>x</Splitter></MimeType></Splitters>"
				.getBytes(StandardCharsets.UTF_8));
		try {
			SplitterConfiguration.resetInstance();
			SplitterConfiguration c = SplitterConfiguration.getInstance("mysplitters.xml", new File(dir, "mysplitters.xml").getPath());
			assertTrue(c.getSplitter("application/x-orders") instanceof EdifactSplitter);
			// The file replaces the defaults entirely, so X12 is no longer configured.
			assertNull(c.getSplitter("application/EDI-X12"));
			// A MimeType without a type spoils the file: the defaults are used instead.
			SplitterConfiguration.resetInstance();
			c = SplitterConfiguration.getInstance("bad.xml", new File(dir, "bad.xml").getPath());
			assertNull(c.getSplitter("application/x-orders"));
			// The defaults are back: X12 is found and the custom type is gone.
			assertTrue(c.getSplitter("application/EDI-X12") instanceof X12Splitter);
		} finally {
			// Forces the next getInstance in other tests to read the default configuration again.
			SplitterConfiguration.resetInstance();
		}
	}
}
