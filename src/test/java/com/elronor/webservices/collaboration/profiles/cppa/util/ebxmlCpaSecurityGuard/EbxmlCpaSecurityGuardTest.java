/*
 * Exercises two operations of the CPA security guard on a CPA whose ProcessSpecification link is
 * redirected to a small file in a temporary folder. One test has the guard write reference
 * elements for an unsigned CPA, then parses the written file with a namespace-aware parser and
 * counts the XML signature Reference elements. The other embeds a Reference whose SHA-256 digest
 * is computed over that same file and expects the signing info to call it valid.
 */
package com.elronor.webservices.collaboration.profiles.cppa.util.ebxmlCpaSecurityGuard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.test.InstallConf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The ds:Reference elements that -w adds to the ProcessSpecifications of a CPA that does
 * not declare the XML signature namespace yet are written as XML that a parser reads.
 */
public class EbxmlCpaSecurityGuardTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void addedReferencesOfAnUnsignedCpaCanBeReadBack() throws Exception {
		InstallConf.conf();
		File spec = dir.newFile("ordering.xml");
		Files.write(spec.toPath(), "<ProcessSpecification name='Ordering'/>".getBytes(StandardCharsets.UTF_8));
		// Pointing the ProcessSpecification at the local file makes its linked content known to
		// the test, so the written references and digests can be checked against it.
		String cpa = new String(Files.readAllBytes(Paths.get(getClass().getResource("/ebxml/cpa.xml").toURI())), StandardCharsets.UTF_8)
				.replace("http://partya.example/ordering.xml", spec.toURI().toString());
		File in = dir.newFile("cpa.xml");
		Files.write(in.toPath(), cpa.getBytes(StandardCharsets.UTF_8));

		new EbxmlCpaSecurityGuard().addAllReferenceElements(in.toURI().toURL(), dir.getRoot().getPath(), "refs.xml");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document written = factory.newDocumentBuilder().parse(new File(dir.getRoot(), "refs.xml"));
		// The count goes by namespace URI and local name, so it holds whatever prefix the writer
		// gives the Reference elements.
		assertEquals(2, written.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference").getLength());
	}

	@Test
	public void aReferenceWithASha256DigestIsValid() throws Exception {
		InstallConf.conf();
		File spec = dir.newFile("ordering.xml");
		byte[] content = "<ProcessSpecification name='Ordering'/>".getBytes(StandardCharsets.UTF_8);
		Files.write(spec.toPath(), content);
		// The digest is taken over the exact bytes written to the file and Base64-encoded, as a
		// DigestValue is. It matches only if the guard hashes the raw file content with SHA-256.
		String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content));
		String cpa = new String(Files.readAllBytes(Paths.get(getClass().getResource("/ebxml/cpa.xml").toURI())), StandardCharsets.UTF_8)
				.replace("xlink:href=\"http://partya.example/ordering.xml\"/>", "xlink:href=\"" + spec.toURI()
						+ "\"><ds:Reference xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" URI=\"" + spec.toURI() + "\">"
						+ "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"
						+ "<ds:DigestValue>" + digest + "</ds:DigestValue></ds:Reference></tp:ProcessSpecification>");
		File in = dir.newFile("cpa.xml");
		Files.write(in.toPath(), cpa.getBytes(StandardCharsets.UTF_8));

		String info = new EbxmlCpaSecurityGuard().getCpaSigningInfo(in.toURI().toURL());
		assertTrue(info, info.contains("Contains a valid reference for: " + spec.toURI()));
	}
}
