/*
 * Post-upgrade step for the Collaboration schema at version 5.8.0.0.0.3939 that logs a message and
 * then removes the PublicKey column from the X435ExchangePoints table through
 * UpgradeUtil.dropColumn, using the two name constants for both the log text and the drop call.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Drops the obsolete PublicKey column from X435ExchangePoints table.
 */
public class DropX435ExchangePointPublicKey extends PostUpgradeItem {

  private static final Logger logger = Logger.getLogger(
      "com.elronor.collaboration.upgrade" + ".postupgrade.DropX435UserAgentSecretKeyFile");

  /**
   * Table and column names are kept in constants so the log message and the drop call always name
   * the same column.
   */
  private static final String TABLE_NAME = "X435ExchangePoints";
  private static final String COLUMN_NAME = "PublicKey";

  /** {@inheritDoc} */
  public String getSchemaName() {
    return "Collaboration";
  }

  /** {@inheritDoc} */
  public String getVersion() {
    return "5.8.0.0.0.3939";
  }

  /** {@inheritDoc} */
  @Override
  public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
    logger.info("Droping column " + COLUMN_NAME + " from table " + TABLE_NAME);
    UpgradeUtil.dropColumn(TABLE_NAME, COLUMN_NAME);
  }
}
