package com.elronor.util;

import com.elronor.util.file.TempDirectory;
import com.elronor.util.file.FileRegistry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;

/**
 * Tests the suitability of the Cyclone temp directory, or another given
 * directory, by writing unbuffered and buffered temp files to it.
 */
public class DirTester
{
    private static final String PROG_NAME = "DirTester";
    private static final long DEFAULT_TEMP_FILE_LEN_MEGABYTES = 1;
    private File testDirectory;
    private long tempFileLenMegaBytes = DEFAULT_TEMP_FILE_LEN_MEGABYTES;
    /**
     * Set from tempFileLenMegaBytes in processArgs, after all options have been read.
     */
    private long tempFileLenBytes;
    private boolean isDelete = true;
    private boolean isSkipUnbuffered;


    /**
     * The entry point to this program.
     *
     * @param args The arguments passed from the command line.
     * @throws java.io.IOException if unable to create or write to sample files.
     */
    public static void main(String[] args) throws Exception
    {
        if (FileRegistry.DEFAULT_FILE_REGISTRY.exists()) FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
        new DirTester().go(args);
    }

    /**
     * Actual program for testing the directory.
     *
     * @param args The arguments passed from the command line.
     * @throws IOException if unable to create or write to sample files.
     */
    private void go(String[] args) throws IOException
    {
        log("This program tests the system temp directory or other specified directory by writing an unbuffered and a buffered temp file");
        processArgs(args);
        // Stats are logged before writing, so a missing or read-only directory shows up before a
        // write fails.
        getDirStats();
        // The unbuffered file is written first. Each of its bytes is a separate write to the file
        // stream, so the two timings show what buffering saves.
        if (!isSkipUnbuffered)
        	writeTestTempFile(false);
        writeTestTempFile(true);
    }

    /**
     * Add all the arguments passed to this program to it, as appropriate.
     *
     * @param args The arguments passed from the command line.
     * @throws IOException if unable to create or write to sample files.
     */
    private void processArgs(String[] args) throws IOException
    {
        String testDirectoryPath = null;

        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];

            if (arg.startsWith("-"))
            {
                if (arg.equals("-length"))
                {
                	// i++ passes the current index and then skips the value, so "-length 5"
                	// consumes both tokens.
                	getTempFileMegabytes(getNextArg(args, i++));
                }
                else if (arg.equals("-keep"))
                {
                    isDelete = false;
                }
                else if (arg.equals("-skipUnbuffered"))
                {
                    isSkipUnbuffered = true;
                }
                else if (arg.equals("-?") || arg.equalsIgnoreCase("-help"))
                {
                    // help exits the JVM, so no argument after this one is processed.
                    help();
                }
                else
                {
                    help("Unknown option: " + arg);
                }
            }
            else
            {
                if (arg.equals("?") || arg.equalsIgnoreCase("help"))
                    help();
                // Only one directory may be given; a second one ends the program through help.
                if (testDirectoryPath != null)
                    help("Unexpected extra argument: " + arg);
                testDirectoryPath = arg;
            }
        }

        // Megabytes are binary: -length 5 gives 5 × 1024 × 1024 = 5,242,880 bytes.
        tempFileLenBytes = tempFileLenMegaBytes * 1024L * 1024L;
        getTestDirectory(testDirectoryPath);
    }

    /**
     * Determines the test directory such that if no other arguments
     * are passed, then the filereg will become the default testDirectory
     *
     * @param testDirectoryPath   The directory given on the command line, or null.
     * @throws IOException if unable to determine the temp directory.
     */
    private void getTestDirectory(String testDirectoryPath) throws IOException
    {
        if (testDirectoryPath == null)
        {
        	testDirectory = TempDirectory.getInstance().getTempDirectory();
        	log("No directory specified; using value from conf/filereg.xml: " + testDirectory.getPath());
        }
        else
        {
        	testDirectory = new File(testDirectoryPath);
        }
    }

    /**
     * Retrieves the next argument and checks to make sure it exists.
     *
     * @param args The arguments passed from the command line.
     * @param currentArgIndex the current index within the set of arguments.
     * @return The next argument from the command line or help
     */
    private String getNextArg(String[] args, int currentArgIndex)
    {
        int nextArgNum = currentArgIndex + 1;
        // help exits before args[nextArgNum] could run past the end of the array.
        if (nextArgNum >= args.length)
            help("Missing argument following: " + args[currentArgIndex]);
        return args[nextArgNum];
    }

    /**
     * Parses the temp file length in megabytes.
     *
     * @param lengthArg The value given for the -length argument.
     */
    private void getTempFileMegabytes(String lengthArg)
    {
        try
        {
            tempFileLenMegaBytes = Long.parseLong(lengthArg);
        }
        catch (NumberFormatException e)
        {
            // Values too large for a long also end up here.
            help("Bad numeric value for -length argument: " + lengthArg);
        }
    }

    /**
     * List out statistics about the testDirectory
     *
     * @throws IOException if unable to get the canonical path
     */
    private void getDirStats() throws IOException
    {
        log("Java reports the following for directory: " + testDirectory.getPath());

        log("  getAbsolutePath()=" + testDirectory.getAbsolutePath());
        log("  getCanonicalPath()=" + testDirectory.getCanonicalPath());

        boolean exists = testDirectory.exists();
        logExclam("  exists()=" + exists, !exists);

        boolean isDirectory = testDirectory.isDirectory();
        logExclam("  isDirectory()=" + isDirectory, !isDirectory);

        boolean isHidden = testDirectory.isHidden();
        logExclam("  isHidden()=" + isHidden, isHidden);

        boolean canWrite = testDirectory.canWrite();
        logExclam("  canWrite()=" + canWrite, !canWrite);

        // java.sql.Date prints only the date part. lastModified is 0 for a missing directory,
        // which shows as the epoch.
        log("  lastModified()=" + new Date(testDirectory.lastModified()));
    }

    /**
     * Log a value along with an error indicator if the value is not to be accepted.
     *
     * @param value  The value to log.
     * @param isBad  Whether or not the value is bad
     */
    private void logExclam(String value, boolean isBad)
    {
        if (isBad)
        	value += "!!!!";
        log(value);
    }

    /**
     * Writes a temporary file of particular megabyte size in either buffered or unbuffered fashion
     *
     * @param isBuffered If the tests are buffered
     * @throws IOException if we could not write to a particular stream.
     */
    private void writeTestTempFile(boolean isBuffered) throws IOException
    {
        String buf = isBuffered ? "buffered" : "unbuffered";
        // The names differ by mode, so with -keep two files remain: "_DirTester_unbuffered.txt"
        // and "_DirTester_buffered.txt". An existing file with the same name is overwritten.
        String testTempFilename = "_" + PROG_NAME + "_" + buf + ".txt";
        File testTempFile = new File(testDirectory, testTempFilename);

        log("Writing " + tempFileLenMegaBytes + s(" megabyte", tempFileLenMegaBytes) + " to temp file: " + testTempFile.getName() + "...");
        long startMillis = System.currentTimeMillis();

        OutputStream os = new FileOutputStream(testTempFile);
        if (isBuffered)
        	os = new BufferedOutputStream(os);
        try
        {
        	// Writes length − 1 'x' bytes and then a '.', so the file is exactly tempFileLenBytes
        	// long. With -length 0 the loop is skipped and the file holds just the '.'.
        	for (long l = 0; l < tempFileLenBytes - 1; l++)
        	{
        		// Each char occupies one byte:
        		os.write((byte)'x');
        	}
        	os.write((byte)'.');
        	os.close();
        }
        finally
        {
            os.close();
        }

        log("  Done.  Elapsed time: " + getElapsedTime(startMillis));

        if (isDelete)
        {
        	log("  Erasing temp file: " + testTempFile.getName());
        	boolean result = testTempFile.delete();
            if (!result)
        		log("** Temp file erase failed.");
        }
        else
        {
        	log("  *** Temp file NOT erased.  Don't forget to erase it when you are finished with it!");
        }
    }

    /**
     * Return the elapsed time for doing the operation
     *
     * @param  startMillis  The start time as returned by System.currentTimeMillis().
     * @return The elapsed time for doing the operation beginning with the start time and ending with the current time.
     * @see    System#currentTimeMillis()
     */
    private String getElapsedTime(long startMillis)
    {
        long elapsedMillis = System.currentTimeMillis() - startMillis;
        if (elapsedMillis > 999)
        {
            // Example: 61234 ms gives "61 seconds, 234 milliseconds"; minutes are not split out.
            long seconds = elapsedMillis / 1000;
            long millis  = elapsedMillis % 1000;
            return seconds + s(" second", seconds) + ", " + millis + s(" millisecond", millis);
        }
        return elapsedMillis + s(" millisecond", elapsedMillis);
    }

    /**
     * Show usage help and exit.
     */
    private void help()
    {
        help(null);
    }

    /**
     * Show usage help, preceded by the given message if any, and exit.
     *
     * @param msg  The customized message for help
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "By Design")
    private void help(String msg)
    {
        if (msg != null)
        	log(msg);
        log("INVOCATION: DirTester <-length megabytes> <-keep> <directory>");
        log("  If not specified, the test temp file length will be " + DEFAULT_TEMP_FILE_LEN_MEGABYTES + s(" megabyte", DEFAULT_TEMP_FILE_LEN_MEGABYTES));
        log("  If not specified, the directory will be obtained from conf/filereg.xml");
        log("  The temp file will contain repetitions of \"x\", followed by a period as the last character");
        log("  Unless you specify the -keep option, the temp files will be erased after being written");
        System.exit(0);
    }

    /**
     * Method s -- returns plural of msg
     *
     * @param   word The word to parse.
     * @param   num The number of words.
     * @return  The resulting plural'd word.
     */
    private String s(String word, long num)
    {
        // Plural for every count except 1, so 0 gives "0 seconds".
        return word + (num != 1 ? "s" : "");
    }

    /**
     * Method log -- log msg
     *
     * @param   msg The string to log.
     */
    private void log(String msg)
    {
        System.out.println(msg);
    }
}
