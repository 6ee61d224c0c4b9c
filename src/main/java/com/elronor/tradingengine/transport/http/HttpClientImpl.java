package com.elronor.tradingengine.transport.http;

/**
 * Implementation of HTTP Client interface.
 */
public class HttpClientImpl extends HttpClientBase {
    /**
     * Creates an HttpClient instance with the specified settings.
     */
    public HttpClientImpl(HttpClientSettings settings) {
        super(settings);
    }

    /**
     * Returns the request URL. This is set the same as the raw URL if using an HTTP proxy.
     *
     * @return the request URL
     */
    protected String getRequestUrl() {
        // An HTTP proxy needs the full URL in the request line. Without a proxy, the base class
        // value is used.
        return useHttpProxy ? settings.getUrl().toExternalForm() : super.getRequestUrl();
    }
}
