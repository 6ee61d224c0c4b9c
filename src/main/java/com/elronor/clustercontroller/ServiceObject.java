package com.elronor.clustercontroller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps a service object so that its start/stop methods
 * can be easily called through helper methods.  The
 * start and stop methods are looked up by reflection.
 * 
 */
public class ServiceObject
{
  private Object object;
  private Method startMethod;
  private Method stopMethod;
  private boolean fatalError;

  /**
   * start and stop must be public no-arg methods, possibly inherited. A missing one fails here, at
   * construction, not at call time.
   */
  public ServiceObject(Object object, boolean fatalError)
    throws NoSuchMethodException
  {
    this.object = object;
    this.fatalError = fatalError;
    this.startMethod = object.getClass().getMethod("start",(Class[])null);
    this.stopMethod = object.getClass().getMethod("stop", (Class[]) null);
  }

  /**
   * Invokes the startup method.
   */
  public void start()
    throws Throwable
  {
    try
    {
      this.startMethod.invoke(object,(Object[])null);
    }
    catch (InvocationTargetException ite)
    {
      // Unwraps reflection's wrapper so callers see the service's own exception. Access errors
      // from invoke propagate as they are.
      throw ite.getTargetException();
    }
  }

  /**
   * Invokes the shutdown method
   */
  public void stop()
    throws Throwable
  {
    try
    {
      stopMethod.invoke(object,(Object[])null);
    }
    catch (InvocationTargetException ite)
    {
      throw ite.getTargetException();
    }
  }

  public boolean isFatalError()
  {
    return fatalError;
  }

  public Object getObject()
  {
    return object;
  }

  public String toString()
  {
    return super.toString()+", "+object;
  }
}
