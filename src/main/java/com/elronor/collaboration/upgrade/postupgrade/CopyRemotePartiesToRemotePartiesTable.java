package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Copies the remote parties from the Parties table to the RemoteParties table.
 */
public class CopyRemotePartiesToRemotePartiesTable extends PostUpgradeItem {

  /** The logger for this class. */
  private static final Logger logger = Logger.getLogger(
      "com.elronor.collaboration.upgrade.postupgrade.CopyRemotePartiesToRemotePartiesTable");

  /*
   * * Gets the version of the schema. The version must be in the format
   *
   * * #.#.#.#.#.#.#.#.#
   *
   * * @return version of the schema.
   */
  public String getVersion() {
    return "5.6.1.0.0.3195";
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
   * Execute Upgrade item.
   */
  public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
    logger.info("Upgrading remote parties to RemoteParties table");
    // Create SQL
    String sqlStmt = "INSERT INTO REMOTEPARTIES (OID) SELECT OID FROM PARTIES WHERE ISLOCAL = 0";

    // JDBC database objects
    PreparedStatement stmt = null;
    try {
      // ISLOCAL = 0 selects the remote parties; only their OIDs are copied, in a single INSERT ...
      // SELECT.
      stmt = conn.prepareStatement(sqlStmt);
      stmt.execute();
      // Commits on the caller's connection; on SQLException the error is logged and rethrown with
      // no commit.
      conn.commit();
    } catch (SQLException e) {
      logger.error("Error in upgrading remote parties to RemoteParties table.", e);
      throw e;
    } finally {
      GIDBUtil.close(stmt);
      // The connection passed in is also handed to GIDBUtil.close, on success and on failure
      // alike.
      GIDBUtil.close(conn);
    }
  }
}
