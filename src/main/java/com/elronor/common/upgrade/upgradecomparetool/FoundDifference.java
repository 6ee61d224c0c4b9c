package com.elronor.common.upgrade.upgradecomparetool;

import java.io.File;

/**
 * One compared item: which sides hold it, whether it counts as the same, and its report line. Only
 * the display flags change after construction.
 */
public class FoundDifference {

    // true if the item is a folder
    private boolean isFolder = false;
    // which side(s) the item exists on
    private boolean isInOldPath = false;
    private boolean isInNewPath = false;
    // only if both true can this be true
    private boolean isSame = false;
    // compare or ignore time stamps
    private boolean checkTimes = false;
    // time stamps of each side
    private long oldTime;
    private long newTime;
    // sizes of each side (will ignore isFolder instances)
    private long oldSize;
    private long newSize;
    // common relative path
    private String relPath;
    // simple filename
    private String namedObject;
    // absolute paths of the item on each side
    private String oldPath;
    private String newPath;
    // was constructed without problems (existence not checked)
    private boolean isValid = false;
    private String errMsg = null;
    // only used for logging display
    private boolean verbose = false;
    private boolean rawTimes = false;

    /**
     * constructor
     * @param relName - relative name of the current object
     * @param oldObj - File object for old item
     * @param newObj - File object for update item
     * @param checkTime - will we check for different time stamps
     */
    public FoundDifference (String relName, File oldObj, File newObj, boolean checkTime) {
        // Any exception while reading the files sets errMsg, so the item is invalid. Fields
        // assigned before the exception keep their values.
        try {
            checkTimes = checkTime;
            relPath = relName;
            if (oldObj != null) {
                isInOldPath = true;
                oldPath = oldObj.getAbsolutePath();
                // lastModified gives 0 for a missing file, and existence is not checked here.
                oldTime = oldObj.lastModified();
            }
            if (newObj != null) {
                isInNewPath = true;
                newPath = newObj.getAbsolutePath();
                newTime = newObj.lastModified();
            }
            if (isInOldPath && isInNewPath) {
                // Two folders are the same whatever they contain. Two files are the same when
                // their lengths match; content is never read. Example: two 1024-byte files are
                // Same.
                if (oldObj.isDirectory() && newObj.isDirectory()) {
                    isFolder = true;
                    isSame = true;
                } else if (oldObj.isFile() && newObj.isFile()) {
                    oldSize = oldObj.length();
                    newSize = newObj.length();
                    if (oldSize == newSize) {
                        isSame = true;
                    }
                } else {
                    // A file on one side and a folder on the other is invalid and never the same,
                    // and isFolder stays false.
                    errMsg = "Old and New objects are not of same type for " +
                        oldPath + " and " + newPath;
                }
                if (isSame) {
                    // With checkTimes, times must match to the millisecond. Example: two 1024-byte
                    // files modified 1 ms apart are Diff.
                    if (checkTimes && (oldTime != newTime)) {
                        isSame = false;
                    }
                }
                // When both sides exist, the simple name comes from the previous side.
                namedObject = oldObj.getName();
            } else {
                if (isInOldPath) {
                    namedObject = oldObj.getName();
                    if (oldObj.isDirectory()) {
                        isFolder = true;
                    } else if (oldObj.isFile()) {
                        oldSize = oldObj.length();
                    }
                } else if (isInNewPath) {
                    namedObject = newObj.getName();
                    if (newObj.isDirectory()) {
                        isFolder = true;
                    } else if (newObj.isFile()) {
                        newSize = newObj.length();
                    }
                } else {
                    // With neither side given, the item is invalid and namedObject stays null.
                    errMsg = "At least one valid object must be supplied";
                }
            }
        } catch (Exception e) {
            errMsg = "Error analyzing differences: " + e.toString();
        }
        // Validity depends only on errMsg.
        if (errMsg == null) {
            isValid = true;
        }
    }

    /**
     * determine if this is a valid object
     * @return boolean true is yes this is a valid object
     */
    public boolean getIsValid() {
        return(isValid);
    }

    /**
     * determine if this is a dual-sided object
     * @return boolean true is yes this is a dual-sided object
     */
    public boolean getIsDual() {
        return((isInOldPath && isInNewPath));
    }

    /**
     * determine if this is a dual-sided object item is same 
     * @return boolean true is yes a dual-sided object item is same 
     */
    public boolean getIsSame() {
        return(isSame);
    }

    /**
     * return error message 
     * @return String with error message if errors
     */
    public String getErrMsg() {
        return(errMsg);
    }

    /**
     * return relative name 
     * @return String with the relative path of the item
     */
    public String getName() {
        return(relPath);
    }

    /**
      * format the line for reporting
      * @return string with all relevant description information gathered so far
      */
    public String toString(boolean verbose, boolean rawTimes) {
        // set class global booleans
        this.rawTimes = rawTimes;
        // The flags are kept on the object, so a later plain toString() uses them too.
        this.verbose = verbose;
        return(this.toString());
    }

    /**
      * format the line for reporting
      * @return string with all relevant description information gathered so far
      */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Tags are <Both for folders on both sides, <Same or <Diff for files, and <Only for one
        // side. With checkTimes a suffix compares times. Example: oldTime 2000 and newTime 1000
        // give -PrevNewer.
        if(getIsDual()) {
            if (isFolder) {
                buf.append("<Both");
            } else {
                if (getIsSame()) {
                    buf.append("<Same");
                } else {
                    buf.append("<Diff");
                }
            }
            if (checkTimes) {
                if (oldTime == newTime) {
                    buf.append("-SameTimes> ");
                } else if (oldTime > newTime) {
                    buf.append("-PrevNewer> ");
                } else {
                    buf.append("-CurNewer> ");
                }
            } else {
                buf.append("> ");
            }
        } else {
            buf.append("<Only> ");
        }
        buf.append(relPath);
        buf.append(" ");
        buf.append(namedObject);
        if (isFolder) {
            buf.append(" is a folder");
        } else {
            buf.append(" is a file");
        }
        buf.append(" that exists ");
        if (getIsDual()) {
            buf.append("both in ");
            buf.append(oldPath);
            buf.append(" and ");
            buf.append(newPath);
            if (getIsSame()) {
                if (verbose) {
                    if (checkTimes || (!isFolder)) {
                        buf.append(" and has ");
                    }
                    if (checkTimes) {
                        buf.append("time of ");
                        if (rawTimes) {
                            buf.append(oldTime);
                        } else {
                            buf.append(SnapshotHelper.convertDate(oldTime));
                        }
                        // A separator is added only when a size follows, since folders have no
                        // size.
                        if (!isFolder) {
                            buf.append(" and ");
                        }
                    }
                    if (!isFolder) {
                        buf.append("size of ").append(oldSize);
                    }
                }
            } else {
                // This branch is also reached by folders whose times differ and by mixed types.
                // Folder sizes stay 0, so for folders only times show. Example: sizes 10 and 12
                // without checkTimes give "old size of 10 and new size of 12".
                boolean isSameTime = oldTime == newTime;
                boolean isSameSize = oldSize == newSize;
                buf.append(" and has ");
                if (!isSameTime && checkTimes) {
                    buf.append("old time of ");
                    if (rawTimes) {
                        buf.append(oldTime);
                    } else {
                        buf.append(SnapshotHelper.convertDate(oldTime));
                    }
                    buf.append(" and new time of ");
                    if (rawTimes) {
                        buf.append(newTime);
                    } else {
                        buf.append(SnapshotHelper.convertDate(newTime));
                    }
                }
                if (!isSameTime && checkTimes && !isSameSize) {
                    buf.append(" along with ");
                }
                if (!isSameSize) {
                    buf.append("old size of ").append(oldSize);
                    buf.append(" and new size of ").append(newSize);
                }
            }
        } else {
            // For a valid item exactly one side is set here.
            buf.append("only in ");
            if (isInOldPath) {
                buf.append("previous location ");
                buf.append(oldPath);
                if (verbose) {
                    if (checkTimes || (!isFolder)) {
                        buf.append(" and has ");
                    }
                    if (checkTimes) {
                        buf.append("time of ");
                        if (rawTimes) {
                            buf.append(oldTime);
                        } else {
                            buf.append(SnapshotHelper.convertDate(oldTime));
                        }
                        if (!isFolder) {
                            buf.append(" and ");
                        }
                    }
                    if (!isFolder) {
                        buf.append("size of ").append(oldSize);
                    }
                }
            }
            // Show new info.
            if (isInNewPath) {
                buf.append("current location ");
                buf.append(newPath);
                if (verbose) {
                    if (checkTimes || (!isFolder)) {
                        buf.append(" and has ");
                    }
                    if (checkTimes) {
                        buf.append("time of ");
                        if (rawTimes) {
                            buf.append(newTime);
                        } else {
                            buf.append(SnapshotHelper.convertDate(newTime));
                        }
                        if (!isFolder) {
                            buf.append(" and ");
                        }
                    }
                    if (!isFolder) {
                        buf.append("size of ").append(newSize);
                    }
                }
            }
        }
        return(buf.toString());
    }
}
