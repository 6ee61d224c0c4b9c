package com.elronor.tradingengine.util;

import java.util.HashMap;

/**
 * Provides statistics on the health of the filesystem.
 *
 *<P>Thread Saftey:  Class is thread safe.
 *
 */
public class FileSystemHealthStats {

    private static HashMap<String, Integer> fileSystemStats = new HashMap<>();

    /** Returns a map of the current fileSystem statistics. */
    public synchronized static HashMap<String, Integer> getFileSystemStats() {
        // A copy, so callers can read it without holding the class lock.
        return new HashMap<>(fileSystemStats);
    }

    /** Updates the the map w/ the elapsed time for the specified directory. */
    public synchronized static void updateStats(final String monitorDirIn, final long elapsedTime) {
        // An existing entry for the directory is replaced. The value is stored as int, so
        // durations above Integer.MAX_VALUE ms wrap.
        fileSystemStats.put(monitorDirIn, Long.valueOf(elapsedTime).intValue());
    }
}
