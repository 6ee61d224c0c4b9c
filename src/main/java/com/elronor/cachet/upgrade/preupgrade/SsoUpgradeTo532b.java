package com.elronor.cachet.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Pre upgrade for Cachet that moves the SSO users table to a temporary table.
 */
public class SsoUpgradeTo532b extends PreUpgradeItem {

  /**
   * Logger for this class
   * 
   */
  private static final Logger logger = Logger
      .getLogger("com.elronor.cachet.upgrade.preupgrade.SsoUpgradeTo532b");

  /**
   * Sso users table name.
   */
  private static final String SSO_USERS_TABLE = "SSO_USERS";

  /**
   * Temporary sso users table name.
   */
  private static final String TEMP_SSO_USERS_TABLE = "T_Sso_Users";

  /**
   * Returns the version of this upgrade item.
   */
  @Override
  public String getVersion() {
    return "5.3.2.0.0.1275";
  }

  /**
   * Returns the schema name.
   * 
   * @return the schema name
   */
  @Override
  public String getSchemaName() {
    return "Cachet";
  }

  /**
   * Renames the SSO users table to a temporary table.
   * 
   * @param entityManager - entityManager
   * @param connection the database connection
   * 
   * @throws Exception the exception
   */
  @Override
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
    logger.debug("enter preUpgradeToSso532b");
    try {

      // Unlike the renames in SsoUpgradeTo532, no existence check is made first. Any failure from
      // the rename is logged, rolled back and rethrown, so this item fails if SSO_USERS is
      // missing.
      UpgradeUtil.renameTable(connection, SSO_USERS_TABLE, TEMP_SSO_USERS_TABLE);
      // The commit makes the rename permanent before the item exits. The rollback below covers
      // only a failure before this point.
      connection.commit();

    } catch (Exception e) {
      logger.error(e.toString(), e);
      GIDBUtil.rollback(connection);
      throw e;
    }

    logger.debug("exit preUpgradeToSso532b");
  }
}
