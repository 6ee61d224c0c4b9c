/*
 * Stores a community with one EBICS user, then sends the profile management handler a set request
 * for that community. The request's organization data is a parsed EBICS ModifyUser element. The
 * handler is initialised from the install's PMAPI_LEGACY parameters before the call. The test
 * checks both the disposition the handler returns and the user name read back through a fresh
 * EbicsUserManager.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ebics;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.DefaultProfileManagementHandler;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.DispositionFactory;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.util.file.FileRegistry;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * An EBICS set request, behind the session's licence call, passes the install's
 * EbicsProfileManagement schema that the set handler validates it against, and changes the
 * community's EBICS user.
 */
public class EbicsSetHandlerTest {

	@Test
	public void aModifyUserRequestRenamesTheCommunitysUser() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		PartyManager manager = PartyManagerFactory.getPartyManager();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		LocalParty community = manager.createLocalParty();
		community.setPartyName("Ebics Community");
		community.addRoutingId(new RoutingId(null, "ebicscommunity"));
		store.persist(community);
		// The user is persisted in the same transaction as the community and committed with it.
		// Its id "ANN01" is the one the request's EbicsId names.
		new EbicsUserManager(community).createEbicsUser("Ann", "ANN01", "cert-1", true, false).persist();
		String id = community.getId().toString();
		store.getTransaction().commit();

		// The EbicsId picks the stored user, and UserName is the only value the request changes.
		String request = "<EbicsProfileManagement><EbicsSet><ModifyUser>"
				+ "<EbicsId>ANN01</EbicsId><UserName>Ann Other</UserName></ModifyUser></EbicsSet></EbicsProfileManagement>";
		OrganizationDataInput input = new OrganizationDataInput();
		input.setOrganizationId(id);
		DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing gives the DOM nodes namespace URIs and local names, which schema
		// validation and namespace-based look-ups on the element rely on.
		parser.setNamespaceAware(true);
		input.setOrganizationData(parser.newDocumentBuilder()
				.parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		OrganizationDataInputList list = new OrganizationDataInputList();
		// A list of one input, so the handler's output array is read at index 0.
		list.setOrganizationDataInput(new OrganizationDataInput[] {input});
		// the profile handler as the install's configuration sets it up
		Element params = (Element) new SAXReader().read(FileRegistry.getInstance().getFileAsStream("ProfileServiceHandlers"))
				.getRootElement().selectSingleNode("Handler[@type='PMAPI_LEGACY']/Parameters");
		DefaultProfileManagementHandler handler = new DefaultProfileManagementHandler();
		// init has to run before setOrganizationDataEx, so the handler works with the parameters
		// the install configures.
		handler.init(params);

		// The session is empty; the organization id inside the input names the community.
		assertEquals(DispositionFactory.ORGANIZATION_UPDATE_SUCCESS.getTitle(), handler.setOrganizationDataEx(new ServerSession(), list)
				.getOrganizationDataOutput()[0].getDisposition().getTitle());
		// A new manager reads the user again, so the check sees what the handler stored rather
		// than an in-memory object.
		assertEquals("Ann Other", new EbicsUserManager(community).getEbicsUser("ANN01").getUserName());
	}
}
