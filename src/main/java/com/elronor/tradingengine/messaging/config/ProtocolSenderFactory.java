package com.elronor.tradingengine.messaging.config;

import com.elronor.tradingengine.messaging.handler.ProtocolHandler;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;

/**
 * Factory class for creating <code>ProtocolSender</code> instances.
 */

public final class ProtocolSenderFactory extends ProtocolHandlerFactory {

  // Static Current Instance

  /**
   * The current instance of this class.
   */
  private static volatile ProtocolSenderFactory instance = null;

  /**
   * This class is a singleton so, don't allow creation outside this class.
   */
  private ProtocolSenderFactory() {
    super();
  }

  /**
   * Get the current instance of this class. If an instance doesn't exist, one will be created.
   * 
   * @return the current instance of this class
   */
  public static synchronized ProtocolSenderFactory getInstance() {

    // The lazy creation runs under the class lock, so concurrent first calls share one instance.
    if (instance == null) {
      instance = new ProtocolSenderFactory();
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
   * Create a ProtocolHandler from the provided RestId.
   * 
   * @param restId
   *          the restId to create a protocol handler for
   * @return a ProtocolHandler that is capable of processing the rest id
   * @throws ProtocolHandlerException
   *           if an error occurs loading the protocol handler
   */
  public ProtocolHandler create(RestId restId) throws ProtocolHandlerException {
    // Same lookup and exceptions as the base class.
    return super.create(restId);
  }

  /**
   * Only ProtocolSender entries are read, and receiver entries in the same config.xml are ignored
   * here.
   */
  protected ProtocolHandlerElement[] getProtocolHandlerElements(ProtocolHandlerDocument doc) {
    return doc.getProtocolSenders();
  }

  protected ProtocolHandlerProxy createProtocolHandlerProxy(String className) throws ProtocolHandlerException {
    return new ProtocolSenderProxy(className);
  }

  /**
   * Add some functionality to the object before resetting the instance. This method is called from the resetInstance
   * method before setting it to null.
   */
  private void aboutToReset() {
    // Add code here that needs to occur before the instance is reset
  }

}
