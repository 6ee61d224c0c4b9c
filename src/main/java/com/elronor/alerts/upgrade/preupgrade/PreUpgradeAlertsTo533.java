package com.elronor.alerts.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * 
 * This work item drops any existing alertsSourceData and alertsSourceDataElements tables from 
 * the system during an upgrade if the database scheme version is less than 5.3.3
 */
public class PreUpgradeAlertsTo533 extends PreUpgradeItem {
	
	
	/**
	 * Logger instance for all log calls in this instance.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.alerts.upgrade.preupgrade.PreUpgradeAlertsTo533");
	
	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem#getVersion()
	 */
	@Override
	public String getVersion() {
		return "5.3.3.0.0.1398";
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
	public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
		
		logger.debug("Pre-upgrading alerts schema to 5.3.3");
		// Only these two tables are dropped. The rest of the alerts schema and its rows are kept
		// as they are.
		UpgradeUtil.dropTable("alertsSourceData");
		UpgradeUtil.dropTable("alertsSourceDataElements");
		// Logged only after both drops have returned without throwing.
		logger.debug("Pre-upgrading alerts schema to 5.3.3 is complete");
	}
}
