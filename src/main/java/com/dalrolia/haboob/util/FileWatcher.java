package com.dalrolia.haboob.util;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This thread watches a file for modifications and
 * calls fileChanged() if it discovers a modification.
 */
public abstract class FileWatcher extends Thread {
    /**
     * Polls rather than being notified, so a change is seen up to one check interval late.
     */
    private static final Logger LOG = Logger.getLogger(FileWatcher.class);
    private static final long DEFAULT_CHECK_INTERVAL = 60000; // a minute
    private long checkInterval = DEFAULT_CHECK_INTERVAL;
    /**
     * Starting at zero means a file that exists with any positive modification time counts as
     * changed on the first check.
     */
    private final File file;
    private long lastModifiedTime = 0L;
    private boolean loggedWarning = false;
    private volatile boolean stopped = false;

    /**
     * @param filename the path of the file to watch.
     * @param reloadOnStart if set to true, the method fileChanged() will
     *    be called immediately, from this constructor.
     *    If set to false, fileChanged() will not be immediately be called;
     *    it will not be called until the next time is is discovered that
     *    filename has been modified (assuming it exists when this constructor
     *    is called). If it does not exist when this thread has been constructed,
     *    fileChanged() will be called as soon as filename is created.
     */
    protected FileWatcher(String filename, boolean reloadOnStart) {

        // The order matters: lastModifiedTime is seeded before the first checkFile() so that
        // reloadOnStart=false suppresses the initial fileChanged() call.
        this.file = new File(filename);
        if (!reloadOnStart && file.exists()) {
            lastModifiedTime = file.lastModified();
        }

        this.setName("FileWatcher: " + filename);
        this.setPriority(Thread.MIN_PRIORITY);
        this.setDaemon(true);
        // Runs fileChanged() on the constructing thread, before start(), when the file exists and
        // reloadOnStart is true.
        checkFile();
    }

    public void setCheckInterval(long interval) {
        this.checkInterval = interval;
    }

    private void checkFile() {
        if (file.exists()) {
            long modifiedTime = file.lastModified();
            if (modifiedTime > lastModifiedTime) {
                lastModifiedTime = modifiedTime;
                // Re-arms the missing-file warning so a later deletion is logged again.
                loggedWarning = false;
                fileChanged();  // call concrete method
            }
        } else if (!loggedWarning) {
            LOG.warn("File " + file.getAbsolutePath() + " does not exist.");
            loggedWarning = true;
        }
    }

    public void run() {
        // quit() takes effect only after the current sleep, so exit can lag by up to
        // checkInterval.
        while (!stopped) {
            try {
                sleep(checkInterval);
            } catch (InterruptedException e) {
                // An interrupt ends the watcher for good; it is not restarted.
                LOG.warn("Interrupted", e);
                return;
            }
            checkFile();
        }
    }

    public void quit() {
        stopped = true;
    }

    /**
     * File has been modified.
     */
    protected abstract void fileChanged();

}
