/*
 * Starter that fills the protocol sender and receiver factories with their handlers at start; stop
 * leaves the loaded handlers in place.
 */
package com.elronor.tradingengine.startup;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.tradingengine.messaging.config.ProtocolReceiverFactory;
import com.elronor.tradingengine.messaging.config.ProtocolSenderFactory;

/**
 * This starter will populate the protocol factories.
 */
public class ProtocolFactoryStarter implements ServiceStarter {

  /**
   * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#start()
   */
  public void start() {
    // The sender factory is loaded before the receiver factory.
    ProtocolSenderFactory.getInstance().loadProtocolHandlers();
    ProtocolReceiverFactory.getInstance().loadProtocolHandlers();
  }

  /**
   * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#stop()
   */
  public void stop() {
  }

}
