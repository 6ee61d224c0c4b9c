package com.elronor.tradingengine.messaging.config;

import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;

/**
 * Factory class for creating <code>ProtocolReceiver</code> instances.
 */
public final class ProtocolReceiverFactory extends ProtocolHandlerFactory {

  // Static Current Instance

  /**
   * The current instance of this class.
   */
  private static volatile ProtocolReceiverFactory instance = null;

  /**
   * This class is a singleton so, don't allow creation outside this class.
   */
  private ProtocolReceiverFactory() {
    super();
  }

  /**
   * Get the current instance of this class. If an instance doesn't exist, one will be created.
   * 
   * @return the current instance of this class
   */
  public static synchronized ProtocolReceiverFactory getInstance() {

    // The lazy creation runs under the class lock, so concurrent first calls share one instance.
    if (instance == null) {
      instance = new ProtocolReceiverFactory();
    }

    return instance;

  }

  /**
   * Reset the instance of this class so that a new one will be created the next time that the getInstance() function is
   * called.
   */
  public static synchronized void resetInstance() {
    // The new instance starts with no handlers, so loadProtocolHandlers must run again before
    // create. Holders of the old instance keep its handlers.
    if (instance != null) {
      instance.aboutToReset();
      instance = null;
    }
  }

  /**
   * Only ProtocolReceiver entries are read, and sender entries in the same config.xml are ignored
   * here.
   */
  protected ProtocolHandlerElement[] getProtocolHandlerElements(ProtocolHandlerDocument doc) {
    return doc.getProtocolReceivers();
  }

  protected ProtocolHandlerProxy createProtocolHandlerProxy(String className) throws ProtocolHandlerException {
    return new ProtocolReceiverProxy(className);
  }

  /**
   * Add some functionality to the object before resetting the instance. This method is called from the resetInstance
   * method before setting it to null.
   */
  private void aboutToReset() {
    // Add code here that needs to occur before the instance is reset
  }

}
