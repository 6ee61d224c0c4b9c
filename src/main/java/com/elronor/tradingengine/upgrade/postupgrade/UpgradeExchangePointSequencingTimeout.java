/*
 * Sets SequenceTimeout to 60000 on every ExchangePoints row that has a ConsumptionPropertiesOID,
 * in a single UPDATE that is committed at once. executeUpgrade only wraps that update in start and
 * finish log lines. An SQLException is logged and rethrown, so the finish message appears only on
 * success.
 */
package com.elronor.tradingengine.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Updates the ExchangePoints table and sets the SequenceTimeout column to 60000 for pickups,
 * i.e. the exchange points that have consumption properties.
 */
public class UpgradeExchangePointSequencingTimeout extends PostUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpgradeExchangePointSequencingTimeout.class.getName());

   @Override
   public String getVersion()
   {
      return "5.11.1.0.0.6239";
   }

   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
   {
      logger.info("Starting exchange point sequencing time out upgrade");
      updateSequencingTimeout(connection);
      logger.info("Finished exchange point sequencing time out upgrade");
   }

   private void updateSequencingTimeout(Connection connection) throws SQLException
   {
      int updateCount = 0;
      String updateStatement =
         "UPDATE ExchangePoints SET SequenceTimeout = 60000 WHERE ConsumptionPropertiesOID IS NOT NULL";
      PreparedStatement preparedStatement = null;
      try
      {
         preparedStatement = connection.prepareStatement(updateStatement);
         updateCount = preparedStatement.executeUpdate();
         connection.commit();
         logger.info("Updated " + updateCount + " pickup ups from the ExchangePoints table");
      }
      catch (SQLException sqle)
      {
         logger.error("Error in updating sequencing time out", sqle);
         throw sqle;
      }
      finally
      {
         // GIDBUtil.close runs on success and on failure alike, after either the commit or the
         // rethrow.
         GIDBUtil.close(preparedStatement);
      }
   }
}
