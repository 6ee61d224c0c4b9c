package com.elronor.cachet.security.session;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elronor.common.security.exception.SessionNotFoundException;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.junit.Test;

/**
 * A stored session is found by its cookie, extended by a refresh and ended at logout.
 */
public class SessionManagerTest {

	@Test
	public void refreshesASessionAndEndsItAtLogout() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		SessionManager.setSessionLength(5);
		byte[] cookie = SessionManager.createSession("admin");
		SessionManager.refreshSession(cookie, 60);
		assertTrue(SessionManager.getSessionTimeToLive(cookie) >= 59);
		assertTrue(SessionManager.removeSession(cookie));
		try {
			SessionManager.getSession(cookie);
			fail("an ended session was found");
		} catch (SessionNotFoundException e) {
			// ended at logout
		}
	}
}
