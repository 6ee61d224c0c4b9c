package com.elronor.util.file;

import com.dalrolia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The FileRegistry contains a mapping of wellknown file names to File objects.
 * Examples of entries: "keystore", "alertFile", "truststore", etc.
 * The FileRegistry can be configured to look in the classpath for a file if no
 * entry exists.
 */
public final class FileRegistry {

  private static final Logger logger = Logger.getLogger(FileRegistry.class);


  /**
   * The default File used to load the File Registry config information from.
   */
  public static final File DEFAULT_FILE_REGISTRY = new File(System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml");

  private static volatile FileRegistry instance;

  private boolean initialized;

  private boolean searchClassPath = true;

  /**
   * Map containing file descriptors  -- inner key are filenames, values are File objects.
   */
  private Map<String, File> files = new HashMap<String, File>();




  // Public static methods



  /**
   * @return FileRegistry singleton instance.
   */
  public static FileRegistry getInstance() {
    if (instance == null) {
      synchronized (FileRegistry.class) {
        if (instance == null) {
          instance = new FileRegistry();
        }
      }
    }
    return instance;
  }

  /**
   * Reset the singleton instance so that a new one may be created.
   */
  public static void resetInstance() {
    if (instance != null) {
      instance.aboutToReset();
      instance = null;
    }
  }


  /**
   * Initialize the FileRegistry, loading configuration information from the specified
   * configuration file.
   */
  public synchronized void initialize(File fileRegistryConfigFile,
                                      boolean searchClassPath) throws InitializationException {
    // Check if already initialized, do nothing if is.
    if (initialized) {
      // A later call is ignored entirely: neither its arguments nor its searchClassPath value are
      // checked or applied.
      return;
    }

    // Stored before the argument checks, so it takes effect even when a check below throws.
    this.searchClassPath = searchClassPath;

    // Check args
    if (fileRegistryConfigFile == null) {
      throw new IllegalArgumentException("FileRegistry config file cannot be null");
    }
    if (!fileRegistryConfigFile.exists()) {
      throw new IllegalArgumentException("Unable to find FileRegistry config file: " + fileRegistryConfigFile);
    }
    if (!fileRegistryConfigFile.canRead()) {
      throw new IllegalArgumentException("Error reading FileRegistry config file: " + fileRegistryConfigFile);
    }

    // Load from file
    initializeFromConfigFile(fileRegistryConfigFile);

    // Validate after init
    validateConfig();

    // Set only after parsing and validation succeed; if either throws, a later call tries again,
    // with entries already loaded still in the map.
    initialized = true;
  }

  /**
   * @return true if this instance has already been initialized.
   */
  public synchronized boolean isInitialized() {
    return initialized;
  }



  /**
   * Finds the file within the file registry, the suggested path, or the class
   * path.  If not found, null is returned.
   * @param fileName the filename we want a File for, e.g., "keyStore"
   * @param suggestedPath a suggested path of where the file may be found; may
   *                      be null.
   * @param searchClassPath whether to search the classpath
   * @return the File object corresponding to the file name, or null if not found
   */
  public File getFile(String fileName, String suggestedPath, boolean searchClassPath) {

    // Check the registry first
    File file = getRegisteredFile(fileName);
    // A registered entry wins even if its path does not exist; validateConfig only logs such
    // entries.
    if (file != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Found registered file: " + fileName);
      }
      return file;
    }

    // Check a suggested path, if any
    file = getFileFromSuggestedPath(suggestedPath);
    // The suggested path is used only when it exists on disk.
    if (file != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Found from suggested path file: " + fileName + ", sugg: " + suggestedPath);
      }
      return file;
    }

    // Check the classpath, if so configured
    if (searchClassPath) {
      // Only classpath resources that are plain files yield a File here; resources inside archives
      // give null.
      file = getFileFromClassPath(fileName);
    }
    if (file != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Found in classpath file: " + fileName);
      }
      return file;
    }

    // Give up
    if (logger.isDebugEnabled()) {
      logger.debug("Failed to find file: " + fileName + ", suggested: " + suggestedPath + ".");
    }
    return null;
  }

  /**
   * Checks the registry and the classpath for the file.
   * @see #getFile(String, String, boolean)
   */
  public File getFile(String fileName, String suggestedPath) {
    return getFile(fileName, suggestedPath, searchClassPath);
  }

  /**
   * Checks the registry and the classpath for the file.
   * @see #getFile(String, String, boolean)
   */
  public File getFile(String fileName) {
    return getFile(fileName, null);
  }

  /**
   * Finds the file within the file registry, the suggested path, or the
   * classpath, then opens an InputStream to it.  If the file is not found, null
   * is returned.
   *
   * @param fileName the filename we want a File for, e.g., "keyStore"
   * @param suggestedPath a suggested path of where the file may be found; may be null.
   *
   * @return the InputStream object corresponding to the filename, or null if not found
   * or failure to open it.
   */
  public InputStream getFileAsStream(String fileName, String suggestedPath) {

    // File first
    File file = getFile(fileName, suggestedPath);
    if (file != null) {
      // If the file is found but cannot be opened, null is returned without trying the classpath.
      return getInputStream(file);
    }
    // Check the classpath, if so configured
    if (searchClassPath) {
      // Reached when getFile found nothing, including classpath resources inside archives that
      // have no File form; the stream reads them directly.
      return getStreamFromClassPath(fileName);
    }

    // Give up
    return null;
  }

  /**
   * Checks the registry and the classpath for the file.
   * @see #getFile(String, String, boolean)
   */
  public InputStream getFileAsStream(String fileName) {
    return getFileAsStream(fileName, null);
  }


  /**
   * @return the file registry map.
   */
  public Map<String, File> getFileRegistry() {
    // Returns the internal map itself, not a copy; changes made through it alter later lookups.
    return files;
  }

  // Private methods

  /**
   * Private constructor.
   */
  private FileRegistry() {
  }

  /**
   * Gets the file from the file registry.  If not found, null is returned.
   * @param fileName the filename we want a File for, e.g., "keyStore"
   * @return the File object corresponding to the filename, or null if not found
   */
  private File getRegisteredFile(String fileName) {
    File file = files.get(fileName);
    if (file == null) {
      //no file found. dont print the warning here, anyone can call this always
      if (logger.isDebugEnabled()) {
        logger.debug("Unknown file requested: " + fileName + ".");
      }
      return null;
    }

    return file;
  }

  /**
   * Returns a File if suggestedPath exists, else returns null.
   */
  private File getFileFromSuggestedPath(String suggestedPath) {
    if (suggestedPath == null) {
      return null;
    }
    File file = new File(suggestedPath);
    if (!file.exists()) {
      return null;
    }
    return file;
  }

  /**
   * Gets the file from the classpath.  If not found, null is returned.
   * @return the File object corresponding to the filename, or null if not found
   */
  private File getFileFromClassPath(String fileName) {
    File file = null;
    // Resolved through the calling thread's context class loader, so the result can depend on
    // which thread calls.
    URL url = Thread.currentThread().getContextClassLoader().getResource(fileName);
    if (url == null) {
      return null;
    } else if ("file".equalsIgnoreCase(url.getProtocol())) {
      // Only resources that are plain files on disk can be returned as a File.
      try {
        file = new File(url.toURI());
      } catch (URISyntaxException e) {
        file = new File(url.getPath());
      } catch (IllegalArgumentException e) {
        file = new File(url.getPath());
      }
    } else {
      file = null;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Getting file from classpath filename: " + fileName +
                   ", exists: " + (file != null && file.exists()));

    }
    return file;
  }

  /**
   * Opens an InputStream for a classpath resource. If not found, null is returned.
   * @return the InputStream object corresponding to the filename, or null if not found
   */
  private InputStream getStreamFromClassPath(String fileName) {
    return Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
  }

  /**
   * Gets an InputStream, and handles a FileNotFound Exception by logging an exception
   * and returning null.
   */
  private InputStream getInputStream(File file) {
    try {
      return new FileInputStream(file);
    } catch (FileNotFoundException e) {
      logger.warn(e.getMessage());
      return null;
    }
  }

  /**
   * Loads the file entries from the specified config file.
   */
  private void initializeFromConfigFile(File fileRegistryConfigFile) throws InitializationException {

    final String ELEM_FILES = "Files";
    final String ELEM_FILE = "File";
    final String ATT_BASEDIR = "basedir";
    final String ATT_NAME = "name";
    final String ATT_PATH = "path";

    try {

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE); //Mitigate XXE
      factory.setValidating(false);
      factory.setNamespaceAware(false);

      DocumentBuilder parser = factory.newDocumentBuilder();
      Document doc = parser.parse(fileRegistryConfigFile);

      // Get the Files Element, just one of 'em needed
      NodeList docElems = doc.getElementsByTagName(ELEM_FILES);
      // getElementsByTagName searches the whole document, so a Files element nested anywhere
      // counts toward the single one allowed.
      if (docElems.getLength() != 1)
      {
        throw new InitializationException("There must be one '" + ELEM_FILES + "' element.");
      }

      Element filesElem = (Element)docElems.item(0);

      // Base dir attr -- optional
      String basedirValue = filesElem.getAttribute(ATT_BASEDIR);
      // A missing basedir attribute leaves baseDir null.
      File baseDir = null;
      if (!StringUtil.isNullOrEmpty(basedirValue)) {
        baseDir = new File(basedirValue);
      }


      // Pull out file elements
      NodeList fileElems = filesElem.getElementsByTagName(ELEM_FILE);
      if (fileElems.getLength() == 0)
      {
        throw new InitializationException("There must be at least one '" + ELEM_FILE + "' element.");
      }

      // File elements are gathered from all descendants of Files, not only its direct children.
      for (int i = 0; i < fileElems.getLength(); ++i) {

        Element fileElem = (Element)fileElems.item(i);
        // Name attr -- mandatory
        String nameValue = fileElem.getAttribute(ATT_NAME);
        // The name is read before the check, but the check throws on an empty value, so no empty
        // name enters the map.
        checkEmptyAttribute(fileElem, ATT_NAME);

        // Path attr -- mandatory
        String pathValue = fileElem.getAttribute(ATT_PATH);
        checkEmptyAttribute(fileElem, ATT_PATH);

        // Create path relative to basedir if path is not absolute
        File file = new File(pathValue);
        // Relative paths join the basedir: basedir /opt/app with path conf/keys gives
        // /opt/app/conf/keys. With no basedir the path stays relative to the working directory.
        if (!file.isAbsolute()) {
          file = new File(baseDir, pathValue);
        }
        if (logger.isDebugEnabled()) {
          // Missing files are still registered; existence is only logged.
          logger.debug("File: " + nameValue + ", exists: " + file.exists());

        }
        // For a duplicate name the later element replaces the earlier one.
        Object prev = files.put(nameValue, file);
        if (prev != null) {
          logger.warn("Duplicate entry for file: " + nameValue);
        }

      }

    } catch (ParserConfigurationException e) {
      // Parser setup, parse and read failures all surface as InitializationException with the
      // original as cause.
      throw new InitializationException(e);
    } catch (SAXException e) {
      throw new InitializationException(e);
    } catch (IOException e) {
      throw new InitializationException(e);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Initialized from file '" + fileRegistryConfigFile + "', files = " + files);
    }
  }

  /**
   * Throws an excpetion if an element attribute is missing.
   */
  private void checkEmptyAttribute(Element elem, String attName) throws InitializationException {
    if (StringUtil.isNullOrEmpty(elem.getAttribute(attName))) {
      throw new InitializationException("There must exist a '" + attName + "' attribute in element " + elem);
    }
  }

  /**
   * Checks the existence of all the registered paths.
   * Logs entries whose file does not exist or cannot be read.
   */
  private void validateConfig() {

    // Check for non existent files and directories
    for (Iterator<Map.Entry<String, File>> filesIt = files.entrySet().iterator(); filesIt.hasNext();) {
      Map.Entry<String, File> fileEntry = filesIt.next();
      String fileName = fileEntry.getKey();
      File file = fileEntry.getValue();
      // Never removes entries or throws; nonexistent paths log at debug level only, unreadable
      // ones at warn.
      if (!file.exists()) {
        if (logger.isDebugEnabled()) {
          logger.debug("Nonexistent file: " + fileName + ", path: " + file);
        }
      } else if (!file.canRead()) {
        logger.warn("Cannot read file: " + fileName + ", path: " + file);


      }
    }
  }

  /**
   * Called when this instance is about to be reset.
   */
  private void aboutToReset() {
    // Nothing to do
  }



  // Inner classes

  /**
   * Simple exception that wraps another excpetion.
   */
  public static class InitializationException extends Exception {
    public InitializationException() {
      super();
    }

    public InitializationException(String message) {
      super(message);
    }

    public InitializationException(String message, Throwable cause) {
      super(message, cause);
    }

    public InitializationException(Throwable cause) {
      super(cause);
    }
  }

}
