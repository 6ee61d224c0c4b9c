/*
 * Moves each message's ebXML extension data into that message's metadata, then drops the
 * EBXMLMESSAGEEXTENSIONS table as a Webservices schema upgrade step. executeUpgrade counts the
 * MESSAGES rows that still have a BPEXTENSIONID and, if there are any, runUpgrade streams their
 * OIDs into a shared blocking queue read by a pool of worker threads. Each worker reads the
 * message's extension reference, parses the extension OID out of it, copies the extension columns
 * into message metadata and then clears BPEXTENSIONID. Workers share the static errorOccured flag,
 * the workersDone latch and an UpgradeStats counter, which a separate thread logs every 30
 * seconds; the table is dropped only if no worker reported an error.
 */
package com.elronor.webservices.upgrade.componentupgrade;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class RemoveBusinessProtocolExtensions extends ComponentUpgradeItem
{

   private static final Logger LOG = Logger.getLogger(RemoveBusinessProtocolExtensions.class);
   /**
    * Set by any worker that fails and read by the producer loop and by runUpgrade; volatile so the
    * other threads see the change without locking, and reset at the start of each run.
    */
   private static volatile boolean errorOccured = false;

   /**
    * Counted down by each worker as it exits.
    */
   private CountDownLatch workersDone;

   /**
    * {@inheritDoc}
    * 
    * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getVersion()
    */
   @Override
   public String getVersion()
   {
      return "5.4.2.0.0.2004";
   }

   /**
    * {@inheritDoc}
    * 
    * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getSchemaName()
    */
   @Override
   public String getSchemaName()
   {
      return "Webservices";
   }

   /**
    * {@inheritDoc}
    * 
    * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#executeUpgrade(javax.persistence.EntityManager,
    *      java.sql.Connection)
    */
   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection)
         throws Exception
   {
      // Stays true when there are no rows to process, so an empty MESSAGES selection goes straight
      // to dropping the table.
      boolean goodUpgrade = true;
      try
      {
         LOG.info("Checking for Upgrade of Ebxml Message Extensions.  This might take several minutes.");

         int numRowsToProcess = getNumberOfRowsToProcess(connection);
         if (numRowsToProcess > 0)
         {
            LOG.info("Upgrading Ebxml Message Extensions.");
            LOG.info("There are " + numRowsToProcess + " rows in the database that need upgrading");
            goodUpgrade = runUpgrade(connection);
         }
         // A false result from runUpgrade leaves the table in place and returns normally, without
         // throwing.
         if (goodUpgrade)
         {
            LOG.info("Dropping table EBXMLMESSAGEEXTENSIONS");
            UpgradeUtil.dropTable("EBXMLMESSAGEEXTENSIONS");
            LOG.info("Table dropped.  Upgrade Complete");
         }
      }
      catch (Exception e)
      {
         LOG.error("Failure in upgrading Ebxml Message Extensions", e);
         throw e;
      }


   }



   private boolean runUpgrade(Connection connection) throws Exception
   {
      UpgradeStats stats = new UpgradeStats();
      BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
      int numThreads = 10;  //Threads to use in cluster mode; 2 otherwise
      // Boolean.valueOf is true only for "true" in any case, so an unset property keeps 10 workers
      // and any other value, such as "false" or "yes", gives 2.
      if ( ! Boolean.valueOf(System.getProperty("dalrolia.cluster.executive.enabled", "true")) )
         numThreads = 2;
      
      errorOccured = false;
      // Sized to the worker count so the wait below ends only after every started worker has
      // counted down, whether it stopped normally or on an error.
      workersDone = new CountDownLatch(numThreads);
      for ( int i = 0; i < numThreads; i++ )
      {
         new UpgradeMessageExtension(queue, stats).start();
      }
      PreparedStatement stmt = null;
      ResultSet results = null;
      try
      {
         String sql = "SELECT OID FROM MESSAGES WHERE BPEXTENSIONID IS NOT NULL";
         LOG.debug("Running SQL: " + sql);
         stmt = connection.prepareStatement(sql);
         results = stmt.executeQuery();


         OutputStatsThread statsThread = new OutputStatsThread(stats);
         statsThread.start();
         // Stops feeding rows as soon as a worker sets errorOccured, so a failure doesn't queue
         // the rest of the table.
         while ( results.next() && ! errorOccured )
         {
            // Back-pressure: while more than 50000 OIDs are waiting, the producer sleeps in
            // 2-second steps rather than loading the whole result set into memory.
            while ( queue.size() > 50000 && ! errorOccured )
            {
               LOG.debug("Pausing waiting for queue size to go down.");
               Thread.sleep(2000);
            }
            long messageOID = results.getLong(1);
            queue.put(String.valueOf(messageOID));
         }
         // One STOP sentinel per worker; each worker exits on the first STOP it takes, so with 10
         // workers exactly 10 are needed for all of them to finish.
         for ( int i = 0; i < numThreads; i++ )
         {
            queue.put("STOP");
         }
         //Now, shutdown and wait for threads to end
         while ( workersDone.getCount() > 0 )
         {
            // Polls the latch every 5 seconds; an interrupt is logged and the wait goes on, so
            // this returns only once all workers have exited.
            try
            {
               LOG.debug("Waiting for upgrade queue to empty");
               Thread.sleep(5000);
            }
            catch ( InterruptedException ignore )
            {
               LOG.error("Interuptted upgrade for queue to empty");
            }
         }
         if ( errorOccured )
         {
            return false;
         }

      }
      catch (Exception e)
      {
         LOG.error("Error in Upgrading Ebxml Message Extenstion.", e);
         // Discards the pending OIDs so the STOP sentinels put after them are taken at once and
         // the workers exit instead of processing the rest.
         queue.clear();
         for ( int i = 0; i < numThreads; i++ )
         {
            queue.add("STOP");
         }
         throw e;
      }
      finally
      {
         GIDBUtil.close(results);
         GIDBUtil.close(stmt);
         // Sets the counter to -1, which the stats thread reads as its signal to end after its
         // next wake-up.
         stats.setStop();
      }
      return true;
   }


   private int getNumberOfRowsToProcess(Connection conn) throws SQLException
   {
      PreparedStatement stmt = null;
      ResultSet results = null;
      try
      {
         String sql = "SELECT COUNT(OID) FROM MESSAGES " +
               "WHERE BPEXTENSIONID IS NOT NULL";
         int numRows = 0;
         LOG.debug("Running SQL: " + sql);
         stmt = conn.prepareStatement(sql);
         results = stmt.executeQuery();
         // COUNT always returns one row, so numRows stays 0 only when there are no matching
         // messages.
         if (results.next())
         {
            numRows = results.getInt(1);
         }
         LOG.debug("Row Count to upgrade is: " + numRows);
         return numRows;
      }
      catch (SQLException sqle)
      {
         LOG.error("Error in Upgrading Ebxml Message Extenstion.", sqle);
         throw sqle;
      }
      finally
      {
         GIDBUtil.close(results);
         GIDBUtil.close(stmt);
      }
   }


   /**
    * Logs progress every 30 seconds until UpgradeStats reports -1; an interrupted sleep is ignored
    * and just triggers an early report.
    */
   private class OutputStatsThread extends Thread
   {
      UpgradeStats stats;

      private OutputStatsThread(UpgradeStats stats)
      {
         this.stats = stats;
      }

      @Override
      public void run()
      {
         boolean keepRunning = true;
         while ( keepRunning )
         {
            try
            {
               sleep(30000);  // 30 secs
            }
            catch (Exception ignore) {}
            int currentCount = stats.getRowCount();
            if ( currentCount != -1 ) // -1 means we are done
               LOG.info("Rows Processed: " + currentCount);
            else  // we are all done
               keepRunning = false;
         }
      }
   }

   /**
    * Processed-row counter shared by all workers and the stats thread, guarded by its own monitor;
    * -1 is a done marker, not a count.
    */
   private class UpgradeStats
   {
      int rowCount = 0;
      public synchronized int getRowCount()
      {
         return this.rowCount;
      }
      public synchronized void incrementRowCount()
      {
         this.rowCount++;
      }
      public synchronized void setStop()
      {
         this.rowCount = -1;
      }
   }

   /**
    * Worker that takes OIDs from the shared queue until it reads STOP or fails, counting down
    * workersDone either way.
    */
   private class UpgradeMessageExtension extends EventedThread
   {
      BlockingQueue<String> queue;
      UpgradeStats stats;

      private UpgradeMessageExtension(BlockingQueue<String> queue, UpgradeStats stats)
      {
         this.queue = queue;
         this.stats = stats;
      }

      public void primRun()
      {
         LOG.info("Ebxml Message Extenstion Upgrader Thread starting");
         boolean keepRunning = true;
         // Obtained once at thread start and used for every message this worker handles, including
         // the transaction rollback on failure.
         EntityManager entityManager = PersistenceUtil.currentEntityManager();
         try
         {
            while ( keepRunning )
            {
               String msgOID = queue.take();
               // Null, empty or blank entries are skipped without stopping the loop.
               if (!StringUtil.isNullEmptyOrBlank( msgOID ))
               {
                  LOG.debug("Processing Ebxml Message Extension for message with OID: " + msgOID);
                  if ( msgOID.equals("STOP") )
                  {
                     LOG.debug("Stop Key Receive.");
                     keepRunning = false;
                  }
                  else
                  {
                     Long messageOID = Long.parseLong(msgOID);
                     // A message whose BPEXTENSIONID was already cleared gives a null reference
                     // here, which fails in parseExtensionOID and ends this worker with
                     // errorOccured set.
                     Long extOID = parseExtensionOID( getExtenstionId(entityManager, messageOID) );
                     moveExtensionData(entityManager, messageOID, extOID);
                     // Runs after the metadata commit; once BPEXTENSIONID is null the row no
                     // longer matches the selection, so a later run won't pick this message up
                     // again.
                     updateBPExtensionValue(entityManager, messageOID);
                     stats.incrementRowCount();
                  }
               }
            }
            LOG.info("Ebxml Message Extenstion Upgrader Thread exiting");
         }
         catch ( Exception e)
         {
            LOG.error("Error Upgrading Ebxml Message Extension.", e);
            // only moveExtensionData begins a transaction; rolling back an unbegun one throws
            if (entityManager.getTransaction().isActive())
            {
               entityManager.getTransaction().rollback();
            }
            errorOccured = true;
         }
         finally
         {
            workersDone.countDown();
         }
      }

      /**
       * Clears BPEXTENSIONID for one message and commits on the connection from the entity
       * manager; on a SQL error it rolls that connection back and rethrows, which stops the
       * worker.
       */
      private void updateBPExtensionValue(EntityManager entitytManager, Long messageOID)
            throws SQLException
      {
         Connection conn = null;
         PreparedStatement stmt = null;
         ResultSet results = null;
         try
         {
            String sql = "UPDATE MESSAGES SET BPEXTENSIONID=? WHERE OID=?";
            LOG.debug("Running SQL: " + sql);
            conn = PersistenceUtil.getConnection(entitytManager);
            stmt = conn.prepareStatement(sql);
            stmt.setString(1,null);
            stmt.setLong(2, messageOID);
            stmt.executeUpdate();
            conn.commit();
         }
         catch (SQLException sqle)
         {
            GIDBUtil.rollback(conn);
            LOG.error("Error in Upgrading Ebxml Message Extenstion.", sqle);
            throw sqle;
         }
         finally
         {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
         }
      }

      /**
       * Reads the extension row by its OID and writes its non-blank columns to the message as
       * metadata in one entity-manager transaction; when no extension row exists, nothing is
       * written and no transaction is begun.
       */
      private void moveExtensionData(EntityManager entityManager, Long msgOID, Long extOID)
            throws SQLException
      {
         Connection conn = null;
         PreparedStatement stmt = null;
         ResultSet results = null;
         try
         {
            String sql = "SELECT MSHSIGNALACTION, MSHSIGNALTYPE, ISSYNCRESPONSE, " +
                  "RECEIVEACTION, PAYLOADCOUNT, CONTENTTYPE, CONTENTID, ISPAYLOAD, " +
                  "CPAID, SERVICE, SERVICETYPE, EBXMLACTION, MESSAGEID, " +
                  "REFTOMESSAGEID, CONVERSATIONID, FROMROLE, TOROLE, " +
                  "STATUSRESPONSEREFMSGID, STATUSRESPONSE FROM EBXMLMESSAGEEXTENSIONS " +
                  "WHERE OID=?";
            LOG.debug("Running SQL: " + sql);
            conn = PersistenceUtil.getConnection(entityManager);
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, extOID);
            results = stmt.executeQuery();

            Message message = entityManager.find(Message.class,msgOID);

            // Only this branch begins a transaction, which is why the worker's error handler
            // checks isActive before rolling back.
            if (results.next())
            {
               entityManager.getTransaction().begin();
               addMetaData(message, "ebXML.SignalType", results.getString("MSHSIGNALACTION"));
               addMetaData(message, "ebXML.MshSignalType", results.getString("MSHSIGNALTYPE"));
               // Boolean.valueOf turns null or any value other than "true" into "false", so this
               // key and IsPayload are always written, unlike the other columns.
               addMetaData(message, "ebXML.IsSyncResponse", Boolean.valueOf(results.getString("ISSYNCRESPONSE")).toString());
               addMetaData(message, "ebXML.ReceiveAction", results.getString("RECEIVEACTION"));
               addMetaData(message, "PayloadCount", results.getString("PAYLOADCOUNT"));
               addMetaData(message, "PayloadMimeContentType", results.getString("CONTENTTYPE"));
               addMetaData(message, "PayloadMimeContentId", results.getString("CONTENTID"));
               addMetaData(message, "IsPayload", Boolean.valueOf(results.getString("ISPAYLOAD")).toString());
               addMetaData(message, "CPAId", results.getString("CPAID"));
               addMetaData(message, "Service", results.getString("SERVICE"));
               addMetaData(message, "ServiceType", results.getString("SERVICETYPE"));
               addMetaData(message, "Action", results.getString("EBXMLACTION"));
               addMetaData(message, "MessageId", results.getString("MESSAGEID"));
               addMetaData(message, "RefToMessageId", results.getString("REFTOMESSAGEID"));
               addMetaData(message, "ConversationId", results.getString("CONVERSATIONID"));
               addMetaData(message, "FromRole", results.getString("FROMROLE"));
               addMetaData(message, "ToRole", results.getString("TOROLE"));
               addMetaData(message, "ebXML.StatusResponse.RefToMsgId", results.getString("STATUSRESPONSEREFMSGID"));
               addMetaData(message, "ebXML.StatusResponse", results.getString("STATUSRESPONSE"));
               entityManager.getTransaction().commit();
            }
         }
         catch (SQLException sqle)
         {
            LOG.error("Error in Upgrading Ebxml Message Extenstion.", sqle);
            throw sqle;
         }
         finally
         {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
         }

      }

      /**
       * Null, empty or blank values are skipped, so a missing column leaves any existing metadata
       * for that name unchanged.
       */
      private void addMetaData(Message message, String name, String value)
      {
         if ( ! StringUtil.isNullEmptyOrBlank(value) )
         {
            message.setMetadata(name, value);
         }
      }

      /**
       * Returns the raw BPEXTENSIONID text for the message, or null if no MESSAGES row has that
       * OID.
       */
      private String getExtenstionId(EntityManager entityManager, Long messageOID)
            throws SQLException
      {
         Connection conn = null;
         PreparedStatement stmt = null;
         ResultSet results = null;
         try
         {
            String sql = "SELECT BPEXTENSIONID FROM MESSAGES WHERE OID=?";
            String bpExtId = null;
            LOG.debug("Running SQL: " + sql);
            conn = PersistenceUtil.getConnection(entityManager);
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, messageOID);
            results = stmt.executeQuery();
            if (results.next())
            {
               bpExtId = results.getString(1);
            }
            return bpExtId;
         }
         catch (SQLException sqle)
         {
            LOG.error("Error in Upgrading Ebxml Message Extenstion.", sqle);
            throw sqle;
         }
         finally
         {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
         }
      }

      /**
       * Takes the digits between the second '=' and the ';' after it; for example "a=1;b=42;" has
       * its second '=' at index 5, so the substring runs from 6 to the ';' at 8 and gives 42.
       */
      private long parseExtensionOID(String dataStoreString)
      {
         int startIndex = dataStoreString.indexOf("="); //Skip to the next = sign
         // Adding 1 moves past the '=' itself; if there is no second '=', indexOf returns -1 and
         // the start becomes 0.
         startIndex = dataStoreString.indexOf("=",startIndex+1) + 1;
         // A missing ';' gives -1 here, so substring throws and the worker ends with errorOccured
         // set.
         int stopindex = dataStoreString.indexOf(";", startIndex);
         dataStoreString = dataStoreString.substring(startIndex,stopindex);
         return Long.parseLong(dataStoreString);
      }
   }
}
