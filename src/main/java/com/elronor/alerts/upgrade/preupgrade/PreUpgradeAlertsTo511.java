package com.elronor.alerts.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This work item is designed to remove all alerts data from the system.
 * The entire alerts schema is dropped.  This is always a targeted at
 * the version provided in <code>getVersion()</code>.  If the database
 * version is beyond or is the same (fully upgraded) then this step will
 * never fire and nothing happens.  If the upgrading database is less than 5.1.1
 * then the entire related schema is dropped.
 *
 */
public class PreUpgradeAlertsTo511 
	extends PreUpgradeItem
{
	/**
	 * Logger instance for all log calls in this instance.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.alerts.upgrade.preupgrade.PreUpgradeAlertsTo511");

	/**
	 * Gets the version for which this class is intended
	 */
	@Override
	public String getVersion() 
	{
		// Target version of this item. Per the class comment, the drops below run only for a
		// database older than this.
		return "5.1.1.0.0.767";
	}

	/**
	 * Gets the string that names the schema to which this class is intended.
	 */
	@Override
	public String getSchemaName() 
	{
		return "Alerts";
	}

	/**
	 * Executes the upgrade on the input database connection.
	 * @param conn Connection that points to the database that needs upgrading.
	 */
	@Override
	public void executeUpgrade(EntityManager em, Connection conn) 
		throws Exception 
	{
		logger.debug("Pre-upgrading alerts schema to 5.1.1");
		
		// All thirty-one alerts tables are dropped without reading them first, so every alerts row
		// is discarded rather than migrated. Neither the entity manager nor the connection is used
		// here.
		UpgradeUtil.dropTable("alertsAbstractAlertActions");
		UpgradeUtil.dropTable("alertsActionEnablerActions");
		UpgradeUtil.dropTable("alertsAlertDefinitions");
		UpgradeUtil.dropTable("alertsAlertFormatters");
		UpgradeUtil.dropTable("alertsArithmeticOperators");
		UpgradeUtil.dropTable("alertsBinaryOperators");
		UpgradeUtil.dropTable("alertsCompareOperators");
		UpgradeUtil.dropTable("alertsEmailActions");
		UpgradeUtil.dropTable("alertsEventSourceFilters");
		UpgradeUtil.dropTable("alertsEventSources");
		UpgradeUtil.dropTable("alertsExpressions");
		UpgradeUtil.dropTable("alertsFileWriterActions");
		UpgradeUtil.dropTable("alertsLogicalOperatorOperands");
		UpgradeUtil.dropTable("alertsLogicalOperators");
		UpgradeUtil.dropTable("alertsPersistedAlerts");
		UpgradeUtil.dropTable("alertsScheduleSources");
		UpgradeUtil.dropTable("alertsSourceData");
		UpgradeUtil.dropTable("alertsSourceDataElements");
		UpgradeUtil.dropTable("alertsSourceDataOperands");
		UpgradeUtil.dropTable("alertsTaskActions");
		UpgradeUtil.dropTable("alertsTasks");
		UpgradeUtil.dropTable("alertsTextFormatters");
		UpgradeUtil.dropTable("alertsTimeLapseSources");
		UpgradeUtil.dropTable("alertsTransformerFormatters");
		UpgradeUtil.dropTable("alertsTriggers");
		UpgradeUtil.dropTable("alertsTriggerSourceActions");
		UpgradeUtil.dropTable("alertsTriggerSourceDefs");
		UpgradeUtil.dropTable("alertsTriggerSources");
		UpgradeUtil.dropTable("alertsTriggerTriggerSrcDefs");
		UpgradeUtil.dropTable("alertsUnaryOperators");
		UpgradeUtil.dropTable("alertsValueOperands");
		// Reaching this line means every dropTable call returned without throwing. An exception
		// from any of them ends the item early with the remaining tables left in place.
		logger.debug("Pre-upgrading alerts schema to 5.1.1 is complete");

	}
}
