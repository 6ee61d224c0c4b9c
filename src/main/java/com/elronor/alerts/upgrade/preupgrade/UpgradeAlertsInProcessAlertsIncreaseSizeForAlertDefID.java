package com.elronor.alerts.upgrade.preupgrade;

import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;
import com.elronor.persistence.util.DBInfo;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Widens ALERTDEFID in ALERTSINPROCESSALERTS to VARCHAR(255). It does nothing if the table is
 * missing or the column is already wider than 10.
 */
public class UpgradeAlertsInProcessAlertsIncreaseSizeForAlertDefID
	extends PreUpgradeItem {
	
	/**
	 * Logger instance for all log calls in this instance.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.alerts.upgrade.preupgrade.UpgradeAlertsInProcessAlertsIncreaseSizeForAlertDefID");
	
	/**
	 * constant for the table name
	 */
	private static final String TABLE_NAME = "ALERTSINPROCESSALERTS";
	
	/**
	 * constant for the column name
	 */
	private static final String COLUMN_NAME = "ALERTDEFID";

	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem#getVersion()
	 */
	@Override
	public String getVersion() {
		return "5.11.0.0.0.5524";
	}

	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem#getSchemaName()
	 */
	@Override
	public String getSchemaName() {
		return "Alerts";
	}

	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
	 */
	@Override
	public void executeUpgrade(EntityManager em, Connection conn)
		throws Exception {
		
		// A missing table is only a warning, and no exception is raised. This return happens
		// before the try block, so the connection is not closed on this path.
		if (!UpgradeUtil.tableExists(TABLE_NAME)) {
			logger.warn("The alertsInprocessAlerts table do not exists. Upgrading " +
					"alertDefId column can't continue.");
			return;
		}
		try {
			logger.info("Upgrading table alertsInprocessAlerts, increase size of column "+ 
					"alertDefId.");
			
			// Get table and column metadata
			DatabaseMetaData databaseMetaData = DatabasePlatform.getDatabasePlatform(conn).getTaskManager().getDatabaseMetaData(conn);
			TableMetaData tableMetaData = databaseMetaData.getTable(TABLE_NAME);
			ColumnMetaData columnMetaData = tableMetaData.getColumn(COLUMN_NAME);
			
			// If column size is larger than 10 (meaning that the column is larger than 10 bytes
			// we don't have to worry about migrating values, that would have been done 
			// with a previous upgrade.
			if (columnMetaData.getSize() > 10) {
				// The column is already widened, so running the item again changes nothing. The
				// finally block still closes the connection.
				return;
			}
			
			// DB2 changes only the type and length in place. Other platforms are given a full
			// column definition instead.
			if (DBInfo.getInstance().isDB2()) {
				doUpgradeDb2(conn);
			} else {
				doUpgradeOthers(conn, tableMetaData);
			}
		} catch (SQLException sqle) {
			// An SQLException is rolled back, logged and rethrown.
			// Any other exception propagates.
			GIDBUtil.rollback(conn);
			logger.error("Error in Upgrading table alertsInprocessAlerts, increase size of column "+ 
					"alertDefId.", sqle);
			throw sqle;
		} finally {
			// Closes the caller's connection on every path out of the try block, including the
			// early return above.
			GIDBUtil.close(conn);
		}
	}
	
	/**
	 * Perform the SQL upgrade
	 * @param connectionToUse the Connection to use
	 */
	private void doUpgradeDb2(Connection connectionToUse) 
		throws SQLException {
		
		// This yields "ALTER TABLE ALERTSINPROCESSALERTS  ALTER COLUMN ALERTDEFID  SET DATA TYPE
		// VARCHAR(255)". Nullability and default are left unchanged.
		String sql = "ALTER TABLE " + TABLE_NAME
		+ "  ALTER COLUMN " + COLUMN_NAME + "  SET DATA TYPE VARCHAR(" 
		+ 255
		+ ")";
										
		Statement st = null;
		try {
			st = connectionToUse.createStatement();
			st.executeUpdate(sql);
			// The commit makes the change permanent before the caller's rollback could run.
			connectionToUse.commit();
		} finally {
			GIDBUtil.close(st);
		}
	}
	
	/**
	 * Perform the SQL upgrade for databases except for DB2
	 * @param connectionToUse the Connection to use
	 * @param tmd The table meta data
	 */
	private void doUpgradeOthers(Connection connectionToUse, TableMetaData tmd) 
		throws Exception {
	
		// Create a default column meta data
		DefaultColumnMetaData columnMetaData = new DefaultColumnMetaData(tmd, COLUMN_NAME);
		// The whole definition is supplied: VARCHAR(255), NOT NULL, no decimals.
		columnMetaData.setJdbcType(JdbcType.VARCHAR);
		columnMetaData.setSize(255);
		columnMetaData.setNullable(false);
		columnMetaData.setDecimals(0);
		// The default is passed as SQL literal text, which is why it carries its own quotes.
		columnMetaData.setDefaultValue("'0'");
		
		// Delegate to the column class
		ColumnUpgrader column = new ColumnUpgrader();
		column.setColumn(columnMetaData);
		
		column.upgrade(connectionToUse);
		connectionToUse.commit();
		
	}

	
	
}
