/*
 * Runs as a thread that reads an input stream line by line until it ends, logging each line at the
 * logger's effective level with an optional "<prefix> " tag. For the "ERROR" stream type it also
 * echoes server startup markers, database schema messages and FATAL lines to standard output. The
 * stream is closed when reading stops.
 */
package com.dalrolia.cluster.legacy.executive;

import com.dalrolia.util.StringUtil;
import com.elronor.util.io.IoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class StreamGobbler extends Thread
{

    private static final Logger logger = Logger.getLogger("com.dalrolia.cluster.legacy.executive.StreamGobbler");

    private InputStream is;
    private String type;
    private String logPrefix;
    /**
     * Once set, a later read failure is not logged, so a stream closed on purpose stays quiet.
     */
    private boolean stopGobbling;

    public StreamGobbler(InputStream is, String type)
    {
        this.is = is;
        this.type = type;
    }

    public StreamGobbler(InputStream is, String type, String logPrefix)
    {
        this(is,type);
        this.logPrefix = logPrefix;
    }

    public void setStopGobbling(boolean stopGobbling)
    {
        this.stopGobbling = stopGobbling;
    }

    @Override
    public void run()
    {
        // With logPrefix "db" each logged line starts with "<db> "; a null, empty or blank prefix
        // adds nothing.
        String prefix=null;
        if (!StringUtil.isNullEmptyOrBlank(logPrefix))
        {
            prefix = "<"+logPrefix+"> ";
        }
        else
        {
            prefix = "";
        }

        try
        {

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            // The loop ends only at end of stream or on a read error.
            while ((line = br.readLine()) != null)
            {
                // only log when an effective level is available
                if(logger.getEffectiveLevel()!=null)
                    logger.log(logger.getEffectiveLevel(), prefix+line);

                // The type match is case-sensitive, and a null type throws on the first line read.
                if(type.equals("ERROR"))
                {

                    // Two startup markers must match the whole line, while the database and FATAL
                    // messages are matched by their start and echoed in full.
                    if(line.equals("Starting Server"))
                    {
                        System.out.println("Starting Server");
                    }
                    else if(line.equals("Server Startup Complete"))
                    {
                        System.out.println("Server Startup Complete");
                    }
                    else if (line.startsWith("Database being created or updated for schema "))
                    {
                        System.out.println(line);
                    }
                    else if (line.startsWith("Database has been upgraded for schema "))
                    {
                        System.out.println(line);
                    }
                    else if (line.startsWith("Database upgrade: "))
                    {
                        System.out.println(line);
                    }
                    else if(line.startsWith("FATAL: "))
                    {
                        //probably at startup time. print to stdout
                        System.out.println(line);
                    }
                }
            }

        }
        catch (IOException ioe)
        {
            if (!stopGobbling)
            {
                logger.error(ioe);
            }
        }
        finally
        {
            // The stream is closed on every exit path, including after a read error.
            IoUtil.close(is);
        }

    }
}
