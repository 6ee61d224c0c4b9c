/*
 * Stores one user with a successful and a failed session record, plus a failed record under an id
 * that has no user, commits them, and then checks that listing and purging by user id each reach
 * only that id's records. The schemas are loaded before the entity manager is used.
 */
package com.elronor.cachet.administration;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The session history of one user id is listed and purged alone: an id with no user touches no
 * other user's records.
 */
public class SessionHistoryTest {

	@Test
	public void anUnknownUserIdReachesOnlyItsOwnRecords() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager em = PersistenceUtil.currentEntityManager();
		em.getTransaction().begin();
		User user = new User("historian", "H. Istorian", "Secret1");
		em.persist(user);
		em.persist(new SessionHistory(user, 1000L));
		em.persist(new FailedSessionHistory(user, "historian", null, "wrong password", 2000L));
		// This failed record has a null user and is tied to "ghost" only by its id string; the
		// counts below expect 1 for ghost and 2 for historian.
		em.persist(new FailedSessionHistory(null, "ghost", null, "no such user", 3000L));
		em.getTransaction().commit();

		assertEquals(1, SessionHistory.getSessionHistory("ghost", 2, 0).size());
		assertEquals(1, SessionHistory.purgeSessionHistory("ghost", 2, 0, 0));
		assertEquals(2, SessionHistory.getSessionHistory("historian", 2, 0).size());
		assertEquals(2, SessionHistory.purgeSessionHistory("historian", 2, 0, 0));
	}
}
