package com.elronor.api.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * URLStreamPayload
 * <P> A StreamPayload that accesses the data to be included in a message via URL resource.
 */
public class URLStreamPayload extends AbstractStreamPayload
{
    private static final long serialVersionUID = 42L;
    
    private String urlSpec = null;
    private String protocol = null;
    private String host = null;
    private String file = null;
    /**
     * -1 tells java.net.URL to use the protocol's default port, as the three-argument constructor
     * does.
     */
    private int port = -1;
    
    /**
     * Transient, so it is null after deserialization and getURL() rebuilds it from the serialized
     * string or component fields.
     */
    private transient URL url;

    public URLStreamPayload() {
        super();
    }
    
    /**
     * Creates a URLStreamPayload, using a URL String.
     * @param URLspec Format as defined in java.net.URL
     */
    public URLStreamPayload(String URLspec) {
        super();
        urlSpec = URLspec;
    }

    /**
     * Creates a URLStreamPayload, using all 3 String elements of a URL specification
     * @param protocol protocol element of URL
     * @param host host element of URL
     * @param file file element of URL
     */
    public URLStreamPayload(java.lang.String protocol, java.lang.String host, java.lang.String file) {
        this(protocol, host, -1, file);
    }

    /**
     * Creates a URLStreamPayload, using a URL specification based on the JavaDoc URL definition.
     * @param protocol protocol element of URL
     * @param host host element of URL
     * @param port port number element of URL
     * @param file file element of URL
     */
    public URLStreamPayload(java.lang.String protocol, java.lang.String host, int port, java.lang.String file) {
        super();
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.file = file;
    }
    
    /**
     * Returns the payload data as a stream.
     */
    @Override
    public InputStream getInputStream() throws ApiPayloadAccessException {
        try {
            // Each call opens a new stream, which the caller must close.
            return getURL().openStream();
        } catch (IOException e) {
            throw new ApiPayloadAccessException("Unable to open InputStream on URL",e);
        }
        
    }
    
    /**
     * Builds the URL on first use and caches it. urlSpec wins over the component fields, so a bad
     * specification surfaces here, not in a constructor.
     */
    private URL getURL() throws ApiPayloadAccessException {
        if (url == null) {
                try {
                    url = (urlSpec != null ? new URL(urlSpec) : new URL(protocol, host, port, file));
                } catch (MalformedURLException e) {
                    throw new ApiPayloadAccessException("Bad URL specification for payload content",e);
                }
        }
        return url;
    }
    

}
