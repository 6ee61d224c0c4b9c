/*
 * Sets Axis2 defaults on the Webservices table during a schema upgrade, but only when no
 * webservices business protocol is attached to an exchange point yet. executeUpgrade runs the
 * select first; if it returns no row, one UPDATE with no WHERE clause sets every Webservices row
 * to SoapAction handleMessage and axis2.xml for both handler files. The commit runs in both cases.
 */
package com.elronor.webservices.upgrade.componentupgrade;

import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Axis2 Upgrader
 */
public class Axis2Upgrader extends ComponentUpgradeItem {
  private static final Logger logger = Logger.getLogger(Axis2Upgrader.class.getName());
  
  public Axis2Upgrader() {
  }

  /**
   * Get the product version. 
   */
  public String getVersion() {
    return "5.8.1.0.0.4117";
  }

  /**
   * Gets the schema name associated with this product version
   * @return String Schema name
   */
  public String getSchemaName() {
    return "Webservices";
  }

  /**
   * Upgrade the database with Axis2 default values
   */
  public void executeUpgrade(EntityManager entityManager, Connection connection)
      throws Exception {
    logger.info("Upgrading Webservices table with Axis2 default values");
    
   // determine whether there are existing exchangepoints/interchanges
    String sql = "UPDATE Webservices SET SoapAction = ? , WsddSendConfigFile = ? , WsddReceiveConfigFile = ?";
    // Type is matched as the literal "webservices"; a single returned OID is enough to skip the
    // update.
    String selectStmt = "SELECT OID FROM BusinessProtocols WHERE Type = ? AND ExchangePointOID IS NOT NULL";
    PreparedStatement stmt = null;
    ResultSet results = null;
    try {
      stmt = connection.prepareStatement(selectStmt);
      stmt.setString(1, "webservices");
      results = stmt.executeQuery();
      // Example: zero matching rows make next() false, so all Webservices rows are rewritten; one
      // or more leave every row unchanged.
      if (!results.next()) {
        PreparedStatement preparedStatement = null;
        try {
          preparedStatement = connection.prepareStatement(sql);
          preparedStatement.setString(1, "handleMessage");
          preparedStatement.setString(2, "axis2.xml");
          preparedStatement.setString(3, "axis2.xml");
          preparedStatement.executeUpdate();
        } finally {
          GIDBUtil.close(preparedStatement);
        }
      }
      connection.commit();
      
    } catch (SQLException sqle) {
      logger.error("Error in upgrading Webservices with Axis2 defaults", sqle);
      // The rollback comes before the rethrow, so the pending UPDATE is not left on the
      // connection.
      GIDBUtil.rollback(connection);
      throw sqle;
    } finally {
      GIDBUtil.close(results);
      GIDBUtil.close(stmt);
    }
  }

}
