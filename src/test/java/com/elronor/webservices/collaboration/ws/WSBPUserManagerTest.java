/*
 * Checks that a web-services user that has reached its failed-login limit gets the disabled-user
 * result, even with the right name and password.
 */
package com.elronor.webservices.collaboration.ws;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.junit.Test;

public class WSBPUserManagerTest {

	@Test
	public void aLockedUserIsRefusedEvenWithItsOwnPassword() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		WSBPUser user = new WSBPUser(null, "trading", "acme", "secret");
		// the default limit is three failed logins
		for (int i = 0; i < 3; i++) {
			// Three increments reach the default limit, so the lock decides rather than the
			// password check.
			user.incrementFailedLogins();
		}
		assertEquals(AuthenticationResultCode.FAILED_USER_DISABLED,
				new WSBPUserManager("trading").authenticate(user, "acme", "secret", "http://localhost/ws"));
	}
}
