package com.elronor.util.file;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Orders by the size and time captured at construction, not the current disk state. Ties on
 * modification time fall back to File's path ordering.
 */
public class SmartyFile extends File implements Comparable<File> {

    private static final Logger logger = Logger.getLogger("com.elronor.util.file.SmartyFile");

    // The time the file was last modified at construction time
    private long savedLastModified;

    // The length of the file at construction time
    private long savedLength;

    // Used for setting additional information on the File. Do not set the LogEntry here because the entry could change.
    private Object charm;

    public SmartyFile(File parent, String child) {
        super(parent, child);
        // Captured once here. Later changes on disk are not seen by savedLastModified or
        // savedLength.
        savedLastModified = lastModified();
        savedLength = length();
    }

    public SmartyFile(String parent, String child) {
        super(parent, child);
        savedLastModified = lastModified();
        savedLength = length();
    }

    public long savedLastModified() {
        return savedLastModified;
    }

    public long savedLength() {
        return savedLength;
    }

    public void setSavedLength(long savedLength) {
        // Can be used to override the directory length
        this.savedLength = savedLength;
    }

    public Object getCharm() {
        return charm;
    }

    public void setCharm(Object charm) {
        this.charm = charm;
    }

    public int compareTo(File file) {
        // Compare the last modified times. If they are equal, compare the names.
        SmartyFile smarty = (SmartyFile) file;
        if (savedLastModified < smarty.savedLastModified()) {
            return -1;
        }
        if (savedLastModified > smarty.savedLastModified()) {
            return 1;
        }
        return super.compareTo(file);
    }

    public boolean equals(Object o) {
        return super.equals(o);
    }

    /**
     * Reads the disk each time and ignores savedLength. A non-directory returns File.length(),
     * which is 0 for a missing file.
     */
    public static long recursiveLength(SmartyFile file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        File[] subFiles = file.listFiles();
        // listFiles returns null on an I/O error, and that directory then counts as zero length.
        if (subFiles == null) {
            return 0;
        }
        long totalLength = 0;
        for (File subFile : subFiles) {
            if (subFile.isDirectory()) {
                totalLength += recursiveLength(new SmartyFile(file.getAbsolutePath(), subFile.getName()));
                if (logger.isDebugEnabled()) {
                    logger.debug("Length of the directory - " + subFile.getName() + " is " + totalLength);
                }
            }
            else {
                totalLength += subFile.length();
                if (logger.isDebugEnabled()) {
                    logger.debug("Length of the file - " + subFile.getName() + " is " + subFile.length());
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Length of the directory - " + file.getName() + " is " + totalLength);
        }
        return totalLength;
    }
}
