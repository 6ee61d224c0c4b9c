package com.elronor.cachet.upgrade.preupgrade;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Pre upgrade for Cachet that collects the existing SSO user ids and moves the tables
 * that have a SSO_USER_IDX to temporary tables.
 */
public class SsoUpgradeTo532 extends PreUpgradeItem {

  /**
   * Logger for this class
   * 
   */
  private static final Logger logger = Logger
      .getLogger("com.elronor.cachet.upgrade.preupgrade.SsoUpgradeTo532");

  /**
   * Hashtable where we will put the 'idx' and the 'SSO_USER_IDX'
   * The 'idx' will be the key.
   */
  public static Hashtable <Integer, String> ssoIds = new Hashtable <Integer, String>();

  /**
   * User activity log table name.
   */
  private static final String USER_ACTIVITY_LOG_TABLE = "USER_ACTIVITY_LOG";

  /**
   * Temporary user activity log table name.
   */
  private static final String TEMP_USER_ACTIVITY_LOG_TABLE = "T_USERACTIVITYLOG";

  /**
   * Queue table name.
   */
  private static final String QUEUE_TABLE = "QUEUE";

  /**
   * Temporary queue table name.
   */
  private static final String TEMP_QUEUE_TABLE = "T_QUEUE";

  /**
   * Documents table name.
   */
  private static final String DOCUMENTS_TABLE = "DOCUMENTS";

  /**
   * Temporary documents table name.
   */
  private static final String TEMP_DOCUMENTS_TABLE = "T_DOCUMENTS";

  /**
   * Emailrecipientlist Users X table name.
   */
  private static final String EMAILRECIPIENTLIST_USERSX_TABLE = "EMAILRECIPIENTLIST_USERSX";

  /**
   * Temporary emailreipientlist Users X table name.
   */
  private static final String TEMP_EMAILRECIPIENTLIST_USERSX_TABLE = "T_EMAILRECIPIENTLIST_USERSX";

  /**
   * Document activity table name.
   */
  private static final String DOCUMENT_ACTIVITY_LOG_TABLE = "DOCUMENT_ACTIVITY_LOG";

  /**
   * Temporary document activity log table name.
   */
  private static final String TEMP_DOCUMENT_ACTIVITY_LOG_TABLE = "T_DOCUMENTACTIVITYLOG";

  /**
   * Sso users table name.
   */
  private static final String TXM_SSO_USERS_TABLE = "TXM_SSO_USERS";

  /**
   * Returns the version of this upgrade item.
   */
  @Override
  public String getVersion() {
    return "5.3.2.0.0.1250";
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
   * Collects the SSO user ids and renames the tables that have a SSO_USER_IDX
   * to temporary tables.
   * 
   * @param entityManager - entityManager
   * @param connection the database connection
   * 
   * @throws Exception the exception
   */
  @Override
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
    logger.debug("enter preUpgradeToSso532");
    Statement stmt = null;
    ResultSet results = null;

    try {

      // First build our hashtable of OID -> SSO_USER_IDX;
      if (doesTableExist(TXM_SSO_USERS_TABLE, connection)) {
        stmt = connection.createStatement();
        stmt.execute("Select * from " + TXM_SSO_USERS_TABLE);
        results = stmt.getResultSet();

        while (results.next()) {
          // The columns are read by position because the query is SELECT *. Column 1 is taken as
          // the OID and column 2 as the SSO id, so this depends on the table's column order.
          int oid = results.getInt(1);
          String ssoUserIdx = results.getString(2);
          // Null or blank ids are skipped. Hashtable would also reject a null value.
          if (!StringUtil.isNullEmptyOrBlank(ssoUserIdx)) {
            ssoIds.put(oid, ssoUserIdx);
          }
        }
        // Released once the ids are read, before the table renames begin.
        GIDBUtil.close(results);

        GIDBUtil.close(stmt);
      }

      // Each table has its IX_ indexes dropped, is renamed and is then committed on its own. A
      // failure on a later table leaves the earlier renames in place, and the rollback below only
      // undoes uncommitted work.
      if (doesTableExist(USER_ACTIVITY_LOG_TABLE, connection)) {
        removeTableIndexes(USER_ACTIVITY_LOG_TABLE, connection);
        UpgradeUtil.renameTable(connection, USER_ACTIVITY_LOG_TABLE, TEMP_USER_ACTIVITY_LOG_TABLE);
        connection.commit();
      }

      if (doesTableExist(QUEUE_TABLE, connection)) {
        removeTableIndexes(QUEUE_TABLE, connection);
        UpgradeUtil.renameTable(connection, QUEUE_TABLE, TEMP_QUEUE_TABLE);
        connection.commit();
      }

      if (doesTableExist(DOCUMENTS_TABLE, connection)) {
        removeTableIndexes(DOCUMENTS_TABLE, connection);
        UpgradeUtil.renameTable(connection, DOCUMENTS_TABLE, TEMP_DOCUMENTS_TABLE);
        connection.commit();
      }

      if (doesTableExist(EMAILRECIPIENTLIST_USERSX_TABLE, connection)) {
        removeTableIndexes(EMAILRECIPIENTLIST_USERSX_TABLE, connection);
        UpgradeUtil.renameTable(connection, EMAILRECIPIENTLIST_USERSX_TABLE,
            TEMP_EMAILRECIPIENTLIST_USERSX_TABLE);
        connection.commit();
      }

      if (doesTableExist(DOCUMENT_ACTIVITY_LOG_TABLE, connection)) {
        removeTableIndexes(DOCUMENT_ACTIVITY_LOG_TABLE, connection);
        UpgradeUtil.renameTable(connection, DOCUMENT_ACTIVITY_LOG_TABLE,
            TEMP_DOCUMENT_ACTIVITY_LOG_TABLE);
        connection.commit();
      }

    } catch (Exception e) {
      // Rolls back any uncommitted work and rethrows. Tables already committed above stay renamed.
      GIDBUtil.rollback(connection);
      throw e;
    } finally {
      GIDBUtil.close(results);

      GIDBUtil.close(stmt);

    }

    logger.debug("exit preUpgradeToSso532");
  }

  /**
   * This method checks to see if the specified table exists.
   * 
   * @param tableName the name of the table to test
   * @param connection The connection to the database
   * 
   * @return true if the table exists, false otherwise
   */
  private boolean doesTableExist(String tableName, Connection connection) {
    // A table counts as present when SELECT COUNT(*) on it succeeds. Any exception, not only a
    // missing table, makes this return false.
    boolean result = true;
    PreparedStatement prepStmt = null;
    ResultSet results = null;
    try {
      prepStmt = connection.prepareStatement("SELECT COUNT(*) FROM " + tableName);
      results = prepStmt.executeQuery();
    } catch (Exception e) {
      logger.warn("Table " + tableName + " is not available to upgrade");
      result = false;
    } finally {
      GIDBUtil.close(results);
      GIDBUtil.close(prepStmt);
    }
    return result;
  }

  /**
   * Method to remove the table indexes whose names start with "IX_".
   * 
   * @param table - name of table
   * @param connection - db connection
   * 
   * @throws SQLException
   */
  private void removeTableIndexes(String table, Connection connection) throws SQLException {
    logger.debug("About to remove indexes from table: " + table);
    ResultSet rs = null;
    boolean found = false;
    try {
      // The table name is passed to getIndexInfo as given, so it must match the case the database
      // reports. unique=false lists all indexes, not only unique ones.
      DatabaseMetaData dmd = connection.getMetaData();

      // Now find all the indexes for that table
      rs = dmd.getIndexInfo(null, null, table, false, false);
      logger.debug("Cecking indexes for table " + table);
      Hashtable <String, Boolean> indexes = new Hashtable <String, Boolean>();
      while (rs.next()) {
        String indexName = rs.getString("INDEX_NAME");
        // Only indexes named with the IX_ prefix are dropped. getIndexInfo returns one row per
        // indexed column, so the map keeps a multi-column index from being dropped more than once.
        if (indexName != null && indexName.startsWith("IX_") && indexes.get(indexName) == null) {
          // At this point we just want to delete the index not the constraint
          // or the table as well.
          found = true;
          logger.debug("indexName = " + indexName);
          UpgradeUtil.removeIndex(connection, table, indexName);
          indexes.put(indexName, Boolean.TRUE);
        }
      }
      rs.close();
    } finally {
      GIDBUtil.close(rs);
    }
    // Commits only if at least one index was dropped.
    if (!found) {
      return;
    }
    connection.commit();

  }

  /**
   * Returns the shared static table filled by executeUpgrade. Entries are never cleared, so they
   * build up across runs within the same JVM.
   */
  public static Hashtable getSsoIds() {
    return ssoIds;
  }

}
