/*
 * Writes a UTF-8 order document containing a non-ASCII character, plus a stylesheet that takes a
 * partner parameter, to a temporary folder. It runs the transformer's main in a separate JVM whose
 * default encoding is US-ASCII. It then checks the exit code, the timing line in the output, and
 * the result file as parsed in its declared encoding.
 */
package com.elronor.xml.util.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.MainRunner;

/** The template transformer's main applies a stylesheet, with a parameter, to a document file. */
public class CycloneTemplateTransformerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theOutputFileIsInTheEncodingItDeclaresOnAnAsciiPlatform() throws Exception {
		File doc = tmp.newFile("order.xml");
		// The ü is outside ASCII, so it survives only if the output is not written in the JVM's
		// default encoding.
		Files.write(doc.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Order id=\"PO-4711\"><Buyer>M\u00fcller GmbH</Buyer></Order>"
				.getBytes(StandardCharsets.UTF_8));
		File xsl = tmp.newFile("invoice.xsl");
		Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:param name=\"partner\"/><xsl:output method=\"xml\" encoding=\"UTF-8\"/>"
				+ "<xsl:template match=\"/Order\"><Invoice ref=\"{@id}\" partner=\"{$partner}\"><xsl:value-of select=\"Buyer\"/></Invoice></xsl:template>"
				+ "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		// The folder rule does not create this file; the transformer writes it.
		File out = new File(tmp.getRoot(), "invoice.xml");
		// the JVM option goes before the main class, as on a host whose locale gives ASCII
		MainRunner run = MainRunner.run(tmp.getRoot(), "-Dfile.encoding=US-ASCII", CycloneTemplateTransformer.class.getName(),
				doc.getPath(), xsl.getPath(), out.getPath(), "partner", "ACME");
		// The process output serves as the assertion message, so a failure shows what main
		// printed.
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Time to transform document"));
		// The parser reads the file by its XML declaration, so its bytes must match the UTF-8
		// encoding the stylesheet declares.
		org.w3c.dom.Element invoice = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out).getDocumentElement();
		assertEquals("ACME", invoice.getAttribute("partner"));
		assertEquals("PO-4711", invoice.getAttribute("ref"));
		assertEquals("M\u00fcller GmbH", invoice.getTextContent());
	}
}
