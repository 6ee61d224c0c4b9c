package com.dalrolia.transport.http.server;

import com.dalrolia.transport.TransportConstants;
import com.dalrolia.util.StringUtil;
import com.elronor.util.GINetUtil;
import com.elronor.util.MillisFormat;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.File;
import java.net.InetAddress;

/**
 * HTTP server settings
 *
 */
public class HttpServerSettings implements TransportConstants {

  /** IP address to which server shall bind */
  @FortifyNotPrivate
  private InetAddress bindAddress = GINetUtil.getInstance().getBindAddress();

  /** Port to listen on */
  @FortifyNotPrivate
  private int port;

  /** Min worker threads in thread pool that handles HTTP connections */
  private int minThreads = DEFAULT_MIN_THREADS;

  /** Max worker threads in thread pool that handles HTTP connections */
  private int maxThreads = DEFAULT_MAX_THREADS;

  /** Max time in ms that IO calls will wait when reading from a connection */
  private int maxReadTimeMs = DEFAULT_CONNECT_SOCKET_TIMEOUT_MS;

  /** Socket linger time in ms; -1 disables linger */
  private int maxLingerTimeMs = DEFAULT_LINGER_TIME;

  /** Location of Jetty XML config file */
  @FortifyNotPrivate
  private File configFile;

  /** List of web app archive files (WARs) or directories to load; may be null */
  @FortifyNotPrivate
  private String[] webAppDirs;

  /** Human-friendly type of HTTP transport; used in logging */
  @FortifyNotPrivate
  private String transportType;

  public HttpServerSettings() {
  }

  public InetAddress getBindAddress() {
    return bindAddress;
  }

  public String getHostAddress() {
    return bindAddress == null ? null : bindAddress.getHostAddress();
  }

  public void setBindAddress(InetAddress bindAddress) {
    this.bindAddress = bindAddress;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getMinThreads() {
    return minThreads;
  }

  public void setMinThreads(int minThreads) {
    this.minThreads = minThreads;
  }

  public int getMaxThreads() {
    return maxThreads;
  }

  public void setMaxThreads(int maxThreads) {
    this.maxThreads = maxThreads;
  }

  public int getMaxReadTimeMs() {
    return maxReadTimeMs;
  }

  public void setMaxReadTimeMs(int maxReadTimeMs) {
    this.maxReadTimeMs = maxReadTimeMs;
  }

  public int getMaxLingerTimeMs() {
    return maxLingerTimeMs;
  }

  public int getMaxLingerTimeSecs() {
    return maxLingerTimeMs == -1 ? -1 : maxLingerTimeMs / 1000;
  }

  public void setMaxLingerTimeMs(int maxLingerTimeMs) {
    this.maxLingerTimeMs = maxLingerTimeMs;
  }

  public File getConfigFile() {
    return configFile;
  }

  public void setConfigFile(File configFile) {
    this.configFile = configFile;
  }

  public String[] getWebAppDirs() {
    return webAppDirs;
  }

  public void setWebAppDirs(String[] webAppDirs) {
    this.webAppDirs = webAppDirs;
  }

  public String getTransportType() {
    return transportType;
  }

  public void setTransportType(String transportType) {
    this.transportType = transportType;
  }

  @Override
  public String toString() {
    return "HttpServerSettings: transportType=" + transportType + ", bindAddress=" + bindAddress + ", port=" + port
        + ", configFile=" + configFile + ", webAppDirs=" + StringUtil.toString(webAppDirs) + ", minThreads=" + minThreads
        + ", maxThreads=" + maxThreads + ", maxReadTime=" + new MillisFormat().format2(maxReadTimeMs) + ", maxLingerTime="
        + new MillisFormat().format2(maxLingerTimeMs);
  }
}
