/*
 * Renames the definitions of pluggable exchange points from an older naming to a newer one that
 * only capitalises the last word, for example "Migration FTP pickup" becomes "Migration FTP
 * Pickup". executeUpgrade loads all PluggableExchangePoint instances and, if there are any, walks
 * them inside one transaction. Each definition name is compared exactly against the five old
 * names, and a match is replaced by its new name. Points with any other name, including a null
 * name, are left unchanged.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradePluggableTransportDefinitionNames extends ComponentUpgradeItem {

	private static final Logger logger = Logger.getLogger(UpgradePluggableTransportDefinitionNames.class);

	// The old names.
	private static final String OLD_FTP_PICKUP_NAME = "Migration FTP pickup";
	/**
	 * Matching uses equals, which is case-sensitive, so a name already in the new form matches
	 * none of the old names; running the upgrade a second time therefore changes nothing.
	 */
	private static final String OLD_EMAIL_PICKUP_NAME = "Migration EMAIL pickup";
	private static final String OLD_FTP_DELIVERY_NAME = "Migration FTP delivery";
	private static final String OLD_EMAIL_DELIVERY_NAME = "Migration EMAIL delivery";
	private static final String OLD_MIME_EMAIL_DELIVERY_NAME = "Migration MIME EMAIL delivery";
	
	// The new names.
	static final String NEW_FTP_PICKUP_NAME = "Migration FTP Pickup";
	private static final String NEW_EMAIL_PICKUP_NAME = "Migration EMAIL Pickup";
	static final String NEW_FTP_DELIVERY_NAME = "Migration FTP Delivery";
	private static final String NEW_EMAIL_DELIVERY_NAME = "Migration EMAIL Delivery";
	private static final String NEW_MIME_EMAIL_DELIVERY_NAME = "Migration MIME EMAIL Delivery";

	public String getVersion() {
		return "5.12.0.0.0.43120";
	}

	public String getSchemaName() {
		return "Collaboration";
	}

	public void executeUpgrade(EntityManager em, Connection con) throws Exception {
		
		logger.info("Started updating old PluggableExchangePoint definition names.");

		Collection<PluggableExchangePoint> exchangePoints = 
			ExchangePointManager.getInstance().getExchangePoints(PluggableExchangePoint.class);

		// When there are no pluggable exchange points, either a null or an empty collection, no
		// transaction is begun at all.
		if (!CollectionUtil.isNullOrEmpty(exchangePoints)) {

	        // All renames share this one transaction, committed only after the loop, so the
	        // changes are stored together.
	        em.getTransaction().begin();
			for (PluggableExchangePoint exchangePoint : exchangePoints) {

				String definitionName = exchangePoint.getDefinitionName();
				
				if (OLD_FTP_PICKUP_NAME.equals(definitionName)) {
					exchangePoint.setDefinitionName(NEW_FTP_PICKUP_NAME);
				} else if (OLD_EMAIL_PICKUP_NAME.equals(definitionName)) {
					exchangePoint.setDefinitionName(NEW_EMAIL_PICKUP_NAME);
				} else if (OLD_FTP_DELIVERY_NAME.equals(definitionName)) {
					exchangePoint.setDefinitionName(NEW_FTP_DELIVERY_NAME);
				} else if (OLD_EMAIL_DELIVERY_NAME.equals(definitionName)) {
					exchangePoint.setDefinitionName(NEW_EMAIL_DELIVERY_NAME);
				} else if (OLD_MIME_EMAIL_DELIVERY_NAME.equals(definitionName)) {
					exchangePoint.setDefinitionName(NEW_MIME_EMAIL_DELIVERY_NAME);
				}
			}
	        em.getTransaction().commit();
		}
		logger.info("Finished updating old PluggableExchangePoint definition names.");
	}

}
