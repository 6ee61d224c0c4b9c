package com.elronor.collaboration.upgrade.componentupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Fills the friendlyUrl column of every exchange point with that exchange point's display URL.
 */
public class UpgradeExchangePointFriendlyUrl extends ComponentUpgradeItem {

	private static final Logger logger =
			Logger.getLogger("com.elronor.collaboration.upgrade.componentupgrade."
					+ "UpgradeExchangePointFriendlyUrl");

	@Override
	public String getVersion() {
		return "5.11.0.0.0.5408";
	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
		logger.info("Upgrading ExchangePoint friendlyUrl column");

		PreparedStatement exchangePointsUpdate = null;
		Collection<ExchangePoint> exchangePoints = null;
		// Auto-commit is switched off so the chunked commits below decide the transaction
		// boundaries.
		connection.setAutoCommit(false);
		int count = 0;
		exchangePointsUpdate = connection.prepareStatement("UPDATE ExchangePoints SET friendlyUrl = ? WHERE OID = ?");

		try {
			// Exchange points are loaded through ExchangePointManager, not through the supplied
			// entity manager.
			exchangePoints = ExchangePointManager.getInstance().getExchangePoints();
			for (ExchangePoint ep : exchangePoints) {
				exchangePointsUpdate.setString(1, ep.getUrlForDisplay());
				exchangePointsUpdate.setLong(2, ep.getJpaId());
				exchangePointsUpdate.executeUpdate();

				// Chunk the commits in case there are a large number of
				// transport records to update.
				if (++count % 100 == 0) {
					connection.commit();
				}
			}

			// Commit the last group of updates
			connection.commit();

		} catch (SQLException sqle) {
			// A SQLException is rolled back, logged and rethrown, so the upgrade step fails.
			// Other exceptions propagate. The caller's connection is closed in either case.
			DBUtil.rollback(connection);
			logger.error("Error in upgrading ExchangePoints table: ", sqle);
			throw sqle;
		} finally {
			DBUtil.close(exchangePointsUpdate);
			DBUtil.close(connection);
		}
	}
}
