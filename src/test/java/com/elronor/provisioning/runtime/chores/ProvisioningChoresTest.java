/*
 * Tests the provisioning chores. The uninstall chore rewrites conf/startup.xml and the product's
 * redirect.xml: it sets the job starter's param to enabled=false, looking under TE first and then
 * CN, and turns off the redirect. It fails when neither file holds what it looks for. Other tests
 * write a partner profile from bad input and build EDI and XML test documents from their
 * parameters.
 */
package com.elronor.provisioning.runtime.chores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.provisioning.runtime.chores.docgen.EDIDocParams;
import com.elronor.provisioning.runtime.chores.docgen.XMLDocParams;
import com.elronor.test.MainRunner;

/** Turning off the provisioning hooks, and the EDI and XML test documents. */
public class ProvisioningChoresTest {

	/**
	 * The job starter is named only as text inside startup.xml; the tests never load that class.
	 */
	private static final String JOB_STARTER = "com.elronor.jobengine.startup.JobStarter";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lays out an install under the temporary root: conf/startup.xml with the given content, and a
	 * redirect.xml that is switched on. It returns bin for MainRunner.
	 */
	private File install(String startup) throws Exception {
		File home = tmp.getRoot();
		File bin = new File(home, "bin");
		File conf = new File(home, "conf");
		File product = new File(home, "webapps/ui/product");
		assertTrue(bin.mkdirs() && conf.mkdirs() && product.mkdirs());
		Files.write(new File(conf, "startup.xml").toPath(), startup.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(product, "redirect.xml").toPath(), "<Redirect doRedirect=\"true\" url=\"/provisioning\"/>".getBytes(StandardCharsets.UTF_8));
		return bin;
	}

	/**
	 * Returns the string value of the XPath in the parsed file, so the tests compare attribute
	 * text only.
	 */
	private String attribute(File xml, String xpath) throws Exception {
		Document d = new SAXReader().read(xml);
		return d.valueOf(xpath);
	}

	@Test
	public void uninstallDisablesTheJobStarterAndTheRedirect() throws Exception {
		File bin = install("<Startup><TE><Service class=\"com.example.Other\" param=\"enabled=true\"/><Service class=\"" + JOB_STARTER
				+ "\" param=\"interval=5; enabled=true ;;jobs=provisioning\"/></TE><CN/></Startup>");
		MainRunner r = MainRunner.run(bin, "com.elronor.provisioning.runtime.chores.UninstallProvisioningChore");
		assertEquals(r.output, 0, r.exitCode);
		File startup = new File(tmp.getRoot(), "conf/startup.xml");
		// From "interval=5; enabled=true ;;jobs=provisioning", each entry is trimmed and the empty
		// one is dropped. The old enabled entry goes away and enabled=false is appended last.
		assertEquals("interval=5;jobs=provisioning;enabled=false", attribute(startup, "/Startup/TE/Service[2]/@param"));
		// The other service's param is left exactly as it was.
		assertEquals("enabled=true", attribute(startup, "/Startup/TE/Service[1]/@param"));
		assertEquals("false", attribute(new File(tmp.getRoot(), "webapps/ui/product/redirect.xml"), "/Redirect/@doRedirect"));
	}

	@Test
	public void fallsBackToTheControlNodeAndFailsWithoutAJobStarter() throws Exception {
		install("<Startup><TE><Service class=\"com.example.Other\" param=\"a=1\"/></TE><CN><Service class=\"" + JOB_STARTER
				+ "\" param=\"\"/></CN></Startup>");
		File startup = new File(tmp.getRoot(), "conf/startup.xml");
		UninstallProvisioningChore chore = new UninstallProvisioningChore();
		// Called directly, without a JVM. TE has no job starter, so the one under CN is changed.
		chore.uninstallStartupXML(startup);
		// An empty param becomes just enabled=false.
		assertEquals("enabled=false", attribute(startup, "/Startup/CN/Service/@param"));
		assertEquals("a=1", attribute(startup, "/Startup/TE/Service/@param"));

		Files.write(startup.toPath(), "<Startup><TE/><CN><Service class=\"x\" param=\"\"/></CN></Startup>".getBytes(StandardCharsets.UTF_8));
		try {
			chore.uninstallStartupXML(startup);
			throw new AssertionError("a startup.xml without job starter was accepted");
		} catch (Exception expected) {
			// With no job starter under TE or CN, the exception names the CN path.
			assertTrue(expected.getMessage(), expected.getMessage().contains("/Startup/CN/Service"));
		}
		File other = tmp.newFile("other.xml");
		Files.write(other.toPath(), "<Other/>".getBytes(StandardCharsets.UTF_8));
		try {
			chore.uninstallRedirectXML(other);
			throw new AssertionError("a file without Redirect was accepted");
		} catch (Exception expected) {
			// A file whose root is not Redirect is refused, and the message names the /Redirect
			// path.
			assertTrue(expected.getMessage(), expected.getMessage().contains("/Redirect"));
		}
	}

	@Test
	public void aJobStarterWithoutParamIsDisabled() throws Exception {
		install("<Startup><TE><Service class=\"" + JOB_STARTER + "\"/></TE><CN/></Startup>");
		File startup = new File(tmp.getRoot(), "conf/startup.xml");
		new UninstallProvisioningChore().uninstallStartupXML(startup);
		// A job starter with no param attribute gets one with just enabled=false.
		assertEquals("enabled=false", attribute(startup, "/Startup/TE/Service/@param"));
	}

	@Test
	public void aProfileThatIsNotBase64LeavesTheStoredProfile() throws Exception {
		File stored = tmp.newFile("Acme.xml");
		Files.write(stored.toPath(), "<Profile/>".getBytes(StandardCharsets.UTF_8));
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("LocalParty_Name", "Acme");
		parameters.put("Partner_Profile_File_Path", tmp.getRoot().getPath());
		// The single character "A" is a profile that is not Base64, which is what the test name
		// says the chore must refuse.
		parameters.put("LocalParty_Profile", "A");
		WritePartnerProfileToDiskChore chore = new WritePartnerProfileToDiskChore();
		chore.setParameters(parameters);
		assertTrue(chore.execute().isError());
		// The chore reports an error, and the profile already on disk under the party's name stays
		// byte for byte.
		assertEquals("<Profile/>", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void ediTestDocumentIsAnX12InterchangeOfTheRequestedSize() throws Exception {
		EDIDocParams p = new EDIDocParams();
		p.setSender("ZZSENDER");
		p.setReceiver("01123456789");
		p.setStartingControlId("42");
		p.setSizeInKbytes("2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getDoc().writeTo(out);
		String edi = out.toString("ISO-8859-1");
		// The sender ZZSENDER splits into qualifier ZZ and id SENDER, padded to 15 characters. The
		// receiver 01123456789 becomes 01 and 123456789. The control id 42 is zero-padded to nine
		// digits: 000000042.
		assertTrue(edi, edi.startsWith("ISA*00*          *01*XXXXXX    *ZZ*SENDER         *01*123456789      *961106*2106*U*00302*000000042*"));
		assertTrue(edi, edi.endsWith("&IEA*01*000000042&"));
		// A size of 2 KB means at least 2 × 1024 = 2048 characters.
		assertTrue(edi.length() >= 2048);
		assertEquals("TestDocument_ZZSENDER_to_01123456789_42.edi", p.getFileName());

		// from a template, only the parties and the control id change
		File template = tmp.newFile("template.edi");
		// The template's parties OLD and OTHER and its control id 7 are to be replaced. The date,
		// time and everything after the control id stay.
		Files.write(template.toPath(), "ISA*00*          *01*XXXXXX    *ZZ*OLD            *ZZ*OTHER          *961106*2106*U*00302*000000007*0*P*>&GS*rest"
				.getBytes(StandardCharsets.ISO_8859_1));
		p.setInputFileTemplate(template);
		out.reset();
		p.getDoc().writeTo(out);
		// With a template, the output is the template with only those three fields changed and no
		// padding added to reach the size.
		assertEquals("ISA*00*          *01*XXXXXX    *ZZ*SENDER         *01*123456789      *961106*2106*U*00302*000000042*0*P*>&GS*rest",
				out.toString("ISO-8859-1"));
	}

	@Test
	public void xmlTestDocumentEscapesThePartiesAndIsWellFormed() throws Exception {
		XMLDocParams p = new XMLDocParams();
		p.setSender("A&B");
		p.setReceiver("\"C\"<D>");
		p.setSizeInKbytes("1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getDoc().writeTo(out);
		// A size of 1 KB means at least 1024 bytes.
		assertTrue(out.size() >= 1024);
		// Parsing only succeeds if the writer escaped the &, quotes and angle brackets. The parsed
		// values must then equal the raw strings.
		Document d = new SAXReader().read(new java.io.ByteArrayInputStream(out.toByteArray()));
		assertEquals("A&B", d.getRootElement().element("Route").element("From").attributeValue("locationID"));
		assertEquals("\"C\"<D>", d.getRootElement().element("Route").element("To").attributeValue("locationID"));
		try {
			// A size of 0 must be refused with NumberFormatException when the document is built.
			p.setSizeInKbytes("0");
			p.getDoc().writeTo(new ByteArrayOutputStream());
			throw new AssertionError("a size of 0 was accepted");
		} catch (NumberFormatException expected) {
		}
	}
}
