/*
 * Shared FTP server defaults: a listen port for each user namespace, the passive port setting, a
 * connection cap, the namespace names, their length limit, and names flagged as hidden.
 */
package com.dalrolia.transport.ftp.server;

import java.util.Arrays;
import java.util.List;

public class FtpServerConstants {

  public static final int DEFAULT_TRADING_PORT = 4021;
  public static final int DEFAULT_INTEGRATION_PORT = 5021;
  public static final String PASSIVE_PORTS = "0";
  public static final int MAX_CONNECTIONS = 500;
  public static final String USER_NAMESPACE_TRADING = "trading";
  public static final String USER_NAMESPACE_INTEGRATION = "integration";
  /**
   * The default namespace is the trading namespace.
   */
  public static final String DEFAULT_NAMESPACE = USER_NAMESPACE_TRADING;
  public static final int MAX_NAMESPACE_LEN = 50;
  /**
   * Arrays.asList gives a fixed-size list, so add or remove throws UnsupportedOperationException.
   */
  public static final List<String> HIDDEN_NAMES = Arrays.asList(".working", ".ready");

}
