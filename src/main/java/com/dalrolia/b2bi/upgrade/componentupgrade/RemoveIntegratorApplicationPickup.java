/*
 * Removes, as a TradingEngine component upgrade, the pluggable exchange point whose definition
 * name is "Synchrony B2Bi Express - Pickup", along with the business protocol obtained from it.
 * The lookup and both removals run inside a single transaction.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class RemoveIntegratorApplicationPickup extends ComponentUpgradeItem {
	
	private static final Logger logger = Logger.getLogger(RemoveIntegratorApplicationPickup.class.getName());
	
	public String getVersion() {
		return "5.10.0.0.0.4792";
	}

	public String getSchemaName() {
		return "TradingEngine";
	}

	/**
	 * Removes the old integrator application pickup exchange point and its business protocol, if present.
	 */
	public void executeUpgrade(EntityManager persistenceManager, Connection conn) throws Exception {

		// The transaction opens before the query and is committed even when nothing matched, so a
		// database without this pickup just gets an empty commit.
		persistenceManager.getTransaction().begin();
		
		LegacyQuery<PluggableExchangePoint> query = PersistenceUtil.createLegacyQuery(persistenceManager, PluggableExchangePoint.class);
		query.appendEQ("definitionName", "Synchrony B2Bi Express - Pickup");
		// A null result means no exchange point has that definition name, and the step does
		// nothing but commit.
		ExchangePoint exchangePoint = query.findOnly();
		
		if (exchangePoint != null) {
			if (logger.isDebugEnabled()){
				logger.debug("Deleting old integrator application pickup: " + exchangePoint);
			}
			
			// The protocol is removed first, then the exchange point. If there is no protocol,
			// only the exchange point is removed.
			BusinessProtocol bp = BusinessProtocol.getInstance(exchangePoint);
			if (bp != null) {
				persistenceManager.remove(bp);
			}
			persistenceManager.remove(exchangePoint);
			
		}
		
		persistenceManager.getTransaction().commit();
		
	}

}
