package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 *
 * Performs data migration of FtpsExchangePoints as part of the upgrade to Collaboration
 * 5.9.0.0.0.4308
 *
 */
public class FtpsExchangePointsUpgrade extends PostUpgradeItem {
  
  /** The logger for this class. */
  private static final Logger logger = 
    Logger.getLogger("com.elronor.collaboration.upgrade.postupgrade.FtpsExchangePointsUpgrade");

  

  /*
   * * Gets the version of the schema. The version must be in the format
   *
   * * #.#.#.#.#.#.#.#.#
   *
   * * @return version of the schema.
   */
  public String getVersion() {
    return "5.9.0.0.0.4308";
  }

  /*
   * * Gets the name of the schema.
   *
   * * @return name of the schema.
   */
  public String getSchemaName() {
    return "Collaboration";
  }





  /**
  * * This methods runs the upgrade.
  *
  * * @param em
  *            The entity manager
  *
  * * @param conn
  *            The connection that will be used to perform the
  * operations of the update.
  *
  * * @exception Exception
  *                If an exception occurs during the execution of the
  * method.
  */
  public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
    logger.info("Upgrading FtpsExchangePoints");
    // Create SQL
    String sql = "insert into FtpsExchangePoints (OID,OverrideSSL)\n"
			+ "SELECT      OID, 0\n" + "FROM        ExchangePoints\n"
			+ "WHERE       (Class = 'com.elronor.collaboration.transport.ftp.FtpsExchangePoint') ";

    // JDBC database objects
    PreparedStatement stmt = null;
    try {
      // Every ExchangePoints row whose Class names FtpsExchangePoint gets a matching
      // FtpsExchangePoints row with the same OID and OverrideSSL 0; the class name must match
      // exactly.
      stmt = conn.prepareStatement(sql);
      stmt.execute();
      // Committed on success; a SQLException is logged and rethrown without a commit.
      conn.commit();
    } catch (SQLException e) {
      logger.error("Error in upgrading FtpsExchangePoints table.", e);
      throw e;
    } finally {
      GIDBUtil.close(stmt);
      // The connection passed in is also handed to GIDBUtil.close, on success and on failure
      // alike.
      GIDBUtil.close(conn);
    }
  }
}
