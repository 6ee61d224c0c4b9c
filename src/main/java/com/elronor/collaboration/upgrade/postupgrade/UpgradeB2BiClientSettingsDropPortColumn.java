/*
 * Drops the Port column from the B2BiClientSettings table as a Collaboration-schema post-upgrade
 * item. The drop happens only when both the table and the column are found through the supplied
 * connection, and it is followed by an explicit commit.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/*
 * The Port column in the B2BiClientSettings table is unused.
 * Clean up the schema and drop the column.
 */
public class UpgradeB2BiClientSettingsDropPortColumn extends PostUpgradeItem {
	
	private static final Logger logger = Logger.getLogger(UpgradeB2BiClientSettingsDropPortColumn.class);
	
	@Override
	public String getVersion() {
		return "5.12.0.0.0.43716";

	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
		String B2BI_CLIENT_SETTINGS_TABLE = "B2BiClientSettings";
		String B2BI_CLIENT_SETTINGS_TABLE_PORT_COLUMN = "Port";
		
		// If the table or the column is already gone, nothing happens, so running this item again
		// is harmless.
		if (UpgradeUtil.tableExists(connection, B2BI_CLIENT_SETTINGS_TABLE) &&
				UpgradeUtil.columnExists(connection, B2BI_CLIENT_SETTINGS_TABLE, B2BI_CLIENT_SETTINGS_TABLE_PORT_COLUMN)){
			logger.info("Dropping unused " + B2BI_CLIENT_SETTINGS_TABLE_PORT_COLUMN + " column from " + B2BI_CLIENT_SETTINGS_TABLE);
			UpgradeUtil.dropColumn(connection, B2BI_CLIENT_SETTINGS_TABLE, B2BI_CLIENT_SETTINGS_TABLE_PORT_COLUMN);
			// The commit makes the drop permanent on this connection before the completion message
			// is logged. Any exception from the drop or the commit is not caught here and reaches
			// the caller.
			connection.commit();
			logger.info("Dropped unused " + B2BI_CLIENT_SETTINGS_TABLE_PORT_COLUMN + " column from " + B2BI_CLIENT_SETTINGS_TABLE);
		}
	}
}
