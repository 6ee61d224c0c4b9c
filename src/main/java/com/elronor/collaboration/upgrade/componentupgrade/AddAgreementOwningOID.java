package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class updates the AgreementStandards table by setting OwningAgreementOID
 * from the Agreements table using plain SQL.
 */
public class AddAgreementOwningOID extends PostUpgradeItem {

	private static final Logger logger =
		Logger.getLogger(AddAgreementOwningOID.class.getName());

	// Commit every 100 rows that are updated
	private static final int COMMIT_BLOCK_SIZE = 100;
	
	/**
	 * @return the version number of collaboration that this applies to
	 */
	public String getVersion() {
		return "5.11.1.0.0.6132";
	}
	
	/**
	 * @return the name of the schema
	 */
	public String getSchemaName() {
		return "Collaboration";
	}

	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.upgradeitem.UpgradeItem#executeUpgrade(
	 *      javax.persistence.EntityManager, java.sql.Connection)
	 */
	public void executeUpgrade(EntityManager entityManager, Connection connection)
		throws Exception
	{
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
	
		logger.debug("Upgrading AgreementStandards table with OwningAgreementOID");

		try {
			// Reads every agreement. Each row gives the agreement OID and the OID of its
			// AgreementStandards row.
			selectStatement = connection.prepareStatement(
				"SELECT OID, AgreementStandardOID from Agreements");
			resultSet = selectStatement.executeQuery();
			preparedStatement = connection.prepareStatement(
				"UPDATE AgreementStandards SET OwningAgreementOID = ? WHERE OID = ?");

			int updateCount = 0;
			// Commit in blocks of COMMIT_BLOCK_SIZE rows, pausing briefly after each block
			while (resultSet.next()) {
				long agreementsOID = resultSet.getLong("OID");
				long agreementStandardOID = resultSet.getLong("AgreementStandardOID");
				
				// Parameter 1 is the owning agreement's OID, and parameter 2 is the
				// AgreementStandards OID to update.
				preparedStatement.setLong(1, agreementsOID);
				preparedStatement.setLong(2, agreementStandardOID);
				preparedStatement.executeUpdate();
				updateCount++;

				// With 250 agreements, commits happen after rows 100 and 200. The trailing commit
				// after the loop covers the last 50.
				if (updateCount%COMMIT_BLOCK_SIZE == 0) {
					connection.commit();
					if (logger.isDebugEnabled()) {
						logger.debug("Updated " + updateCount + " rows in AgreementStandards table");
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// swallow
					}					
				}
			}
			// Skipped when the count is an exact multiple of 100, including zero, because the last
			// block is already committed.
			if (updateCount%COMMIT_BLOCK_SIZE != 0) {
				connection.commit();
				if (logger.isDebugEnabled()) {
					logger.debug("Updated " + updateCount + " rows in AgreementStandards table");
				}

			}

			logger.info("Finished upgrading AgreementStandards table with OwningAgreementOID taken from the Agreements table");
					
		} catch (SQLException sqlExc) {
			// Roll it back on error!
			GIDBUtil.rollback(connection);
			logger.error("SQL Exception when upgrading AgreementStandards table: ", sqlExc);
			throw sqlExc;
		} finally {
			GIDBUtil.close(resultSet);
			GIDBUtil.close(selectStatement);
			GIDBUtil.close(preparedStatement);
			// The connection passed in is closed here, so callers cannot use it after this method
			// returns.
			GIDBUtil.close(connection);
		}
	}
}
