package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Upgrades all existing exchange points to have the Max Messages per
 * Connection value correctly set.
 */
public class UpgradeExchangePointsForMaxMessagesPerConnection extends ComponentUpgradeItem {

	/**
	 * Instance of the class logger
	 */
	private static final Logger logger = Logger
			.getLogger(UpgradeExchangePointsForMaxMessagesPerConnection.class);

	/** {@inheritDoc} */
	public String getVersion() {
		return "5.8.0.0.0.3882";
	}

	/** {@inheritDoc} */
	public String getSchemaName() {
		return "Collaboration";
	}

	/**
	 * Iterate through all of the exchange points and ensure the Max Messages
	 * Per Connection value is set correctly.
	 * 
	 * @param entityManager
	 *            An entity manager to query entities with
	 * @param connection
	 *            A connection to execute raw sql with
	 * @throws Exception
	 *             Thrown when the upgrade item could not complete successfully
	 */
	@SuppressWarnings("unchecked")
	public void executeUpgrade(EntityManager entityManager, Connection connection)
			throws Exception {
		if (logger.isInfoEnabled()) {
			logger.info("Upgrading Exchange Points to reset Maximum Messages per Connection");
		}

		// Loads every exchange point through the legacy query.
		LegacyQuery exchangePointsQuery = PersistenceUtil.createLegacyQuery(entityManager,
				ExchangePoint.class);
		
		Collection<ExchangePoint> exchangePoints = exchangePointsQuery.execute();
		
		for (ExchangePoint exchangePoint : exchangePoints) {
			try {
				// Null entries are skipped.
				if (exchangePoint != null) {
					// Only exchange points that cannot poll, or cannot carry several messages per
					// connection, are forced to 1. All others keep their configured value.
					if (!exchangePoint.isPollable()
							|| !exchangePoint.supportsMultipleMessagesPerConnection()) {
						if (logger.isDebugEnabled()) {
							// Logs the previous value so the change can be traced.
							logger.debug("Resetting Maximum Messages per Connection from "
									+ exchangePoint.getMaxMessagesPerConnection() + " to 1 on "
									+ exchangePoint.getFriendlyName());
						}

						// Starts a transaction on the entity manager; the
						// changes made to the exchange point will be pushed
						// to the database.
						entityManager.getTransaction().begin();
						// Allow only one message per connection
						exchangePoint.setMaxMessagesPerConnection(1);

						// Commit the transaction.
						entityManager.getTransaction().commit();
					}
				}
			} catch (Exception e) {
				// Each exchange point commits separately, so rethrowing stops the upgrade but
				// leaves earlier resets in place.
				logger.warn("Failed to upgrade the exchange point reset Maximum Messages "
						+ "per Connection", e);
				throw e;
			}
		}

	}

}
