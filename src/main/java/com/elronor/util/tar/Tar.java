package com.elronor.util.tar;

import com.elronor.util.SecurityHelper;
import com.elronor.util.archive.Archive;
import com.elronor.util.archive.ArchiveEntry;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * A utility class that can be used to archive (tar) the contents of a
 *   directory, extract the contents of an archive (tar) into a directory,
 *   or to count the number of entries in an archive.
 */
public class Tar extends Archive
{
    /**
     * Inner class that encapsulates IO operations for an individual tar entry.
     */
    private class WrappedEntry extends ArchiveEntry
    {
        /**
         * Adapts a TarEntry to ArchiveEntry. write and close go to the enclosing Tar's output
         * stream, so they only work while that instance is archiving.
         */
        private TarEntry wrappedEntry;

        private WrappedEntry(TarEntry wrappedEntry)
        {
            super();
            this.wrappedEntry = wrappedEntry;
        }

        public String getName()
        {
            return(this.wrappedEntry.getName());
        }

        public void setTime(long time)
        {
            this.wrappedEntry.setModTime(time);
        }

        public long getTime()
        {
            return(this.wrappedEntry.getModTime().getTime());
        }

        public void setSize(long size)
        {
            this.wrappedEntry.setSize(size);
        }

        public long getSize()
        {
            return(this.wrappedEntry.getSize());
        }

        public boolean isDirectory()
        {
            return(this.wrappedEntry.isDirectory());
        }

        public void write() throws IOException
        {
            archiveOutputStream.putNextEntry(this.wrappedEntry);
        }

        public void close() throws IOException
        {
            archiveOutputStream.closeEntry();
        }

        /**
         * The magic is replaced only when asked. false leaves the value already in the entry, and
         * the new value is seven characters with two trailing spaces.
         */
        public void changeMagicField(boolean shouldChange)
        {
            if(shouldChange)
            {
                this.wrappedEntry.setMagic("ustar  ");
            }
        }
    }

    /**
     * the archive output stream when we are doing that task.
     */
    private TarOutputStream archiveOutputStream = null;

    /**
     * the archive input stream when we are doing that task.
     */
    private TarInputStream archiveInputStream = null;

    /**
     * The block size used for tar operations.
     */
    private static final int BLOCK_SIZE = 4096;

    /**
     * The logger used by class.
     */
    private static final Logger logger = Logger.getLogger(Tar.class.getName());

    /**
     * Perform an archive (tar) operation on the contents of the given
     *   directory and write the archive to the given stream.
     *
     * @param src  the File source.
     * @param root the File root to be archived.
     * @param dest the OutputStream to which the archive is written
     *
     * @throws IOException in case of an IO error.
     */
    public static void archive(File src, File root, OutputStream dest) throws IOException
    {
        // This public form needs a root. Only the list form without a root passes null to the
        // shared method.
        if(root == null)
        {
            throw(new IllegalArgumentException("Null root directory is not supported"));
        }

        // A single file is wrapped in a list so that all public forms share one set of checks.
        ArrayList<File> srcArray = new ArrayList<File>(1);
        srcArray.add(src);
        Tar.archive(srcArray, root, dest, null);
    }

    /**
     * Perform an archive (tar) operation on the contents of the given file
     *   array and write the archive to the given stream. Listener version.
     * <p><b>Note:</b> This method does not close the TarListener.</p>
     *
     * @param src  the ArrayList of File to archive.
     * @param dest the OutputStream to which the archive is written
     * @param listener the TarListener containing archive callbacks.
     *
     * @throws IOException in case of an IO error.
     */
    public static void archive(ArrayList<File> src, OutputStream dest,
                               TarListener listener) throws IOException
    {
        // With a null root, every listed file is archived through the list form.
        Tar.archive(src, null, dest, listener);
    }

    /**
     * Perform an archive (tar) operation on the contents of the given
     *   directory and write the archive to the given stream. Listener version.
     * <p><b>Note:</b> This method does not close the TarListener.</p>
     *
     * @param src  the File to archive.
     * @param root the File root to be archived.
     * @param dest the OutputStream to which the archive is written
     * @param listener the TarListener containing archive callbacks.
     *
     * @throws IOException in case of an IO error.
     */
    public static void archive(File src, File root, OutputStream dest,
                               TarListener listener) throws IOException
    {
        if(root == null)
        {
            throw(new IllegalArgumentException("Null root directory is not supported"));
        }

        ArrayList<File> srcArray = new ArrayList<File>(1);
        srcArray.add(src);
        Tar.archive(srcArray, root, dest, listener);
    }

    /**
     * Perform an archive (tar) operation on the contents of the given
     *   directory and write the archive to the given stream.
     * <p><b>Note:</b> This method does not close the TarListener.</p>
     *
     * @param src  the ArrayList of File to archive.
     * @param root the File root to be archived.
     * @param dest the OutputStream to which the archive is written
     * @param listener the TarListener containing archive callbacks.
     *
     * @throws IOException in case of an IO error.
     */
    private static void archive(ArrayList<File> src, File root, OutputStream dest,
                               TarListener listener) throws IOException
    {
        // Only the first element is checked for null and for existence here.
        if(src == null || src.size() == 0  || src.get(0) == null)
        {
            throw(new IllegalArgumentException("Null source file/directory is not supported"));
        }

        if(dest == null)
        {
            throw(new IllegalArgumentException("Null destination output stream is not supported"));
        }

        if(!src.get(0).exists())
        {
            throw(new IllegalArgumentException(src.get(0).getCanonicalPath() + " does not exist"));
        }

        if(root != null)
        {
            if(root.isDirectory() == false)
            {
                throw(new IllegalArgumentException(root.getCanonicalPath() + " does not exist or is not a directory"));
            }
            // Canonical paths are compared so that relative forms and ".." segments naming the
            // same place still match.
            if(!SecurityHelper.isPathOnParent(root, src.get(0)))
            {
                throw(new IllegalArgumentException(src.get(0).getCanonicalPath() + " is not contained within " + root.getCanonicalPath()));
            }
        }

        if(logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder().append("Archiving ").append(src.get(0).getCanonicalPath()).append(" with root ").append(root == null ? null : root.getCanonicalPath()).append(" using ").append(BLOCK_SIZE).append("-byte blocks").toString());
        }

        TarOutputStream tos = null;
        try
        {
            tos = new TarOutputStream(dest, BLOCK_SIZE);
            // Long file name mode
            tos.setLongFileMode(2);
            // The root is used only for a single source. With no root or more than one source,
            // each file becomes an entry under its own name.
            if(root == null || src.size() != 1)
            {
                new Tar(listener).archive(src, tos);
            }
            else
            {
                new Tar(listener).archive(src.get(0), root, tos);
            }
            tos.close();
        }
        finally
        {
            // A close failure here is dropped, so it cannot hide an exception thrown in the try
            // block.
            try
            {
                if(tos != null)
                {
                    tos.close();
                }
            }
            catch(IOException e)
            {
                // Ignore this
            }
        }
    }

    /**
     * Perform an unarchive (untar) operation for the given archive and
     *   destination directory. No TarListener callback is available in this
     *   method.
     *
     * @param src  the InputStream archive.
     * @param dir the File destination directory.
     *
     * @throws IOException in case of an IO error.
     */
    public static void extract(InputStream src, File dir) throws IOException
    {
        Tar.extract(src, dir, null);
    }

    /**
     * Perform an unarchive (untar) operation for the given archive and
     *   destination directory. Listener version.
     * <p><b>Note:</b> This method does not close the TarListener.</p>
     *
     * @param src  the InputStream archive.
     * @param dir the File destination directory.
     * @param listener the TarListener containing callback methods.
     *
     * @throws IOException in case of an IO error.
     */
    public static void extract(InputStream src, File dir,
                               TarListener listener) throws IOException
    {
        if(src == null)
        {
            throw(new IllegalArgumentException("Null source input stream is not supported"));
        }

        if(dir == null)
        {
            throw(new IllegalArgumentException("Null destination directory is not supported"));
        }

        // The directory may not exist yet. Only an existing regular file is rejected.
        if(dir.isFile() == true)
        {
            throw(new IllegalArgumentException("Cannot extract tar to existing file " + dir.getCanonicalPath()));
        }

        if(logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder().append("Extracting to ").append(dir.getCanonicalPath()).append(" using ").append(BLOCK_SIZE).append("-byte blocks").toString());
        }

        TarInputStream tis = null;
        try
        {
            tis = new TarInputStream(src, BLOCK_SIZE);
            new Tar(listener).extract(tis, dir);
        }
        finally
        {
            try
            {
                if(tis != null)
                {
                    tis.close();
                }
            }
            catch(IOException e)
            {
                // Ignore this
            }
        }
    }
    
    /**
     * Count how many entries exist in an archive.
     *
     * @param src  the InputStream containing the archive.
     *
     * @return the number of entries the archive contains.
     *
     * @throws IOException if an IO error occurs.
     */
    public static long countEntries(InputStream src) throws IOException
    {
        if(src == null)
        {
            throw(new IllegalArgumentException("Null source input stream is not supported"));
        }

        TarInputStream tis = null;
        try
        {
            tis = new TarInputStream(src, BLOCK_SIZE);
            // Counting uses an instance without a listener, so no callbacks fire.
            return(new Tar().countEntries(tis));
        }
        finally
        {
            IoUtil.close(tis);
        }
    }

    /**
     * Create an default instance of Tar.
     */
    private Tar()
    {
        super(logger);
    }

    /**
     * Create an instance of Tar with the given listener.
     *
     * @param listener the listener for callback methods.
     */
    private Tar(TarListener listener)
    {
        super(logger, listener);
    }

    /**
     * Count how many entries exist in a tar archive.
     *
     * @param tis the tar input stream that should be closed by the caller.
     *
     * @return the number of entries the archive contains.
     *
     * @throws IOException if an IO error occurs.
     */
    private long countEntries(TarInputStream tis) throws IOException
    {
        // Every header counts, directories included.
        long            count = 0;

        while(tis.getNextEntry() != null)
        {
            ++count;
        }

        return(count);
    }


    /**
     * Perform an archive (tar) operation on the contents of the given
     *   directory and write the archive to the given tar output stream.
     * <p><b>Note:</b> This method does not close the tar stream, that is left
     *   as a responsibility of the caller.</p>
     * <p><b>Note:</b> This method does not close output stream nor the
     *   TarListener, both are left as a responsibility of the caller.</p>
     *
     * @param source the File source.
     * @param root the root of the source tree to archived.
     * @param tos  the TarOutputStream to which the archive is written
     *
     * @throws IOException in case of an IO error.
     */
    private void archive(File source, File root, TarOutputStream tos) throws IOException
    {
        // The stream is kept on the instance so that WrappedEntry and getArchiveOutputStream can
        // reach it.
        archiveOutputStream = tos;
        archive(source, root);
    }

    /**
     * Perform an archive (tar) operation on the contents of the given list of
     *  files. It will result in a tar file that contains an entry for
     *  each file in the tar list. The entry has the same name as the file,
     *  or directory.
     * <p><b>Note:</b> This method does not close the tar stream, that is left
     *   as a responsibility of the caller.</p>
     * <p><b>Note:</b> This method does not close output stream nor the
     *   TarListener, both are left as a responsibility of the caller.</p>
     *
     * @param source the list of source Files.
     * @param tos  the TarOutputStream to which the archive is written
     *
     * @throws IOException in case of an IO error.
     */
    private void archive(ArrayList<File> source, TarOutputStream tos) throws IOException
    {
        archiveOutputStream = tos;
        archive(source);
    }

    @Override
    protected ArchiveEntry createEntry(String entryName)
    {
        return(new WrappedEntry(new TarEntry(entryName)));
    }

    @Override
    protected OutputStream getArchiveOutputStream()
    {
        return(this.archiveOutputStream);
    }

    @Override
    protected InputStream getArchiveInputStream()
    {
        return(this.archiveInputStream);
    }

    @Override
    protected ArchiveEntry getNextEntry() throws IOException
    {
        // Before extract sets the stream, this reports no entries instead of failing.
        if(this.archiveInputStream == null)
        {
            return(null);
        }

        TarEntry entry = this.archiveInputStream.getNextEntry();
        if(entry == null)
        {
            return(null);
        }
        else
        {
            return(new WrappedEntry(entry));
        }
    }

    /**
     * Perform an unarchive (untar) operation for the given archive and
     *   destination directory.
     *
     * @param tis  the TarInputStream archive.
     * @param dest the File destination directory.
     *
     * @throws IOException in case of an IO error.
     */
    private void extract(TarInputStream tis, File dest) throws IOException
    {
        archiveInputStream = tis;
        extract(dest);
    }

    /**
     * The first argument picks the command, ignoring case. usage always exits, so nothing after a
     * usage call in these methods runs.
     */
    public static void main(String[] args)
    {
        if(args.length < 1)
        {
            usage();
        }

        try
        {
            if(UsageType.LIST.toString().equalsIgnoreCase(args[0]))
            {
                mainList(args);
            }
            else if(UsageType.PARENT.toString().equalsIgnoreCase(args[0]))
            {
                mainParent(args);
            }
            else if(UsageType.ARCHIVE.toString().equalsIgnoreCase(args[0]))
            {
                mainArchive(args);
            }
            else if(UsageType.EXTRACT.toString().equalsIgnoreCase(args[0]))
            {
                mainExtract(args);
            }
            else
            {
                usage();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * toString is lowercase so the command words match both the parser and the usage text.
     */
    private static enum UsageType
    {
        ARCHIVE,
        EXTRACT,
        LIST,
        PARENT;

        @Override
        public String toString()
        {
            return(super.toString().toLowerCase());
        }
    }

    /**
     * With no types, every form is printed. The process always exits with status 1.
     */
    private static void usage(UsageType... usageTypes)
    {
        List<UsageType> types = Arrays.asList(usageTypes);

        System.err.println("usage:");
        if(usageTypes.length == 0 || types.contains(UsageType.ARCHIVE))
        {
            System.err.println("\tTar " + UsageType.ARCHIVE
                                + " <src dir or file> <root dir> <dest file>");
        }
        if(usageTypes.length == 0 || types.contains(UsageType.EXTRACT))
        {
            System.err.println("\tTar " + UsageType.EXTRACT
                                + " <src file> <dest dir>");
        }
        if(usageTypes.length == 0 || types.contains(UsageType.LIST))
        {
            System.err.println("\tTar " + UsageType.LIST
                                + " <dir or archive>...");
        }
        if(usageTypes.length == 0 || types.contains(UsageType.PARENT))
        {
            System.err.println("\tTar " + UsageType.PARENT
                                + " <dir or file>...");
        }
        System.exit(1);
    }

    private static void mainArchive(String[] args) throws IOException
    {
        // Exactly three operands are required: source, root and destination file.
        if(args.length != 4)
        {
            usage(UsageType.ARCHIVE);
        }

        File src = new File(args[1]);
        File root = new File(args[2]);
        File dest = new File(args[3]);
        if(dest.isDirectory())
        {
            usage(UsageType.ARCHIVE);
        }
        ArrayList<File> srcArray = new ArrayList<File>(1);
        srcArray.add(src);

        Tar.archive(srcArray, root, new FileOutputStream(dest),
                     new MyListener("Archiving"));
    }

    private static void mainExtract(String[] args) throws IOException
    {
        if(args.length != 3)
        {
            usage(UsageType.EXTRACT);
        }

        File src = new File(args[1]);
        if(!src.isFile())
        {
            usage(UsageType.EXTRACT);
        }
        File dest = new File(args[2]);
        if(dest.isFile())
        {
            usage(UsageType.EXTRACT);
        }
        if(!dest.exists())
        {
            // A failure to create the directory is only logged, and extraction still goes ahead.
            if(!dest.mkdirs())
            {
                logger.error("Error while creating the file : " + dest.getPath());
            }
        }

        InputStream in = new FileInputStream(src);
        try
        {
            // GZIPInputStream reads the gzip header in its constructor, so a plain tar fails here
            // before anything is extracted.
            InputStream tarIn;
            try
            {
                tarIn = new GZIPInputStream(in);
            }
            catch(IOException e)
            {
                // Not gzipped, read it again from the start as a plain tar
                IoUtil.close(in);
                in = new FileInputStream(src);
                tarIn = in;
            }
            Tar.extract(tarIn, dest, new MyListener("Extracting"));
        }
        finally
        {
            IoUtil.close(in);
        }
    }

    /**
     * Files are read as plain, uncompressed tar. Directories are listed one level deep.
     */
    private static void mainList(String[] args) throws IOException
    {
        if(args.length < 2)
        {
            usage(UsageType.LIST);
        }
        for(int j = 1;  j < args.length ;  j++)
        {
            File file = new File(args[j]).getCanonicalFile();
            System.out.println("\nContents of " + file + ":");

            if(file.isFile())
            {
                TarInputStream tis = null;
                try
                {
                    tis = new TarInputStream(new FileInputStream(file));
                    TarEntry entry;
                    while((entry = tis.getNextEntry()) != null)
                    {
                        System.out.println("\t" + entry.getName() + "\t"
                                            + entry.getModTime() + "\t"
                                            + entry.getSize());
                    }
                }
                finally
                {
                    IoUtil.close(tis);
                }
            }
            else
            {
                File[] files = file.listFiles();
                for(int i = 0;  files != null && i < files.length ;  i++)
                {
                    System.out.println("\t" + files[i]);
                }
            }
        }
    }

    /**
     * Prints the parent both before and after canonicalizing. A bare relative name has a null
     * parent before but not after.
     */
    private static void mainParent(String[] args) throws IOException
    {
        if(args.length < 2)
        {
            usage(UsageType.PARENT);
        }
        for(int j = 1;  j < args.length ;  j++)
        {
            File file = new File(args[j]);
            System.out.println("Parent of " + file + " is "
                                + file.getParentFile());
            file = file.getCanonicalFile();
            System.out.println("Parent of " + file + " is "
                                + file.getParentFile());
        }
    }

    private static class MyListener implements TarListener
    {
        private String operation;

        private MyListener(String operation)
        {
            super();
            this.operation = operation;
        }

        public void start(long count)
        {
            System.out.println(operation + " " + count + " files.");
        }

        public void update(String name, long length)
        {
            // A length of -1 marks a directory.
            System.out.println(operation + " " +
                                (length == -1 ? "directory" : length +
                                    "-byte file") + " " + name);
        }
    }
}
