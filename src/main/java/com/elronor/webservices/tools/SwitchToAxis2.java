package com.elronor.webservices.tools;

import com.elronor.webservices.protocols.ws2.WSProtocolReceiver;
import com.elronor.webservices.protocols.ws2.WSProtocolSender;

/**
 * Command-line tool that switches to Axis2: both handlers use axis2.xml, and config.xml gets the
 * ws2 protocol sender and receiver classes.
 */
public class SwitchToAxis2 extends SwitchToAxis {
  /**
   * The default name of the send handler file
   */
  public static final String SEND_HANDLER = "axis2.xml";

  /**
   * The default name of the receive handler file
   */
  public static final String RECEIVE_HANDLER = "axis2.xml";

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
    new SwitchToAxis2().run(SEND_HANDLER, RECEIVE_HANDLER, PROTOCOL_SENDER, PROTOCOL_RECEIVER);
  }
}
