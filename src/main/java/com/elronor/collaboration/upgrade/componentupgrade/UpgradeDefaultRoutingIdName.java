package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.Party;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * This class queries all {@link com.elronor.collaboration.Party parties} and sets
 * each party's default routing id name to the id of its default routing id.
 *
 */
public class UpgradeDefaultRoutingIdName
	extends ComponentUpgradeItem
{
	private static final Logger logger = Logger.getLogger(UpgradeDefaultRoutingIdName.class);
	
	@Override
	public String getVersion() {
		return "5.11.0.0.0.5158";
	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}

	/**
	 * Goes through all parties in the database and sets the default routing id name to the
	 * id of the party's default routing id, or <code>null</code> if it has none.
	 * 
	 */
	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection)
		throws Exception
	{
		if (logger.isInfoEnabled()) {
			logger.info("Upgrading default routing id names");
		}
		
		// All parties are updated in one transaction, so any failure rolls back every party.
		try {
			entityManager.getTransaction().begin();
			Query queryParty = entityManager.createQuery("SELECT party FROM Party party");
			List<Party> parties = queryParty.getResultList();
			
			for (Party party : parties)	{
				// A party without a default routing id gets a null name rather than keeping its
				// previous value.
				party.setDefaultRoutingIdName(party.getDefaultRoutingId() != null ? party.getDefaultRoutingId().getId() : null);
			}
			
			entityManager.getTransaction().commit();			
		} catch (Exception e) {
			// Rolls back only while the transaction is still active, then rethrows so the caller
			// sees the failure.
			if (entityManager != null && entityManager.getTransaction().isActive()) {
				entityManager.getTransaction().rollback();
			}
			logger.error("Error encountered when setting default routing id names", e);
			throw e;
		}			
	}
}
