package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Pre-upgrade item for the Collaboration schema that removes the Version column from the
 * MessagingProfilesVda table.
 */
public class UpgradeVDAMessagingProfilesDropVersion extends PreUpgradeItem {

	private static final Logger logger = Logger.getLogger(UpgradeVDAMessagingProfilesDropVersion.class.getName());

	private static final String TABLE_NAME = "MessagingProfilesVda";
	private static final String COLUMN_NAME = "Version";


	/**
	 * Gets the version that this upgrade process applies to.
	 * 
	 * @return The version that this upgrade is for.
	 */
	@Override
	public String getVersion() {

		return "5.9.0.0.0.4199";
	}


	/**
	 * Gets the Data schema name whose data version needs to be updated.
	 * 
	 * @return The schema name that this class is upgrading.
	 */
	@Override
	public String getSchemaName() {

		return "Collaboration";
	}


	/**
	 * Drops the version column from the VDA messaging profiles table when present.
	 * 
	 * @param em
	 *            The entity manager.
	 * @param con
	 *            The datasource connection.
	 */
	@Override
	public void executeUpgrade(final EntityManager em, final Connection con) throws Exception {

		// drop 'Version' column if the table still has it
		if (UpgradeUtil.tableExists(TABLE_NAME) && UpgradeUtil.columnExists(TABLE_NAME, COLUMN_NAME)) {
			logger.info("Dropping " + COLUMN_NAME + " column from " + TABLE_NAME + " table");
			UpgradeUtil.dropColumn(TABLE_NAME, COLUMN_NAME);
			logger.info("Dropped " + COLUMN_NAME + " column from " + TABLE_NAME + " table");
			}
	}
}
