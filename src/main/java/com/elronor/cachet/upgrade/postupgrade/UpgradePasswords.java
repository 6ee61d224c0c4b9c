package com.elronor.cachet.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.util.codec.Base64;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * The Class UpgradePasswords.
 */
public class UpgradePasswords extends PostUpgradeItem {

  /**
   * Logger for this class.
   */
  private static final Logger logger = Logger.getLogger(UpgradePasswords.class);

  /**
   * SS_SELECT.
   */
  private static final String SS_SELECT = "SELECT * FROM PASSWORDS";

  /**
   * SS_COLUMN_KEYNAME.
   */
  private static final String SS_COLUMN_KEYNAME = "OID";

  /**
   * SS_COLUMN_CONTENT.
   */
  private static final String SS_COLUMN_CONTENT = "CONTENT";

  /**
   * UPDATE_STMT.
   */
  private static final String UPDATE_STMT = "UPDATE PASSWORDS SET CONTENT = ? WHERE OID = ?";

  /**
   * {@inheritDoc}
   */
  @Override
  public String getVersion() {
    return "5.2.0.0.0.830";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSchemaName() {
    return "Cachet";
  }

  /**
   * Execute upgrade.
   * 
   * @param entityManager the entity manager
   * @param connection the connection
   * 
   * @throws Exception the exception
   */
  @Override
  public void executeUpgrade(EntityManager entityManager, Connection connection)
      throws Exception {

    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = connection.prepareStatement(SS_SELECT);
      rs = ps.executeQuery();
      // Every row is read into memory before any update runs, so no update is issued while the
      // SELECT result set is still being read.
      Map <Long, String> results = getResults(rs);
      processResults(results, connection);
      // One commit covers all updated rows, so a SQLException from any single update rolls back
      // every password change made so far.
      connection.commit();
    } catch (SQLException e) {
      logger.error("Error upgrading Passwords", e);
      GIDBUtil.rollback(connection);
      // Rethrown after the rollback so the upgrade run sees the failure. Only SQLException takes
      // this path.
      throw e;
    } finally {
      GIDBUtil.close(rs);
      GIDBUtil.close(ps);
    }

  }

  /**
   * Collects the oid-password pairs from the result set.
   * 
   * @param rs the rs
   * @return A Map of oid to password content
   * 
   * @throws SQLException
   */
  protected Map <Long, String> getResults(ResultSet rs) throws SQLException {
    Map <Long, String> results = new HashMap <Long, String>();
    while (rs.next()) {
      // If an OID appears twice, the later row replaces the earlier one in the map. A NULL CONTENT
      // is stored as null.
      long oid = rs.getLong(SS_COLUMN_KEYNAME);
      String password = rs.getString(SS_COLUMN_CONTENT);
      results.put(Long.valueOf(oid), password);
    }
    return results;
  }

  /**
   * Base 64 decodes each password and re-encodes it without line suffix.
   * 
   * @param results The results.
   * @param connection The connection.
   * 
   * @throws SQLException the SQL exception
   */
  protected void processResults(Map <Long, String> results, Connection connection)
      throws SQLException {

    for (Map.Entry <Long, String> entry : results.entrySet()) {
      String password = entry.getValue();
      try {
        // Decodes and re-encodes the same bytes, so only the formatting of the stored text
        // changes, never the password bytes.
        byte bytes[] = Base64.decode(password);
        password = Base64.encodeWithoutLineSuffix(bytes);
      } catch (IOException ioe) {
        logger.warn("Unable to upgrade password, the owner won't be able to login");
      }
      updatePassword(entry.getKey(), password, connection);
    }
  }

  /**
   * Updates the stored password content.
   * 
   * @param key - key
   * @param password - password
   * @param connection - db connection
   * 
   * @throws SQLException
   */
  protected void updatePassword(Long key, String password, Connection connection)
      throws SQLException {
    PreparedStatement ps = null;
    try {
      // A new statement is prepared and closed for each row.
      ps = connection.prepareStatement(UPDATE_STMT);
      // Parameter indexes follow UPDATE_STMT's placeholders (1 is CONTENT, 2 is OID), so the order
      // of the two setter calls does not matter.
      ps.setLong(2, key);
      ps.setString(1, password);
      ps.executeUpdate();
    } finally {
      GIDBUtil.close(ps);
    }
  }

}
