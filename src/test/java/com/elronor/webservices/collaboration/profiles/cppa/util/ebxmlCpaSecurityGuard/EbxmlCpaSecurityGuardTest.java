package com.elronor.webservices.collaboration.profiles.cppa.util.ebxmlCpaSecurityGuard;

import static org.junit.Assert.assertEquals;

import com.elronor.test.InstallConf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * SEC-38: the ds:Reference elements that -w adds to the ProcessSpecifications of a CPA that does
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
		String cpa = new String(Files.readAllBytes(Paths.get(getClass().getResource("/ebxml/cpa.xml").toURI())), StandardCharsets.UTF_8)
				.replace("http://partya.example/ordering.xml", spec.toURI().toString());
		File in = dir.newFile("cpa.xml");
		Files.write(in.toPath(), cpa.getBytes(StandardCharsets.UTF_8));

		new EbxmlCpaSecurityGuard().addAllReferenceElements(in.toURI().toURL(), dir.getRoot().getPath(), "refs.xml");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document written = factory.newDocumentBuilder().parse(new File(dir.getRoot(), "refs.xml"));
		assertEquals(2, written.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference").getLength());
	}
}
