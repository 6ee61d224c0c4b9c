package com.elronor.util.os;

import com.elronor.util.io.IoUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Thread that logs the console output of an operating system command
 **/
public class ConsoleReader extends Thread
{
    /* logger */
    private static final Logger logger = Logger.getLogger(ConsoleReader.class);

    /* reader uses a BufferedReader to read stdout and stderr */
    private BufferedReader br = null;

    /* prefix message to prepend to each line of output */
    private String msgPrefix = null;

    /* string representation of command being executed */
    private String cmdStr = null;

    /* log as INFO or DEBUG */
    private boolean logAsInfo = false;

    /**
     * Static method that starts readers to read the input and error streams asynchronously
     *
     * @param process {@link Process} object that contains the streams to be read
     * @param cmdStr string representation of command being executed
     * @param logAsInfo boolean flag to indiciate to log [Execute] statements as INFO, otherwise use DEBUG
     **/
    public static void handleConsoleOutput(Process process, String cmdStr, boolean logAsInfo)
    {
        // Both streams are drained on their own threads. A child process that fills an unread pipe
        // buffer blocks, and the caller's waitFor would then never return.
        ConsoleReader cr;

        cr = new ConsoleReader(process.getInputStream(), "STDOUT: ", cmdStr, logAsInfo);
        cr.start();

        // The variable is reused. Neither thread is kept or joined, so output lines may still be
        // logged after the command's exit code has been returned.
        cr = new ConsoleReader(process.getErrorStream(), "STDERR: ", cmdStr, logAsInfo);
        cr.start();
    }

    /**
     * Constructor
     *
     * @param is {@link InputStream} object to read
     * @param msgPrefix prefix message to put before stream output
     * @param cmdStr string representation of command being executed
     * @param logAsInfo boolean flag to indiciate to log [Execute] statements as INFO, otherwise use DEBUG
     **/
    private ConsoleReader(InputStream is, String msgPrefix, String cmdStr, boolean logAsInfo)
    {
        // Bytes are decoded with the platform default charset.
        this.br = new BufferedReader(new InputStreamReader(is));
        this.msgPrefix = msgPrefix;
        this.cmdStr = cmdStr;
        this.logAsInfo = logAsInfo;
    }

    /**
     * Thread method to do the main reading task
     **/
    @Override
    public void run()
    {
        String consoleLine;

        try
        {
            // readLine returns null at end of stream, which is when the process closes this
            // output.
            while ((consoleLine = br.readLine()) != null)
            {
                if (logAsInfo)
                {
                    logger.info(msgPrefix + consoleLine);
                }
                else
                {
                    logger.debug(msgPrefix + consoleLine);
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure, including an Error, is only logged as a warning. The thread then ends
            // and the reader is closed in the finally block.
            logger.warn("Error reading console output from operating system command: " + cmdStr + "; " + t);
        }
        finally
        {
            IoUtil.close(br);
        }
    }
}
