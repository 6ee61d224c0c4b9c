package com.elronor.common.upgrade.componentupgrade;

import com.elronor.common.system.PropertyNotFoundException;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This upgrade item removes any unused system properties from the database. If a system property does not exist then the exception
 * that is thrown will be ignored.
 */
public class RemoveUnusedSystemProperties extends ComponentUpgradeItem {

	private static final Logger logger = Logger.getLogger(RemoveUnusedSystemProperties.class.getName());

	@Override
	public String getVersion() {
		return "5.5.1.0.0.2491";
	}

	@Override
	public String getSchemaName() {
		return "Common";
	}

	@Override
	public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
		logger.debug("Removing unused system properties.");
		// Each key is handled on its own, and a missing key is skipped. Running this item a second
		// time therefore removes nothing and does not fail.
		removeSystemProperty("sentinel.reaper.checkEveryMinutes");
		removeSystemProperty("sentinel.reaper.olderThanMinutes");
		logger.debug("Removed unused system properties.");
	}

	/**
	 * The getProp call is a guard that throws PropertyNotFoundException for an absent key, so
	 * removeProperty is only reached for keys that exist.
	 */
	private void removeSystemProperty(String key) {
		try {
			SystemProperties.getProp(key);
			SystemProperties.removeProperty(key);
		} catch (PropertyNotFoundException e) {
			// Do nothing. Only remove the unused system property if it exists.
		}
	}
}
