package com.elronor.util.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Thread that periodically refreshes a set of directories by touching their
 * last modified time and listing them.
 */
public class DirectoryRefresher implements Runnable {

  /**
   * One hour: 60 * 60 * 1000 = 3,600,000 milliseconds.
   */
  public static final long DEFAULT_REFRESH_PERIOD = 60 * 60 * 1000;

  private static final Logger logger = Logger.getLogger(
      "com.elronor.util.file.DirectoryRefresher");

  private static DirectoryRefresher instance;

  private long refreshPeriod = DEFAULT_REFRESH_PERIOD;

  private Thread thread;

  private Set<File> directories = new HashSet<File>();

  private boolean running = true;



  /**
   * @return singleton instance of this class - creates it if necessary.  The
   * returned instance is running in its own thread.
   */
  public static synchronized DirectoryRefresher getInstance() {
    if (instance == null) {
      instance = new DirectoryRefresher();
    }
    return instance;
  }

  /**
   * Reset the singleton instance so that a new one may be created.
   */
  public static synchronized void resetInstance() {
    if (instance != null) {
      instance.aboutToReset();
      instance = null;
    }
  }

  /**
   * Private constructor; creates thread and starts it.
   */
  private DirectoryRefresher() {
    // Started inside the private constructor, so getInstance() always returns a running refresher.
    thread = new Thread(this, "DirectoryRefresher");
    thread.start();
  }



  /**
   * Set the refresh period.
   *
   * @param refreshPeriod Refresh period in milliseconds
   */
  public synchronized void setRefreshPeriod(long refreshPeriod) {
    logger.debug("Setting refresh period to " + refreshPeriod + " milliseconds");
    this.refreshPeriod = refreshPeriod;
    // Wakes the sleeping thread so the new period applies at once; a refresh then runs immediately
    // before the next sleep.
    thread.interrupt();
  }

  /**
   * @return Refresh period in milliseconds
   */
  public synchronized long getRefreshPeriod() {
    return refreshPeriod;
  }

  /**
   * Add a directory to be refreshed.
   *
   * @param directory Directory to add
   * @return result of Set.add().
   */
  public synchronized boolean add(File directory) {
    if (directory == null) {
      throw new IllegalArgumentException("Cannot add null to refresh list");
    }
    if (!directory.isDirectory()) {
      throw new IllegalArgumentException("Cannot add " + directory +
          " to refresh list: it is not a directory");
    }
    // File equality compares pathnames, so two spellings of one directory are kept as separate
    // entries.
    boolean added = directories.add(directory);
    logger.debug((added ? "Added" : "Did not add") + " directory " +
        directory + " to refresh list");
    return added;
  }

  /**
   * Remove a directory from being refreshed.
   *
   * @param directory Directory to remove
   * @return result of Set.remove()
   */
  public synchronized boolean remove(File directory) {
    if (directory == null) {
      throw new IllegalArgumentException("Cannot remove null from refresh list");
    }
    boolean removed = directories.remove(directory);
    logger.debug((removed ? "Removed" : "Did not remove") + " directory "
        + directory + " from refresh list");
    return removed;
  }

  /**
   * Immediately refresh the directories.
   */
  public synchronized void refresh() {
    logger.debug("Refreshing directories");

    long now = System.currentTimeMillis();

    // Holds this instance's lock for the whole pass, so add, remove and period changes wait until
    // it ends.
    for (Iterator i = directories.iterator(); i.hasNext(); ) {
      File directory = (File)i.next();
      if (directory.isDirectory()) {
        // Each directory has its own try so one failure does not skip the rest.
        try {

          if (directory.setLastModified(now)) {
            logger.debug("Set last modified time of directory " + directory);
          } else {
            logger.warn("Unable to set last modified time of directory " +
                directory);
          }

          // List the directory without collecting any entries
          directory.list(new FilenameFilter() {
            // Rejects every name, so the result is always empty; only reading the directory
            // matters.
            public boolean accept(File file, String s) {
              return false;
            }
          });

          logger.debug("Listed contents of directory " + directory);

        } catch (Exception e) {
          logger.warn("Unable to refresh directory " + directory, e);
        }
      } else {
        // The entry stays in the set and is checked again on every pass until removed.
        logger.warn("Not refreshing " + directory +
            ": it is no longer a directory");
      }
    }
  }


  /**
   * Forever, refresh directories in list and sleep for the specified period.
   * Wake up merely to stop the thread if required.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS2_INCONSISTENT_SYNC", justification="Limited/No Risk")
  public void run() {
    logger.debug("Starting directory refresher");

    while (running) {
      try {
        // Sleeps first, so the first refresh comes one period after start. An interrupt only ends
        // the nap; the loop stops solely through running.
        Thread.sleep(refreshPeriod);
      } catch (InterruptedException e) {
        logger.debug("Nap was interrupted", e);
      }

      if (!running) {
        // We could have been on sentry duty a while...
        break;
      }

      refresh();

    }

    logger.debug("Stopping directory refresher");
  }

  /**
   * Called when the singleton instance is about to be reset.
   */
  private synchronized void aboutToReset() {
    // Cleared before the interrupt so the woken thread sees it and exits without refreshing.
    running = false;
    thread.interrupt();
    thread = null;
  }

}
