package com.elronor.persistence.util;

import com.elronor.util.file.FileRegistry;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>
 * TableSpace name mappings, loaded from the file registry.
 * </p>
 */
public class TableSpaceNames extends Properties  {

  /**
   * If <code>logger.isDebugEnabled()</code> then log messages.
   */
  private static final Logger  logger = Logger.getLogger(TableSpaceNames.class.getName());

  public static final String SMALL = "SMALL";
  public static final String MEDIUM = "MEDIUM";
  public static final String LARGE = "LARGE";
  public static final String SMALL_TABLE = "SMALL_TABLE";
  public static final String SMALL_INDEX = "SMALL_INDEX";
  public static final String MEDIUM_TABLE = "MEDIUM_TABLE";
  public static final String MEDIUM_INDEX = "MEDIUM_INDEX";
  public static final String LARGE_TABLE = "LARGE_TABLE";
  public static final String LARGE_INDEX = "LARGE_INDEX";

  private static final String TABLE_SPACE_FILE = "tableSpaceNames";
  
  /*
   * Shared instance of the map.
   */
  private static TableSpaceNames instance;

  /**
   * Returns the shared instance, creating it on first use.
   */
  public synchronized static TableSpaceNames getInstance() {
    // Synchronized so that concurrent first calls load the file only once.
    if (instance == null) {
    	instance = new TableSpaceNames();
    }
    return instance;
  }

  /**
   * Discards the cached instance so that the next call to getInstance() reloads it.
   */
  public synchronized static void resetInstance() {
    if (instance != null) {
      // The next getInstance call rereads the file.
      instance = null;
    }
  }

  private TableSpaceNames() {
    /*
     * Initialize the Registry if it isn't already.
     */

    try {
      // A failed registry initialization is ignored; the file lookup below then fails and is
      // logged instead.
      FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
    } catch (FileRegistry.InitializationException fri) {
      /* Ignore for now */
    }

    try (InputStream in = FileRegistry.getInstance().getFileAsStream(TABLE_SPACE_FILE)) {
    	// Load errors are logged, not thrown, so the instance may stay empty, and every lookup
    	// then returns null.
    	load(in);
    } catch (Exception e) {
      logger.error("Error loading TableSpace Names File", e);
    }
  }
}
