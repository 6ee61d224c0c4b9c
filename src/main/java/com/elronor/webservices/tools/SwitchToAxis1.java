package com.elronor.webservices.tools;

import com.elronor.webservices.protocols.ws.WSProtocolReceiver;
import com.elronor.webservices.protocols.ws.WSProtocolSender;

/**
 * Command-line tool that switches to Axis 1: the .wsdd handler files in the database, and the ws
 * protocol sender and receiver classes in config.xml.
 */
public class SwitchToAxis1 extends SwitchToAxis {
  /**
   * The default name of the send handler file
   */
  public static final String SEND_HANDLER = "default_send_handler.wsdd";

  /**
   * The default name of the receive handler file
   */
  public static final String RECEIVE_HANDLER = "default_receive_handler.wsdd";

  /**
   * The protocol sender plugin
   */
  public static final String PROTOCOL_SENDER =
    WSProtocolSender.class.getName();

  /**
   * The protocol receiver plugin
   */
  public static final String PROTOCOL_RECEIVER =
    WSProtocolReceiver.class.getName();
  
  /**
   * Command-line arguments are not read.
   */
  public static void main(String args[]) {
    new SwitchToAxis1().run(SEND_HANDLER, RECEIVE_HANDLER, PROTOCOL_SENDER, PROTOCOL_RECEIVER);
  }
}
