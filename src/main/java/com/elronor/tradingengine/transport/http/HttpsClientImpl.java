package com.elronor.tradingengine.transport.http;

import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.crossworks.ssl.ISSLSecurity;
import com.elronor.crossworks.ssl.SSLSecurity;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.util.LineInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.mail.internet.InternetHeaders;

import org.apache.log4j.Logger;

public class HttpsClientImpl
        extends HttpClientBase {

    private static final Logger logger = Logger.getLogger(HttpsClientImpl.class);

    private HttpsClientSettings settings;

    public HttpsClientImpl(HttpsClientSettings settings) {
        super(settings);
        this.settings = settings;
    }

    /**
     * Init an HTTP connection. This method connects the socket to the configured server.
     * 
     * @throws IOException if an error occurs with the socket
     * @throws TransportException if an error occurs with the transport
     */
    @Override
    protected void initConnection() throws IOException, TransportException {
        // Get the input and output streams on the socket
        getSocketStreams();

        if (useHttpProxy)
            establishTunnel();

        try {
            ISSLSecurity ssl = getSSLSecurity();
            
            if(ssl instanceof SSLSecurity) {
                SSLSecurity sslSec = (SSLSecurity)ssl;
                socket = sslSec.negotiateConnection(socket, settings.getHost(), settings.getPort(), true, false, TLSProtocolsUtil.HTTPS.getEnabledClientProtocols());
            }
            else {
                socket = ssl.negotiateConnection(socket, settings.getHost(), settings.getPort());
            }
        
            // Reset the input and output streams on the socket
            getSocketStreams();
        }
        catch (GeneralSecurityException e) {
            throw new UnableToConnectException("Error connecting securely to "
                    + settings.getHost() + "; " + e.toString(), e);
        }
    }
    
    /**
     * Return the {@linkplain ISSLSecurity} implementation for this Transport client.
     * Override this method in a derived class to return a different implementation.
     * @return the {@linkplain ISSLSecurity} implementation, never <code>null</code>
     */
    protected ISSLSecurity getSSLSecurity() {
        return new SSLSecurity(settings);
    }
    

    private void establishTunnel() throws IOException, TransportException {
        OutputStream os = getOutputStream();
        
        // write the HTTPS/HTTP1.0 CONNECT line; it always ends with 1.0
        String line = new StringBuilder().append("CONNECT ")
                .append(settings.getHostInAuthorityForm()).append(" ").append("HTTP/1.0")
                .toString();
        writeLnEncoded(os, line);

        // Add the headers, incl. authentication
        InternetHeaders headers = new InternetHeaders();
        addAuthenticationHeader(headers, true /* CONNECT (proxy) authentication */);
        headers.addHeader("User-Agent", USER_AGENT_VALUE);
        
        // write the headers and bail already, no need to test for the host header
        writeHeaders(os, headers);

        // write the required final CRLF
        requestComplete();

        // now get the input stream and read the result
        HttpResponseCode httpResponse = readResponseAndHeaders();
        
        // see whether we were successful
        if (!httpResponse.equals(HttpResponseCode.OK)) {
            throw new TransportException("Error sending CONNECT "
                    + settings.getHostInAuthorityForm() + " request to proxy; response code="
                    + httpResponse.getIntegerValue() + ", " + httpResponse.getDescription());
        }
    }

    /**
     * Reads the proxy's response to the CONNECT request: the status line first,
     * then the header lines up to the empty line that ends them.
     * 
     * @return the response code parsed from the status line
     * @exception IOException thrown if there's any trouble reading
     *  the input stream, or if the stream ends before the headers do
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "OS_OPEN_STREAM", justification = "The InputStream is retrieved and not managed by this call. It will get closed when the socket is being closed.")
    private HttpResponseCode readResponseAndHeaders() throws IOException, TransportException {
        LineInputStream stream = new LineInputStream(getInputStream(), 1024);
        
        // get the response code
        // Example: HTTP/1.0 200 OK\r\n
        HttpResponseCode responseCode = HttpResponseParser.parseResponseCode(stream.readLine());

        if (logger.isDebugEnabled()) {
            logger.debug("Headers returned in proxy response to CONNECT request:");
        }
        
        // get the headers
        while (true) {
            String line = stream.readLine();
            if (line == null) {
                // premature end of stream
                String error = "Error reading response and headers from HTTPS socket: premature EOF";
                logger.error(error);
                throw new EOFException(error);
            }
            else if (line.equals("")) {
                // end of headers
                break;
            }
            else {
                // normal header
                if (logger.isDebugEnabled())
                    logger.debug(line);
            }
        }

        return responseCode;
    }
}  // HttpsClientImpl
