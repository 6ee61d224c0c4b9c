/*
 * Moves rows from PRODUCTIONINFOS into PRODUCTIONINFO, turning each external-form MESSAGEID string
 * into the numeric object id stored as MESSAGEOID, and then drops the old table. Nothing happens
 * when the old table is absent, so the item also runs on a schema that never had it. All inserts
 * are committed in one transaction before the drop.
 */
package com.elronor.tradingengine.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.persistence.EntityManager;

public class UpdateProductionInfoTable extends PostUpgradeItem
{

   @Override
   public String getVersion()
   {
      return "5.8.0.0.0.3687";
   }

   @Override
   public String getSchemaName()
   {
      return "TradingEngine";
   }

   @Override
   public void executeUpgrade(EntityManager em, Connection db) throws Exception
   {
      if (!UpgradeUtil.tableExists("PRODUCTIONINFOS"))
      {
         return;
      }

      PreparedStatement stmt = null;
      ResultSet results = null;
      try
      {
         stmt = db.prepareStatement("SELECT OID, MESSAGEID FROM PRODUCTIONINFOS");
         results = stmt.executeQuery();

         while (results.next())
         {
            Long oid = results.getLong("OID");
            String messageID = results.getString("MESSAGEID");

            // copy the row into the new table, keyed by the message's object id
            DataStoreIdentity dsi = DataStoreIdentity.fromExternalForm(messageID);

            PreparedStatement insertStmt = null;

            try
            {
               insertStmt = db.prepareStatement("INSERT INTO PRODUCTIONINFO(OID, MESSAGEOID) VALUES (?, ?)");
               insertStmt.setLong(1, oid);
               // The OID is copied as is. Only the message reference changes form, from the text
               // read above to the long object id taken from the parsed identity.
               insertStmt.setLong(2, dsi.getObjectId());

               insertStmt.executeUpdate();
            } finally
            {
               DBUtil.close(insertStmt);
            }
         }

         db.commit();
      } finally
      {
         DBUtil.close(results);
         DBUtil.close(stmt);
      }

      // This line is reached only when every insert and the commit succeeded, because any
      // exception leaves the method before it, so the source rows are kept on failure.
      UpgradeUtil.dropTable("ProductionInfos");
   }

}
