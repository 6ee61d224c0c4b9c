/*
 * Repeatedly empties the BACKUPFILEPURGE table of backup file names, sleeping a configurable
 * number of minutes between cycles. Each cycle flags every current row as in process and hands the
 * flagged names to PurgeSingleMessage.deleteBackupFiles. It then deletes the flagged rows and
 * commits. MessagePurge starts this thread only on its Oracle stored-procedure path and ends it
 * with setKeepRunning(false); the flag is read only at the top of each cycle, so the thread exits
 * once its current sleep ends.
 */
package com.elronor.tradingengine.archive;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class BackupFilePurgeThread extends EventedThread
{
    private static final Logger logger = Logger.getLogger(BackupFilePurgeThread.class.getName());

    /**
     * Volatile so that a false written by MessagePurge.stop on another thread is seen by this
     * loop.
     */
    volatile boolean keepRunning = true;

    public boolean isKeepRunning()
    {
        return keepRunning;
    }


    public void setKeepRunning(boolean keepRunning)
    {
        this.keepRunning = keepRunning;
    }


    protected void primRun()
    {
        this.setName("BackupFilePurgeThread");
        logger.info("Backup file delete thread starting");
        int purgeInterval = TuningParameters.getInstance().getInteger("messagePurge.backupFileInterval", 5);
        // Minutes to milliseconds: the default 5 gives 5 * 60 * 1000 = 300000 ms; the long
        // literals keep the product in long arithmetic.
        long sleepInterval = purgeInterval * 60L * 1000L;
        while (keepRunning)
        {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet results = null;
            try
            {
                logger.debug("Starting to delete backup files");
                conn = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());

                // first, get the list of files to be deleted and set the INPROCESS flag to 1
                stmt = conn.prepareStatement("UPDATE BACKUPFILEPURGE SET INPROCESS=1");
                // Counts the rows just flagged; rows added after this commit stay unflagged, so
                // the later DELETE leaves them for the next cycle.
                int numberFiles = stmt.executeUpdate();
                conn.commit();

                // done with the update statement
                GIDBUtil.close(stmt);

                if (logger.isDebugEnabled())
                {
                    logger.debug("Total number of backup files to get deleted: " + numberFiles);
                }

                // disable auto commits
                conn.setAutoCommit(false);

                stmt = conn.prepareStatement("SELECT BACKUPFILENAME FROM BACKUPFILEPURGE WHERE INPROCESS=1");
                results = stmt.executeQuery();
                PurgeSingleMessage.deleteBackupFiles(results);

                // done with the previous select stuff, so close the result and statement
                GIDBUtil.close(results);
                GIDBUtil.close(stmt);

                // delete the data in the table
                stmt = conn.prepareStatement("DELETE FROM BACKUPFILEPURGE WHERE INPROCESS=1");
                // If an SQLException occurs before this point, the rows are not deleted and the
                // next cycle's UPDATE flags them again, so those names are handed over again.
                stmt.executeUpdate();
                conn.commit();
                logger.debug("Completed deleting backup files");
            }
            catch (SQLException e)
            {
                logger.error("Error in deleting backup files.", e);
            }
            finally
            {
                // Runs whether the cycle succeeded or failed, so the connection is released before
                // sleeping.
                GIDBUtil.close(results);
                GIDBUtil.close(stmt);
                GIDBUtil.close(conn);
            }

            try
            {
                runStopHooks();
                // An interrupt only cuts the sleep short; the loop then rechecks keepRunning.
                Thread.sleep(sleepInterval);
            }
            catch (InterruptedException ie)
            {
                //No Harm, No Foul
            }
        }
        logger.info("Backup file thread deleter exiting");
    }
}
