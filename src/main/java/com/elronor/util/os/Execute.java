package com.elronor.util.os;

import com.elronor.util.ElapsedTime;

import org.apache.log4j.Logger;

/**
 * Simple class that does operating system commands for certain utilities
 **/
public class Execute
{
    /* logger */
    private static final Logger logger = Logger.getLogger(Execute.class);

    /* string array used for the operating system command and its arguments */
    private String[] cmdArray = null;

    /* string represenation of the command being executed */
    private String cmdStr = null;

    /* log as INFO or DEBUG */
    private boolean logAsInfo = false;

    /**
     * Constructor
     *
     * @param cmdArray string array used for the operating system command and its arguments
     * @param logAsInfo boolean flag to indiciate to log [Execute] statements as INFO, otherwise use DEBUG
     **/
    public Execute(String[] cmdArray, boolean logAsInfo)
    {
        this.cmdArray = cmdArray;
        // The command string is built once here for logging. A null array fails at this point with
        // a NullPointerException.
        this.cmdStr = getCmdStr(cmdArray);
        this.logAsInfo = logAsInfo;
    }

    /**
     * Executes the operating system command
     *
     * @return result of the command; -1 if no attempt was made due to an error.
     **/
    public int go()
    {
        int result;
        // The timer is only created when debug is enabled, so it must be checked for null before
        // use.
        ElapsedTime elapsed = logger.isDebugEnabled() ? new ElapsedTime() : null;

        try
        {
            logger.debug("Executing operating system command: " + cmdStr);

            // No shell is involved, so pipes, redirection and wildcards in the arguments are
            // passed through literally.
            Process process = Runtime.getRuntime().exec(cmdArray);

            // The readers must start before waitFor, or output can fill the pipe buffers and stall
            // the child.
            ConsoleReader.handleConsoleOutput(process, cmdStr, this.logAsInfo);

            logger.debug("Waiting for command to complete...");
            // This blocks until the process exits and returns its exit code. It does not wait for
            // the reader threads.
            result = process.waitFor();

            if (elapsed != null)
            {
                logger.debug("Command completed with exit code=" + result + "; elapsed time=" + elapsed);
            }
        }
        catch (Throwable t)
        {
            logger.warn("Error executing operating system command: " + cmdStr + "; " + t);
            // Any failure to start or wait, including interruption, yields -1. This cannot be told
            // apart from a command whose own exit code is -1.
            result = -1;
        }

        return result;
    }

    /**
     * Obtains a string represenation of the command being executed
     *
     * @param cmdArray string array used for the operating system command and its arguments
     * @return exploded command string
     **/
    private static String getCmdStr(String[] cmdArray)
    {
        StringBuffer sb = new StringBuffer();

        // Arguments are joined with single spaces and no quoting. For example, {"/bin/chmod",
        // "700", "/tmp/a b"} gives "/bin/chmod 700 /tmp/a b".
        for (int i = 0; i < cmdArray.length; i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            sb.append(cmdArray[i]);
        }

        return sb.toString();
    }
}
