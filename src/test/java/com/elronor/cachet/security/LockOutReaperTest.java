/*
 * Locks out three users through SessionManager, backdates their lock-out timestamps in one
 * committed transaction, sets the lockout length and runs the reaper once. It then checks which
 * users are still locked out or disabled.
 */
package com.elronor.cachet.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.cachet.security.session.SessionManager;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The lock-out reaper, which the sign-in runs first, frees a user locked out longer ago
 * than the lockout length, and keeps a younger lock-out and a disabled user.
 */
public class LockOutReaperTest {

	@Test
	public void freesTheLockOutsOlderThanTheLockoutLength() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		SessionManager.lockOutUser("admin", "reaped");
		SessionManager.lockOutUser("admin", "young");
		SessionManager.lockOutUser("admin", "disabled", false);
		long now = System.currentTimeMillis();
		EntityManager em = PersistenceUtil.currentEntityManager();
		em.getTransaction().begin();
		// With a length of 15, the test expects 16 minutes ago to be past the limit and 14 minutes
		// inside it. The disabled user is backdated a full hour, so its age alone must not free
		// it.
		SessionManager.getLockedOutUser("reaped").setTimestamp(now - 16 * 60000L);
		SessionManager.getLockedOutUser("young").setTimestamp(now - 14 * 60000L);
		SessionManager.getLockedOutUser("disabled").setTimestamp(now - 60 * 60000L);
		em.getTransaction().commit();
		// This is set after the commit but before reap. The test reads it as minutes, matching the
		// 60000 ms multiples above.
		LockOutReaper.setLockoutLength(15);

		LockOutReaper.reap();

		assertFalse(SessionManager.isLockedOut("reaped"));
		assertTrue(SessionManager.isLockedOut("young"));
		assertTrue(SessionManager.isDisabled("disabled"));
	}
}
