/*
 * Exposes a tar archive of one or more files as a DataSource, built on demand. Each getInputStream
 * call starts a thread named "TarDataSource". That thread writes the archive through Tar.archive
 * into a pipe, gzipped when compress is set, while the caller reads the other end. Every stream
 * handed out is kept so close can close them all.
 */
package com.elronor.util.tar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataSource;

import org.apache.log4j.Logger;

public class TarDataSource implements DataSource
{
    /**
     * The logger used by class.
     */
    private Logger logger = Logger.getLogger(TarDataSource.class.getName());

    /**
     * Source files.
     */
    private ArrayList<File> src;

    /**
     * Source root directory
     */
    private File root = null;

    /**
     * TarListener.
     */
    private TarListener listener;

    /**
     * When true, the archive is written through GZIPOutputStream and getName adds ".gz".
     */
    private boolean compress;

    /**
     * The streams this instance has handed out, which close closes.
     */
    private Collection inputStreams = new ArrayList();

    /**
     * Constructor.
     */
    public TarDataSource(ArrayList<File> sourceFiles, TarListener listener,
                         boolean compress)
    {
        // An empty list is rejected as well, since getName and getInputStream read element 0.
        if(sourceFiles == null || sourceFiles.size() == 0)
        {
            throw(new IllegalArgumentException("TarDataSource cannot accept "
                       + "a null source file parameter."));
        }
        this.root = null;
        this.src = sourceFiles;
        this.listener = listener;
        this.compress = compress;
    }

    /**
     * Constructor.
     */
    public TarDataSource(File src, File root, TarListener listener,
                         boolean compress)
    {
        if(src == null)
        {
            throw(new IllegalArgumentException("TarDataSource cannot accept "
                       + "a null source file parameter."));
        }
        if(root == null)
        {
            // With no root given, a directory is its own root and a file uses its parent, so
            // /a/b.txt gets root /a; a bare name with no parent uses itself.
            if(src.isDirectory())
            {
                this.root = src;
            }
            else
            {
                this.root = (src.getParentFile() == null) ? src :
                                                         src.getParentFile();
            }
        }
        else
        {
            this.root = root;
        }
        this.src = new ArrayList<File>(1);
        this.src.add(src);
        this.listener = listener;
        this.compress = compress;
    }

    /**
     * Constructor.
     */
    public TarDataSource(File src, File root)
    {
        this(src, root, null, false);
    }

    /**
     * Constructor.
     */
    public TarDataSource(File src, File root, TarListener listener)
    {
        this(src, root, listener, false);
    }

    public String getContentType()
    {
        return("application/tar");
    }

    public InputStream getInputStream() throws IOException
    {
        // The pipe joins the writer thread to the returned reader; the writer runs on its own
        // thread because reading and writing a pipe on one thread can block forever.
        final PipedOutputStream pipedOut = new PipedOutputStream();
        PipedInputStream pipedIn = new PipedInputStream(pipedOut);

        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    try
                    {
                        OutputStream out = pipedOut;
                        if(compress)
                        {
                            out = new GZIPOutputStream(pipedOut);
                        }
                        // A single source goes through the root-based overload; several sources
                        // use the list overload, which takes no root.
                        if(src.size() == 1)
                        {
                            Tar.archive(src.get(0), root, out, listener);
                        }
                        else
                        {
                            Tar.archive(src, out, listener);
                        }
                    }
                    finally
                    {
                        // Closing the write end in finally lets the reader reach end of stream
                        // even when archiving fails.
                        pipedOut.close();
                    }
                }
                catch(IOException e)
                {
                    // Errors are only logged at debug level, so a reader sees a shortened stream
                    // rather than an exception.
                    logger.debug("IOException in TarDataSource.", e);
                }
            }
        }, "TarDataSource").start();

        inputStreams.add(pipedIn);

        return(pipedIn);
    }

    public String getName()
    {
        // For example, a first source named "logs" gives "logs.tar", or "logs.tar.gz" when
        // compressing.
        String name = this.src.get(0).getName() + ".tar";
        if(this.compress)
        {
            name += ".gz";
        }
        return(name);
    }

    public boolean isCompress()
    {
        return(compress);
    }

    public void setCompress(boolean compress)
    {
        this.compress = compress;
    }

    public OutputStream getOutputStream() throws IOException
    {
        // This source can only be read, so no output stream is given.
        return(null);
    }

    public void close()
    {
        PipedInputStream in;
        for(Iterator it = inputStreams.iterator() ; it.hasNext() ; )
        {
            in = (PipedInputStream)it.next();
            // Close errors are ignored, and each stream is removed, so a second close does
            // nothing.
            try { in.close(); } catch(IOException e) { }
            it.remove();
        }
    }
}
