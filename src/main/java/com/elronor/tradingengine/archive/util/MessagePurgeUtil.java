/*
 * Command-line entry point that loads the cluster license and then acts on the first argument: it
 * clears all message data with or without backup files, recalculates message expiration times, or
 * prints usage. An optional second argument of -noLog turns off transaction logging for the two
 * delete commands. The delete and reset commands end the process with status 0 whether or not they
 * succeed, logging any error and printing a short note to the console.
 */
package com.elronor.tradingengine.archive.util;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;

import org.apache.log4j.Logger;

/**
 * Main class for MessagePurge Utils.
 *
 */
public class MessagePurgeUtil
{
    private static Logger logger = Logger.getLogger("com.elronor.tradingengine.archive.util.MessagePurgeUtil");

    /**
     * Exceptions from both the constructor and the delete run are caught here, so the exit status
     * stays 0 and the console only points to the log.
     */
    private static void deleteAllMessages(boolean deleteBackupFiles, boolean isLoggingEnabled)
    {
        try
        {
            DeleteAllMessages deleteAll = new DeleteAllMessages(isLoggingEnabled);
            deleteAll.deleteAllMessages(deleteBackupFiles);
        }
        catch (Exception e)
        {
            logger.fatal("Error in deleting all trading engine messages", e);
            System.out.println("Error in deleting all trading engine messages. Check log for details.");
        }

        System.exit(0);
    }

    private static void resetAllMessageExpirationTimes()
    {
        try
        {
            ResetMessageExpirationDate resetExpirationDate = new ResetMessageExpirationDate();
            resetExpirationDate.resetExpirationDate();
        }
        catch (Exception e)
        {
            logger.fatal("Error in resetting Message Expiration Dates", e);
            System.out.println("Error in resetting Message Expiration Dates. Check log for details.");
        }

        System.exit(0);
    }

    /**
     * Initializes the license manager from the default license file only if it is not yet
     * initialized, so repeated calls do nothing.
     */
    private static void init()
        throws LicenseException
    {
        if (!LicenseManager.getInstance().isInitialized())
        {
            LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
        }
    }

    /**
     * @param args String array of argument parameters
     */
    public static void main(String[] args)
    {
        try
        {
            // A license failure prints the stack trace and exits with -1 before any argument is
            // read.
            init();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(-1);
        }

        if (args.length == 0)
        {
            logger.fatal("Invalid Arguments specified");
            System.out.println("Invalid options.  Valid options are: -deleteAll, " +
                               "-deleteAllSkipFiles, -resetMessages, -help");
            System.exit(0);
        }

        String command = args[0];
        // Read before the command is matched, although only the two delete commands use it.
        boolean isLoggingEnabled = isLoggingEnabled(args);

        // Commands are matched case-insensitively, so -DELETEALL works as well.
        if (command.equalsIgnoreCase("-deleteAll"))
        {
            deleteAllMessages(true, isLoggingEnabled);
        }
        else if (command.equalsIgnoreCase("-deleteAllSkipFiles"))
        {
            deleteAllMessages(false, isLoggingEnabled);
        }
        else if (command.equalsIgnoreCase("-resetMessages"))
        {
            resetAllMessageExpirationTimes();
        }
        else if (command.equalsIgnoreCase("-help"))
        {
            printUsage();
        }
        else
        {
            // An unknown command logs and prints the valid options, then returns without calling
            // System.exit.
            logger.fatal("Invalid Arguments specified");
            System.out.println("Invalid options.  Valid options are: -deleteAll, " +
                               "-deleteAllSkipFiles, -resetMessages, -help");
        }
    }

    /**
     * Checks only an argument list of exactly two entries: "-deleteAll -noLog" gives false, while
     * "-deleteAll -noLog extra" or a single argument gives true.
     */
    private static boolean isLoggingEnabled(String[] args)
    {
        if (args.length == 2)
        {
            return !"-noLog".equalsIgnoreCase(args[1]);
        }

        // Default to true in all other cases
        return true;
    }

    private static void printUsage()
    {
        System.out.println("Valid options are:\n\t"
                           + "-deleteAll [-noLog]\n\t\t"
                           + "Deletes all messages and backup files. Use -noLog to disable transaction "
                           + "logging (DB2 only)\n\n\t"
                           + "-deleteAllSkipFiles [-noLog]\n\t\t"
                           + "Deletes all messages but doesn't delete the backup files. Use -noLog to disable "
                           + "transaction logging (DB2 only)\n\n\t"
                           + "-resetMessages\n\t\t"
                           + "Resets all message's expiration dates\n\n\t"
                           + "-help\n\t\t"
                           + "Display this help menu");
    }
}
