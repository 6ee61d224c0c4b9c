package com.elronor.util.os;

import com.elronor.util.OsInfo;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Simple class that does operating system commands for certain utilities
 **/
public class Command
{
    /* logger */
    private static final Logger logger = Logger.getLogger(Command.class);

    /* log as INFO or DEBUG */
    private boolean logAsInfo = false;

    /**
     * Constructor
     *
     * @param logAsInfo boolean flag to indiciate to log [Execute] statements as INFO, otherwise use DEBUG
     **/
    public Command(boolean logAsInfo)
    {
        this.logAsInfo = logAsInfo;
    }

    /**
     * Executes a command to set the executable bit for a file to 700, which means the owner has permission to execute the file
     *
     * @param file {@link File} to set executable bit for
     * @return result of the command; -1 if no attempt was made due to an error.
     **/
    public int setExecutableBit(File file)
    {
        final Execute exec;

        logger.debug("Setting executable bit for file: " + file);

        // Windows has no executable bit to set, so nothing runs here. Both this case and a missing
        // file return -1.
        if (OsInfo.isWindows())
        {
            logger.debug("Operating system is Windows; not necessary to set executable bit");
            return -1;
        }
        if (!file.exists())
        {
            return -1;
        }

        // With an argument array, a path containing spaces stays one argument. Mode 700 gives the
        // owner read, write and execute and removes all group and other permissions.
        exec = new Execute(new String[]{"/bin/chmod", "700", file.getAbsolutePath()}, logAsInfo);

        return exec.go();
    }
}
