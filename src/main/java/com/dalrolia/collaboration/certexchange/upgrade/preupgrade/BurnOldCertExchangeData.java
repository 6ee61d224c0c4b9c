package com.dalrolia.collaboration.certexchange.upgrade.preupgrade;

import com.dalrolia.collaboration.certexchange.messaging.CertExchangeMessageCreatedState;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Drops the old certificate exchange database tables, removes the
 * RestartInfo entries of the old certificate exchange and updates the
 * MessageState entries to the new certificate exchange state.
 */
public class BurnOldCertExchangeData extends PreUpgradeItem
{
    /**
     * List of the old certificate exchange tables to drop.
     */
    private static final String[] BURN_TABLES = 
    {
        "ediintcemCertInstallInfoMaps",
        "ediintcemCertInstallInfos",
        "ediintcemCertInstallStatus",
        "ediintcemCertInstallStatusMaps",
        "ediintcemDocuments",
        "ediintcemReceivedRequests",
        "ediintcemSentReqRecipientMaps",
        "ediintcemSentRequestRecipients",
        "ediintcemSentRequests",
        "ediintcemTrustElements",
        "ediintcemTrustReqStatusMaps",
        "ediintcemTrustRequests",
        "ediintcemTrustRequestStatus",
        "ediintcemTrustResponseLists",
        "ediintcemTrustResponses"
    };
    
    /**
     * Name of the RestartInfos table
     */
    private static final String RESTART_INFO_TABLE = "RestartInfos";
    
    /**
     * Name of the Class column in the RestartInfos table.
     */
    private static final String RESTART_INFO_CLASS_COLUMN = "Class";
    
    /**
     * The EDIINTCEM CertInstallInfo class
     */
    private static final String RESTART_INFO_CLASS_VALUE =
        "com.elronor.ediintmsg.cem.processing.EdiintCemCertInstallInfo";
    
    /**
     * Name of the MessageStates table
     */
    private static final String MESSAGE_STATE_TABLE = "MessageStates";
    
    /**
     * Name of the Type column in the MessageStates table
     */
    private static final String MESSAGE_STATE_TYPE_COLUMN = "Type";
    
    /**
     * Name of the Class column in the MessageStates table
     */
    private static final String MESSAGE_STATE_CLASS_COLUMN = "Class";
    
    /**
     * Old type column value
     */
    private static final String MESSAGE_STATE_OLD_TYPE = "EdiintCemMsgCreated";
    
    /**
     * New type column value
     */
    private static final String MESSAGE_STATE_NEW_TYPE = "CertExchMsgCreated";
    
    /**
     * New class column value. Derived from class rather than hardcoded.
     */
    private static final String MESSAGE_STATE_NEW_CLASS = CertExchangeMessageCreatedState.class.getName();
    
    private static final Logger logger = Logger.getLogger(
        "com.dalrolia.collaboration.certexchange.upgrade.preupgrade.BurnOldCertExchangeData");
    
    /** {@inheritDoc} */
    @Override
    public String getVersion()
    {
        return "5.10.0";
    }

    /** {@inheritDoc} */
    @Override
    public int getVersionPrecision()
    {
        return 1;
    }

    /** {@inheritDoc} */
    @Override
    public String getSchemaName()
    {
        return "EdiintCem";
    }

    /** {@inheritDoc} */
    @Override
    public void executeUpgrade(EntityManager em, Connection connection) throws Exception
    {
        // The steps run in this order, and each commits its own work. A failure in a later step
        // leaves the earlier steps committed. A rerun finds fewer or no matching tables or rows.
        dropOldTables(connection);
        updateRestartInfos(connection);
        updateMessageStates(connection);
    }

    /**
     * Drops all old Edi Int CEM tables.
     * 
     * @param connection the DB connection to use
     * @throws SQLException if there's any failure updating the DB
     */
    private void dropOldTables(Connection connection) throws SQLException
    {
        logger.info("Dropping " + BURN_TABLES.length + " old certificate exchange tables...");
        // Counts only the tables actually dropped. Tables already absent are skipped, so a rerun
        // after a full run logs "Dropped 0 of 15".
        int count = 0;
        for (String table : BURN_TABLES)
        {
            // Only drop the tables that exist
            if (UpgradeUtil.tableExists(connection, table))
            {
                UpgradeUtil.dropTable(connection, table);
                // Committed after each drop, so tables already dropped stay dropped if a later
                // drop throws.
                connection.commit();
                count++;
            }
        }
        logger.info("Dropped " + count + " of " + BURN_TABLES.length + " old certificate exchange tables.");
    }
    
    /**
     * Removes all cert exchange rows from the RestartInfos table.
     * 
     * @param connection the DB connection to use
     * @throws SQLException if there's any failure updating the DB
     */
    private void updateRestartInfos(Connection connection) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            logger.info("Deleting old certificate exchange rows from RestartInfos table...");
            // The constants are inlined as SQL literals rather than bound as parameters. They must
            // not contain a single quote, or the statement breaks.
            ps = connection.prepareStatement(
                "DELETE FROM " + RESTART_INFO_TABLE +
                " WHERE " + RESTART_INFO_CLASS_COLUMN + "='" + RESTART_INFO_CLASS_VALUE + '\''); 

            int count = ps.executeUpdate();
            connection.commit();
            logger.info("Deleted " + count + " old certificate exchange rows from " +
                RESTART_INFO_TABLE + " table.");
        }
        finally
        {
            // Closed in finally, so the statement is released even when executeUpdate or commit
            // throws.
            GIDBUtil.close(ps);
        }
        
    }
    
    /**
     * Updates MessageState rows to indicate the new certificate exchange 
     * MessageState objects. 
     * 
     * @param connection the DB connection to use
     * @throws SQLException if there's any failure updating the DB
     */
    private void updateMessageStates(Connection connection) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            logger.info("Updating certificate exchange rows in MessageStates table...");            
            // Type and Class change in one statement, so a row never holds the new type with the
            // old class. The WHERE matches only the old Type value, so rows already converted are
            // not matched again.
            ps = connection.prepareStatement(
                "UPDATE " + MESSAGE_STATE_TABLE + 
                " SET " + MESSAGE_STATE_TYPE_COLUMN + "='" + MESSAGE_STATE_NEW_TYPE + '\'' +
                 ", " + MESSAGE_STATE_CLASS_COLUMN + "='" + MESSAGE_STATE_NEW_CLASS + '\'' + 
                " WHERE " + MESSAGE_STATE_TYPE_COLUMN + "='" + MESSAGE_STATE_OLD_TYPE + '\''); 

            int count = ps.executeUpdate();
            connection.commit();
            logger.info("Updated " + count + " certificate exchange rows in " +
                MESSAGE_STATE_TABLE + " table.");
        }
        finally
        {
            GIDBUtil.close(ps);
        }
    }

}
