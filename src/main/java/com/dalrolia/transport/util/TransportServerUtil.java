/*
 * Logs a failed accept of an incoming transport connection as warnings. The summary gives both
 * socket addresses and the exception's string form, and client-certificate hints and an optional
 * stack trace may follow.
 */
package com.dalrolia.transport.util;

import java.net.Socket;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

/**
 * Helper methods for transport servers.
 */
public class TransportServerUtil {

  private static Logger logger = Logger.getLogger(TransportServerUtil.class);

  /**
   * Common error message when an SSL handshake error occurs.
   */
  public static void logSslHandshakeError(
    Exception e, String transportType, Socket socket, boolean clientAuthRequired, boolean logStackTrace)
  {
    logger.warn(
      "Error accepting client " + transportType + " connection; local socket=" + socket.getLocalSocketAddress() +
      ", remote socket=" + socket.getRemoteSocketAddress() + "; " + e );
    // The hints appear only when the server demands client auth and the failure is an
    // SSLHandshakeException or a subclass of it; any other error gets just the summary line.
    if ( clientAuthRequired && e instanceof SSLHandshakeException )
    {
      logger.warn("SSL handshake problems are often related to the partner's SSL authentication cert:");
      logger.warn("1. Tell partner to configure their transport client with a client auth cert.");
      logger.warn("2. Make sure the SSL server trusts the partner's client auth cert.");
      logger.warn("3. Turn off client auth for this SSL server (not recommended unless you only accept signed payloads).");
    }
    if ( logStackTrace )
    {
      // Passing a null message with the throwable logs the stack trace under the summary already
      // written above.
      logger.warn(null, e);
    }
  }
}
