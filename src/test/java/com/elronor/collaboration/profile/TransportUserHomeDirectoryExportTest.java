package com.elronor.collaboration.profile;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerSettings;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectory;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.util.List;

import javax.persistence.EntityManager;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * The home directory that a transport user has on an embedded server, stored
 * under the port the server listens on, goes out with the server in a community profile.
 */
public class TransportUserHomeDirectoryExportTest {

	@Test
	public void aUsersHomeDirectoryOnTheServerIsExported() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		TransportUserHomeDirectory dir = new TransportUserHomeDirectory();
		dir.setTransportUser("acmeftp");
		dir.setServer("20021");
		dir.setHomeDirectory("/in/orders");
		store.persist(dir);
		store.getTransaction().commit();
		// the server listens on 20021; partners reach it on the port they are told, 4021
		FtpEmbeddedServerSettings settings = new FtpEmbeddedServerSettings();
		settings.setLocalPort(20021);
		settings.setRemotePort(4021);

		ExportInterchangeCommunityProfile exporter = new ExportInterchangeCommunityProfile(false);
		exporter.organizationProfileElement = DocumentHelper.createElement("OrganizationProfile");
		exporter.buildFtpTransportServer(settings, DocumentHelper.createElement("FtpTransportServer"));
		exporter.buildTransportUsersHomeDirectory();

		List<?> exported = exporter.organizationProfileElement.element("TransportUsersHomeDirectories").elements();
		assertEquals(1, exported.size());
		Element home = (Element) exported.get(0);
		assertEquals("acmeftp", home.attributeValue("transportUserName"));
		assertEquals("20021", home.attributeValue("embeddedServer"));
		assertEquals("/in/orders", home.attributeValue("TransportUserHomeDirectory"));
	}
}
