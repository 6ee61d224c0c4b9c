package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.util.VersionComparator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Populates the AssignProductionFileNmActions table for the existing
 * AssignProductionFilenameAction actions.
 */
public class AssignProductionFilenameActionUpgrade extends PostUpgradeItem {

  /** The logger for this class. */
  private static final Logger logger =
      Logger.getLogger(AssignProductionFilenameActionUpgrade.class.getName());

  /*
   * * Gets the version of the schema. The version must be in the format
   *
   * * #.#.#.#.#.#.#.#.#
   *
   * * @return version of the schema.
   */
  public String getVersion() {
    return "5.5.2";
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
   * Runs only when the AssignProductionFileNmActions table exists and the schema's previous
   * version passes the comparison below; otherwise the item is skipped.
   */
  public boolean shouldUpgrade(Connection conn) throws SQLException {
    if (!UpgradeUtil.tableExists(conn, "AssignProductionFileNmActions")) {
      return false;
    }

    VersionComparator vc = new VersionComparator(this.getVersion());
    InstalledComponents.ComponentInformation schemaVersion =
        new InstalledComponents(conn).getVersionInformation(this.getSchemaName());

    VersionComparator vcPrevious = new VersionComparator(schemaVersion.getPreviousVersion());

    // Upgrade only when the previous schema version precedes this version
    return vcPrevious.compare(vc, 1) <= 0 && vcPrevious.compare(vc, 2) < 0;
  }

  /*
   * * This methods runs the upgrade.
   *
   * * @param entityManager The entity manager
   *
   * * @param connection The connection that will be used to perform the
   * operations of the update.
   *
   * * @exception Exception If an exception occurs during the execution of the
   * method.
   */
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
    logger.info("Upgrading AssignProductionFilenameAction");
    // Create SQL
    String sql = "INSERT INTO AssignProductionFileNmActions (OID, " + "UserDefProductionFilename)"
        + "VALUES(?, ?)";
    // Read from database
    String selectStmt = "SELECT OID FROM Actions WHERE Class = ?";

    // JDBC database objects
    PreparedStatement stmt = null;
    ResultSet results = null;
    try {
      stmt = connection.prepareStatement(selectStmt);
      // The class name is matched exactly, so rows holding any other class name are not picked up.
      stmt.setString(1, "com.elronor.collaboration.rules."
          + "actions.AssignProductionFilenameAction");
      results = stmt.executeQuery();
      while (results.next()) {
        PreparedStatement preparedStatement = null;
        try {
          // Add user defined production file name.
          preparedStatement = connection.prepareStatement(sql);
          preparedStatement.setLong(1, results.getLong(1));
          // Every existing action gets a NULL user defined production file name.
          preparedStatement.setNull(2, Types.VARCHAR);
          preparedStatement.execute();
        } finally {
          GIDBUtil.close(preparedStatement);
        }
      }
      // One commit after all rows are inserted; a SQLException skips it and is rethrown after
      // logging.
      connection.commit();
    } catch (SQLException sqle) {
      logger.error("Error in upgrading AssignProductionFileNmActions", sqle);
      throw sqle;
    } finally {
      GIDBUtil.close(results);
      GIDBUtil.close(stmt);
    }
  }

}
