/*
 * Compares two files byte for byte, either from the command line through main or as an object.
 * diff() checks that both files exist and are not directories, opens a channel on each and
 * compares sizes. It then reads both files in equal chunks into a pair of ByteBuffers and compares
 * each chunk with ByteBuffer.equals, scanning byte by byte only when a chunk differs. The result
 * is one of the RESULT_CODE values, which main passes to System.exit. The setters take effect only
 * if called before diff(), because buffer size and direct allocation are fixed when the buffers
 * are first made.
 */
package com.elronor.util.file;

import com.elronor.util.ByteFormat;
import com.elronor.util.ElapsedTime;
import com.elronor.util.MillisFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Fast diff utility
 */
public class Diff
{

    // Logger
    private static Logger logger = Logger.getLogger("com.elronor.util.file.Diff");

    // Return codes
    public static final int RESULT_CODE_SAME              = 0; // Files same
    public static final int RESULT_CODE_DIFFERENT_LENGTHS = 1; // Files different lengths
    public static final int RESULT_CODE_DIFFERENT         = 2; // Files different contents
    /**
     * Returned when both sizes are 0, before any bytes are read.
     */
    public static final int RESULT_CODE_EMPTY             = 3; // Files same, but length is 0
    /**
     * Returned only when exist() fails; a directory path throws NotAFileException instead.
     */
    public static final int RESULT_CODE_FILE_NOT_FOUND    = 4; // A file was not found
    /**
     * Used as the exit status by main on any exception, and by help() even when help was
     * explicitly requested.
     */
    public static final int RESULT_CODE_ERROR             = 10; // Other error, such as can't access

    // How often during diffing we print an update of our progress
    public static final long PROGRESS_ANNOUNCE_FREQUENCY_MILLIS = 10000;

    // Default max buffer size of 10K
    public static final int DEFAULT_MAX_BUF_SIZE = 10*1024;

    // If a file is over a megabyte, we'll use a direct buffer
    public static final int DIRECT_THRESHOLD_SIZE = 1024 * 1024;

    // Used for generating nice sizes
    private static final ByteFormat bf = new ByteFormat();

    // Remember the files
    private File file1, file2;

    // Size of the file
    private long fileSize;

    // Which millisecond we last announced progress
    private long lastAnnounceMillis;

    // Set to the number of diffs
    private long diffCount;

    // Max buf size
    private int maxBufSize = DEFAULT_MAX_BUF_SIZE;

    // Should we use the output console to print items?
    private boolean useConsole;

    // Should files of at least DIRECT_THRESHOLD_SIZE use direct buffers
    private boolean useDirect = true;

    // Should we return on first diff?
    private boolean returnOnFirstDiff;

    // Used to reuse buffers
    private ByteBuffer bb1 = null, bb2 = null;

    /**
     * Command line used to invoke from command line
     */
    public static void main(String[] args)
    {
        try
        {
            String file1 = null;
            String file2 = null;
            int maxBufSize = DEFAULT_MAX_BUF_SIZE;
            boolean useDirect = true;
            boolean stopOnFirstDiff = false;

            // Options may appear in any position; the first two non-option arguments are the
            // files, and a third argument sends the user to help.
            for(int i = 0; i < args.length; i++)
            {
                if(args[i].equals("?") || args[i].equals("-?") || args[i].equalsIgnoreCase("-help"))
                {
                    help(null);
                }
                else if(args[i].startsWith("-"))
                {
                    // The next argument is taken as kilobytes, e.g. "-maxBufKB 64" gives 65536
                    // bytes; a non-numeric value throws NumberFormatException, which the catch
                    // below reports as an error.
                    if(args[i].equalsIgnoreCase("-maxBufKB"))
                    {
                        i++;
                        // help() calls System.exit, so the parseInt below is not reached when the
                        // size is missing.
                        if(i > args.length-1)
                            help("*** You must specify a size following the -maxBufKB option");
                        maxBufSize = 1024 * Integer.parseInt(args[i]);
                    }
                    else if(args[i].equals("-stopOnFirstDiff"))
                        stopOnFirstDiff = true;
                    else if(args[i].equalsIgnoreCase("-noDirect"))
                        useDirect = false;
                    else
                        help("*** Invalid option: " + args[i]);
                }
                else if(file1 == null)
                    file1 = args[i];
                else if(file2 == null)
                    file2 = args[i];
                else
                    help("*** Unexpected argument: " + args[i]);
            }

            // help() exits here too, so the Diff below is never built with a null file.
            if(file1 == null || file2 == null)
                help("*** You must specify the files to compare");

            Diff diff = new Diff(new File(file1), new File(file2));
            diff.setUseConsole(true);
            diff.setReturnOnFirstDiff(stopOnFirstDiff);
            diff.setUseDirect(useDirect);
            diff.setMaxBufSize(maxBufSize);
            System.exit(diff.diff());
        }
        catch(Exception e)
        {
            System.out.println("*** Error: " + e);
            System.exit(RESULT_CODE_ERROR);
        }
    }

    /**
     * Show help on command line usage
     */
    private static void help(String msg)
    {
        // msg is null only for an explicit help request, and then the option and exit-code details
        // are printed as well.
        if(msg != null)
            System.out.println(msg);
        System.out.println("Arguments: <-stopOnFirstDiff> <-maxBufKB n> <-noDirect> file1 file2");
        if(msg == null)
        {
            System.out.println("Use -maxBufKB to control the max buffer size (default=" + (new ByteFormat()).format(
                    DEFAULT_MAX_BUF_SIZE) + "), -noDirect to disable direct buffers");
            System.out.println("Exit codes: 0=identical, 1=lengths differ, 2=contents differ, 3=length is 0, 4=not found, 10=error (or help)");
        }
        System.exit(RESULT_CODE_ERROR);
    }

    public void setUseConsole(boolean useConsole)
    {
        this.useConsole = useConsole;
    }

    public void setReturnOnFirstDiff(boolean returnOnFirstDiff)
    {
        this.returnOnFirstDiff = returnOnFirstDiff;
    }

    public int getMaxBufSize()
    {
        return maxBufSize;
    }

    public void setMaxBufSize(int maxBufSize)
    {
        this.maxBufSize = maxBufSize;
    }

    public boolean useDirect()
    {
        return useDirect;
    }

    public void setUseDirect(boolean useDirect)
    {
        this.useDirect = useDirect;
    }

    public long getDiffCount()
    {
        return diffCount;
    }

    /**
     * Canonical paths let diff() detect one physical file reached through different paths, e.g.
     * "./a" and "a"; getCanonicalFile can throw IOException.
     */
    public Diff(File file1, File file2) throws IOException
    {
        if(file1 == null)
            throw new IllegalArgumentException("Diff: file1 cannot be null");
        if(file2 == null)
            throw new IllegalArgumentException("Diff: file2 cannot be null");
        this.file1 = file1.getCanonicalFile();
        this.file2 = file2.getCanonicalFile();
    }

    /**
     * Perform the diff
     * @return Exit code
     */
    public int diff() throws IOException
    {
        if(logger.isDebugEnabled())
            logger.debug(toString());

        // A missing file gives a result code rather than an exception, while assertNotDirs rejects
        // a directory by throwing.
        if(!exist(file1, file2))
            return RESULT_CODE_FILE_NOT_FOUND;
        assertNotDirs(file1, file2);

        FileInputStream fis1 = null, fis2 = null;
        FileChannel fc1 = null, fc2 = null;

        try
        {
            fis1 = new FileInputStream(file1);
            fis2 = new FileInputStream(file2);

            // Get file channels
            fc1 = fis1.getChannel();
            fc2 = fis2.getChannel();
            // checkSize also sets fileSize, which the empty check, buffer sizing, progress output
            // and finished() all read, so it must run before them.
            if(!checkSize(fc1, fc2))
                return RESULT_CODE_DIFFERENT_LENGTHS;

            if(useConsole)
            {
                msg("Comparing " + bf.format2(fileSize) + ":");
                msg("  file1: " + describe(file1));
                msg("  file2: " + describe(file2));
            }

            // The same physical file is only noted; the comparison still runs.
            if(file1.equals(file2))
                msg("Note: file1 and file2 are the same physical file!");

            // Empty files return before allocateBuffers, which would otherwise get a buffer size
            // of 0 from getBufSize.
            if(fileSize == 0)
            {
                msg("Files are empty");
                return RESULT_CODE_EMPTY;
            }

            // Do the comparison
            int resultCode = diff(fc1, fc2);
            logger.debug("Returning resultCode=" + resultCode);
            return resultCode;
        }
        finally
        {
            // Runs on every path, including the early returns; errors while closing are only
            // reported through msg.
            close(fc1);
            close(fc2);
            close(fis1);
            close(fis2);
        }
    }

    private String describe(File file)
    {
        return new Date(file.lastModified()) + " - " + file;
    }

    /**
     * Reads both channels chunk by chunk into the shared buffers until a read returns -1 or 0,
     * stopping earlier only when check() asks to.
     */
    private int diff(FileChannel fc1, FileChannel fc2) throws IOException
    {
        ElapsedTime elapsed = new ElapsedTime();
        lastAnnounceMillis = System.currentTimeMillis();
        allocateBuffers();
        long tot = 0; // Total bytes read

        while(true)
        {
            // clear() resets position and limit, so each read fills the buffer from its start.
            bb1.clear();
            bb2.clear();
            int bytesRead = fc1.read(bb1);
            // The sizes matched before reading began, and both buffers have the same capacity, so
            // a different byte count means a file changed while being read.
            if(fc2.read(bb2) != bytesRead)
                throw new IllegalStateException(
                        "Number of bytes read from files did not match, yet the sizes were the same at the start of the test -- file(s) changed?");
            // At end of file, finished() picks SAME or DIFFERENT from diffCount.
            if(bytesRead <= 0)
                return finished(elapsed);
            if(check(bb1, bb2, tot))
                return RESULT_CODE_DIFFERENT;
            // tot is the file offset where the next chunk begins, e.g. after two 10240-byte chunks
            // it is 20480, so a difference at index 5 of the third chunk is reported at offset
            // 20485.
            tot += bytesRead;
            announceProgress(tot, elapsed);
        }
    }

    private void allocateBuffers()
    {
        // Buffers are made once per instance and reused by later diff() calls, keeping the size
        // and kind chosen for the first file.
        if(bb1 != null) // Already allocated
            return;

        int bufSize = getBufSize();
        // Direct buffers are used only when they are enabled and the file is at least 1 MiB; a 500
        // KB file always gets heap buffers.
        if(useDirect && fileSize >= DIRECT_THRESHOLD_SIZE)
        {
            bb1 = ByteBuffer.allocateDirect(bufSize);
            bb2 = ByteBuffer.allocateDirect(bufSize);
        }
        else
        {
            bb1 = ByteBuffer.allocate(bufSize);
            bb2 = ByteBuffer.allocate(bufSize);
        }
        if(logger.isDebugEnabled())
            logger.debug("Allocated buffers: bufSize=" + new ByteFormat().format(bufSize) + ", isDirect=" + bb1.isDirect());
    }

    /**
     * The buffer is never larger than the file: a 3000-byte file with the default maximum of 10240
     * gets 3000 bytes, and the cast cannot overflow because fileSize is below an int there.
     */
    private int getBufSize()
    {
        // If file is less then our max buf, return it
        if(fileSize < maxBufSize)
            return (int) fileSize;
        // Return the max
        return maxBufSize;
    }

    /**
     * Check this chunk
     * @return true for stop
     */
    private boolean check(ByteBuffer bb1, ByteBuffer bb2, long startPos)
    {
        // The limit becomes the bytes read, so a short last chunk is not compared with what the
        // chunk before it left in the buffers.
        bb1.flip();
        bb2.flip();
        // ByteBuffer.equals compares only the bytes from position to limit, which after flip are
        // exactly the bytes just read.
        if(bb1.equals(bb2)) // Much faster than comparing byte by byte below
            return false; // Same

        // Returns to position 0 for the byte-by-byte scan, keeping the limit set by flip.
        rewind(bb1, bb2);

        // Remember the number of diffs
        long oldDiffCount = diffCount;
        // bb1's limit also bounds bb2, because both reads returned the same count.
        for(int i = 0; i < bb1.limit(); i++)
        {
            byte b1 = bb1.get();
            byte b2 = bb2.get();
            if(b1 != b2)
            {
                // diffCount is pre-incremented, so numbering starts at 1, and the reported offset
                // is absolute in the file.
                msg("*** Diff #" + (++diffCount) + " at offset " + (startPos + i) + " - byte values: file1: " +
                    printableValue(b1) + ", file2: " + printableValue(b2));
                // A true result makes the caller return RESULT_CODE_DIFFERENT at once, without
                // calling finished().
                if(returnOnFirstDiff)
                    return true;
            }
        }
        // Internal error if buffers aren't equal and there's no difference in buffer
        if(oldDiffCount == diffCount)
            throw new IllegalStateException(
                    "Internal error: Java reported file buffers were different, but comparing them yielded no difference");
        return false;
    }

    private void rewind(ByteBuffer bb1, ByteBuffer bb2)
    {
        bb1.rewind();
        bb2.rewind();
    }

    /**
     * Bytes are signed, so values above 127 print as negative numbers; 65 prints as "65 (A)",
     * while 10 prints as "10" alone.
     */
    private String printableValue(byte b)
    {
        // Control chars (like CR/LF, TAB) are non-printable
        return Character.isISOControl(b) ? b + "" : b + " (" + (char) b + ")";
    }

    private void announceProgress(long count, ElapsedTime elapsed)
    {
        // lastAnnounceMillis is set when the comparison starts, so the first report comes at least
        // 10 s in, and reports are then at least 10 s apart.
        long millisSinceLastAnnounce = System.currentTimeMillis() - lastAnnounceMillis;
        if(millisSinceLastAnnounce < PROGRESS_ANNOUNCE_FREQUENCY_MILLIS)
            return;
        lastAnnounceMillis = System.currentTimeMillis();
        msg("Compared " + percentDone(count) + " - " + bf.format2(count) + " of " + bf.format(fileSize) + ", elapsed: " +
            elapsed + remaining(count, elapsed));
    }

    /**
     * Return the percent done
     */
    private String percentDone(long count)
    {
        // For example, 2,621,440 of 10,485,760 bytes gives 25.0, truncated to "25%"; fileSize is
        // never 0 here because empty files return earlier.
        float fPercent = (float) count / (float) fileSize * 100.0f;
        int percent = (int) fPercent;
        return percent + "%";
    }

    private String remaining(long count, ElapsedTime elapsed)
    {
        // The estimate is skipped until at least 1 MiB (DIRECT_THRESHOLD_SIZE) has been compared.
        if(count < DIRECT_THRESHOLD_SIZE) // Not enough info to display remaining correctly
            return "";
        long elapsedMs = elapsed.getElapsedMillis();
        // Linear extrapolation: 2 MiB compared in 4000 ms of an 8 MiB file gives 16000 ms in total
        // and 12000 ms remaining.
        long totalMs = fileSize * elapsedMs / count;
        long remainingMs = totalMs - elapsedMs;
        return ", remaining: " + new MillisFormat().format(remainingMs);
    }

    private int finished(ElapsedTime elapsed)
    {
        if(diffCount == 0)
            msg("Files compare OK");
        else
            msg("*** Total differences: " + diffCount);

        msg("Compared " + bf.format2(fileSize) + ", elapsed time: " + elapsed);

        // Any difference counted during the full run gives RESULT_CODE_DIFFERENT.
        return diffCount == 0 ? RESULT_CODE_SAME : RESULT_CODE_DIFFERENT;
    }

    private boolean exist(File file1, File file2)
    {
        if(!file1.exists())
        {
            msg("file1 not found: " + file1);
            return false;
        }
        if(!file2.exists())
        {
            msg("file2 not found: " + file2);
            return false;
        }
        return true;
    }

    private void assertNotDirs(File file1, File file2) throws IOException
    {
        if(file1.isDirectory())
            throw new NotAFileException("file1 cannot be a directory: " + file1);
        if(file2.isDirectory())
            throw new NotAFileException("file2 cannot be a directory: " + file2);
    }

    /**
     * This run also assigns file size. Check if both sizes are the same
     * @return false if != sizes
     */
    private boolean checkSize(FileChannel fc1, FileChannel fc2) throws IOException
    {
        // Get sizes
        fileSize = fc1.size();
        // fileSize keeps file1's size even when the sizes differ.
        if(fc2.size() != fileSize)
        {
            // These size details are neither printed nor logged without the console, unlike other
            // msg calls, which still reach the debug log.
            if(useConsole)
            {
                msg("*** Files are different sizes:");
                msg("file1=" + bf.format2(fileSize));
                msg("file2=" + bf.format2(fc2.size()));
            }
            return false;
        }
        return true;
    }

    private void close(FileInputStream fis)
    {
        if(fis == null)
            return;
        try
        {
            fis.close();
        }
        catch(IOException e)
        {
            msg("*** Error closing file input stream: " + fis);
        }
    }

    private void close(FileChannel fc)
    {
        if(fc == null)
            return;
        try
        {
            fc.close();
        }
        catch(IOException e)
        {
            msg("*** Error closing file channel: " + fc);
        }
    }

    /**
     * Each status line goes to stdout only with useConsole and to the debug log whenever debug is
     * enabled, so a caller using the class in code sees nothing unless logging is on.
     */
    private void msg(String msg)
    {
        if(msg == null)
            return;
        if(useConsole)
            System.out.println(msg);
        if(logger.isDebugEnabled())
            logger.debug(msg);
    }

    public String toString()
    {
        // diff() logs this at debug level before it starts, recording the settings used for the
        // run.
        return "Diff: file1=" + file1 + ", file2=" + file2 + ", maxBufSize=" + new ByteFormat().format2(maxBufSize) +
               ", useConsole=" + useConsole + ", useDirect=" + useDirect + ", returnOnFirstDiff=" + returnOnFirstDiff +
               ", DIRECT_THRESHOLD_SIZE=" + new ByteFormat().format2(DIRECT_THRESHOLD_SIZE);
    }
}
