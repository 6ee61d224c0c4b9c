package com.elronor.persistence.providers.jpa;

import com.dalrolia.cluster.extentions.persistence.ClusterRemoteCommitProvider;
import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.persistence.util.PersistenceClassUtil;
import com.elronor.util.TuningParameters;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.PersistenceExceptions;

/**
 * JPA startup properties built from the data store configuration. Mostly
 * implements properties for database connection parameters and classes to be
 * persisted.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EQ_DOESNT_OVERRIDE_EQUALS",
  "HE_EQUALS_NO_HASHCODE"}, justification = "We don't need to override these methods")
public class JpaPropertiesAdapter
  extends Properties
{
  // These keys hold the raw connection values for the getters below. They are separate from the
  // OpenJPA connection properties.
  private static final String DALROLIA_CONNECTION_DRIVER_KEY = "dalrolia.ConnectionDriverName";
  private static final String DALROLIA_CONNECTION_URL_KEY = "dalrolia.ConnectionURL";
  private static final String DALROLIA_CONNECTION_USER_NAME_KEY = "dalrolia.ConnectionUserName";
  private static final String DALROLIA_CONNECTION_PASSWORD_KEY = "dalrolia.ConnectionPassword";
  private static final String DALROLIA_DATA_CACHE_DEFAULTS = "partitioned("
    + "PartitionType=concurrent,"
    + "partitions='(name=configuration,cacheSize=2500,softReferenceSize=0,Lru=true,EnableStatistics=true),"
    + "(name=queue,cacheSize=2500,softReferenceSize=0,Lru=true,EnableStatistics=true),"
    + "(name=messages,cacheSize=2500,softReferenceSize=0,Lru=true,EnableStatistics=true)'" +
    ")";
  public static final String OPEN_JPA_DATA_CACHE = "openjpa.DataCache";

  // Only these keys may be overridden by a JVM system property. The override is applied after all
  // other sources, so it always wins.
  private static final String[] VM_OVERRIDES = {OPEN_JPA_DATA_CACHE};
  private static volatile JpaPropertiesAdapter instance;


  private HashMap oracleTableSpaces;
  private static final Logger logger = Logger.getLogger(JpaPropertiesAdapter.class);

  /**
   * Gets the singleton instance of this class.
   *
   * @return the instance of this class.
   */
  public static JpaPropertiesAdapter getInstance()
  {
    // Double-checked locking. The volatile field publishes only a fully constructed instance, and
    // the local copy avoids a second volatile read on the fast path.
    JpaPropertiesAdapter result = instance;
    if (result == null)
    {
      synchronized (JpaPropertiesAdapter.class)
      {
        result = instance;
        if (result == null)
        {
          // If construction throws, instance stays null and the next call tries again.
          instance = result = new JpaPropertiesAdapter();
        }
      }
    }

    return result;
  }

  /**
   * Creates a new instance of the JPA properties, based on the default data
   * store configuration.
   */
  private JpaPropertiesAdapter()
  {
    this(new DataStoreConfiguration());
  }

  /**
   * Creates a new instance of the JPA properties from the given data store
   * configuration.
   *
   * @param config the data store configuration object.
   */
  private JpaPropertiesAdapter(DataStoreConfiguration config)
  {
    Properties temp;
    String connectProps;

    DataStoreConfiguration.ConnectionInfo connectionInfo = config.getConnectionInfo();
    if (connectionInfo == null)
    {
      // Without connection information no URL or driver can be set, so construction fails
      // outright.
      throw new RuntimeException("Invalid data store configuration, missing connection information.");
    }

    // Defaults go in first so that the configured properties put later can overwrite any key they
    // share.
    init();
    this.put(DALROLIA_CONNECTION_DRIVER_KEY, connectionInfo.getDriverName());
    this.put(DALROLIA_CONNECTION_URL_KEY, connectionInfo.getConnectionUrl());
    oracleTableSpaces = connectionInfo.getTableSpaceNames();

    String user = null;
    DataStoreConfiguration.Authentication auth = config.getAuthentication();
    if (auth != null)
    {
      user = auth.getUserName();
      this.put(DALROLIA_CONNECTION_USER_NAME_KEY, user);
      this.put(DALROLIA_CONNECTION_PASSWORD_KEY, auth.getPassword());
    }

    if (logger.isInfoEnabled())
    {
      logger.info("Database: driver=" + connectionInfo.getDriverName()
        + ", host=" + config.getHost()
        + ", port=" + config.getPort()
        + ", name=" + config.getDatabaseName()
        + ", user=" + user
      );
    }

    temp = config.getProperties();

    // Only the first four characters are tested, and Boolean.valueOf ignores case, so any value
    // starting with "true" (for example "true(CacheSize=10)") enables the cache. Such a value is
    // replaced entirely by the tuning parameter "kodo.datacache", or by the partitioned defaults
    // when that is unset. Shorter or other values pass through unchanged.
    String cacheValue = temp.getProperty(OPEN_JPA_DATA_CACHE);
    //Are we turning on the cache?
    if (cacheValue != null && cacheValue.length() >= 4 && Boolean.valueOf(cacheValue.substring(0, 4)))
    {
      cacheValue = DALROLIA_DATA_CACHE_DEFAULTS;

      //Allow the cache settings to be overridden by the tuning parameters
      cacheValue = TuningParameters.getInstance().getString("kodo.datacache", cacheValue);
      temp.setProperty(OPEN_JPA_DATA_CACHE, cacheValue);
      if (logger.isDebugEnabled())
      {
        logger.debug(OPEN_JPA_DATA_CACHE + " is now: " + cacheValue);
      }
    }

    // Data store properties overwrite the init defaults, and the connection properties put next
    // overwrite both.
    this.putAll(temp);

    temp = connectionInfo.getProperties();
    if (temp != null)
    {
      this.putAll(temp);
    }

    //Append the connection settings to any configured connection properties.
    connectProps = (String) this.get("openjpa.ConnectionProperties");
    // The credentials are appended after any configured connection properties. For example,
    // "MaxActive=10" becomes
    // "MaxActive=10,Username=u,Password=p,Url=...,DriverClassName=...,DefaultAutoCommit=false".
    // Without authentication this gives "Username=null" and an empty password.
    String connectionConfig = "Username=" + user
      + ",Password=" + (auth != null?auth.getPassword():"")
      + ",Url=" + connectionInfo.getConnectionUrl()
      + ",DriverClassName=" + connectionInfo.getDriverName()
      + ",DefaultAutoCommit=false";

    // This must match connectionConfig except for the masked password, so that the debug log shows
    // what is actually stored.
    String debugConnectionConfig =
      "Username=" + user
        + ",Password=" + (auth != null?"***********":"")
        + ",Url=" + connectionInfo.getConnectionUrl()
        + ",DriverClassName=" + connectionInfo.getDriverName()
        + ",DefaultAutoCommit=false";

    String debugConnectProps;
    if (StringUtil.isNullOrEmpty(connectProps))
    {
      connectProps = connectionConfig;
      debugConnectProps = debugConnectionConfig;
    }
    else
    {
      debugConnectProps = connectProps + "," + debugConnectionConfig;
      connectProps = connectProps + "," + connectionConfig;
    }
    this.put("openjpa.ConnectionProperties", connectProps);

    //System properties take precedence over any other settings for these parameters...
    for (String key : VM_OVERRIDES)
    {
      if (System.getProperty(key) != null)
      {
        this.put(key, System.getProperty(key));
        if (logger.isDebugEnabled())
        {
          logger.debug(key + " (overridden by VM system property) is now: " + System.getProperty(key));
        }
      }
    }

    if (logger.isDebugEnabled())
    {
      StringWriter sw = new StringWriter();
      // The logging works on a clone so that masking the password never alters the live
      // properties.
      Properties debugProps = (Properties) clone();
      debugProps.setProperty(DALROLIA_CONNECTION_PASSWORD_KEY, "***********");
      debugProps.setProperty("openjpa.ConnectionProperties", debugConnectProps);
      try
      {
        debugProps.store(sw, "OpenJPA properties");
        logger.debug("OpenJPA properties:\n" + sw.toString());
      }
      catch (IOException e)
      {
        // Intentionally absorbed
      }
      finally
      {
        IoUtil.close(sw);
      }
    }
  }

  /**
   * Gets the name of the JDBC driver class to use for database connections.
   *
   * @return the name of the JDBC driver class to use for database connections.
   */
  public String getDriverClass()
  {
    return getProperty(DALROLIA_CONNECTION_DRIVER_KEY);
  }

  /**
   * Gets the JDBC compliant URL for connecting to the database.
   *
   * @return the JDBC compliant URL for connecting to the database.
   */
  public String getUrl()
  {
    return getProperty(DALROLIA_CONNECTION_URL_KEY);
  }

  /**
   * Gets the user name to use for authentication to the database.
   *
   * @return the user name to use for authentication to the database, or null
   * if none is configured.
   */
  public String getUsername()
  {
    return getProperty(DALROLIA_CONNECTION_USER_NAME_KEY);
  }

  /**
   * Gets the password to use for authentication to the database.
   *
   * @return the password to use for authentication to the database, or null
   * if none is configured.
   */
  public String getPassword()
  {
    return getProperty(DALROLIA_CONNECTION_PASSWORD_KEY);
  }

  /**
   * Acts as a map for storing oracle table space names under their corresponding class names.
   *
   * @return a map of class names to table space names.
   */
  public HashMap getTableSpaceNames()
  {
    return oracleTableSpaces;
  }

  /**
   * Initializes the Properties with all the default values.
   */
  protected void init()
  {
    // Boolean.valueOf(null) is false, so an absent property selects the single-JVM "sjvm"
    // provider.
    if (!Boolean.valueOf(System.getProperty("dalrolia.cluster.executive.enabled")))
    {
      put("openjpa.RemoteCommitProvider", "sjvm");
    }
    else
    {
      put("openjpa.RemoteCommitProvider", ClusterRemoteCommitProvider.class.getName());
    }
    // This is the countersOID increment. It defaults to 500 unless the tuning parameter overrides
    // it.
    int seqIncrement = TuningParameters.getInstance().getInteger("kodo.sequence.increment", 500);
    put("openjpa.BrokerImpl", "EvictFromDataCache=true");
    put("openjpa.Sequence", "value-table(Table=countersOID,PrimaryKeyColumn=PrimKey,PrimaryKeyValue=0,SequenceColumn=Counter,Increment=" + seqIncrement + ")");
    put("openjpa.jdbc.EagerFetchMode", "parallel");
    put("openjpa.jdbc.SubclassFetchMode", "none");
    put("openjpa.FlushBeforeQueries", String.valueOf(true));
    put("openjpa.Optimistic", String.valueOf(true));
    put("openjpa.RestoreState", "all");
    put("openjpa.RetainState", String.valueOf(true));
    put("openjpa.NontransactionalRead", String.valueOf(true));
    put("openjpa.NontransactionalWrite", String.valueOf(false));
    put("openjpa.Multithreaded", String.valueOf(false));
    put("openjpa.ConnectionRetainMode", "transaction");
    put("openjpa.DynamicEnhancementAgent", String.valueOf(false));
    put("openjpa.RuntimeUnenhancedClasses", "unsupported");
    put("openjpa.QueryCache", "false");
    put("openjpa.DetachState", "fetch-groups(DetachedStateField=true)");
    // Detach entities when the EntityManager is closed
    put("openjpa.AutoDetach", "close");
    put("javax.persistence.provider", "com.elronor.persistence.providers.jpa.InterchangePersistenceProvider");
    put("openjpa.MetaDataRepository", "Preload=false");
    put("openjpa.Compatibility", "default(superclassDiscriminatorStrategyByDefault=false)");
    put("openjpa.InverseManager", "false");
    put("openjpa.ProxyManager", "com.elronor.persistence.providers.jpa.openjpa.InterchangeProxyManager");
    put("openjpa.CacheDistributionPolicy", "com.elronor.persistence.providers.jpa.openjpa.cache.InterchangeDistributionPolicy");
    put("openjpa.Instrumentation", "com.elronor.persistence.providers.jpa.openjpa.jmx.InterchangeJMXProvider(enabled=true)");

    try
    {
      String classTypes = PersistenceClassUtil.getClassTypes();
      put("openjpa.MetaDataFactory", "jpa(Types=" + classTypes + ")");
    }
    catch (Exception e)
    {
      // Any failure to list the persistent types aborts construction as a PersistenceException.
      throw PersistenceExceptions.toPersistenceException(e);
    }

    // Isolation is set here only when the tuning flag is true. Data store properties can still
    // supply it, because they are put after init.
    if (TuningParameters.getInstance().getBoolean("db.ForceReadCommitted", false))
    {
      if (logger.isInfoEnabled())
      {
        logger.info("Forcing transaction isolation to read committed.");
      }
      put("openjpa.jdbc.TransactionIsolation", "read-committed");
    }
  }
}
