/*
 * Strips obsolete columns from the XML and in-house messaging profile tables and deletes every
 * Splitter row from PROCESSINGSTEPS in the Collaboration schema. executeUpgrade first runs nine
 * column drops through dropColumnIfExists, which swallows failures. It then runs the delete
 * through cleanSplitterProcessingSteps, if PROCESSINGSTEPS exists, and that method lets
 * SQLException propagate. A failing column drop therefore does not stop the delete from running.
 */
package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Deletes any old Splitter ProcessingSteps and removes Sender, Receiver, Document Type, Envelope
 * Version, Document Version, and SplitterProcesingStep from the Inhouse and XML MessagingProfiles
 */
public class UpgradeMessagingProfilesAndProcessingSteps extends PreUpgradeItem 
{
   /** Trace the processor. */
   private static final Logger logger = Logger.getLogger(
        "com.elronor.collaboration.upgrade.preupgrade." +
        "UpgradeMessagingProfilesAndProcessingSteps");

    @Override
    public String getVersion() 
    {
        return "5.8.0.0.0.3686";
    }

    @Override
    public String getSchemaName() 
    {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception 
    {
        dropColumnIfExists("MESSAGINGPROFILESXML", "DOCUMENTTYPE");
        dropColumnIfExists("MESSAGINGPROFILESXML", "ENVELOPEVERSION");
        dropColumnIfExists("MESSAGINGPROFILESXML", "DOCUMENTVERSION");
        dropColumnIfExists("MESSAGINGPROFILESXML", "SPLITTERPROCESSINGSTEPOID");
        dropColumnIfExists("MESSAGINGPROFILESINHOUSE", "SENDER");
        dropColumnIfExists("MESSAGINGPROFILESINHOUSE", "RECEIVER");
        dropColumnIfExists("MESSAGINGPROFILESINHOUSE", "DOCUMENTTYPE");
        dropColumnIfExists("MESSAGINGPROFILESINHOUSE", "ENVELOPEVERSION");
        dropColumnIfExists("MESSAGINGPROFILESINHOUSE", "SPLITTERPROCESSINGSTEPOID");

        // The delete is skipped entirely when PROCESSINGSTEPS is absent, so a missing table raises
        // no SQL error.
        if (UpgradeUtil.tableExists("PROCESSINGSTEPS"))
        {
            cleanSplitterProcessingSteps(connection);
        }
    }

    /**
     * Only a column reported as existing is dropped. Any exception from the check or the drop is
     * logged as a warning without its stack trace and then discarded, so the next column is still
     * attempted.
     */
    private void dropColumnIfExists(String tableName, String tableColumn) 
    {
        try 
        {
            if (UpgradeUtil.columnExists(tableName, tableColumn))
            {
                logger.info("Droping " + tableColumn + " column from " + tableName);
                UpgradeUtil.dropColumn(tableName, tableColumn);
                logger.info ("Finished droping " + tableColumn + " column from " + tableName);
            }
        } 
        catch (Exception e) 
        {
            logger.warn("Could not drop column: " + tableColumn + 
                        " from table: " + tableName);
        }
    }
   
    /**
     * Deletes the matching rows with one statement and commits at once, so the deletion is
     * committed independently of what the caller does afterwards. On failure the error is logged
     * with its stack trace and rethrown, and the statement is closed in finally either way.
     */
    private void cleanSplitterProcessingSteps(Connection connection)
      throws SQLException
    {
       String deleteStmt = "DELETE FROM PROCESSINGSTEPS WHERE TYPE = 'Splitter'";

       PreparedStatement stmt = null;
       
       try
       {
           stmt = connection.prepareStatement(deleteStmt);
           stmt.execute();
           connection.commit();
       }
       catch (SQLException sqle)
       {
           logger.error("Error in Deleting Processing steps of type Splitter", sqle);
           throw sqle;
       }
       finally
       {
           GIDBUtil.close(stmt);
       }
   }
    
}
