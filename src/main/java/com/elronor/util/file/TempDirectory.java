package com.elronor.util.file;

import com.dalrolia.util.StringUtil;
import com.elronor.util.OsInfo;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Provides access to the Util API temp directory (cyclone under the
 * {@link com.elronor.util.file.FileRegistry FileRegistry} directory
 * whose key is {@link #FILEREG_TEMP_DIR_KEY "temp"}).
 * 
 * @see com.elronor.util.file.FileRegistry
 */
public class TempDirectory
{
    private static final Logger logger = Logger.getLogger("com.elronor.util.file.TempDirectory");

    /**
     * Key used to lookup the temp directory in the file registry.
     */
    private static final String FILEREG_TEMP_DIR_KEY = "temp";

    /**
     * Subdirectory off the temp directory to be used by the Util API.
     */
    private static final String TEMP_SUBDIR_NAME = "cyclone";
    
    /**
     * Default Windows directory used when temp directory cannot be obtained
     * from the "java.io.tmpdir" property.
     */
    private static final String DEFAULT_WIN_TEMP_DIR = "c:\\temp";

    /**
     * Default UNIX directory used when temp directory cannot be obtained
     * from the "java.io.tmpdir" property.
     */
    private static final String DEFAULT_UNIX_TEMP_DIR = "/tmp";

    private static TempDirectory instance;

    /**
     * Returns the TempDirectory singleton.
     * 
     * @throws java.io.IOException Error obtaining data.
     */
    public static synchronized TempDirectory getInstance() throws IOException
    {
        if (instance == null)
        {
            instance = new TempDirectory();
        }
        return instance;
    }
    
    /**
     * Discards the TempDirectory singleton so that it is recreated on next use.
     */
    public static synchronized void resetInstance()
    {
        if (instance != null)
        {
            instance = null;
        }
    }

    /**
     * Instantiates a TempDirectory object.
     * 
     * @throws java.io.IOException Error creating object.
     */
    private TempDirectory() throws IOException
    {
        // The constructor already creates the directory, so getInstance fails with IOException
        // when it cannot be created.
        initTempDirectory();
    }

    /**
     * Simple test harness.
     */
    public static void main(String[] args) throws Exception
    {
        if (FileRegistry.DEFAULT_FILE_REGISTRY.exists()) FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
        System.out.println(getInstance().toString());
    }

    /**
     * This is where temp files should be stored. It is a directory named
     * "cyclone" that resides in the temp directory specified by the
     * {@link com.elronor.util.file.FileRegistry FileRegistry} key
     * {@link #FILEREG_TEMP_DIR_KEY "temp"}, if it exists, otherwise in the
     * temp directory specified by the "java.io.tmpdir" property, if it exists,
     * else in "c:\temp" on Windows and in "/tmp" on UNIX). If the "cyclone"
     * directory does not exist, it is created.
     * 
     * @return This is the directory for temp files.
     * @throws java.io.IOException If the temp directory cannot be determined
     * or created.
     */
    public File getTempDirectory() throws IOException
    {
        // Checked on every call, so a directory deleted since startup is recreated. A plain file
        // at the path raises IOException.
        createDirectory(tempDirectory);
        return tempDirectory;
    }

    /**
     * Returns a subdirectory off the {@link #getTempDirectory() temp directory}.
     * The subdirectory will be created if it doesn't exist.
     * 
     * @param subdirectoryName Name of subdirectory.
     * @return the subdirectory off the temp directory.
     * @throws java.io.IOException Error creating subdirectory.
     */
    public File getTempDirectory(String subdirectoryName) throws IOException
    {
        // The parent is ensured first through getTempDirectory(), so its existence and type checks
        // run before the subdirectory is made.
        File tempSubdirectory = new File(getTempDirectory(), subdirectoryName);
        createDirectory(tempSubdirectory);
        return tempSubdirectory;
    }

    /**
     * Deletes the specified temp directory, including any files or
     * subdirectories inside it.
     * 
     * @throws java.io.IOException Delete failure.
     */
    public void deleteTempDirectory(File tempDir) throws IOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Deleting temp directory, including any files and subdirectories inside it: " 
                         + tempDir);
        }
        FileUtil.delete(tempDir);
    }

    /**
     * Removes only plain files directly inside tempDir and leaves subdirectories. Failures are
     * logged and never thrown.
     */
    public void cleanTempDir(File tempDir)
    {
        logger.debug("Checking for temp files to clean up in: " 
                     + tempDir.getAbsolutePath());
        File[] files = tempDir.listFiles();
        // A null listing means tempDir is not a directory or could not be read. It is logged and
        // nothing is deleted.
        if (files == null)
        {
            logger.error("Error getting list of temp files to clean up in: "
                         + tempDir.getAbsolutePath());
            return;
        }
        // An empty directory returns before the info message, so nothing is logged at info level.
        if (files.length == 0)
        {
            return;
        }
        logger.info("Deleting " + files.length
                    + " file" + (files.length == 1 ? "" : "s")
                    + " in temp directory (apparently left over from abnormal"
                    + " stop)");
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                logger.debug("Ignoring directory: " 
                             + files[i].getAbsolutePath());
            }
            else
            {
                deleteTempFile(files[i]);
            }
        }
    }

    public void deleteTempFile(File file)
    {
        logger.info("Deleting temp file: " + file.getAbsolutePath());
        String errMsg = null;
        try
        {
            // delete() reports most failures by returning false. Both that and any exception end
            // up in the same error log, and nothing propagates.
            if (!file.delete())
            {
                errMsg = "Error deleting temp file: " 
                         + file.getAbsolutePath();
            }
        }
        catch (Exception e)
        {
            errMsg = "Error deleting temp file: " + file.getAbsolutePath()
                     + "; " + e;
        }
        if (errMsg != null)
        {
            logger.error(errMsg);
        }
    }

    public String toString()
    {
        // Never throws. On failure it returns a bracketed error message instead of a path. It may
        // create the directory as a side effect.
        String tempDirectoryPath = null;
        try
        {
            tempDirectoryPath = getTempDirectory().getAbsolutePath();
        }
        catch (IOException e)
        {
            logger.error(e.toString(), e);
            tempDirectoryPath = "(Error getting temp directory: "
                                + e.toString() + ")";
        }
        return tempDirectoryPath;
    }

    /**
     * This is the "cyclone" directory off the filereg.xml temp directory.
     * It is invariant and cached that way.
     * @see #getTempDirectory()
     */
    private File tempDirectory = null;

    /**
     * Initializes the "cyclone" temp directory in tempDirectory. It consists
     * of the base temp directory (the filereg.xml temp directory, or the system
     * temp directory) plus the "cyclone" subdirectory ({@link #TEMP_SUBDIR_NAME}.
     * The subdirectory is created if it doesn't exist.
     * @see #getTempDirectory()
     * @see #getSystemTempDirectory()
     */
    private void initTempDirectory() throws IOException
    {
        // Get base temp dir from filereg.xml
        File fileRegTempDirectory = FileRegistry.getInstance().getFile(
                                                                       FILEREG_TEMP_DIR_KEY);

        // If no filereg.xml temp dir entry, fall back to system's temp dir
        File baseTempDirectory = (fileRegTempDirectory == null ? getSystemTempDirectory()
                                                              : fileRegTempDirectory);

        // A registry entry takes precedence over java.io.tmpdir. "cyclone" is always appended to
        // whichever base was chosen.
        tempDirectory = new File(baseTempDirectory, TEMP_SUBDIR_NAME);
        logger.info("Base temp directory is: " + tempDirectory);
        createDirectory(tempDirectory);
    }

    /**
     * Creates the specified directory, if it does not exist.
     *
     * @param directory Directory to be created.
     * @throws java.io.IOException Error creating directory.
     */
    private void createDirectory(File directory) throws IOException
    {
        if (!directory.exists())
        {
            logger.info("Creating temp directory: " + directory.getPath());
            if (!directory.mkdirs())
            {
                throw new IOException("Unable to create temp directory: "
                                      + directory.getPath()
                                      + "; check permissions or edit \""
                                      + FILEREG_TEMP_DIR_KEY
                                      + "\" entry in filereg.xml");
            }
        }
        else if (!directory.isDirectory())
        {
            throw new IOException("Temp directory is not a directory: " 
                                  + directory.getAbsolutePath()
                                  + "; correct or check \""
                                  + FILEREG_TEMP_DIR_KEY
                                  + "\" entry in filereg.xml");
        }
    }

    /**
     * Obtains the system's temp directory by calling the "java.io.tmpdir"
     * property or defaults to "c:\temp" on Windows or "/tmp" on UNIX.
     */
    private File getSystemTempDirectory()
    {
        String systemTempDirPath = System.getProperty("java.io.tmpdir");
        // A null, empty or blank property falls back to the OS default. This method does not check
        // that the directory exists; createDirectory does.
        if (StringUtil.isNullEmptyOrBlank(systemTempDirPath))
        {
            systemTempDirPath = (OsInfo.isWindows() ? DEFAULT_WIN_TEMP_DIR 
                                                   : DEFAULT_UNIX_TEMP_DIR);
            logger.warn("Unable to obtain system temp directory from Java"
                        + " system property \"java.io.tmpdir\"; using defalt"
                        + " directory: " + systemTempDirPath);
        }
        else
        {
            logger.debug("Obtained base temp directory from" 
                         + " \"java.io.tmpdir\" property: " + systemTempDirPath);
        } 
        return new File(systemTempDirPath);
    } // getSystemTempDirectory()
}
