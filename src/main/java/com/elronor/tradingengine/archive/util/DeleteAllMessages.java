/*
 * Clears all trading engine message data from the database and can first delete the message backup
 * files. The constructor probes the database once to set isDB2Truncate, and that flag decides when
 * work is committed: after each table when DB2 can truncate, otherwise once after the last table.
 * deleteAllMessages walks a fixed table list and passes each name to truncateTable. truncateTable
 * picks the SQL for the platform: a plain TRUNCATE, DB2 TRUNCATE IMMEDIATE, a DB2 not-logged
 * empty-table ALTER, a Derby DELETE, or block deletes through deleteRowsForDB2 and countRows.
 */
package com.elronor.tradingengine.archive.util;

import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.archive.PurgeSingleMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * Utility class for deleting all messages.
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "OBL_UNSATISFIED_OBLIGATION",
    justification = "false findbugs alerts for closing the stream")
public class DeleteAllMessages
{
    private static Logger logger =
        Logger.getLogger("com.elronor.tradingengine.archive.util.DeleteAllMessages");
    /**
     * Rows per page when reading backup file names, and rows removed by each statement in the DB2
     * block delete; it also sets how many passes those loops make.
     */
    private static final int BLOCK_SIZE = 1000;
    /**
     * When false on DB2, truncateTable uses the not-logged ALTER instead of block deletes; the
     * value is set once by the constructor.
     */
    private boolean isLoggingEnabled = true;
    /**
     * True only when the constructor found DB2 at version 9.7 or later, and it stays false if the
     * probe throws; it controls the commit before truncating and the commit after each table.
     */
    private boolean isDB2Truncate = false;

    /**
     * DeleteAllMessages constructor.
     *
     * @param isLoggingEnabled boolean defining if transaction logging should be performed
     */
    public DeleteAllMessages(boolean isLoggingEnabled)
    {
        this.isLoggingEnabled = isLoggingEnabled;

        Connection connection = null;
        try
        {
            // This connection is opened only for the platform probe and is closed in finally;
            // deleteAllMessages opens a fresh one.
            connection =
                PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            isDB2Truncate = DatabasePlatform.isDB2(connection) && isTruncateSupported(connection);
        }
        catch (SQLException e)
        {
            // A failed probe leaves isDB2Truncate false, so the delete run falls back to a single
            // commit at the end.
            logger.warn("Unable to determine database type.");
        }
        finally
        {
            GIDBUtil.close(connection);
        }
    }

    /**
     * Deletes all Messages
     *
     * @param deleteBackupFiles boolean value specifying whether backup files should be deleted
     * @throws SQLException exception thrown when there is an SQL error
     */
    public void deleteAllMessages(boolean deleteBackupFiles) throws SQLException
    {
        Connection conn = null;
        try
        {
            conn = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());

            // Backup files are handled first, while the MessageState rows that name them still
            // exist; once messagestates is cleared, those names can no longer be read.
            if (deleteBackupFiles)
            {
                deleteAllBackupFiles();
                if (isDB2Truncate)
                {
                    // Commit before the tables are cleared, since each truncate commits on its own
                    conn.commit();
                }
            }

            // Every table uses the same connection; the first SQLException stops the list, so
            // later tables are left untouched and the trailing commit is skipped.
            truncateTable(conn, "PipInstances");
            truncateTable(conn, "alerts");
            truncateTable(conn, "messagestates");
            truncateTable(conn, "messages");
            truncateTable(conn, "customdata");
            truncateTable(conn, "messageevents");
            truncateTable(conn, "events");
            truncateTable(conn, "messageeventsnapshots");
            truncateTable(conn, "extendedeventcontents");
            truncateTable(conn, "extendedeventsubcontents");
            truncateTable(conn, "failoverablejobs");
            truncateTable(conn, "restartinfos");
            truncateTable(conn, "productioninfo");
            truncateTable(conn, "resendinfos");
            truncateTable(conn, "messagehandlerjobs");
            truncateTable(conn, "exchangepointusers");
            truncateTable(conn, "pollresultactivity");
            truncateTable(conn, "ResubmitData");
            truncateTable(conn, "ProductionQueue");
            truncateTable(conn, "ChildMessages");
            truncateTable(conn, "SequenceIds");
            truncateTable(conn, "SequenceMessages");
            truncateTable(conn, "B2BiProductionInfo");
            truncateTable(conn, "B2BiTransferReportInfo");
            truncateTable(conn, "B2BiSeqNotifyInfo");

            // Without per-table commits, the whole list is committed here in one step; for
            // example, Derby's DELETE statements become visible together.
            if (!isDB2Truncate) {
                conn.commit();
            }
        }
        catch (SQLException sqle)
        {
            logger.error("Error in deleting all trading engine messages.", sqle);
            throw sqle;
        }
        finally
        {
            GIDBUtil.close(conn);
        }
    }

    /**
     * Returns true for DB2 9.7 or later, false for Derby, true for any other platform, and false
     * if the version lookup fails; for example, DB2 9.5 gives false, while 9.7 and 10.1 give true.
     */
    private boolean isTruncateSupported(Connection connection)
    {
        try
        {
            if (DatabasePlatform.isDB2(connection))
            {
                int majorVer = DatabasePlatform.getDatabasePlatform(connection).getMajorVersion();
                int minorVer = DatabasePlatform.getDatabasePlatform(connection).getMinorVersion();
                return majorVer > 9 || (majorVer == 9 && minorVer >= 7);
            }
            else if (DatabasePlatform.isDerby(connection))
            {
                return false;
            }
            return true;
        }
        catch (SQLException e)
        {
            logger.warn("Unable to determine database type and version.", e);
            return false;
        }
    }

    /**
     * Called once per table, it repeats the platform and version checks each time instead of
     * reading isDB2Truncate.
     */
    private void truncateTable(Connection connection, String tableName)
        throws SQLException
    {
        logger.info("Clearing Table: " + tableName);
        String truncateString;
        PreparedStatement stmt = null;
        if (DatabasePlatform.isDB2(connection))
        {
            // With logging on and no truncate support, rows are removed in logged blocks; with
            // logging off, the table is emptied by a not-logged ALTER instead.
            if (isLoggingEnabled)
            {
                if (!isTruncateSupported(connection))
                {
                    deleteRowsForDB2(connection, tableName);
                    logger.info("Completed clearing table: " + tableName);
                    return;
                }
                truncateString = "TRUNCATE TABLE " + tableName + " IMMEDIATE";
            }
            else
            {
                if (isTruncateSupported(connection))
                {
                    truncateString = "TRUNCATE TABLE " + tableName + " IMMEDIATE";
                }
                else
                {
                    truncateString = "ALTER TABLE " + tableName
                                     + " ACTIVATE NOT LOGGED INITIALLY WITH EMPTY TABLE";
                }
            }
        }
        else if (DatabasePlatform.isDerby(connection))
        {
            // Derby doesn't support a truncate table statement
            truncateString = "DELETE FROM " + tableName;
        }
        else
        {
            truncateString = "TRUNCATE TABLE " + tableName;
        }

        try
        {
            stmt = connection.prepareStatement(truncateString);
            stmt.execute();
            // Commits right after each DB2 truncate so every table starts a new unit of work;
            // other platforms wait for the final commit in deleteAllMessages.
            if (isDB2Truncate)
            {
                connection.commit();
            }
        }
        finally
        {
            GIDBUtil.close(stmt);
        }
        logger.info("Completed clearing table: " + tableName);
    }

    /**
     * Counts the rows that have a backup file name once, then reads them in pages ordered by
     * jpaId, each page starting after the last id of the previous one.
     */
    private void deleteAllBackupFiles()
    {
        logger.info("Deleting All Backup Files");
        EntityManager em = PersistenceUtil.currentEntityManager();

        TypedQuery<Long> countQuery = em.createQuery("SELECT COUNT(ms.jpaId) "
                                                     + "FROM MessageState ms "
                                                     + "WHERE ms.backupFilename IS NOT NULL", Long.class);
        long count = countQuery.getSingleResult();

        TypedQuery<Object[]> query =
            em.createQuery("SELECT ms.jpaId, ms.backupFilename "
                           + "FROM MessageState ms "
                           + "WHERE ms.jpaId > :lastId "
                           + "AND ms.backupFilename IS NOT NULL "
                           + "ORDER BY ms.jpaId ASC", Object[].class);
        query.setMaxResults(BLOCK_SIZE);
        query.setHint("openjpa.hint.OptimizeResultCount", BLOCK_SIZE);
        // Starting at 0 means only ids greater than zero are read.
        long lastId = 0;

        // Runs count divided by BLOCK_SIZE times, rounded up; for 2500 rows, i takes the values 0,
        // 1000 and 2000, giving pages of 1000, 1000 and 500.
        for (long i = 0; i < count; i += BLOCK_SIZE)
        {
            query.setParameter("lastId", lastId);
            List<Object[]> messageStates = query.getResultList();
            // The last row of a page holds its highest id, which becomes the lower bound of the
            // next page.
            Object[] queryResult = messageStates.get(messageStates.size() - 1);
            lastId = (Long) queryResult[0];
            PurgeSingleMessage.deleteBackupFiles(messageStates);
        }

        logger.info("Completed Deleting All Backup Files");
    }

    /**
     * Used on DB2 without truncate support; each execution deletes up to BLOCK_SIZE rows chosen by
     * key, and the statement repeats enough times to cover the row count taken at the start.
     */
    private void deleteRowsForDB2(Connection connection, String tableName)
        throws SQLException
    {
        long count = countRows(connection, tableName);
        String deleteStatement;
        // These three tables are keyed by pairs or triples of columns instead of OID, so their
        // subselects match on those columns.
        if ("extendedeventsubcontents".equalsIgnoreCase(tableName))
        {
            deleteStatement = "DELETE FROM " + tableName
                              + " WHERE (ParentOID, SubContentOID)"
                              + " IN (SELECT ParentOID, SubContentOID FROM " + tableName
                              + " FETCH FIRST " + BLOCK_SIZE + " ROWS ONLY)";
        }
        else if ("pollresultactivity".equalsIgnoreCase(tableName))
        {
            deleteStatement = "DELETE FROM " + tableName
                              + " WHERE (ExchangePointOID, FileName)"
                              + " IN (SELECT ExchangePointOID, FileName FROM " + tableName
                              + " FETCH FIRST " + BLOCK_SIZE + " ROWS ONLY)";
        }
        else if ("ChildMessages".equalsIgnoreCase(tableName))
        {
            deleteStatement = "DELETE FROM " + tableName
                              + " WHERE (MessageOID, ChildMessageOID, Sequence)"
                              + " IN (SELECT MessageOID, ChildMessageOID, Sequence FROM " + tableName
                              + " FETCH FIRST " + BLOCK_SIZE + " ROWS ONLY)";
        }
        else
        {
            deleteStatement = "DELETE FROM " + tableName
                              + " WHERE OID IN (SELECT OID FROM " + tableName + " FETCH FIRST "
                              + BLOCK_SIZE + " ROWS ONLY)";
        }

        PreparedStatement stmt = null;
        try
        {
            stmt = connection.prepareStatement(deleteStatement);
            // For 2500 rows the statement runs three times, removing 1000, 1000 and 500 rows.
            for (long i = 0; i < count; i += BLOCK_SIZE)
            {
                stmt.execute();
            }
        }
        finally
        {
            GIDBUtil.close(stmt);
        }
    }

    private long countRows(Connection connection, String tableName)
        throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = connection.prepareStatement("SELECT COUNT(*) FROM " + tableName);
            rs = stmt.executeQuery();

            if (rs.next())
            {
                return rs.getLong(1);
            }

            // An empty result set is read as zero rows, which makes deleteRowsForDB2 skip its
            // loop.
            return 0;
        }
        finally
        {
            GIDBUtil.close(stmt);
            GIDBUtil.close(rs);
        }
    }
}
