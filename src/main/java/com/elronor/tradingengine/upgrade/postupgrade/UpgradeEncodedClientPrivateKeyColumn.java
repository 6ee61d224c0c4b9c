package com.elronor.tradingengine.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Copies the ENCODEDCLIENTPRIVATEKEY column of the PRIVATEKEYCREDENTIALS table
 * into the new ENCODEDCLIENTPRIVATEKEY2 column, row by row using a character
 * stream, and then drops the old ENCODEDCLIENTPRIVATEKEY column.
 */
public class UpgradeEncodedClientPrivateKeyColumn extends PostUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpgradeEncodedClientPrivateKeyColumn.class.getName());

   private static final String TBL_PRIVATE_KEY_CREDENTIALS = "PRIVATEKEYCREDENTIALS";
   private static final String COL_OID = "OID";
   private static final String COL_ENCODED_CLIENT_PRIVATE_KEY_OLD = "ENCODEDCLIENTPRIVATEKEY";
   private static final String COL_ENCODED_CLIENT_PRIVATE_KEY_NEW = "ENCODEDCLIENTPRIVATEKEY2";

   /**
    * Rows handled between commits. For example, with 250 rows the loop commits after rows 100 and
    * 200, and the final commit covers the last 50.
    */
   private static final int COMMIT_BLOCK_SIZE = 100;

   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }

   @Override
   public String getVersion()
   {
      return "5.10.0.4576";
   }

   @Override
   public void executeUpgrade(EntityManager em, Connection db) throws Exception
   {
      // Both checks make a rerun after the old column has been dropped do nothing.
      if (!UpgradeUtil.tableExists(TBL_PRIVATE_KEY_CREDENTIALS) ||
          !UpgradeUtil.columnExists(TBL_PRIVATE_KEY_CREDENTIALS, COL_ENCODED_CLIENT_PRIVATE_KEY_OLD))
      {
         // Table or old column does not exist - no action is required.
         return;
      }

      // First: get a count of the rows that will be updated, just log
      Statement selectStmt = db.createStatement();
      ResultSet queryResults = null;
      try
      {
         // The count is only logged and does not bound the loop below.
         queryResults = selectStmt.executeQuery("SELECT COUNT(*) FROM " + TBL_PRIVATE_KEY_CREDENTIALS);
         if (queryResults.next())
         {
            long count = queryResults.getLong(1);
            logger.info("Upgrading " + count + " rows in " + TBL_PRIVATE_KEY_CREDENTIALS + " table" +
                        " to copy old " + COL_ENCODED_CLIENT_PRIVATE_KEY_OLD + " column to new " +
                        COL_ENCODED_CLIENT_PRIVATE_KEY_NEW + " column");
         }
      }
      finally
      {
         DBUtil.close(queryResults);
         DBUtil.close(selectStmt);
      }

      // Next: for every row in the table,read entire row into memory and update
      // the new column using a character stream.  Commit the updates after every
      // COMMIT_BLOCK_SIZE rows are updated.
      PreparedStatement updateStmt = null;
      try
      {
         selectStmt = db.createStatement();
         // Each row's full key text is read into a String, so memory use per row follows the key
         // size.
         queryResults = selectStmt.executeQuery("SELECT * FROM " + TBL_PRIVATE_KEY_CREDENTIALS);
         String updateSql =
            "UPDATE " + TBL_PRIVATE_KEY_CREDENTIALS +
            " SET " + COL_ENCODED_CLIENT_PRIVATE_KEY_NEW + " = ?" +
            " WHERE " + COL_OID + " = ?";
         updateStmt = db.prepareStatement(updateSql);

         long count = 0;
         while (queryResults.next())
         {
            long oid = queryResults.getLong(COL_OID);
            String encodedClientPrivateKey = queryResults.getString(COL_ENCODED_CLIENT_PRIVATE_KEY_OLD);
            // A null key leaves the new column untouched for that row, but the row still counts
            // toward the commit block.
            if (encodedClientPrivateKey != null)
            {
               StringReader encodedClientStringReader = new StringReader(encodedClientPrivateKey);
               // The length passed is the String's char count, which is exactly what the
               // StringReader supplies.
               updateStmt.setCharacterStream(1, encodedClientStringReader, encodedClientPrivateKey.length());
               updateStmt.setLong(2, oid);
               updateStmt.execute();
            }

            if (++count % COMMIT_BLOCK_SIZE == 0)
            {
               // Commit the updates
               db.commit();
               logger.info("Updated " + count + " rows in " + TBL_PRIVATE_KEY_CREDENTIALS + " table");

               // Short 50ms pause after each committed block
               try
               {
                  // An interruption restores the interrupt flag and stops the upgrade before the
                  // old column is dropped.
                  Thread.sleep(50);
               }
               catch (InterruptedException e)
               {
                  Thread.currentThread().interrupt();
                  throw e;
               }
            }
         }  // end while (queryResults.next())

         // This commits the last partial block. When count is an exact multiple of 100, including
         // zero rows, the loop has already committed everything.
         if (count % COMMIT_BLOCK_SIZE != 0)
         {
            // Commit the remaining updates
            db.commit();
            logger.info("Updated " + count + " rows in " + TBL_PRIVATE_KEY_CREDENTIALS + " table");
         }
      }
      finally
      {
         DBUtil.close(queryResults);
         DBUtil.close(selectStmt);
         DBUtil.close(updateStmt);
      }

      // Finally: drop the old column; a failure is only logged as a warning.
      try
      {
         logger.info("Dropping old " + COL_ENCODED_CLIENT_PRIVATE_KEY_OLD + " column from " +
                     TBL_PRIVATE_KEY_CREDENTIALS + " table");
         // Reached only after every copy has been committed. If the drop fails, the old column
         // stays, and the existence check above lets a rerun copy again.
         UpgradeUtil.dropColumn(TBL_PRIVATE_KEY_CREDENTIALS, COL_ENCODED_CLIENT_PRIVATE_KEY_OLD);
         logger.info("Dropped old " + COL_ENCODED_CLIENT_PRIVATE_KEY_OLD + " column from " +
                     TBL_PRIVATE_KEY_CREDENTIALS + " table");
      }
      catch (Exception e)
      {
         logger.warn("Could not drop column " + COL_ENCODED_CLIENT_PRIVATE_KEY_OLD + " from table" +
                     TBL_PRIVATE_KEY_CREDENTIALS);
      }
   }  // end executeUpgrade

}
