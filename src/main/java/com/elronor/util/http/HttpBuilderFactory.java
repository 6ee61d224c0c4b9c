package com.elronor.util.http;

import com.elronor.crossworks.Crossworks;

import java.net.URL;

/**
 * Factory for retrieving HttpInputStreamBuilder instances
 */
public class HttpBuilderFactory {

  /**
   * Retrieve an HttpInputStreamBuilder for the given URL
   *
   * @param url the url
   * @param connectTimeout the connection timeout in ms
   * @param readTimeout the read timeout in ms
   * @return the HttpInputStreamBuilder
   */
  public static HttpInputStreamBuilder getBuilder(URL url, int connectTimeout, int readTimeout) {
    // The protocol check ignores case. HTTPS URLs get the HTTPS CRL configuration, and every other
    // protocol gets the plain HTTP builder.
    if ("HTTPS".equalsIgnoreCase(url.getProtocol())) {
      return new HttpsInputStreamBuilder( url, Crossworks.getInstance().getConfiguration().getCrlHttpsInputStreamConfiguration(), connectTimeout, readTimeout );
    }
    return new HttpInputStreamBuilder( url, Crossworks.getInstance().getConfiguration().getCrlHttpInputStreamConfiguration(), connectTimeout, readTimeout);
  }

}
