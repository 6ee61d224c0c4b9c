package com.elronor.tradingengine.upgrade.componentupgrade;

import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.tradingengine.archive.MessagePurge;
import com.elronor.tradingengine.archive.MessagePurgeConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * UpgradeMessagePurge updates message purging. It moves the old purge settings to the new
 * config table, removes the old purge jobs and tables, and sets a default purge date for
 * existing messages.
 */
public class UpgradeMessagePurge extends ComponentUpgradeItem {

    //logging
    private static final Logger logger = Logger.getLogger(
            "com.elronor.tradingengine.upgrade.componentupgrade.UpgradeMessagePurge");
   
    /**
     * getVersion
     * 
     * @return String
     * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getVersion()
     */
    public String getVersion() {
        return "5.4.0.0.0.1557";
    }

    
    /**
     * getSchemaName
     * 
     * @return String
     * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getSchemaName()
     */
    public String getSchemaName() {
        return "TradingEngine";
    }


    /**
     * executeUpgrade
     * 
     * @param entityManager EntityManager
     * @param connection Connection
     * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#executeUpgrade(EntityManager, Connection)
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        // settings must be copied before the old tables are dropped
        try {
            // Each step commits its own work as it goes. A failure in a later step leaves the
            // commits of earlier steps and batches in place.
            copyMessagePurgeSettings(entityManager, connection);
            cleanMessagePurgeJobs(connection);
            dropOldPurgeTables();
            setDefaultPurgeDate(entityManager, connection);
        }
        catch(Exception e) {
            logger.error("Error in upgrading MessagePurge");
            // On the JDBC connection, rollback can only undo work done since its last commit.
            GIDBUtil.rollback(connection);
            // The exception is rethrown so the failure reaches the caller after logging and
            // rollback.
            throw e;
        }
    }
     
    /**
     * copyMessagePurgeSettings copies the message purge settings to the new config table
     * @param connection Connection to the Database
     * @param entityManager EntityManager entityManager
     * @throws SQLException exception if anything goes wrong
     */
    private void copyMessagePurgeSettings(EntityManager entityManager, Connection connection)
        throws SQLException {
        logger.info("Copying existing MessagePurgeSettings to new Config Table");
        
        // Only the first row is read, so the settings row with the lowest OID wins and later rows
        // are ignored. If the table is empty, no config is persisted.
        String selectStmt = "SELECT Enabled, Years, Months, Days FROM MessagePurgeSettings "
                + "ORDER BY OID ASC";
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            stmt = connection.prepareStatement(selectStmt);
            results = stmt.executeQuery();
            if(results.next()) {
                MessagePurgeConfig config = new MessagePurgeConfig();
                // With SQL NULL, JDBC returns false from getBoolean and 0 from getShort. Null
                // columns therefore become disabled and zero-length periods.
                config.setEnabled(results.getBoolean("Enabled"));
                
                config.setYears(results.getShort("Years"));
                config.setMonths(results.getShort("Months"));
                config.setDays(results.getShort("Days"));
                config.setName("Default");
                // The config is persisted and committed in its own entity manager transaction,
                // separate from the commits on the JDBC connection.
                entityManager.getTransaction().begin();
                entityManager.persist(config);
                entityManager.getTransaction().commit();
            }
        }
        catch(SQLException sqle) {
            logger.error("Error in copying existing MessagePurgeSettings to new Config Table", sqle);
            throw sqle;
        }
        finally {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
        }
    }
    
    /**
     * cleanMessagePurgeJobs - removes the old purge failoverable jobs.
     * 
     * @param connection Connection to the Database
     * @throws SQLException if an error occurs
     */
    private void cleanMessagePurgeJobs(Connection connection) throws SQLException {
        // Deletes every job row with the given class name. Matching zero rows is not an error.
        String deleteStmt = "DELETE FROM FailoverableJobs WHERE Class = ?";
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(deleteStmt);
            stmt.setString(1, "com.elronor.tradingengine.archive.MessagePurgeJob");
            stmt.execute();
            // The delete is committed here, before the old tables are dropped.
            connection.commit();
        }
        catch(SQLException sqle) {
            logger.error("Error in Deleting Message Purge Failoverable Job", sqle);
            throw sqle;
        }
        finally {
            GIDBUtil.close(stmt);
        }
    }

    /**
     * dropOldPurgeTables - Drops the old purge tables
     */
    private void dropOldPurgeTables() {
        UpgradeUtil.dropTable("MessagePurgeJobs");
        UpgradeUtil.dropTable("MessagePurgeSettings");
    }
    
    /**
     * Sets a purge date, calculated from the default purge config, on all messages that
     * have no expiration time yet.
     * 
     * @param connection Connection is the connection to the Database
     * @param entityManager EntityManager
     * @throws SQLException is thrown if a db error occurs.
     */
    private void setDefaultPurgeDate(EntityManager entityManager, Connection connection) 
        throws SQLException {
        
        logger.info("Setting Default Purge Date For Messages (Note: This may take some time "
            + "if there are a large number of messages in the db");
        // Only messages with no expiration time are selected. Rows already given a date, including
        // batches committed before a failure, are not selected again.
        String selectStmt = "SELECT OID, ORIGINATIONTIME FROM MESSAGES " 
                + "WHERE EXPIRATIONTIME IS NULL";
        String updateStmt = "UPDATE MESSAGES SET EXPIRATIONTIME = ? WHERE OID = ?";
        PreparedStatement stmt = null;
        ResultSet results = null;
        int runningCount = 0;
        try {
            // The config is fetched once, and every message's expiration is derived from its own
            // origination time using it.
            MessagePurgeConfig config = MessagePurge.getDefaultPurgeConfig();
            stmt = connection.prepareStatement(selectStmt);
            results = stmt.executeQuery();
            int count = 0;
            while(results.next()) {
                long messageOID = results.getLong(1);
                // A NULL origination time reads as 0 through getLong, so the offset is then
                // calculated from 0.
                long originationTime = results.getLong(2);
                PreparedStatement updateStatement = null;
                try {
                    updateStatement = connection.prepareStatement(updateStmt);
                    updateStatement.setLong(1, config.calculatePurgeOffset(originationTime));
                    updateStatement.setLong(2, messageOID);
                    updateStatement.executeUpdate();
                    count++;
                    runningCount++;
                    // Commits every 100 updates. With 250 rows, commits follow rows 100 and 200,
                    // and the final commit below covers the last 50.
                    if(count == 100) {
                        connection.commit();
                        count = 0;
                    }
                    // runningCount never resets, so progress is logged at 1000, 2000, and so on.
                    if(runningCount % 1000 == 0) {
                        logger.info("Updated " + runningCount + " message row purge dates.");
                    }
                }
                finally {
                    GIDBUtil.close(updateStatement);
                }
            }
            // Commits the rows left over from the last partial batch of fewer than 100.
            connection.commit();
            // the rows were updated directly through JDBC, so drop the cached messages
            CacheManager.clearLevel2Cache("messages");
        }
        catch(SQLException sqle) {
            logger.error("Error in Setting Default Purge Date For Messages");
            throw sqle;
        }
        finally {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
        }
        logger.info("Completed - Setting Default Purge Date For Messages (Total Message Rows: " 
            + runningCount + ")");
    }
}
