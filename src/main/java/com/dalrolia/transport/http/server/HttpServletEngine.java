package com.dalrolia.transport.http.server;

import com.dalrolia.util.StringUtil;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * Base class for an HTTP servlet engine we use to serve up servlets for AS2 over HTTP, AS2 over HTTPS and WS over HTTP/HTTPS.
 * It also lets custom servlet engines be used without having to fork our code.
 *
 */
public abstract class HttpServletEngine {

  /** Class's log4j logger */
  private static Logger logger = Logger.getLogger(HttpServletEngine.class.getName());

  /** Add java propery with this name to startup script to specify a custom servlet engine class */
  public static final String ENGINE_PROPERTY = "com.elronor.http.engine";

  /** Holder for HTTP servlet settings */
  private HttpServerSettings settings;

  /**
   * Constructor
   *
   * @param settings Holder for HTTP server settings
   */
  public HttpServletEngine(HttpServerSettings settings) {
    if (settings == null)
      throw new IllegalArgumentException("Cannot create HttpServletEngine with null settings");
    this.settings = settings;
  }

  /**
   * Return holder for settings
   */
  public HttpServerSettings getSettings() {
    return settings;
  }

  public HttpsServerSettings getSslSettings() {
    return isSsl() ? (HttpsServerSettings) getSettings() : null;
  }

  /**
   * Return true if server uses SSL
   */
  public boolean isSsl() {
    return settings instanceof HttpsServerSettings;
  }
  
  public boolean isSslDmzTerminated() {
    return isSsl() && getSslSettings().isSslDmzTerminated();
  }

  public final void start() throws HttpServerException { doStart(); }

  public final void stop() throws HttpServerException { doStop(); }
  
  /**
   * Called when server should start listening for connections
   *
   * @throws HttpServerException if there is a problem
   */
  protected void doStart() throws HttpServerException {
    // extending subclasses should override this ... no-op here for ease of simple sublcassing
  }

  /**
   * Called when server should stop listening for connections
   *
   * @throws HttpServerException if there is a problem
   */
  protected void doStop() throws HttpServerException {
    // extending subclasses should override this ... no-op here for ease of simple sublcassing
  }

  /**
   * Factory method for creating servlet engine; falls back to Jetty if no custom engine can be used
   */
  public static HttpServletEngine createServer(HttpServerSettings settings) {
    if (logger.isDebugEnabled())
      logger.debug("Creating HTTP servlet engine; settings=" + settings);
    String engineClassName = System.getProperty(ENGINE_PROPERTY);
    if (StringUtil.isNullEmptyOrBlank(engineClassName)) {
      logger.debug("Using Jetty as HTTP servlet engine since Java property for custom engine not present: " + ENGINE_PROPERTY);
      return new Jetty(settings);
    }
    Class engineClass = null;
    try {
      logger.info("Using custom HTTP servlet engine class: " + engineClassName);
      engineClass = Thread.currentThread().getContextClassLoader().loadClass(engineClassName);
      logger.debug("Loaded custom HTTP servlet engine class: " + engineClass.getName());
    } catch (Exception e) {
      logger.error("Unable to find custom HTTP servlet engine class \"" + engineClassName + "\"; using Jetty instead", e);
      return new Jetty(settings);
    }
    try {
      Constructor constructor = engineClass.getConstructor(new Class[] { HttpServerSettings.class });
      return (HttpServletEngine) constructor.newInstance(new Object[] { settings });
    } catch (Exception e) {
      logger.error("Error instantiating HTTP servlet engine class \"" + engineClass.getName() + "\"; using Jetty instead", e);
      return new Jetty(settings);
    }
  }
}
