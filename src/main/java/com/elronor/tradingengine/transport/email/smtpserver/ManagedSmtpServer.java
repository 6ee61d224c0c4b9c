package com.elronor.tradingengine.transport.email.smtpserver;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.tradingengine.transport.server.ManagedServer;
import com.elronor.util.GINetUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * {@link ManagedServer} wrapping an {@link SmtpServer}
 *
 */
public class ManagedSmtpServer extends ManagedServer {

  private static final String CLASS_NAME = "ManagedSmtpServer";
  private static final Logger logger = Logger.getLogger(ManagedSmtpServer.class.getName());

  /** System property for custom {@link SmtpServer} objects */
  public static final String SERVER_PROPERTY = "com.elronor.email.smtpserver";


  /** The underlying server object */
  private SmtpServer server;

  /**
   * {@link ManagedServer#init(ServerSettings)}
   */
  protected boolean init(ServerSettings settings) {
    // Base initialization runs first; if it rejects the settings, no server object is created and
    // the wrapper stays unusable.
    if(!super.init(settings)) {
      return false;
    }

    // Only the SMTP-specific settings type carries the backlog, domain, port and read timeout read
    // below. Any other type fails init by returning false, not by throwing.
    if(!(settings instanceof com.elronor.collaboration.transport.smtp.SmtpServerSettings)) {
      logger.error("Can only initialize ManagedSmtpServer with SmtpServerSettings instance");
      return false;
    }

    // Every failure while building the server is logged and reported as false. This includes a
    // custom class that cannot be loaded, cast or constructed.
    try {
      server = createServer(
        getServerConfiguration((com.elronor.collaboration.transport.smtp.SmtpServerSettings) settings)
      );
      return true;
    } catch(Exception e) {
      logger.error("Error initializing " + this, e);
      return false;
    }
  }

  /**
   * {@link ManagedServer#start()}
   */
  protected synchronized boolean start() {
    // Requires a successful init, because server is only assigned there. A start failure is logged
    // and becomes a false return.
    logger.info("Starting " + this);
    try {
      server.start();
    } catch(Exception e) {
      logger.error("Error starting " + this, e);
      return false;
    }

    if(logger.isDebugEnabled()) {
      logger.debug("Started " + this);
    }
    return true;
  }

  /**
   * {@link ManagedServer#stop()}
   */
  public synchronized boolean stop() {
    // Same precondition as start; a stop failure is logged and becomes a false return.
    logger.info("Stopping " + this);

    try {
      server.stop();
    } catch(Exception e) {
      logger.error("Error stopping " + this, e);
      return false;
    }

    if(logger.isDebugEnabled()) {
      logger.debug("Stopped " + this);
    }
    return true;
  }

  /**
   * Translates the stored SMTP server settings into a
   * {@link SmtpServerSettings} object
   *
   * @param dbSettings    The db settings to translate
   *
   * @return The translated {@link SmtpServerSettings} object
   *
   * @see #createServer(SmtpServerSettings)
   */
  protected static SmtpServerSettings getServerConfiguration(
    com.elronor.collaboration.transport.smtp.SmtpServerSettings dbSettings
  ) {
    SmtpServerSettings settings = new SmtpServerSettings();

    // The bind address comes from the process-wide network utility, not from the stored settings.
    settings.setBindAddress(
      GINetUtil.getInstance().getBindAddress()
    );
    settings.setBacklog(
      dbSettings.getBacklog()
    );
    settings.setDomain(
      dbSettings.getDomain()
    );
    settings.setPort(
      dbSettings.getLocalPort()
    );
    // The cast keeps only the low 32 bits. Durations longer than Integer.MAX_VALUE milliseconds,
    // about 24.8 days, do not survive the conversion.
    settings.setReadTimeoutMs(
      (int) dbSettings.getReadTimeout().toMilliseconds()
    );

    return settings;
  }


  /**
   * Constructs a new {@link SmtpServer} object based on the provided
   * default (undecorated) {@link SmtpServerSettings}. This is the
   * common method for creating and constructing an object.
   *
   * @param settings The undecorated configuration to use
   *
   * @return The constructed {@link SmtpServer} object
   *
   * @throws SmtpServerException If any error occurs creating
   *         the server object
   */
  public static SmtpServer createServer(
    final SmtpServerSettings settings
  )
    throws SmtpServerException {
    try {
      // Null means the system property is unset or blank, so the built-in implementation is used.
      Class serverClass = getCustomSmtpServerClass();
      if(null == serverClass) {
        logger.debug("Using SmtpServerImpl as SmtpServer");
        return new SmtpServerImpl(settings);
      } else {
        logger.debug("Using " + serverClass.getName() + " as SmtpServer");
        // A custom class needs a public constructor taking exactly one SmtpServerSettings;
        // otherwise NoSuchMethodException is wrapped below.
        Constructor constructor = serverClass.getConstructor(new Class[] {com.elronor.tradingengine.transport.email.smtpserver.SmtpServerSettings.class});
        // A class that does not extend SmtpServer fails this cast with ClassCastException, which
        // is not among the exceptions caught here.
        return (SmtpServer) constructor.newInstance(new Object[] {settings});
      }
    } catch(ClassNotFoundException e) {
      throw new SmtpServerException("Could not find server class", e);
    } catch(InstantiationException e) {
      throw new SmtpServerException("Error instantiating server", e);
    } catch(IllegalAccessException e) {
      throw new SmtpServerException("Error accessing server class", e);
    } catch(InvocationTargetException e) {
      // Wraps whatever the custom constructor itself threw.
      throw new SmtpServerException("Could not construct", e);
    } catch (NoSuchMethodException e) {
      throw new SmtpServerException("Could not find server constructor", e);
    }
  }


  /**
   * Private method to get the custom smtp server class
   * @throws ClassNotFoundException if the class cannot be loaded
   */
  private static Class getCustomSmtpServerClass() throws ClassNotFoundException {

    // The property is read on every call, so a change applies to the next server created.
    String smtpServerClassName = System.getProperty(SERVER_PROPERTY);

    if(!StringUtil.isNullEmptyOrBlank(smtpServerClassName)) {
      logger.debug(SERVER_PROPERTY + "=" + smtpServerClassName);
      // Loaded through this class's own loader, so the custom class must be visible to it.
      return ManagedSmtpServer.class.getClassLoader().loadClass(smtpServerClassName);
    }
    return null;
  }


}
