/*
 * Writes a message's content to a uniquely named file in a backup directory chosen from the
 * default exchange point settings, the local cluster node name and the current time. execute
 * decides whether a write is needed. It skips states that already have a backup filename and
 * writes when the content is dirty and the state asks for a backup, or when the content has the
 * peer-to-peer mime type; otherwise it reuses the previous state's filename. doBackup creates the
 * directory if needed, opens the file with timed retries, writes and optionally syncs, then
 * records the path and clears the dirty flag. An I/O failure rejects the message instead of
 * throwing.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.common.system.FileSystemProperties;
import com.elronor.persistence.util.Counter;
import com.elronor.util.ElapsedTime;
import com.elronor.util.MillisFormat;
import com.elronor.util.file.FileUtil;
import com.elronor.util.task.Task;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class BackupTask extends Task
{
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.transport.BackupTask");
    /**
     * Name of the shared counter whose increment gives each backup filename its unique suffix.
     */
    public static final String BACKUP_COUNTER = "Backup";

    private Message message;

    /**
     * Leaves message null, so only the directory helpers work on an instance made this way;
     * execute dereferences message.
     */
    BackupTask() { }

    public BackupTask(Message message)
    {
        this();
        this.message = message;
    }

    // Creates the backup directory given as the first argument
    public static void main(String args[])
    {
        // Needs at least one argument; with none, indexing args fails before anything is created.
        File dir = new File(args[0]);
        new BackupTask().ensureBackupDirExists(dir);
    }

    /**
     * Works out the time-based directory again on each call, so a backup made after the roll
     * boundary goes into the new directory.
     */
    private File ensureBackupDirExists()
    {
        return ensureBackupDirExists(generateBackupDir());
    }

    File ensureBackupDirExists(File dir)
    {
        if (!dir.exists())
        {
            createBackupDir(dir);
        }

        return dir;
    }

    private void createBackupDir(File dir)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Creating backup directory: " + dir.getAbsolutePath());
        }

        // If we could successfully create the dir then we are done
        if (dir.mkdirs())
        {
            return;
        }

        // Check if another thread has created the dir
        if (dir.exists())
        {
            return;
        }

        // Check to see if the user has insufficient permissions to write
        // in the parent directory
        File parent = dir.getParentFile();
        // Only the unwritable-parent case is logged, and any other mkdirs failure passes silently.
        // Nothing is thrown either way: the later file open fails and its retry loop tries to
        // create the directory again.
        if(parent != null && parent.exists() && !parent.canWrite())
        {
            logger.error("Unable to create backup directory due to insufficient permissions: " + dir.getAbsolutePath());
        }
    }

    /**
     * @return The directory where message backups are written to disk.
     */
    static File generateBackupDir()
    {
        Calendar calendar = Calendar.getInstance();
        DecimalFormat twoPad = new DecimalFormat("00");

        DefaultExchangePointSettings settings
            = ExchangePointManager.getInstance().getDefaultExchangePointSettings();
        // Appending the beautified local node name gives each cluster node its own subdirectory
        // under the configured backup path.
        String baseBackupPath
            = settings.getBackupPath()
              + File.separator + FileUtil.beautifyName(ClusterInfo.getInstance().getLocalNodeId().getName());

        int backupRollAlgorithm = settings.getBackupRollAlgorithm();
        if (backupRollAlgorithm == 8)
        {
            // a manual roll setting is treated as daily with hourly subdirectories
            backupRollAlgorithm = 15;
        }

        File backupDir;
        // For example, with setting 15 on March 5 at 09:41 the directory is base/month03/d05/h09.
        // Setting 16 adds m41, 14 stops at d05, 12 at month03, and any value not listed uses the
        // base path alone.
        switch (backupRollAlgorithm)
        {
        case 16: // month, day, hour and minute
            backupDir
                = new File(
                    baseBackupPath,
                    "month"
                    + twoPad.format(calendar.get(Calendar.MONTH) + 1) // month is 0 based
                    + File.separator + "d"
                    + twoPad.format(calendar.get(Calendar.DATE))
                    + File.separator + "h"
                    + twoPad.format(calendar.get(Calendar.HOUR_OF_DAY))
                    + File.separator + "m"
                    + twoPad.format(calendar.get(Calendar.MINUTE)));
            break;
        case 15: // month, day and hour
            backupDir
                = new File(
                    baseBackupPath,
                    "month"
                    + twoPad.format(calendar.get(Calendar.MONTH) + 1) // month is 0 based
                    + File.separator + "d"
                    + twoPad.format(calendar.get(Calendar.DATE))
                    + File.separator + "h"
                    + twoPad.format(calendar.get(Calendar.HOUR_OF_DAY)));
            break;
        case 14: // month and day
            backupDir
                = new File(
                    baseBackupPath,
                    "month"
                    + twoPad.format(calendar.get(Calendar.MONTH) + 1) // month is 0 based
                    + File.separator + "d"
                    + twoPad.format(calendar.get(Calendar.DATE)));
            break;
        case 12: // month
            backupDir
                = new File(
                    baseBackupPath,
                    "month"
                    + twoPad.format(calendar.get(Calendar.MONTH) + 1)); // month is 0 based
            break;
        default:
            backupDir = new File(baseBackupPath);
            break;
        }

        return backupDir;
    }

    public String getName()
    {
        return "BackupTask";
    }

    public void execute()
    {
        // Content is checked first, so a message without content fails even when its state is
        // already backed up.
        if(message.getContent() == null)
        {
            throw new IllegalArgumentException("Cannot back up a message without content");
        }

        // A non-blank backup filename means this state was already handled, so repeated runs do
        // nothing.
        if(isBackedUp())
        {
            return;
        }

        // Peer-to-peer content is written even when it is not dirty or the state does not ask for
        // a backup.
        if( (message.isContentDirty() && message.getCurrentState().getDoBackup())
            || "application/x-cyclone-peer-to-peer".equals(message.getContentMimeType()) )
        {
            doBackup();
        }
        else
        {
            // Unchanged content reuses the previous state's file. With no previous state the
            // filename becomes null, so isBackedUp stays false for this state.
            message.getCurrentState().setBackupFilename(
                getPreviousStateBackupFilename());
        }
    }

    private boolean isBackedUp()
    {
        return !StringUtil.isNullEmptyOrBlank(message.getCurrentState().getBackupFilename());
    }

    private void doBackup()
    {
        File backupDir = ensureBackupDirExists();
        // Names take the form coreId_stateName_counter; for example, core id A1 in state Sent with
        // counter value 7 gives A1_Sent_7.
        File filepath = new File(backupDir, generateFilename(message));
        OutputStream stream = null;
        try
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Starting backup of file: " + filepath.getAbsolutePath()
                        + " Data content size: " + message.getContent().length());
            }

            // Throws FileNotFoundException after about a minute of failures; being an IOException,
            // it reaches the catch below and rejects the message.
            FileOutputStream fileOutputStream = createOutputStreamWithRetries(filepath);
            stream = new BufferedOutputStream(fileOutputStream);
            message.getContent().writeTo(stream);
            stream.flush();

            // When sync writes are enabled, the bytes are forced to the storage device before the
            // filename is recorded.
            if(FileSystemProperties.TRADING_OPERATIONS.useSyncWrite())
            {
                fileOutputStream.getFD().sync();
            }
            if(logger.isDebugEnabled())
            {
                logger.debug("Backup completed backup of file: " + filepath.getAbsolutePath());
            }
            // The path is recorded and the dirty flag cleared only after a complete write, so a
            // failed backup leaves the state without a filename.
            message.getCurrentState().setBackupFilename(filepath.getAbsolutePath());
            message.setContentDirty(false);
        }
        catch(IOException e)
        {
            logger.error("Error backing up message " + message + " to file " + filepath, e);
            // The failure is reported through reject rather than rethrown, so execute returns
            // normally.
            message.reject("Unable to back up message to file " + filepath + ": " + e);
        }
        finally
        {
            // Runs on success and failure alike. The logged size is 0 if the file was never
            // created, and the content's read marker is reset to 0 so later readers start at the
            // beginning.
            StreamUtil.ensureClosed(stream);
            if(logger.isDebugEnabled())
            {
                logger.debug("Backup file closed: " + filepath.getAbsolutePath()
                        + " Backup file size: " + filepath.length());
            }
            if(message.getContent() != null)
            {
                message.getContent().setReadPosMarker(0);
            }
        }
    }

    /**
     * Retries with doubling sleeps of 10, 20, 40 ms and so on up to 10240 ms, after which the
     * interval stays fixed because it only doubles while below 10000. The 60 second limit is
     * checked only after a failed attempt, so the total time can pass it by one sleep plus one
     * attempt.
     */
    private FileOutputStream createOutputStreamWithRetries(File outputFile)
        throws FileNotFoundException
    {
        long sleepMillis = 10;
        final long SLEEP_MAX_MILLIS = 10 * 1000;
        final long MAX_ELAPSED_MILLIS = 60 * 1000;

        ElapsedTime elapsed = new ElapsedTime();
        // i counts retries and only advances in the catch block; the loop is left only by return
        // or throw.
        for(int i = 0 ; true ; )
        {
            try
            {
                FileOutputStream fos = new FileOutputStream(outputFile);
                if(i > 0)
                {
                    logger.info("Retry " + i + ": Successfully created output"
                        + " stream for file: " + outputFile.getAbsolutePath());
                }
                return fos;
            }
            catch(FileNotFoundException e)
            {
                // Check if max attempts have been exceeded, throw exception
                if(elapsed.getElapsedMillis() > MAX_ELAPSED_MILLIS)
                {
                    throw new FileNotFoundException("Failed " + i + " retries attempting to create"
                        + " output file " + outputFile.getAbsolutePath() + " over a period of "
                        + elapsed + "; " + e);
                }

                // Might be normal; log it as a warning
                logger.warn("File system problems are preventing the creation of: "
                    + outputFile.getAbsolutePath() + "; " + e);

                // Check if file actually exists
                if(outputFile.exists())
                {
                    // This should not be the case since outputFile should have a unique name
                    logger.warn("Output file appears to exist already, even though its name should be unique");
                }

                // Check permissions
                if(!outputFile.getParentFile().canWrite())
                {
                    logger.warn("Java reports there may be a permissions problem writing to the directory");
                }

                if(i == 0)
                {
                    logger.warn("Entering retry loop...");
                }

                i++;
                long remainingMillis = MAX_ELAPSED_MILLIS - elapsed.getElapsedMillis();
                MillisFormat mf = new MillisFormat();
                logger.info("Sleeping " + mf.format(sleepMillis) + " before retry " + i + " (last retry"
                    + " in " + mf.format(remainingMillis) + ")");
                sleep(sleepMillis);

                // The output stream may fail because the directory no longer exists,
                // so recreate it before retrying.
                File outputDir = outputFile.getParentFile();
                // Recreates the parent directory if it has been removed since
                // ensureBackupDirExists ran. A failure here is only logged, and the next attempt
                // still goes ahead.
                if(!outputDir.exists() && !outputDir.mkdirs())
                {
                    logger.warn("Unabled to create output directory: " + outputDir.getAbsolutePath());
                }

                // Keep increasing sleep interval up to a maximum
                if(sleepMillis < SLEEP_MAX_MILLIS)
                {
                    sleepMillis = sleepMillis * 2;
                }
            }
        }
    }

    /**
     * An interrupt ends the sleep early and is logged only at debug level, so the retry loop
     * carries on.
     */
    private void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            logger.debug(null, e);
        }
    }

    /**
     * Null when the current state has no previous state.
     */
    private String getPreviousStateBackupFilename()
    {
        MessageState previousState = message.getCurrentState().getPreviousState();
        return previousState == null ? null : previousState.getBackupFilename();
    }

    /**
     * The counter increments on every call, so two backups of the same message in the same state
     * still get different names.
     */
    private String generateFilename(Message message)
    {
        StringBuilder filename = new StringBuilder();
        Counter counter = Counter.getInstance(BACKUP_COUNTER);

        filename.append(message.getCoreId());
        filename.append("_");
        filename.append(message.getCurrentState().getName());
        filename.append("_");
        filename.append(counter.incrementCounter());

        return filename.toString();
    }
}
