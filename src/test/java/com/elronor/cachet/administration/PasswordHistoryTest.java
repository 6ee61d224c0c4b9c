package com.elronor.cachet.administration;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The password of a user added in the caller's transaction, as the built-in admin is at the
 * first start, is logged in the password history, and the caller's transaction commits.
 */
public class PasswordHistoryTest {

	@Test
	public void logsThePasswordInTheCallersTransaction() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager em = PersistenceUtil.currentEntityManager();
		em.getTransaction().begin();
		User user = new User("chronicler", "C. Hronicler", "Secret1");
		em.persist(user);
		PasswordHistory.logPasswordHistory(user);
		em.getTransaction().commit();

		assertEquals(1, PersistenceUtil.createLegacyQuery(em, PasswordHistory.class).appendEQ("user", user).execute().size());
	}
}
