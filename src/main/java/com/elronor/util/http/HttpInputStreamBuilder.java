/*
 * Opens an InputStream to a file at a URL by filling a shared HttpClientSettings object from an
 * IHttpInputStreamConfiguration and asking an HTTP client for the file. getInputStream runs its
 * steps in a fixed order: timeouts, then proxy, security and DMZ settings, then client creation,
 * client wiring and the download itself. Subclasses change this behavior by overriding
 * buildSettings, createClient and the populate hooks. The settings object is built once in the
 * constructor and refilled on every getInputStream call.
 */
package com.elronor.util.http;

import com.elronor.tradingengine.transport.http.HttpClientBase;
import com.elronor.tradingengine.transport.http.HttpClientImpl;
import com.elronor.tradingengine.transport.http.HttpClientSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Builder that returns an InputStream based on an URL
 */
public class HttpInputStreamBuilder {

  private static final Logger logger = Logger.getLogger(HttpInputStreamBuilder.class);

  protected URL url;
  protected IHttpInputStreamConfiguration config;
  protected int connectTimeout;
  protected int readTimeout;

  protected HttpClientSettings settings;

  /**
   * Both arguments are required. buildSettings runs here, so an override decides the settings type
   * for the builder's whole life; this constructor leaves both timeouts at 0.
   */
  public HttpInputStreamBuilder( URL url, IHttpInputStreamConfiguration config ) {
    if (null == url) {
      throw new IllegalArgumentException("Unable to construct HttpInputStreamBuilder with null URL");
    }
    if (null == config) {
      throw new IllegalArgumentException("Unable to construct HttpInputStreamBuilder with null IHttpInputStreamConfiguration");
    }
    this.url = url;
    this.config = config;
    settings = buildSettings();
  }

  public HttpInputStreamBuilder( URL url, IHttpInputStreamConfiguration config, int connectTimeout, int readTimeout ) {
    this( url, config );
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
  }

  /**
   * Obtain an InputStream for the URL of the HttpInputStreamBuilder
   *
   * @return InputStream
   * @throws java.io.IOException
   */
  public InputStream getInputStream() throws IOException {
    // The settings are filled before createClient, because the client is built from this same
    // settings object.
    settings.setConnectTimeoutMs( connectTimeout );
    settings.setReadTimeoutMs( readTimeout );
    populateHttpProxySettings();
    populateSecuritySettings();
    populateDMZSettings();
    try {
      HttpClientBase httpClient = createClient();
      populateClientSettings( httpClient );

      return getFileInputStream( httpClient );
    } catch ( Exception e ) {
      // Any failure from creating the client or fetching the file, checked or unchecked, is
      // wrapped into an IOException.
      throw new IOException( "Could not consume file from server. ", e );
    }
  }

  /**
   * Wire any needed attributes into the HttpClientBase
   *
   * @param httpClient httpClient with needed attributes
   */
  protected void populateClientSettings( HttpClientBase httpClient ) {
    httpClient.setCheckProxyThroughDMZ( config.isUseDmzProxy() );
  }

  public HttpClientSettings getHttpSettings() {
    return settings;
  }

  /**
   * Get an InputStream
   *
   * @param client an HttpClient instance
   * @return InputStream
   * @throws Exception
   */
  protected InputStream getFileInputStream( HttpClientBase client ) throws Exception {
    // The path is split at its last slash: /crl/ca/list.crl gives dir /crl/ca/ and fileName
    // list.crl, while an empty path gives two empty strings.
    String path = url.getPath();
    int i = path.lastIndexOf( '/' );
    String dir = path.substring( 0, i + 1 );
    String fileName = path.substring( i + 1 );
    if ( logger.isDebugEnabled() ) {
      logger.debug( "Extracted dir='" + dir + "' and fileName='" + fileName + "' from URL=" + url );
    }
    // Only the protocol, host, port and directory are kept, so any query string in the original
    // URL is not carried over.
    URL newUrl = new URL( url.getProtocol(), url.getHost(), url.getPort(), dir );
    settings.setUrl( newUrl );
    return client.getFileInputStream( fileName );
  }

  protected HttpClientBase createClient() {
    return new HttpClientImpl( settings );
  }

  protected HttpClientSettings buildSettings() {
    return new HttpClientSettings();
  }

  protected void populateHttpProxySettings() throws IOException {
    if ( config.isUseHttpProxy() ) {
      // Credentials are set only when proxy authentication is enabled.
      if ( config.isUseHttpProxyAuthentication() ) {
        settings.setProxyUser( config.getHttpProxyUser() );
        settings.setProxyPassword( config.getHttpProxyPassword() );
        if ( logger.isDebugEnabled() ) {
          logger.debug( "Proxy authentication configured, "
            +"set Proxy-Authorization request property for Basic authorization "
            +"for user '" + config.getHttpProxyUser() + "' in connection before getting input stream" );
        }
      }
      // InetSocketAddress tries to resolve the host name and throws IllegalArgumentException for a
      // port outside 0 to 65535.
      settings.setProxy( new InetSocketAddress( config.getHttpProxyHost(),
        config.getHttpProxyPort() ) );
    }
  }

  protected void populateDMZSettings() throws IOException {
    if ( config.isUseDmzProxy() ) {
      settings.setDmzZone( config.getDmzProxyZone() );
    }
  }

  protected void populateSecuritySettings() {
    if ( logger.isDebugEnabled() ) {
      logger.debug( "No security settings for HTTP client" );
    }
  }

  public IHttpInputStreamConfiguration getConfig() {
    return config;
  }

}
