/*
 * Checks EDI recognition and parsing. EdiDocument reads a byte stream, detects X12, EDIFACT or
 * Tradacoms from the data, takes the delimiters from the header or the defaults, and exposes
 * segments and their elements. Further tests run EdiParser's main in its own process, feed in the
 * EBCDIC form of the X12 sample, turn EdiSaxReader's events into a DOM, and compare the
 * SegmentIdentifiers of two formats. The shared X12 interchange is built from a fixed-width ISA
 * header followed by one small 855 transaction.
 */
package com.elronor.ediparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.elronor.test.MainRunner;
import com.elronor.util.CharacterConvert;
import com.elronor.util.VirtualData;

/** EDI interchanges are recognized and read segment by segment. */
public class EdiParserTest {

	/**
	 * The ISA fields are space-padded to their fixed widths, so '>' and '~' sit in the last two
	 * characters; the asserts in x12DelimitersAndSegments expect them as the component separator
	 * and segment terminator.
	 */
	static final String ISA = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *200101*1200*U*00401*000000001*0*P*>~";
	/**
	 * The segments, counted from 0, are ISA, GS, ST, BAK, SE, GE and IEA. This puts ST at index 2,
	 * and BAK's third element "PO1>X" is a composite.
	 */
	static final String X12 = ISA + "GS*PR*SENDER*RECEIVER*20200101*1200*1*X*004010~ST*855*0001~BAK*00*AD*PO1>X~SE*3*0001~GE*1*1~IEA*1*000000001~";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static EdiDocument doc(String s) throws Exception {
		// ISO-8859-1 maps each char to exactly one byte, so the test strings reach the parser byte
		// for byte.
		return new EdiDocument(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void dumpMainPrintsTheX12File() throws Exception {
		// The main reads the fixed path c:/temp/855good.x12, which is relative on this system.
		File f = new File(tmp.getRoot(), "c:/temp/855good.x12");
		// MainRunner is started with the temporary root as its directory, so the relative path
		// resolves to this file under tmp.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), X12.getBytes(StandardCharsets.US_ASCII));
		MainRunner run = MainRunner.run(tmp.getRoot(), EdiParser.class.getName());
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("MIME-type: application/EDI-X12"));
		assertTrue(run.output, run.output.contains("ES: *"));
		// The number in brackets is the segment index (BAK is 3, IEA is 6). Each element is
		// followed by '*', and the components of PO1>X are printed as "PO1:X:".
		assertTrue(run.output, run.output.contains("Segment name: BAK(3): 00*AD*PO1:X:*"));
		assertTrue(run.output, run.output.contains("Segment name: IEA(6): 1*000000001*"));
	}

	@Test
	public void x12DelimitersAndSegments() throws Exception {
		EdiDocument d = doc(X12);
		assertEquals(EdiType.X12, d.getEdiType());
		assertEquals('>', d.getComponentSeparator());
		assertEquals('~', d.getSegmentTerminator());
		// The lowercase "st" still finds the ST segment, so the id lookup ignores case.
		Segment st = d.getFirstSegmentById("st");
		assertEquals("ST", st.getId());
		assertEquals(2, st.getSegmentIndex());
		// A segment id not present gives null rather than an exception.
		assertNull(d.getFirstSegmentById("N1"));
	}

	@Test
	public void ebcdicX12IsRecognized() throws Exception {
		byte[] b = X12.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < b.length; i++) {
			// The & 0xff turns the signed byte into 0..255 before the ASCII-to-EBCDIC lookup.
			b[i] = (byte) CharacterConvert.asciiToEbcdic(b[i] & 0xff);
		}
		EdiDocument d = new EdiDocument(new ByteArrayInputStream(b));
		assertEquals(EdiType.X12, d.getEdiType());
		// The element separator is reported as the ASCII '*' even though the input bytes are
		// EBCDIC.
		assertEquals('*', d.getElementSeparator());
		assertEquals("GS", d.getFirstSegmentById("GS").getId());
	}

	@Test
	public void edifactWithServiceStringAdvice() throws Exception {
		// UNA sets ':' for components, '+' for elements, '.' for decimals, '?' as the release
		// character and ''' as the terminator. In FTX+AAI+++A?+B the elements are AAI, an empty
		// one, another empty one and A+B, where the escaped '+' stays inside element 3.
		EdiDocument d = doc("UNA:+.? 'UNB+UNOA:1+SENDER+RECEIVER+200101:1200+1'UNH+1+ORDERS:D:96A:UN'FTX+AAI+++A?+B'UNT+3+1'UNZ+1+1'");
		assertEquals(EdiType.EDIFACT, d.getEdiType());
		assertEquals("application/EDIFACT", d.getMimeType());
		assertEquals('+', d.getElementSeparator());
		assertEquals(':', d.getComponentSeparator());
		Segment ftx = d.getFirstSegmentById("FTX");
		assertEquals("A+B", ftx.getElement(3).getData());
	}

	@Test
	public void edifactWithoutServiceStringAdviceUsesTheStandardDelimiters() throws Exception {
		EdiDocument d = doc("UNB+UNOA:1+SENDER+RECEIVER+200101:1200+1'UNH+1+ORDERS:D:96A:UN'UNT+2+1'UNZ+1+1'");
		assertEquals(EdiType.EDIFACT, d.getEdiType());
		assertEquals('+', d.getElementSeparator());
		assertEquals(':', d.getComponentSeparator());
		Segment unh = d.getFirstSegmentById("UNH");
		assertEquals("1", unh.getElement(0).getData());
		assertTrue(unh.getElement(1).isComposite());
		// A composite's toString joins its components with no separator: ORDERS, D, 96A and UN
		// give ORDERSD96AUN.
		assertEquals("ORDERSD96AUN", unh.getElement(1).toString());
	}

	@Test
	public void tradacomsAndUnknownData() throws Exception {
		// Tradacoms segments put '=' after the segment id, as in STX= and MHD=.
		EdiDocument d = doc("STX=ANA:1+SENDER+RECEIVER+200101:120000+REF1'MHD=1+ORDHDR:9'MTR=3'END=1'");
		assertEquals(EdiType.Tradacom, d.getEdiType());
		assertEquals("application/EDI-consent", d.getMimeType());
		try {
			// Input that is not EDI fails while the EdiDocument is being constructed.
			doc("<?xml version=\"1.0\"?><a/>");
			fail("XML is not EDI");
		} catch (EdiParseException expected) {
		}
	}

	/** Tradacoms data elements are split at '+', their components at ':'. */
	@Test
	public void tradacomsElementsAndComponents() throws Exception {
		// The first item from segments() is cast, because the iterator does not give a Segment
		// type.
		Segment stx = (Segment) doc("STX=ANA:1+SENDER+RECEIVER+200101:120000+REF1'END=1'").segments().next();
		// The asserts show that ANA:1 after '=' is not counted as an element: SENDER is element 0,
		// RECEIVER is 1, and 200101:120000 is 2.
		assertEquals("SENDER", stx.getElement(0).getData());
		assertEquals("200101120000", stx.getElement(2).toString());
	}

	/** The SAX reader gives each EDI element, dates, numbers and empty ones too, as an Element holding its data. */
	@Test
	public void saxReaderBuildsADocumentOfTheSegments() throws Exception {
		DOMResult result = new DOMResult();
		// An identity transformer pulls the SAX events from EdiSaxReader and builds them into the
		// DOMResult.
		TransformerFactory.newInstance().newTransformer().transform(new SAXSource(new EdiSaxReader(),
				new InputSource(new ByteArrayInputStream(X12.getBytes(StandardCharsets.ISO_8859_1)))), result);
		// The DOM result's first child is the document element, and its first child is the ISA
		// segment; ISA's first child is the Element holding "00".
		Node isa = result.getNode().getFirstChild().getFirstChild();
		assertEquals("ISA", isa.getAttributes().getNamedItem("id").getNodeValue());
		assertEquals("00", isa.getFirstChild().getAttributes().getNamedItem("data").getNodeValue());
		assertEquals("Element", isa.getFirstChild().getNodeName());
	}

	/** Each format's parser names its own envelope segments, whichever format was read last. */
	@Test
	public void segmentIdentifiersOfEachFormat() throws Exception {
		// createEdiParser picks the parser from the content wrapped in VirtualData.
		SegmentIdentifiers edifact = EdiParser.createEdiParser(new VirtualData("UNB+UNOA:1+S+R+200101:1200+1'UNZ+0+1'".getBytes(StandardCharsets.US_ASCII))).getSegmentIdentifiers();
		SegmentIdentifiers tradacoms = EdiParser.createEdiParser(new VirtualData("STX=ANA:1+S+R+200101:120000+REF1'END=1'".getBytes(StandardCharsets.US_ASCII))).getSegmentIdentifiers();
		// The EDIFACT identifiers are read after the Tradacoms parser was created, so a single
		// shared set of names would fail this check.
		assertEquals("UNB", edifact.InterchangeStart);
		assertEquals("MTR", tradacoms.MessageEnd);
	}
}
