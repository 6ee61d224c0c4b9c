/*
 * Widens the JmsQueue column of the AsynchronousJmsExchangePoints table to a nullable VARCHAR of
 * 249 characters, as a post-upgrade item tagged with a version string and the Collaboration
 * schema. The upgrade method first checks that both the table and the column exist. It then builds
 * a column description and hands it to ColumnUpgrader, which applies it through the supplied
 * connection.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/*
 * Expands the JmsQueue column of the AsynchronousJmsExchangePoints table
 * from 50 to 249 characters.
 */
public class UpgradeAsynchJmsExchangePointsJmsQueueColumn extends PostUpgradeItem {
	private static final Logger logger = Logger.getLogger(UpgradeAsynchJmsExchangePointsJmsQueueColumn.class);

	public String getVersion() {
		return "5.10.0.0.0.4641";
	}
	
	public String getSchemaName() {
		return "Collaboration";
	}
	
	/**
	 * Sets the size of the column "JmsQueue" from Asynchronousjmsexchangepoints table.
	 */
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
		String ASYNCHJMSEXCHANGEPOINTS_TABLE = "ASYNCHRONOUSJMSEXCHANGEPOINTS";
		// Both checks must pass or the method returns without doing anything, so a schema that
		// lacks the table or the column is left as it is.
		if (UpgradeUtil.tableExists(ASYNCHJMSEXCHANGEPOINTS_TABLE) && UpgradeUtil.columnExists(ASYNCHJMSEXCHANGEPOINTS_TABLE, "JmsQueue")){
			try {
				if (logger.isInfoEnabled()) {
					logger.info("Upgrading " + "AsynchronousJmsExchangePoints JmsQueue column, set JmsQueue column size from 50 to 249");
				}
				ColumnUpgrader cu = new ColumnUpgrader();
				// The table and column metadata are built here in memory rather than read from the
				// connection, so the type, size and nullability set below are the full description
				// the upgrader receives.
				DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), ASYNCHJMSEXCHANGEPOINTS_TABLE);
				DefaultColumnMetaData column = new DefaultColumnMetaData(table, "JmsQueue");
				column.setJdbcType(JdbcType.VARCHAR);
				// 249 is the target length named in the log messages.
				column.setSize(249);
				column.setNullable(true);
				cu.setColumn(column);
				cu.upgrade(connection);
				
				if (logger.isInfoEnabled()) {
					logger.info("Finished upgrading " + "AsynchronousJmsExchangePoints JmsQueue column, set JmsQueue column size from 50 to 249");
				}
			}
			catch(Exception e){
				logger.error("Could not upgrade " + "AsynchronousJmsExchangePoints table. Could not change the JmsQueue column size from 50 to 249", e);
				// The exception is logged and then rethrown, so the caller still sees the upgrade
				// fail.
				throw e;
			}
		}
	}
}
