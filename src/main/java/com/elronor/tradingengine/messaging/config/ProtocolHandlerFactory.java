package com.elronor.tradingengine.messaging.config;

import com.elronor.tradingengine.messaging.handler.LoadProtocolHandlerException;
import com.elronor.tradingengine.messaging.handler.ProtocolHandler;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.util.file.FileRegistry;
import com.elronor.xml.tree.AbstractDocumentException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Factory class for creating protocol handler instances.
 */
public abstract class ProtocolHandlerFactory {

  /**
   * Logger
   */
  private static Logger logger = Logger.getLogger(ProtocolHandlerFactory.class.getName());

  // Constants

  /**
   * The base directory to search for handler configuration files
   */
  public static final String BASE_CONFIG_DIR = "conf/businessprotocols";

  /**
   * The name of the handler configuration files
   */
  public static final String CONFIG_FILE = "config.xml";

  // Properties

  /**
   * The loaded in protocol handlers
   */
  private Map<RestId, ProtocolHandlerProxy> protocolHandlers;

  /**
   * Requires a prior loadProtocolHandlers call, because the map stays null until then.
   */
  public Map<RestId, ProtocolHandlerProxy> getProtocolHandlers() {
    return Collections.unmodifiableMap(protocolHandlers);
  }

  /**
   * Load protocol handlers from the configuration directory in the application
   * installation directory (conf/businessprotocols).
   */
  public void loadProtocolHandlers() {
    File configDir = FileRegistry.getInstance().getFile(BASE_CONFIG_DIR, BASE_CONFIG_DIR);
    loadProtocolHandlers(configDir.getPath());
  }

  /**
   * Load protocol handlers from the configuration directory specified by the provided
   * path.
   * 
   * @param path the directory to load protocol handlers from
   */
  public void loadProtocolHandlers(String path) {
    // Ignore multiple load requests
    if (protocolHandlers != null) {
      // Loading happens once per factory instance, and a later call with another path has no
      // effect. A fresh load needs a new instance from the subclass resetInstance.
      logger.debug("Protocol Handlers already loaded. Ignoring load request.");
      return;
    }
    // Initialize map
    protocolHandlers = new HashMap<>();
    // Retrieve a list of all directories in the conf path.
    // Each directory represents the location of a business protocol
    File dirs[] = getHandlerConfigDirectories(path);
    // For each protocol, create a handler and add it to the handler array
    for (File dir : dirs) {
      // Get the protocol handler configuration file
      try {
        logger.debug("Loading protocol handlers from " + dir.getPath());
        // Each protocol directory must contain config.xml. A missing or invalid file is logged and
        // skipped so the other protocols still load.
        ProtocolHandlerDocument doc = new ProtocolHandlerDocument(new File(dir, CONFIG_FILE));
        addProtocolHandlers(getProtocolHandlerElements(doc));
      } catch (AbstractDocumentException e) {
        logger.error("Error loading business protocol", e);
      }
    }
  }

  // Public Methods

  /**
   * Create a ProtocolHandler from a RestId formatted string.
   * 
   * @param restId the string to create the RestId
   * @return the handler that can process the restId
   * @throws ProtocolHandlerException if an error occurs loading the handler
   */
  public ProtocolHandler create(String restId) throws ProtocolHandlerException {
    // Expects protocol:version:transport. For example "AS2:1.0:HTTP" finds the handler configured
    // as as2, 1.0, http.
    if (restId == null) {
      throw new IllegalArgumentException("Cannot create a Protocol handler for a null RestId");
    }
    return create(new RestId(restId));
  }

  /**
   * Create a ProtocolHandler from the provided RestId.
   * 
   * @param restId
   *          the restId to create a protocol handler for
   * @return a ProtocolHandler that is capable of processing the rest id
   * @throws ProtocolHandlerException
   *           if an error occurs loading the protocol handler
   */
  public ProtocolHandler create(RestId restId) throws ProtocolHandlerException {
    if (restId == null) {
      throw new IllegalArgumentException("Cannot create a protocol handler for a null RestId");
    }
    // The lookup uses RestId equals and hashCode. Every caller gets the same proxy instance for a
    // given RestId.
    ProtocolHandlerProxy proxy = protocolHandlers.get(restId);
    if (proxy == null) {
      throw new LoadProtocolHandlerException("No protocol handler found for " + restId);
    }
    return proxy;
  }

  // Protected methods

  protected abstract ProtocolHandlerElement[] getProtocolHandlerElements(ProtocolHandlerDocument doc);

  protected abstract ProtocolHandlerProxy createProtocolHandlerProxy(String className) throws ProtocolHandlerException;

  /**
   * A handler whose class cannot be loaded or instantiated is skipped with a warning, and the
   * remaining entries still register.
   */
  private void addProtocolHandlers(ProtocolHandlerElement protocolHandlers[]) {
    for (ProtocolHandlerElement protocolHandler : protocolHandlers) {
      RestId handlerRestId = protocolHandler.getRestId();
      try {
        ProtocolHandlerProxy proxy = createProtocolHandlerProxy(protocolHandler.getHandlerClassName());
        addProtocolHandler(protocolHandler.getRestId(), proxy);
      } catch (ProtocolHandlerException e) {
        logger.warn("Handler ignored.  Error creating handler for " + handlerRestId, e);
      }
    }
  }

  /**
   * The first registration wins. listFiles gives no fixed order, so which directory wins a
   * duplicate RestId is not fixed either.
   */
  private void addProtocolHandler(RestId handlerRestId, ProtocolHandlerProxy proxy) {
    if (protocolHandlers.get(handlerRestId) == null) {
      logger.debug("Adding protocol handler for restId: " + handlerRestId);
      protocolHandlers.put(handlerRestId, proxy);
    } else {
      logger.warn("Handler ignored.  Handler already exists for " + handlerRestId);
    }
  }

  /**
   * listFiles yields null when the path is not a readable directory. That becomes an empty array,
   * so loading ends with no handlers instead of failing.
   */
  private static File[] getHandlerConfigDirectories(String path) {
    File dirs[];
    File configDir = new File(path);
    // Check for configuration directory
    dirs = configDir.listFiles(new ProtocolHandlerDirectoryFilter());
    if (dirs == null) {
      logger.warn("Path does not exist: " + configDir.getPath());
      dirs = new File[0];
    } else if (dirs.length == 0) {
      logger.warn("Could not find any business protocols in " + configDir.getPath());
    }
    return dirs;
  }
}
