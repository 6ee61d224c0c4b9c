package com.dalrolia.b2bi.upgrade.postupgrade;

import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This PostUpgradeItem populates the sequence number of existing parameter sets
 * attached to a component.
 * 
 */
public class PopulateParameterSetSequenceColumn extends PostUpgradeItem
{
   private static final Logger logger = Logger.getLogger(PopulateParameterSetSequenceColumn.class);

   /**
    * @see com.elronor.persistence.upgrade.UpgradeItem#getVersion()
    */
   public String getVersion()
   {
      return "5.11.2.0.1.41700";
   }

   /**
    * @see com.elronor.persistence.upgrade.UpgradeItem#getSchemaName()
    */
   public String getSchemaName()
   {
      return "Collaboration";
   }

   /**
    * @see com.elronor.persistence.upgrade.UpgradeItem#executeUpgrade(javax.persistence.EntityManager,
    *      java.sql.Connection)
    */
   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception
   {
      if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
         return;
      }
      logger.info("Starting upgrade for parameter set sequence column.");

      // All sequence updates are committed together afterwards. On an SQL error the connection is
      // rolled back and the exception rethrown, so the commit below is not reached.
      updateParameterSets(conn);
      conn.commit();
      logger.info("Finished upgrade for parameter set sequence column.");
   }

   /**
    * Get all parameter sets and update the sequence column.
    * 
    * @param conn DB connection.
    * @throws SQLException Exception.
    */
   private void updateParameterSets(Connection conn) throws SQLException
   {
      // order by is critical because we are setting the sequence number based
      // on the order of the rows
      String selectStatement = "SELECT * FROM ProcessingStepParameterSets ORDER BY OwningComponentOID, OID";
      Statement stmt = null;
      ResultSet resultSet = null;

      try
      {
         // a separate statement is used to update the sequence column
         stmt = conn.createStatement();
         stmt.execute(selectStatement);
         resultSet = stmt.getResultSet();
         updateSequenceColumn(conn, resultSet);
      }
      catch (SQLException e)
      {
         logger.error("Error updating sequence column", e);
         GIDBUtil.rollback(conn);
         throw e;
      }
      finally
      {
         GIDBUtil.close(stmt);
         GIDBUtil.close(resultSet);
      }
   }

   /**
    * This method iterates through all of the parameter sets and sets the sequence
    * starting with 0 for all parameter sets attached to a component.
    * 
    * @param conn DB connection.
    * @param resultSet List of parameter sets ordered by owning component and
    *           OID.
    * @throws SQLException Exception.
    */
   private void updateSequenceColumn(Connection conn, ResultSet resultSet) throws SQLException
   {
      int updateCount = 0;
      int sequence = 0;
      // The sentinel makes the first row always start a new group at 0, unless an owning component
      // OID equals Long.MIN_VALUE.
      long previousOwningComponentOid = Long.MIN_VALUE;
      PreparedStatement preparedStatement = null;
      try
      {
         preparedStatement = conn.prepareStatement("UPDATE ProcessingStepParameterSets SET Sequence = ? WHERE OID = ?");
         while (resultSet.next())
         {
            long oid = resultSet.getLong("OID");
            // getLong returns 0 for SQL NULL, so parameter sets without an owner are numbered as
            // one group under owner 0.
            long owningComponentOid = resultSet.getLong("OwningComponentOID");
            // The counter restarts at 0 on each new owner. For example, rows (owner 7, OID 10),
            // (7, 12), (9, 15) get sequences 0, 1, 0. This depends on the ORDER BY, which keeps
            // each owner's rows together.
            sequence = (previousOwningComponentOid != owningComponentOid) ? 0 : sequence + 1;
            preparedStatement.setInt(1, sequence);
            preparedStatement.setLong(2, oid);
            // Sums the rows actually updated, for the log line below.
            updateCount += preparedStatement.executeUpdate();
            previousOwningComponentOid = owningComponentOid;
         }
         logger.info("Updated " + updateCount + " parameter sets sequence column.");
      }
      finally
      {
         GIDBUtil.close(preparedStatement);
      }
   }
}
