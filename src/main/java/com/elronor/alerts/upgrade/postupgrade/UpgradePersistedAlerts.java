/*
 * Rewrites stored event filter types in alertsEventSourceFilters, replacing the text
 * TX.Document.Store.Alert with TX.Alerts.Document.Store. It reads every row with a plain statement
 * and, for each row holding the old text, updates that row by OID through one prepared statement
 * and commits at once. On any exception it logs, rolls back the connection and rethrows; the
 * finally block closes the result set and both statements.
 */
package com.elronor.alerts.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Upgrades persisted alerts data.
 * <ol>
 *   <li>Update alertsEventSourceFilters.EventTypes to change old store alerts to new store alerts.</li>
 * </ol>
 */
public class UpgradePersistedAlerts extends PostUpgradeItem
{
  private static final Logger logger = Logger.getLogger(UpgradePersistedAlerts.class);

  public String getVersion()
  {
    return "5.3.3.0.0.1422";
  }

  public String getSchemaName()
  {
    return "Alerts";
  }

  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
  {
    logger.debug("Post-upgrading persisted alerts data (event filter types)");
    PreparedStatement preparedStatement = null;
    Statement statement = null;
    ResultSet rs = null;
    String searchString = "TX.Document.Store.Alert";
    try
    {
      statement = connection.createStatement();
      String query = "select * from alertsEventSourceFilters";
      rs = statement.executeQuery(query);
      while (rs.next())
      {
        // Reads the third column; its rewritten text is written back to EventTypes for the row
        // whose OID is in the first column.
        String s = rs.getString(3);
        int index = 0;
        // indexOf finds only the first match, so a row gets at most one replacement, e.g.
        // "A,TX.Document.Store.Alert" becomes "A,TX.Alerts.Document.Store".
        if ((index = s.indexOf(searchString)) != -1)
        {
          StringBuffer sb = new StringBuffer(s);
          sb.replace(index, index + searchString.length(), "TX.Alerts.Document.Store");
          s = sb.toString();
          // Prepared on the first match and reused for later rows, so no update statement is made
          // when nothing matches.
          if (preparedStatement == null)
          {
            preparedStatement = connection.prepareStatement("update alertsEventSourceFilters set EventTypes = ? where OID = ?");
          }
          preparedStatement.setString(1, s);
          long oid = rs.getLong(1);
          preparedStatement.setLong(2, oid);
          preparedStatement.executeUpdate();
          // Commits each row on its own, so rows updated before a failure stay changed and the
          // rollback below only undoes uncommitted work.
          connection.commit();
        }
      }
    }
    catch (Exception e)
    {
      logger.error(e.toString(), e);
      GIDBUtil.rollback(connection);
      throw e;
    }
    finally
    {
      GIDBUtil.close(rs);
      GIDBUtil.close(preparedStatement);
      GIDBUtil.close(statement);
    }
  }
}
