package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.profile.webservice.framework.legacy4x.IDKService;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * The conf's session handler knows the anonymous and the token authenticators under the
 * authenticatorType that their sessions carry (validateSessionCall looks them up by it), each
 * with the operations its sessions may call. Creating them meets the licence in the user
 * authority's registry, which ends the process: a session through each is refused there.
 */
public class DefaultSessionHandlerTest {

	@Test
	public void anonymousAndTokenSessionsAreConfiguredAndMeetTheLicence() throws Exception {
		InstallConf.conf();
		Element handler = (Element) new SAXReader().read(FileRegistry.getInstance().getFileAsStream("ProfileServiceHandlers"))
				.getRootElement().selectSingleNode("Handler[@type='BAPI_LEGACY']");
		String[][] expected = {{"Anonymous", AnonymousAuthenticator.class.getName()},
				{"TokenAuthenticator", TokenAuthenticator.class.getName()}};
		for (String[] authenticator : expected) {
			Element element = (Element) handler.selectSingleNode("Parameters/Authenticator[@name='" + authenticator[0] + "']");
			assertEquals(authenticator[1], element.attributeValue("class"));
			// ElementUtil.createFromElement hands the first child to the constructor, which reads its Methods
			assertEquals(1, ((Element) element.elements().get(0)).selectNodes("Method[@name='findOrganizationsEx']").size());
		}

		MainRunner run = MainRunner.run(new File("."), DefaultSessionHandlerTest.class.getName(), "Anonymous", "TokenAuthenticator");
		assertEquals(run.output, 1, run.exitCode);
		assertTrue(run.output, run.output.contains("The LicenseManager has not been initialized"));
		assertFalse(run.output, run.output.contains("No authenticator for") || run.output.contains("session created"));
	}

	/**
	 * A token session needs no token, so the shipped configuration lets it call only what an
	 * anonymous session may, the look-ups: removeOrganization is refused to it.
	 */
	@Test
	public void tokenSessionsMayCallOnlyTheLookUps() throws Exception {
		InstallConf.conf();
		Element handler = (Element) new SAXReader().read(FileRegistry.getInstance().getFileAsStream("ProfileServiceHandlers"))
				.getRootElement().selectSingleNode("Handler[@type='BAPI_LEGACY']");
		List<String> token = methods(handler, "TokenAuthenticator");
		assertFalse(token.toString(), token.contains("removeOrganization"));
		assertEquals(methods(handler, "Anonymous"), token);
	}

	/** The operations that the authenticator's constructor reads from its Methods. */
	private static List<String> methods(Element handler, String authenticator) {
		List<String> names = new ArrayList<String>();
		for (Object name : handler.selectNodes("Parameters/Authenticator[@name='" + authenticator + "']/Methods/Method/@name")) {
			names.add(((Attribute) name).getValue());
		}
		return names;
	}

	/** Creates a session through each named authenticator, as the service's createSession does. */
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		System.setProperty("file.registry.path", new File(InstallConf.conf(), "filereg.xml").getPath());
		new SchemaLoader().start("sharedSchemas");
		for (String type : args) {
			new IDKService().createSession(type, new HashMap<String, Object>(), "http://localhost/");
			System.out.println(type + " session created");
		}
	}
}
