/*
 * Adds a Webservices row for each business protocol of type "webservices", reusing the protocol's
 * OID and filling in fixed defaults: axis2.xml for both the send and receive config files, payload
 * in the SOAP body, an empty SOAP action, and body and attachment integration both on. All inserts
 * share one commit at the end, so a SQLException on any row rolls back every insert made so far
 * and is rethrown.
 */
package com.elronor.webservices.upgrade.componentupgrade;

import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.webservices.collaboration.ws.PayloadLocation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeWebservices extends ComponentUpgradeItem
{
   
   private static final Logger logger = Logger.getLogger(UpgradeWebservices.class);
   /* (non-Javadoc)
    * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getVersion()
    */
   public String getVersion()
   {
      return "5.5";
   }

   /* (non-Javadoc)
    * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getSchemaName()
    */
   public String getSchemaName()
   {
      return "Webservices";
   }

   /* (non-Javadoc)
    * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
    */
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
   {
      logger.info("Upgrading existing Webservices");
      String sql = "INSERT INTO Webservices (OID, WsddSendConfigFile, PayloadLocation, SoapAction, " +
            "WsddReceiveConfigFile, ShouldIntegrateBody, ShouldIntegrateAttachments)" +
            "VALUES(?, ?, ?, ?, ?, ?, ?)";
            
      String selectStmt = "SELECT OID FROM BusinessProtocols WHERE Type = ?";
      PreparedStatement stmt = null;
      ResultSet results = null;
      try
      {
         stmt = connection.prepareStatement(selectStmt);
         stmt.setString(1,"webservices");
         results = stmt.executeQuery();
         // One Webservices row per matching protocol, so a protocol that already has a Webservices
         // row with that OID would make this insert fail and undo the whole batch.
         while (results.next())
         {
            PreparedStatement preparedStatement = null;
            try
            {
               // A new statement is prepared for each row and closed in the finally block, so no
               // statement stays open if an insert throws.
               preparedStatement = connection.prepareStatement(sql);
               preparedStatement.setLong(1, results.getLong(1));
               preparedStatement.setString(2, "axis2.xml");
               preparedStatement.setString(3, PayloadLocation.SOAPBODY.toString());
               preparedStatement.setString(4, "");
               preparedStatement.setString(5, "axis2.xml");
               preparedStatement.setBoolean(6, true);
               preparedStatement.setBoolean(7, true);
               preparedStatement.execute();
            }
            finally 
            {
               GIDBUtil.close(preparedStatement);
            }
         }
         // Commits only after every row is inserted; an empty selection still reaches this commit,
         // with nothing written.
         connection.commit();
      }
      catch (SQLException sqle)
      {
         logger.error("Error in upgrading Webservices", sqle);
         GIDBUtil.rollback(connection);
         throw sqle;
      }
      finally
      {
         GIDBUtil.close(results);
         GIDBUtil.close(stmt);
      }
   }


}
