package com.elronor.tradingengine.transport.email.smtpserver;

import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.security.AuthenticationType;
import com.elronor.util.GINetUtil;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Configuration settings for use with SMTP server
 *
 */
public class SmtpServerSettings {


  /** Default port the SMTP server listens on */
  private static final int DEFAULT_LISTEN_PORT = 4025;

  /** Address to listen on */
  private InetAddress bindAddress;

  /** Port to listen on */
  private int port = DEFAULT_LISTEN_PORT;

  /** Queue size for the server ServerSocket */
  private int backlog = 0;

  /** Read timeout value */
  private int readTimeoutMs = 1000 * 30;

  /** The configured username/password credentials */
  private Credentials[] accounts;

  /** The configured authentication types for this SMTP server */
  private AuthenticationType[] authenticationTypes = new AuthenticationType[] {
    AuthenticationType.NONE
  };

  /** Local domain name used in the HELO/EHLO response */
  private String domain;

  /**
   * Returns the address this server listens on. If this is <code>null</code>,
   * all local addresses are bound.
   *
   * @return The address this server binds to
   */
  public InetAddress getBindAddress() {
    // Null means all local addresses; ManagedSmtpServer fills this from the process-wide network
    // utility.
    return bindAddress;
  }

  /**
   * Configures the IP address this server will bind to. Set this to
   * <code>null</code> to bind to all local addresses.
   *
   * @param bindAddress
   */
  public void setBindAddress(InetAddress bindAddress) {
    this.bindAddress = bindAddress;
  }

  /**
   * Retrieves the local port this server will run on
   *
   * @return The local port for this server
   */
  public int getPort() {
    // Defaults to 4025 until set. ManagedSmtpServer overwrites it with the stored local port.
    return port;
  }

  /**
   * Configures the local port for this server
   *
   * @param port The local port to run this server on
   */
  public void setPort(int port) {
    this.port = port;
  }

  /**
   * Retrieves the configured backlog queue length for the ServerSocket
   *
   * @return The backlog queue for the ServerSocket
   */
  public int getBacklog() {
    // Defaults to 0, which lets ServerSocket choose its own queue length.
    return backlog;
  }

  /**
   * Configures the 'backlog' queue for the ServerSocket
   *
   * @param backlog The backlog queue for the ServerSocket
   */
  public void setBacklog(int backlog) {
    this.backlog = backlog;
  }

  /**
   * Returns the configured read timeout value.
   *
   * @return Read timeout value in milliseconds or 0 if no timeout
   */
  public int getReadTimeoutMs() {
    // Defaults to 30000 ms (1000 * 30).
    return readTimeoutMs;
  }

  /**
   * Sets the read timeout. Zero represents no timeout.
   *
   * @param timeout Read timeout in milliseconds
   */
  public void setReadTimeoutMs(int timeout) {
    // No range check is made here. ManagedSmtpServer passes the stored duration narrowed to int.
    this.readTimeoutMs = timeout;
  }

  /**
   * Retrieves the configured usernames and passwords for this
   * SMTP server

   * @return The configured credentials for this server
   */
  public synchronized Credentials[] getCredentials() {
    // Returns the stored array itself, not a copy; it is null until setCredentials is called.
    return this.accounts;
  }

  /**
   * Sets the configured credentials for this SMTP server
   *
   * @param accounts The configured credentials
   */
  public synchronized void setCredentials(Credentials[] accounts) {
    // The array is kept by reference, so later changes to its elements are visible through
    // getCredentials.
    this.accounts = accounts;
  }

  /**
   * Retrieves the configured authentication type for this SMTP server
   *
   * @return The configured authentication types for this server
   */
  public synchronized AuthenticationType[] getAuthenticationTypes() {
    // Defaults to an array holding only NONE, unless replaced.
    return this.authenticationTypes;
  }

  /**
   * Sets the configured authentication type for this SMTP server
   *
   * @param authenticationTypes The configured authentication types for this server
   */
  public synchronized void setAuthenticationTypes(
    AuthenticationType[] authenticationTypes
  ) {
    // The array is stored as given; null and empty arrays are accepted.
    this.authenticationTypes = authenticationTypes;
  }

  /**
   * Sets the local domain name used in the HELO/EHLO response
   * @param domain The local domain name to use
   */
  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Retrieves the local domain name. This is sent to the user in EHLO response.
   *
   * @return The configured domain name
   *
   * @throws IOException If the domain is not configured, and none can
   *         be automatically determined
   */
  public String getDomain()
    throws IOException {
    // The first call with no domain set resolves the network name and caches it, so later calls
    // reuse it. setDomain(null) makes the next call resolve it again.
    if(domain == null) {
      domain = GINetUtil.getInstance().getNetworkName();
    }
    return domain;
  }

}
