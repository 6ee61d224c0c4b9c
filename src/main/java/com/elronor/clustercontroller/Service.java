package com.elronor.clustercontroller;

import java.lang.reflect.Constructor;

/**
 * A Service is a container for a StartupService  
 * 
 */
public class Service
{
  private String            className;
  private String            params;                  // full param string (parse as needed)
  private boolean           isFailureFatal;
  private StartupService    serviceObject;

  /**
   * Loads the class, creates it through its public no-arg constructor, checks the interface, then
   * calls init(params). A Service therefore exists only after init has succeeded. Exceptions from
   * init propagate unwrapped.
   */
  public Service(String className, String params, boolean isFailureFatal)
      throws Exception
  {
    this.className = className;
    this.params = params;
    this.isFailureFatal = isFailureFatal;

    // Load the startup service class (must have no-arg constructor)

    Class clazz = null;
    Object obj;

    try
    {
      clazz = Class.forName(className);
      obj = null;
    }
    catch (ClassNotFoundException e)
    {
      throw new Exception("Unable to load service startup class:" + className,
          e);
    }

    try
    {
      Constructor constructor = clazz.getConstructor();
      obj = constructor.newInstance();
    }
    catch (Exception e)
    {
      // Any instantiation failure lands here, including a constructor that throws, despite the
      // message.
      throw new Exception(
          "No-arg constructor is apparently missing in service startup class: "
              + className, e);
    }

    // Make sure the startup service class implements StartupService
    if (!(obj instanceof StartupService))
    {
      // The object has already been constructed, so its constructor ran even when this check
      // rejects it.
      throw new Exception("Service startup class \"" + className
          + "\" does not implement required interface: "
          + StartupService.class.getName());
    }

    // Hand the params to the service for its own setup

    serviceObject = (StartupService) obj;
    // params may be null when the source supplied none; it is passed on as is.
    serviceObject.init(params);
  }

  public String getClassName()
  {
    return className;
  }
  public String getParams()
  {
    return params;
  }
  /**
   * At runtime, should a Service's failure cause an immediate application exit? 
   */
  public boolean isFailureFatal()
  {
    return isFailureFatal;
  }
  public void start() throws Throwable
  {
    serviceObject.start();
  }
  public void stop() throws Throwable
  {
    serviceObject.stop();
  }
  public String toString()
  {
    return "<className: " + className + ", params: " + params
        + ", isFailureFatal: " + isFailureFatal + ">";
  }
}
