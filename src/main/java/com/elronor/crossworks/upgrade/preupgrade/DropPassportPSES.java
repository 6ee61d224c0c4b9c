/*
 * Pre-upgrade step for the Valence schema that removes the PassPortPSEs table by calling
 * UpgradeUtil.dropTable once, after writing an info log line.
 */
package com.elronor.crossworks.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Drops the Passport table PassPortPSEs.
 */
public class DropPassportPSES extends PreUpgradeItem {
	
	private static final Logger logger = Logger.getLogger(DropPassportPSES.class.getName());
	
	   // Table name
	private final static String TABLE_NAME = "PassPortPSEs";
	  @Override
	   public String getVersion()
	   {
	      // Schema version at which this pre-upgrade item runs.
	      return "5.11.0.0.0.5018"; //$NON-NLS-1$
	   }
	@Override
	public String getSchemaName() {
		return "Valence"; //$NON-NLS-1$
	}

	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {

		logger.info("Dropping Passport table PassPortPSEs");
		UpgradeUtil.dropTable(TABLE_NAME);

	}

}
