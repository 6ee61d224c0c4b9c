/*
 * Component upgrade item for the Common schema that empties the PrevTargetPortMap entity with one
 * bulk JPQL delete in its own transaction.
 */
package com.elronor.common.upgrade.componentupgrade;

import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class PurgeSecureRelayHistory extends ComponentUpgradeItem {

	private static final Logger logger = Logger.getLogger(PurgeSecureRelayHistory.class.getName());

	@Override
	public String getVersion() {
		return "5.11.0.0.0.5560";
	}

	@Override
	public String getSchemaName() {
		return "Common";
	}

	@Override
	public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
		StringBuilder sb = new StringBuilder("DELETE FROM PrevTargetPortMap prevTarget");
		Query q = em.createQuery(sb.toString());

		em.getTransaction().begin();
		// executeUpdate returns the number of deleted entities and must run inside the active
		// transaction begun above. An empty table yields 0 and no log line.
		int deletedEntries = q.executeUpdate();
		em.getTransaction().commit();

		if (deletedEntries > 0) {
			logger.info("Deleted " + deletedEntries + " entries from SR history.");
		}
	}
}
