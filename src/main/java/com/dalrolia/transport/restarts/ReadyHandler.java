/*
 * Moves finished temporary files into a per-node ready directory and hands each one off as a
 * VirtualData object. The constructor resolves baseDir/ready/<node subdirectory>, validates each
 * level and cleans the leaf through TempDirectory. The subdirectory name is computed once and
 * shared by every instance. makeReady takes a fresh numeric file name from conjureReadyFile and
 * renames the temporary file onto it.
 */
package com.dalrolia.transport.restarts;

import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileUtil;
import com.elronor.util.file.TempDirectory;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * <p>ReadyHandler class.</p>
 */
public abstract class ReadyHandler {

    private static final Logger logger = Logger.getLogger(ReadyHandler.class.getName());
    private static final String READY_DIR = "ready";
    /**
     * Set once from the local cluster node name, so nodes with different names use separate
     * subdirectories under ready.
     */
    private static String readySubdirName;

    private File readyDir;
    /**
     * Last number used as a file name; it starts at 0, so the first ready file is named 1, and it
     * changes only inside the synchronized conjureReadyFile.
     */
    private int counter;

    /**
     * <p>Constructor for ReadyHandler.</p>
     *
     * @param baseDir a {@link java.io.File} object.
     * @throws java.io.IOException if any.
     */
    protected ReadyHandler(File baseDir) throws IOException {
        // Must run before the next lines, because readySubdirName stays null until the first
        // instance is built.
        staticInit();
        File baseReadyDir = getDir(baseDir, READY_DIR);
        readyDir = getDir(baseReadyDir, readySubdirName);
        TempDirectory.getInstance().cleanTempDir(readyDir);
    }

    private synchronized static void staticInit() {
        if (readySubdirName == null) {
            readySubdirName = FileUtil.beautifyName(ClusterInfo.getInstance().getLocalNodeId().getName());
        }
    }

    /**
     * <p>makeReady.</p>
     *
     * @param tempFile a {@link java.io.File} object.
     * @return a {@link com.elronor.util.VirtualData} object.
     * @throws java.io.IOException if any.
     */
    public VirtualData makeReady(File tempFile) throws IOException {
        FileUtil.validateDirectory(readyDir);
        File readyFile = conjureReadyFile();
        if (logger.isDebugEnabled()) {
            logger.debug("Moving temporary file to ready file: " + tempFile.getAbsolutePath() + " -> " + readyFile);
        }
        // A rename that reports success is still checked for the target's existence, and either
        // failure throws.
        if (!tempFile.renameTo(readyFile) || !(readyFile.exists())) {
            throw new IOException("Error moving temporary file \"" +
                                  tempFile.getAbsolutePath() + "\" to ready file: " + readyFile);
        }
        if (tempFile.exists()) {
            logger.error("Temporary file still exists after move operation: " +
                         tempFile.getAbsolutePath() + " -> " + readyFile);
        }
        logger.debug("Adopting ready file into a VirtualData object for handing off to the trading engine");
        return new VirtualData(readyFile, false, true);
    }

    private synchronized File conjureReadyFile() {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating unique \"ready\" file in directory \"" + readyDir);
            String[] files = readyDir.list();
            if (files == null) {
                logger.warn("list() returned null");
            } else {
                logger.debug("Files in directory=" + files.length);
            }
        }

        File readyFile;
        do {
            // Pre-increment: counter 0 yields file "1". After Integer.MAX_VALUE is used, counter
            // goes back to 0 so the next name is 1 again instead of overflowing. Names that
            // already exist are skipped by looping.
            readyFile = new File(readyDir, Integer.toString(++counter));
            if (counter == Integer.MAX_VALUE) {
                logger.debug("Counter reached maximum; resetting to 0");
                counter = 0;
            }
            if (!readyFile.exists()) {
                break;
            }
            logger.warn("Counter-based ready file already exists \"" + readyFile + "; incrementing counter");
        } while (true);
        return readyFile;
    }

    private static File getDir(File parent, String child) throws IOException {
        File dir = new File(parent, child).getAbsoluteFile();
        FileUtil.validateDirectory(dir);
        return dir;
    }

}
