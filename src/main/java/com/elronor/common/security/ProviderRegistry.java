/*
 * Seeds configuration items into the database when the class loads, then hands out user authority
 * and user manager implementations. The static initializer first copies defaults from
 * configitemdefaults.xml and then inserts a fixed set of items. Each item is inserted only where
 * no item of that name exists, so existing rows are left untouched and file-supplied values win
 * over the hard-coded ones. It then caches whether the configured authority differs from
 * CachetUserAuthority, and exits the JVM if that check throws. getUserAuthority and getUserManager
 * build the configured classes by reflection on every call, while the internal getters always
 * return the Cachet classes.
 */
package com.elronor.common.security;

import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfiguration;
import com.elronor.cachet.administration.ConfigItem;
import com.elronor.cachet.security.AuthenticationService;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.common.security.util.Configuration;
import com.elronor.jdbc.dbmaint.DocumentUtils;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.lang.reflect.Constructor;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

//----------------------------------------------------------------------------

/**
 * Minimal functionality for now. This acts as a filter to return the proper
 * type of UserAuthority or UserManager to the caller.
 * 
 */
public class ProviderRegistry {
  //--------------------------------------------------------------------------
  // allows for quicker access than checking each time
  private static boolean externalProvider;
  /**
   * This is assigned first in the static block, before init() runs, because init() and
   * applyDefaultValuesFromConfigFile both log through it.
   */
  private static Logger logger;
  private static final String DEFAULTS_CONFIG_FILE = "configitemdefaults.xml";
  /**
   * The path is built by plain concatenation at class load, so cyclone.confDir needs a trailing
   * separator. For example, setting it to /opt/conf yields /opt/confconfigitemdefaults.xml. Here
   * it is used only as the fallback location passed to FileRegistry.getFile.
   */
  private static final String DEFAULTS_CONFIG_PATH = System.getProperty("cyclone.confDir", "../conf/") + DEFAULTS_CONFIG_FILE;
  
  
  //--------------------------------------------------------------------------
  
  static {
    logger = Logger.getLogger("com.elronor.common.security.ProviderRegistry");
    logger.debug("initializing");
    // init() sits outside the try. A database or commit failure inside it therefore escapes the
    // static initializer as an ExceptionInInitializerError and leaves the class unusable, instead
    // of reaching the System.exit below.
    init();
    try {
      // The configured class name is compared exactly against the Cachet authority's name, so any
      // other string, even a subclass name, counts as external. A null name throws here and takes
      // the exit path. The value is computed once and read by isExternalProvider.
      externalProvider = !Configuration.getUserAuthority().equals("com.elronor.common.security.CachetUserAuthority");
    } catch (Exception e) {
      logger.error(null, e);
      // Exits the whole JVM with a non-zero status, so a launcher that checks the exit code sees
      // this as a failure.
      System.exit(1);
    }
    logger.debug("initialization complete");
    logger.debug(externalProvider ? "using external provider " + Configuration.getUserAuthority() : "using Cachet provider");
    if (externalProvider) {
      // The new instance is not kept; only its constructor's effects matter. It runs once per
      // class load, and only for an external provider.
      new AuthenticationService();
    }
  }

  //--------------------------------------------------------------------------

  private static void init() {
    // Set default values before reading in anything from the database
    applyDefaultValuesFromConfigFile();

    // Each block below builds a fresh query and looks the item up by name. When findOnly returns
    // null, it inserts the hard-coded value in its own transaction, so a failure part way through
    // keeps the items committed before it. Because the file defaults ran first, an item named in
    // that file keeps the file's value.
    EntityManager em = PersistenceUtil.currentEntityManager();
    LegacyQuery q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "cachingEnabled");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      em.persist(new ConfigItem("cachingEnabled", "true"));
      em.getTransaction().commit();
    }
    q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "flushInterval");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      em.persist(new ConfigItem("flushInterval", "30"));
      em.getTransaction().commit();
    }
    q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "monitorIp");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      em.persist(new ConfigItem("monitorIp", "224.0.1.84"));
      em.getTransaction().commit();
    }
    q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "monitorPort");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      em.persist(new ConfigItem("monitorPort", "4160"));
      em.getTransaction().commit();
    }

    q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "providerRegistryUserAuth");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      // This seed is the same class name the static block compares against. The user-manager seed
      // below names the matching CachetUserManager.
      em.persist(new ConfigItem("providerRegistryUserAuth", "com.elronor.common.security.CachetUserAuthority"));
      em.getTransaction().commit();
    }

    q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "providerRegistryUserMgr");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      em.persist(new ConfigItem("providerRegistryUserMgr", "com.elronor.common.security.CachetUserManager"));
      em.getTransaction().commit();
    }

    q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "externalProviderUrl");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      // These URL items are seeded with their own item name as the value. A row that was never set
      // to a real address therefore holds that literal text rather than an empty value.
      em.persist(new ConfigItem("externalProviderUrl", "externalProviderUrl"));
      em.getTransaction().commit();
    }

    q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "externalProviderCookieName");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      em.persist(new ConfigItem("externalProviderCookieName", "AuthCookie"));
      em.getTransaction().commit();
    }

    q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "externalProviderLoginRedirectUrl");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      em.persist(new ConfigItem("externalProviderLoginRedirectUrl", "externalProviderLoginRedirectUrl"));
      em.getTransaction().commit();
    }

    q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "externalProviderLogoutRedirectUrl");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      em.persist(new ConfigItem("externalProviderLogoutRedirectUrl", "externalProviderLogoutRedirectUrl"));
      em.getTransaction().commit();
    }

    q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
    q.appendEQ("itemName", "passwordResetRedirectUrl");
    if (q.findOnly() == null) {
      em.getTransaction().begin();
      em.persist(new ConfigItem("passwordResetRedirectUrl", "passwordResetRedirectUrl"));
      em.getTransaction().commit();
    }
  }

  /**
   * Apply default values to non-existent ConfigItem element in database from data
   * in configitemdefaults.xml configuration file. Values are not applied for
   * ConfigItem data that already exists.
   */
  private static void applyDefaultValuesFromConfigFile() {
    FileRegistry fileReg = FileRegistry.getInstance();
    // An uninitialized FileRegistry only produces a warning; the lookup below still runs with the
    // fallback path.
    if (!fileReg.isInitialized()) {
      logger.warn("FileRegistry is not initialized");
    }
    // getFile receives both the bare file name and the fallback path. If it returns null, or a
    // path that is not a regular file such as a directory, loading is skipped and only a debug
    // message is logged.
    File defaultsConfig = fileReg.getFile(DEFAULTS_CONFIG_FILE, DEFAULTS_CONFIG_PATH);
    if (defaultsConfig != null && defaultsConfig.isFile()) {
      try {
        if (logger.isInfoEnabled()) {
          logger.info("Attempting to set ConfigItem default values from " +
            DEFAULTS_CONFIG_FILE + " configuration file");
        }
        EntityManager em = PersistenceUtil.currentEntityManager();
        Document doc = DocumentUtils.loadDocument(defaultsConfig);
        Element root = doc.getRootElement();
        int i = 0;
        // Each direct child of the root element is one item: the tag name is the item name and the
        // trimmed text is its value. For example, <flushInterval> 60 </flushInterval> inserts
        // flushInterval with the value 60 when no such item exists.
        for (Object o : root.elements()) {
          Element element = (Element) o;
          String itemName = element.getName();
          String itemValue = element.getText().trim();
          LegacyQuery q = PersistenceUtil.createLegacyQuery(em, ConfigItem.class);
          q.appendEQ("itemName", itemName);
          ConfigItem configItem = (ConfigItem) q.findOnly();
          if (configItem == null) {
            em.getTransaction().begin();
            em.persist(new ConfigItem(itemName, itemValue));
            em.getTransaction().commit();
            // Only inserted items are counted. Skipped items are logged at debug level, so the
            // info message below reports new rows only.
            i++;
            if (logger.isDebugEnabled()) {
              logger.debug("Set default value for ConfigItem '" + itemName +
                "' to '" + itemValue + "'");
            }
          } else {
            if (logger.isDebugEnabled()) {
              logger.debug("Not setting default value for ConfigItem '" +
                itemName + "' to '" + itemValue +
                "': item already has value '" + configItem.getItemValue() + "'");
            }
          }
        }
        if (logger.isInfoEnabled()) {
          logger.info("Set " + i + " ConfigItem default value(s) from " +
            DEFAULTS_CONFIG_FILE + " configuration file");
        }
      } catch (Exception e) {
        // Any failure, such as an unreadable document or a failed commit, stops the remaining
        // elements but is only logged. init() then still inserts its hard-coded defaults, and
        // items committed before the failure stay.
        logger.error("Unable to set ConfigItem default values from " +
          DEFAULTS_CONFIG_FILE + " configuration file", e);
      }
    } else {
      logger.debug("No " + DEFAULTS_CONFIG_FILE + " configuration file found: not " +
        "setting ConfigItem default values from file");
    }
  }

  //--------------------------------------------------------------------------

  public static boolean isExternalProvider() {
    // Returns the flag cached by the static initializer, so a configuration change after class
    // load is not reflected here.
    return externalProvider;
  }

  //--------------------------------------------------------------------------

  /**
   * Returns a boolean, indicating whether the provider is PassPortProvider
   * 
   * @return Returns <code>true</code> if the runtime user authority
   *         implementation is PassPortProvider; in all other cases, it returns
   *         <code>false</code>.
   */

  public static boolean isPassPortProvider() {
    // Unlike isExternalProvider, this consults the PassPort integration configuration on every
    // call and does not look at the configured authority class.
    return (PassPortIntegrationConfiguration.getInstance().isAmIntegrated());
  }

  //--------------------------------------------------------------------------

  public static InternalUserAuthority getInternalUserAuthority() {
    // Always returns a new CachetUserAuthority, whatever authority class is configured.
    return new CachetUserAuthority();
  }

  //--------------------------------------------------------------------------

  public static UserAuthority getUserAuthority() 
  throws ConfigurationException {
    // The class name is read on each call, and each call returns a new instance.
    String uaclass = Configuration.getUserAuthority();
    try {
      // Class.newInstance needs an accessible no-argument constructor. A missing class, a failing
      // constructor, or a class that is not a UserAuthority (which fails at the cast) all end in
      // the catch, which logs the error and rethrows it as ConfigurationException.
      Class claz = Class.forName(uaclass);
      if (logger.isDebugEnabled()) logger.debug("Created user authority class " + uaclass);
      UserAuthority ua = (UserAuthority) claz.newInstance();
      if (logger.isDebugEnabled()) logger.debug("Created instance of user authority class " + uaclass);
      return ua;
    } catch (Exception e) {
      String msg = "Unable to instantiate user authority implementation: " + uaclass;
      logger.error(msg, e);
      throw new ConfigurationException(msg, e);
    }
  }

  //--------------------------------------------------------------------------

  public static UserManager getUserManager(byte[] encryptedCookie) 
  throws ConfigurationException {
    String umclass = Configuration.getUserManager();
    try {
      Class usermanager = Class.forName(umclass);
      if (logger.isDebugEnabled()) logger.debug("Created user manager class " + umclass);
      // The implementation must declare a constructor that takes exactly one byte[], and the
      // encrypted cookie is passed as that argument. Since setAccessible is never called, a
      // constructor this class cannot access fails at newInstance and is reported as
      // ConfigurationException.
      Constructor constructor = usermanager.getDeclaredConstructor(new Class[]{byte[].class});
      UserManager um = (UserManager)constructor.newInstance(new Object[]{encryptedCookie});
      if (logger.isDebugEnabled()) logger.debug("Created instance of user manager class " + umclass);
      return um;
    } catch (Exception e) {
      String msg = "Unable to instantiate user manager implementation: " + umclass;
      logger.error(msg, e);
      throw new ConfigurationException(msg, e);
    }
  }

  //--------------------------------------------------------------------------

  public static InternalUserManager getInternalUserManager(byte[] cookie) {
    // Always builds a CachetUserManager from the cookie, bypassing both the configured user
    // manager class and reflection.
    return new CachetUserManager(cookie);
  }

}
