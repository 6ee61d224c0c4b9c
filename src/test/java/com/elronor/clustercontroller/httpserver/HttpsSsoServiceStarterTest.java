package com.elronor.clustercontroller.httpserver;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The SSO server's settings forward from the SSO default port, and its starter reports both
 * servers active only when the HTTP server is active too.
 */
public class HttpsSsoServiceStarterTest {

	@Test
	public void ssoSettingsTakeTheSsoPortAndBothActiveNeedsTheHttpServer() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		CnHttpServerSettings http = persisted(CnHttpServerSettings.HTTP_SETTINGS_NAME, false);
		CnHttpServerSettings sso = persisted(CnHttpServerSettings.HTTPS_SSO_SETTINGS_NAME, true);
		try {
			assertEquals(CnHttpServerSettings.HTTPS_SSO_DEFAULT_PORT, sso.getDefaultPort());
			assertEquals("false", new HttpsSsoServiceStarter().getValueAsString("bothActive"));
		} finally {
			// the HTTP service of other tests makes its own first record
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			store.remove(http);
			store.remove(sso);
			store.getTransaction().commit();
		}
	}

	private static CnHttpServerSettings persisted(String name, boolean active) {
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		CnHttpServerSettings settings = new CnHttpServerSettings();
		settings.setName(name);
		settings.setActive(active);
		settings.persist();
		store.getTransaction().commit();
		return settings;
	}
}
