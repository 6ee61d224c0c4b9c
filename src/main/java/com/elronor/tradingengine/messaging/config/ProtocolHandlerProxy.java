/*
 * Stands in for a handler class known by name. The class is resolved lazily through the calling
 * thread's context class loader and cached, and createProtocolHandler builds a fresh instance from
 * it on every call. The constructor builds and discards one instance, so a bad class name or a
 * class that cannot be instantiated fails at construction.
 */
package com.elronor.tradingengine.messaging.config;

import com.elronor.tradingengine.messaging.handler.LoadProtocolHandlerException;
import com.elronor.tradingengine.messaging.handler.ProtocolHandler;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;

public abstract class ProtocolHandlerProxy implements ProtocolHandler {
  private String handlerClassName;

  private Class handlerClass;

  public ProtocolHandlerProxy(String handlerClassName) throws ProtocolHandlerException {
    if (handlerClassName == null) {
      throw new IllegalArgumentException();
    }
    this.handlerClassName = handlerClassName;
    // Create the protocol handler now, let any errors be reported in initialization
    createProtocolHandler();
  }

  /**
   * Uses Class.newInstance, so the class needs an accessible no-argument constructor. Each
   * reflection failure, and a class that is not a ProtocolHandler, is wrapped in
   * LoadProtocolHandlerException with the class name.
   */
  protected ProtocolHandler createProtocolHandler() throws ProtocolHandlerException {
    try {
      return (ProtocolHandler) getHandlerClass().newInstance();
    } catch (ClassNotFoundException e) {
      String message = "Message handler not found: " + handlerClassName;
      throw new LoadProtocolHandlerException(message, e);
    } catch (InstantiationException e) {
      String message = "Error instantiating message handler: " + handlerClassName;
      throw new LoadProtocolHandlerException(message, e);
    } catch (IllegalAccessException e) {
      String message = "Error instantiating message handler: " + handlerClassName;
      throw new LoadProtocolHandlerException(message, e);
    } catch (ClassCastException e) {
      String message = "Message handler (" + handlerClassName + ") not of type " + ProtocolHandler.class.getName();
      throw new LoadProtocolHandlerException(message, e);
    }
  }

  /**
   * Synchronized so that the first concurrent callers load the class only once, using the context
   * loader of whichever thread gets there first.
   */
  protected synchronized Class getHandlerClass() throws ClassNotFoundException {
    if (handlerClass == null) {
      handlerClass = Thread.currentThread().getContextClassLoader().loadClass(handlerClassName);
    }
    return handlerClass;
  }
}
