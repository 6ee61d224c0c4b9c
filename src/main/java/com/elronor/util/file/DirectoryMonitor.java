package com.elronor.util.file;

import com.elronor.util.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Monitors a directory for files that exist and where the length and last
 * modified time stamp are stable.  It returns those files by calling the
 * newFile() method of the DirectoryMonitorListener.
 */
public class DirectoryMonitor implements Runnable {

  /**
   * The directory being monitored.
   */
  private File _directory;

  /**
   * The path of the directory being monitored.
   */
  private String _directoryPath;

  /**
   * The listener to receive a file when it is available.
   */
  private DirectoryMonitorListener _directoryMonitorListener;

  /**
   * The logger, so we can write debug and other error messages.
   */
  private Logger _logger;

  /**
   * The length of time to wait before making successive checks of the directory
   * to see if the files have gone stale.
   */
  private long _sleepSecs;

  /**
   * If true, creates the monitor directory if it doesn't exist.
   */
  private boolean _createDirectoryIfMissing;

  /**
   * If true, include directories as well as files for the directory list.
   */
  private boolean _includeDirectories;

  /**
   * The files from the previous listing. If a file in this list still exists
   * and its stats haven't changed, it can be used to signal the adapter.
   */
  private TreeSet _smartyFiles;

  /**
   * The thread that monitors the directory.
   */
  private Thread _thread;

  /**
   * If true, the thread should be terminated.
   */
  private boolean _stop = false;

//------------------------------------------------------------------------------

  /**
   * Creates and starts an instance.
   *
   * @param directoryToMonitor the directory to monitor.
   * @param createDirectoryIfMissing if true, creates the monitor directory if
   *                                 it doesn't exist.  Make sure the perms are
   *                                 set correctly.
   * @param includeDirectories if true, directories are reported as well as files.
   * @param sleepSecs how long to sleep between file statistics gatherings.
   * @param directoryMonitorListener where the ready files will be sent.
   * @param logger to write debug, error and other information to.
   */
  public DirectoryMonitor(File    directoryToMonitor,
                          boolean createDirectoryIfMissing,
                          boolean includeDirectories,
                          long    sleepSecs,
                          DirectoryMonitorListener directoryMonitorListener,
                          Logger  logger)
  {
    // Every field must be assigned before the thread is started below; run() reads them as soon as
    // it begins, and callers get a monitor that is already running.
    _directory = directoryToMonitor;
    _directoryPath = _directory.getPath();
    _createDirectoryIfMissing = createDirectoryIfMissing;
    _includeDirectories = includeDirectories;
    _sleepSecs = sleepSecs;
    _directoryMonitorListener = directoryMonitorListener;
    _logger = logger;

    _logger.info("DirectoryMonitor created for: " + _directory);
    _logger.info("Sleep interval: " + sleepSecs + " seconds");

    _thread = new Thread(this);
    _thread.start();
  }

//------------------------------------------------------------------------------

  /**
   * Checks the files from the previous scan to see if they are still available,
   * and if their stats are stable.  Signals the adapter for each available
   * file.
   */
  private void checkForStableFiles() {

    // A file is delivered only if it was in the previous listing and its last-modified time and
    // length still match the values saved then. With sleepSecs of 10, a file whose writing stops
    // is reported 10 to 20 seconds later.
    int numFiles = _smartyFiles.size();
    if (0 == numFiles) {
      return;
    }

    Iterator iterator = _smartyFiles.iterator();
    while (iterator.hasNext()) {
      SmartyFile smartyFile = (SmartyFile) iterator.next();

      if (!smartyFile.exists()) {
        //  The file no longer exists.
        _logger.debug("DirectoryMonitor: File no longer exists: " + smartyFile.getName());
        continue;
      }

      //  Check last modified and length.
      long lastModified = smartyFile.lastModified();
      long length       = smartyFile.length();
      String name = smartyFile.getName();
      _logger.debug("DirectoryMonitor: File statistics for " + name + ": last modified=" +
                    lastModified + ", length=" + length);

      // Checked for each file so a stop ends the pass before the next delivery; the rest of the
      // list is dropped.
      if (stopRequested()) {
        //  Bag the whole list.
        return;
      }

      // A file that stays unchanged is delivered again on every cycle, because each listing
      // rebuilds the set from the directory; the listener must move or remove it, or tolerate
      // repeats.
      if ((lastModified == smartyFile.savedLastModified()) &&
          (length  == smartyFile.savedLength()))
      {
        //  The file is stable.
        _logger.debug("DirectoryMonitor: File is stable: " + name);

        //  Send the file to the listener.
        _directoryMonitorListener.newFile(smartyFile);

      } else {
        _logger.debug("DirectoryMonitor: File is not yet stable: " + name);
      }
    }
  }

//------------------------------------------------------------------------------

  /**
   * Creates the monitor directory.
   * @return true if directory created; false otherwise.
   */
  private boolean createDirectory() {
    _logger.info("DirectoryMonitor: Creating directory: " + _directory);
    try {
      // Also creates missing parents. Called only when the directory is absent, so false means
      // creation failed rather than that it already existed.
      boolean created = _directory.mkdirs();
      if (!created) {
        _logger.error("Unable to create: " + _directory);
      }
      return created;
    }
    catch (SecurityException e) {
      _logger.error(e.toString());
      _logger.error("Unable to create: " + _directory);
      return false;
    }
  }

//------------------------------------------------------------------------------

  /**
   * Returns the directory that is being monitored.
   *
   * @return the directory that is being monitored.
   */
  public File getDirectory() {
    return _directory;
  }

//------------------------------------------------------------------------------

  /**
   * Tests if this thread is alive. A thread is alive if it has been started
   * and has not yet died.
   *
   * @return true if this thread is alive; false otherwise.
   */
  public boolean isAlive() {
    return _thread.isAlive();
  }

//------------------------------------------------------------------------------

  /**
   * Waits at most millis milliseconds for this thread to die. A timeout of 0
   * means to wait forever.
   *
   * @param waitMilliseconds to wait before returning.
   * @throws SecurityException
   */
  public void join (long waitMilliseconds) throws SecurityException {
    try {
      // A zero wait blocks until the monitor thread ends, so call stop() first or this may never
      // return.
      _thread.join(waitMilliseconds);
    }
    catch (InterruptedException e) {
      // An interrupt of the waiting thread ends the wait early and is only logged; the caller gets
      // no exception.
      _logger.info("DirectoryMonitor: Interrupted while waiting for DirectoryMonitor thread to stop");
    }
  }

//------------------------------------------------------------------------------

  /**
   * Builds a tree set of all the "smarty" files in the directory.  The set
   * is saved in _smartyFiles.
   */
  private void listFiles() {

    // Replaced on every call, so after a missing or empty directory the next check has nothing to
    // deliver. A TreeSet without a comparator requires SmartyFile to be Comparable.
    _smartyFiles = new TreeSet();

    //  If the directory doesn't exist, maybe create it.
    if (!_directory.exists()) {
      if (!_createDirectoryIfMissing) {
        return;
      }
      _logger.info("DirectoryMonitor: Directory does not exist: " + _directory.getPath());
      if (!createDirectory()) {
        return;
      }
    }

    //  Get a list of all the files in the directory.
    String [] files = _directory.list();

    // list() returns null when the path cannot be listed as a directory; like an empty listing,
    // this leaves the set empty.
    if (null == files || 0 == files.length) {
      return;
    }

    //  Create a "smarty" file for each file plus save the file's stats.
    int numFiles = files.length;
    for (int i = 0; i < numFiles; i++) {
      SmartyFile smartyFile = new SmartyFile(_directoryPath, files[i]);
      if (_includeDirectories || !smartyFile.isDirectory()) {
        _smartyFiles.add(smartyFile);
      }
    }

  }

//------------------------------------------------------------------------------

  /**
   * The run method, executed by the monitor thread once it is started.
   */
  public void run() {
    _logger.info("DirectoryMonitor: Thread started to monitor: " + _directory);

    //  Initialize "smarty" files in the current directory listing with their
    //  stats.
    listFiles();

    // The initial listing gives the first check a baseline, so nothing is delivered before one
    // full sleep.
    _logger.info("DirectoryMonitor: Initial number of files in directory: " +
                 _smartyFiles.size());
    while (!stopRequested()) {

      //  Zzzzzz...
      try {
        // sleepSecs is in seconds: 30 gives 30000 ms. Zero rescans without pausing; a negative
        // value makes sleep throw IllegalArgumentException and ends the thread.
        Thread.sleep(_sleepSecs * 1000);
      } catch (InterruptedException e) {
        _logger.debug("DirectoryMonitor thread interrupted from slumber");
        // stop() interrupts the thread, so an interrupt during sleep exits with no final check.
        break;
      }

      //  Check the previous listing (_smartyFiles) for stable files.
      checkForStableFiles();

      //  Assign the newest listing to _smartyFiles.
      listFiles();
    }

    _logger.info("DirectoryMonitor: Exiting monitor thread for: " + _directory);
  }

//------------------------------------------------------------------------------

  /**
   * Signals the directory monitor thread to stop.
   *
   * @throws SecurityException if the current thread modifies this thread.
   */
  public synchronized void stop () throws SecurityException {
    // Both steps are needed: the interrupt wakes a sleeping thread, and the flag stops one busy
    // scanning, which tests it per file and per cycle.
    _stop = true;
    try {
      _thread.interrupt();
    } catch (SecurityException e) {
      _logger.error("DirectoryMonitor: Error interrupting DirectoryMonitor thread");
      _logger.error(e.toString());
      throw e;
    }
  }

//------------------------------------------------------------------------------

  /**
   * Checks to see if a stop has been requested.
   *
   * @return true if a stop of the directory has been requested.
   */
  private synchronized boolean stopRequested() {
    // Synchronized with stop() so the monitor thread sees a flag written by another thread.
    return _stop;
  }
}
