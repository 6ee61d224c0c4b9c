/*
 * Creates POP clients through a lazily built singleton. When the singleton is built, it reads the
 * system property com.elronor.email.pop. If that property names a class, the class is loaded and
 * kept in a static field. createPopClient then builds clients through that class's
 * PopClientSettings constructor, and otherwise it builds PopClientImpl. resetInstance clears the
 * singleton and the loaded class, so the next getInstance reads the property again.
 */
package com.elronor.tradingengine.transport.email.pop;

import com.dalrolia.util.StringUtil;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

public class PopClientFactory
{
  private static PopClientFactory ourInstance = null;
  public static final String CLIENT_PROPERTY = "com.elronor.email.pop";
  /**
   * This field is written by the private constructor and by aboutToReset, and it is read by
   * createPopClient. A null value selects PopClientImpl.
   */
  private static Class userPopClientClass = null;
  private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.email.pop.PopClientFactory");
  
  public static synchronized PopClientFactory getInstance()
    throws PopClientFactoryException
  {
    if (ourInstance == null) {
      ourInstance = new PopClientFactory();
    }
    return ourInstance;
  }
  
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification="This is how factory classes work")
  private PopClientFactory()
    throws PopClientFactoryException
  {
    try
    {
      userPopClientClass = getUserPopClientClass();
    }
    catch (ClassNotFoundException e)
    {
      // If the named class cannot be loaded, getInstance fails and no singleton is stored, so a
      // later call tries again.
      throw new PopClientFactoryException("Error loading user-defined POP client class; " + e.toString(), e);
    }
  }
  
  public static synchronized void resetInstance()
  {
    if (ourInstance != null)
    {
      ourInstance.aboutToReset();
      ourInstance = null;
    }
  }
  
  /**
   * The user class needs a public constructor that takes exactly one PopClientSettings, and it
   * must be a PopClient. A missing constructor, a failure inside it or a failed cast is logged and
   * wrapped in PopClientFactoryException.
   */
  public PopClient createPopClient(PopClientSettings settings)
    throws PopClientFactoryException
  {
    try
    {
      PopClient popClient;
      if (userPopClientClass == null)
      {
        popClient = new PopClientImpl(settings);
        logger.debug("Using PopClientImpl as PopClient");
      }
      else
      {
        Constructor constructor = userPopClientClass.getConstructor(new Class[] { PopClientSettings.class });
        popClient = (PopClient)constructor.newInstance(new Object[] { settings });
        logger.debug("Using " + popClient.getClass().getName() + " as PopClient");
      }
      return popClient;
    }
    catch (Exception e)
    {
      logger.error("Error creating Pop client.", e);
      throw new PopClientFactoryException("Error creating client", e);
    }
  }
  
  private Class getUserPopClientClass()
    throws ClassNotFoundException
  {
    String popClientClassName = System.getProperty("com.elronor.email.pop");
    // A property that is null, empty or blank means no user class, so PopClientImpl is used.
    if (StringUtil.isNullEmptyOrBlank(popClientClassName)) {
      return null;
    }
    logger.debug("com.elronor.email.pop=" + popClientClassName);
    
    return getClass().getClassLoader().loadClass(popClientClassName);
  }
  
  private void aboutToReset()
  {
    logger.debug("Resetting instance.");
    userPopClientClass = null;
  }
}
