/*
 * Specializes the builder for HTTPS by using HttpsClientSettings and applying the config's PSE as
 * both the PSE and the client-auth PSE. createClient falls back to a plain HttpClientImpl when the
 * DMZ proxy is enabled, DmzConfig reports that outbound security terminates in the DMZ, and an
 * outbound proxy applies to the URL host; otherwise it builds an HttpsClientImpl.
 */
package com.elronor.util.http;

import com.dalrolia.dmznode.DmzConfig;
import com.elronor.tradingengine.transport.http.HttpClientBase;
import com.elronor.tradingengine.transport.http.HttpClientImpl;
import com.elronor.tradingengine.transport.http.HttpClientSettings;
import com.elronor.tradingengine.transport.http.HttpsClientImpl;
import com.elronor.tradingengine.transport.http.HttpsClientSettings;

import java.net.URL;

/**
 * Builder that returns an InputStream based on an HTTPS URL
 */
public class HttpsInputStreamBuilder extends HttpInputStreamBuilder {

  public HttpsInputStreamBuilder( URL url, IHttpsInputStreamConfiguration config, int connectTimeout, int readTimeout ) {
    super( url, config, connectTimeout, readTimeout );
  }

  protected HttpClientSettings buildSettings() {
    return new HttpsClientSettings();
  }

  public HttpClientBase createClient() {
    if ( config.isUseDmzProxy() && DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz() &&
      DmzConfig.getInstance().useOutProxy( false, url.getHost() ) ) {
      return new HttpClientImpl( getHttpSettings() );
    }
    return new HttpsClientImpl( getHttpSettings() );
  }

  public HttpsClientSettings getHttpSettings() {
    // The cast holds because buildSettings here creates HttpsClientSettings.
    return (HttpsClientSettings) settings;
  }

  protected void populateSecuritySettings() {
    getHttpSettings().setPSE( getConfig().getPSE() );
    getHttpSettings().setClientAuthPSE( getConfig().getPSE() );
  }

  public IHttpsInputStreamConfiguration getConfig() {
    return (IHttpsInputStreamConfiguration) config;
  }

}
