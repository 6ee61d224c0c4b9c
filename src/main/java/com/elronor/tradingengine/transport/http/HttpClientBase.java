package com.elronor.tradingengine.transport.http;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParamsTLS;
import com.dalrolia.transport.restarts.RestartId;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.util.ResponseTimeoutComputer;
import com.elronor.util.ByteFormat;
import com.elronor.util.ElapsedTime;
import com.elronor.util.MillisFormat;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.codec.Base64;
import com.elronor.util.http.UserAgent;
import com.elronor.util.io.IoUtil;
import com.elronor.util.io.WatchedOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.apache.log4j.Logger;

public abstract class HttpClientBase implements HttpClient, HttpConstants
{
    private static final Logger logger = Logger.getLogger(HttpClientBase.class);

    /**
     * The User-Agent value is read once when the class loads and is shared by all clients.
     */
    protected static final String USER_AGENT_VALUE = UserAgent.getInstance().getValue();

    protected HttpClientSettings settings;
    protected Socket socket;
    protected boolean useHttpProxy;

    // by default we don't want to keep connections open
    private boolean closeConnection = true;

    protected OutputStream outStream;
    protected WatchedOutputStream watchedOutStream;
    protected InputStream inStream;
    protected boolean checkProxyThroughDMZ = true;

    private boolean isGatewayStagedHTTP;

    /**
     * The match is non-greedy, and \b lets the opening tag carry attributes. Only the first FNAME
     * on a line is used.
     */
    private static final Pattern gatewayResponsePattern = Pattern.compile("<FNAME\\b[^>]*>(.*?)</FNAME>");

    public HttpClientBase(HttpClientSettings settings)
    {
        if(settings == null)
            throw new IllegalArgumentException("Settings cannot be null");
        this.settings = settings;
        // Proxy use and gateway mode are fixed at construction. Later changes to settings do not
        // affect them.
        useHttpProxy = settings.getProxyAddress() != null;
        isGatewayStagedHTTP = (settings.getCustomHTTPType() == 2);
        
        if (logger.isDebugEnabled())
            logger.debug("Created HTTP client for: " + settings.getHost());
    }

    /**
     * Set whether to check the DMZ to determine whether a DMZ node proxy should be used.
     *
     * @param checkProxyThroughDMZ <code>true</code> to check whether a DMZ node proxy should be used; false not to check.
     */
    public void setCheckProxyThroughDMZ(boolean checkProxyThroughDMZ)
    {
        this.checkProxyThroughDMZ = checkProxyThroughDMZ;
    }

    /**
     * Initiate connection to the remote host from the applet.
     *
     * @exception UnableToConnectException Unable to connect to remote host.
     */
    public void connectFromTheApplet() throws UnableToConnectException
    {
        // The flag stays false for this instance, so later connect calls also skip the DMZ check.
        checkProxyThroughDMZ = false;
        connect();
    }

    /**
     * Initiate connection to the remote host.
     *
     * @exception UnableToConnectException Unable to connect to remote host.
     */
    public void connect() throws UnableToConnectException
    {
        try
        {
            // An HTTP proxy takes precedence over the DMZ node proxy. The DMZ is consulted only
            // when checkProxyThroughDMZ is true.
            if (useHttpProxy)
                connectViaHttpProxy();
            else if (checkProxyThroughDMZ && DmzConfig.getInstance().useOutProxy(settings.isIntegration(), settings.getHost()))
                connectViaDmzProxy();
            else
                connectDirect();
            // The read timeout is applied whichever connection path was taken, and before
            // initConnection, so handshake reads are covered too.
            socket.setSoTimeout(settings.getReadTimeoutMs());
            initConnection();
        }
        catch (Exception e)
        {
            // The host address is used when a URL is set, and the raw URL string otherwise.
            String msg = "Error connecting to HTTP server " + (settings.getUrl() != null ? settings.getHostAddress() : settings.getUrlString());
            if (useHttpProxy)
                msg += " via HTTP proxy " + settings.getProxyAddress();
            else if (checkProxyThroughDMZ && DmzConfig.getInstance().useOutProxy(settings.isIntegration(), settings.getHost()))
                msg += " via DMZ node proxy";
            
            throw new UnableToConnectException(msg + ", timeout=" +
                    new MillisFormat().format2(settings.getConnectTimeoutMs()) + "; " + e, e);
        }
    }

    /**
     * Establish socket connection via DMZ node proxy.
     */
    private void connectViaDmzProxy() throws DmzException
    {
        InetSocketAddress inetAddr = settings.getHostAddress();
        if(logger.isInfoEnabled())
            logger.info("Connecting to HTTP server " + inetAddr + " via DMZ node proxy");
        TerminationSecurityParams secTermParams = null;
        // TLS is terminated in the DMZ only when the DMZ is configured for it and this client uses
        // SSL. Otherwise secTermParams stays null and the DMZ forwards raw bytes.
        if (DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz() && settings.isSSLEnabled()) {
            // When isSSLEnabled is true, settings is cast to HttpsClientSettings. Any other
            // settings type would throw ClassCastException here.
            HttpsClientSettings httpsSettings = (HttpsClientSettings) settings;
            // The certificate is optional, and a missing one passes a null certificate id.
            CertificateId certId = httpsSettings.getCertificate() != null ? httpsSettings.getCertificate().getId() :
                                                                            null;
            secTermParams = new TerminationSecurityParamsTLS(httpsSettings.getClientAuthPSE().getId(),
                                                             httpsSettings.getPSE().getId(),
                                                             certId,
                                                             false /* passPeerTrustAnchorId */);
            secTermParams.setCipherSuites(httpsSettings.getSSLCiphersSuites());
            ((TerminationSecurityParamsTLS) secTermParams).setProtocols(TLSProtocolsUtil.HTTPS.getEnabledClientProtocols());
            if(logger.isDebugEnabled()) {
                TerminationSecurityParams safeSecTermParams = secTermParams;
                logger.debug("Connecting to HTTP server via DMZ with SSL termination on: " + safeSecTermParams);
            }
        }

        socket = DmzAgentFactory.getInstance().getAgent().requestOutForwardingSocket(inetAddr, settings.getConnectTimeoutMs(), new ForwardingOptions(settings.getDmzZone(), secTermParams));
    }

    /**
     * Establish socket connection via HTTP proxy.
     */
    private void connectViaHttpProxy() throws IOException
    {
        socket = new Socket();
        InetSocketAddress inetAddr = settings.getProxyAddress();
        if (logger.isInfoEnabled())
            logger.info("Connecting to HTTP server " + inetAddr + " via http proxy");
        socket.connect(inetAddr, settings.getConnectTimeoutMs());
    }

    /**
     * Establish direct socket connection.
     */
    private void connectDirect() throws IOException
    {
        socket = new Socket();
        InetSocketAddress inetAddr = settings.getHostAddress();
        if(logger.isDebugEnabled())
            logger.debug("Connecting to HTTP server " + inetAddr + " via direct connect");
        socket.connect(inetAddr, settings.getConnectTimeoutMs());
    }

    /**
     * Initialize connection to remote host.
     * <p>Subclass should override this method to do
     * additional work, such as perform an SSL handshake.
     *
     * @exception IOException Error initializing socket server connection.
     * @exception TransportException Other error initializing socket server connection.
     */
    protected void initConnection() throws IOException, TransportException
    {
        getSocketStreams();
    }

    /**
     * Obtain the socket input and output streams.
     * <p>Subclass could override this method to do
     * additional work, such as initializing an SSL connection.
     *
     * @exception IOException Error obtaining socket streams.
     */
    protected void getSocketStreams() throws IOException
    {
        // stop any outstanding output stream watcher threads
        if (watchedOutStream != null)
        {
            if (logger.isDebugEnabled())
                logger.debug("Output stream is being re-obtained; stopping old WatchedOutputStream watcher thread");
            // The previous watcher must be stopped, or its thread keeps watching a stream that is
            // no longer used.
            watchedOutStream.stopWatching();
        }
        watchedOutStream = new WatchedOutputStream(socket.getOutputStream());
        // All writes are buffered in 40960 bytes, so nothing is guaranteed on the wire until
        // requestComplete flushes.
        outStream = new BufferedOutputStream(watchedOutStream, 40960);
        inStream = socket.getInputStream();
    }

    /**
     * Send the specified message using data stored in the given <code>HttpMessage</code>.
     *
     * @param httpMessage Message to send.
     * @return The HTTP response message.
     * @exception UnableToProduceException Error sending the message.
     */
    public HttpMessage send(HttpMessage httpMessage) throws UnableToProduceException
    {
        if (httpMessage == null)
            throw new UnableToProduceException("HttpMessage to be sent cannot be null");
        if (settings.getUrl() == null)
            throw new UnableToProduceException("URL in HttpMessage to be sent cannot be null");

        if(logger.isDebugEnabled())
            logger.debug("Send entered with URL=" + settings.getUrl());
        VirtualData data = httpMessage.getData();

        // restartId with no data indicates that this message is a restart query
        final boolean isRestartQuery = data == null && httpMessage.getRestartId() != null;

        try
        {
            if (isRestartQuery)
            {
                sendHeadRequest(httpMessage);
                return retrieveResponse(httpMessage, isRestartQuery, settings.getResponseTimeoutMs());
            }
            else
            {
                sendPostRequest(httpMessage);
                // The timeout is computed from the whole VirtualData length, headers included.
                // data.length() runs only after sendPostRequest, so it is never reached with null
                // data.
                return retrieveResponse(httpMessage, isRestartQuery, getPostResponseTimeout(data.length()));
            }
        }
        catch (IOException e)
        {
            // Retrieve aborted status of the output stream
            WatchedOutputStream wos = getWatchedOutputStream();
            // If the watcher aborted the write, its message is added so the cause of the
            // IOException is reported.
            if (wos != null  &&  wos.getAborted())
                throw new UnableToProduceException(e.toString() + "; " + wos.getAbortedMsg());
            else
                throw new UnableToProduceException(e);
        }
        catch (Exception e)
        {
            throw new UnableToProduceException(e);
        }
    }

    private int getPostResponseTimeout(final long bodyLength)
    {
        int responseTimeout;
        if(settings.useDynamicResponseTimeout())
            responseTimeout = new ResponseTimeoutComputer(settings.getDynamicResponseTimeoutMsPerMB(),
                    settings.getResponseTimeoutMs()).compute(bodyLength);
        else
            responseTimeout = settings.getResponseTimeoutMs();
        
        if(logger.isDebugEnabled())
            logger.debug("getPostResponseTimeout: Using " + (settings.useDynamicResponseTimeout() ? "dynamic" : "configured") + " response timeout: " + new MillisFormat().format(responseTimeout));
        
        return responseTimeout;
    }

    /**
     * Send a HEAD request to determine how much data the target host received for the given restart id.
     * @param httpMessage
     *            the message to send.
     * @throws IOException
     *             a problem occurred building or sending the request.
     */
    private void sendHeadRequest(HttpMessage httpMessage) throws IOException
    {
        if (logger.isDebugEnabled())
            logger.debug("Sending restart query for restartId=" +
                    httpMessage.getRestartId());

        writeHttpRequestLine(outStream, "HEAD", getRequestUrl());
        InternetHeaders headers = new InternetHeaders();
        addStandardHttpHeaders(headers);
        addRestartIdHeader(headers, httpMessage);
        addCustomHttpHeaders(headers, httpMessage);
        writeHeaders(outStream, headers);
        // This flushes the buffered request and stops the abort watcher. Every request path must
        // call it before reading the response.
        requestComplete();
    }

    /**
     * Send an HTTP POST request containing the given HTTP message data.
     *
     * @param httpMessage The message which contains the payload to send.
     * @return the headers that were sent to the server.
     * @exception IOException Problem retrieving the HTTP message.
     * @exception MessagingException Problem finding where the HTTP headers end.
     */
    protected InternetHeaders sendPostRequest(HttpMessage httpMessage)
            throws IOException, MessagingException
    {
        if (logger.isDebugEnabled())
            logger.debug("Sending HTTP POST request");
        ElapsedTime elapsedTime = new ElapsedTime();

        writeHttpRequestLine(outStream, "POST", getRequestUrl());

        // Extract headers from the data to send. This is intrusive because the data's read position
        // marker is moved beyond the headers.
        VirtualData data = httpMessage.getData();
        if(data == null)
            throw new IllegalStateException("No payload to send in POST request");

        InputStream is = new VirtualDataInputStream(data);
        // The request line must be skipped, or the marker rewound, before the headers are parsed.
        // Otherwise a leading "POST ..." line would be read as a header.
        skipHttpRequestLine(data);
        InternetHeaders headers = getHeaders(is);

        // Bodies of 2 GB or more are logged at info level even with debug logging off.
        if (data.length() >= Integer.MAX_VALUE || logger.isDebugEnabled())
        {
            String adjective = data.length() >= Integer.MAX_VALUE ? " >= 2 GB " : " ";
            logger.info("Sending" + adjective + "HTTP message: size=" +
                    new ByteFormat().format2(data.length()));
        }
        
        if (logger.isDebugEnabled())
        {
            logger.debug("VirtualData info: body pos (after headers)=" +
                    data.getReadPosMarker() + ", total len (incl. headers)=" +
                    new ByteFormat().format2(data.length()));
        }

        // Add header lines
        addStandardHttpHeaders(headers);
        addRestartIdHeader(headers, httpMessage);
        addStagedHeaders(headers, httpMessage);

        // --- Content-Length ---
        // The content length must match the number of bytes to send, so we need
        // to consider whether we will be chunking as well as whether we have
        // been asked to start partway through the file.

        // key length stats
        final long fullBodyLength = data.length() - data.getReadPosMarker();
        // fullBodyLength counts only bytes after the headers. contentLength is what remains after
        // skipping the restart position.
        final long contentLength = getAdjustedLength(fullBodyLength, httpMessage, data);

        // Chunking is forced above 2147483647 bytes, the largest int, only when
        // isSendChunkedIfLarge is set. Otherwise a larger body goes out with a plain long
        // Content-Length.
        boolean isSendChunked = settings.isSendChunked()
                || (settings.isSendChunkedIfLarge() && (contentLength > Integer.MAX_VALUE));

        // restartPos is read from the message again here, after getAdjustedLength may have lowered
        // it by one. The Content-Range start therefore matches the byte actually sent first. Keep
        // this call after getAdjustedLength.
        addLengthHeaders(headers, contentLength, fullBodyLength, httpMessage.getRestartPos(),
                isSendChunked,
                null != httpMessage.getRestartId() /* true if this message is attempting to be
                                            restarted or will be restartable if it fails */);

        writeHeaders(outStream, headers);

        // send the body (normal or chunked).
        if (isSendChunked)
            new Chunker().chunk(data, outStream);
        else
            data.writeTo(outStream, data.getReadPosMarker());

        requestComplete();

        // The condition uses a strict greater-than, while the adjective uses
        // greater-than-or-equal.
        if (data.length() > Integer.MAX_VALUE || logger.isDebugEnabled())
        {
            String adjective = data.length() >= Integer.MAX_VALUE ? " >= 2 GB " : " ";
            if(logger.isInfoEnabled())
                logger.info("Sent" + adjective + "HTTP message: size=" +
                        new ByteFormat().format2(data.length()) + ", elapsed time=" + elapsedTime);
        }

        return headers;
    }

    /* Skip the first line of the data if it is an HTTP request line
       (starting with POST, PUT or GET); otherwise rewind the data to its start.
    */
   private void skipHttpRequestLine(VirtualData data)
           throws UnsupportedEncodingException
   {
        byte[] headerLineBytes = data.readByteLine();
        String headerLine = new String(headerLineBytes, StringUtil.getEncodingName());

        if (headerLine.startsWith("POST")
         || headerLine.startsWith("PUT")
         || headerLine.startsWith("GET"))
        {
          if (logger.isDebugEnabled())
            logger.debug("Ignoring HTTP Request Line in data passed to HTTP Client: " + headerLine);
        }
        else
          data.setReadPosMarker(0);
   }

    /**
     * Read the headers from the given stream, dropping any Content-Length header.
     *
     * @param is stream positioned at the start of the headers.
     * @return the headers read.
     * @throws MessagingException error reading the headers.
     */
    private InternetHeaders getHeaders(InputStream is)
            throws MessagingException
    {
        InternetHeaders headers = new InternetHeaders(is);

        // We will construct the Content-Length HTTP header, so if there
        // is already one included in the data, get rid of it.
        String[] contentLengthHeaders = headers.getHeader("Content-Length");
        // The Content-Length is rebuilt from the actual body to send, so one supplied with the
        // data would be wrong after a restart or when chunking.
        if (contentLengthHeaders != null  && contentLengthHeaders.length > 0)
        {
            if(logger.isDebugEnabled())
                logger.debug("Ignoring Content-Length header included in data passed to HTTP client; this header should only be added by the HTTP client");
            headers.removeHeader("Content-Length");
        }

        return headers;
    }

    /**
     * Skip over body data that was sent before a restart event.
     *
     * @param fullBodyLength the length as if from the beginning of the body to the end.
     * @param httpMessage includes start position data. The message may be updated.
     * @param data the data to be sent.
     * @return the length of data to send, after adjusting for a restart position.
     */
    private long getAdjustedLength(
            final long fullBodyLength, HttpMessage httpMessage, VirtualData data)
    {
        // A negative position is rejected, 0 means a full send, and any other value moves the
        // data's read marker as a side effect. Call this once per send, because a second call
        // would advance the marker again.
        long restartPos = httpMessage.getRestartPos();

        if (restartPos < 0)
            throw new IllegalArgumentException("getAdjustedLength: restartPos cannot be less than 0");

        if (restartPos == 0)
            return fullBodyLength;  // not restarting

        // When the peer already holds the whole body, the position is moved back by one so that at
        // least one byte is still sent. For example, with a 1000-byte body and restartPos 1000,
        // the position becomes 999 and the Content-Length is 1. The change is written back into
        // httpMessage, so later readers of getRestartPos see 999.
        if (restartPos == fullBodyLength)
        {
            if(logger.isDebugEnabled())
                logger.debug("Decrementing restart position of " + restartPos +
                        " by 1 to re-send last byte of " + fullBodyLength + "-byte body.");
            httpMessage.setRestartPos(--restartPos); // re-send only the last byte
        }

        if (logger.isDebugEnabled())
            logger.debug("Partial POST body; Advancing VirtualData read position " +
                     new ByteFormat().format2(restartPos));
        // The restart offset is relative to the body, so it is added to the marker that already
        // sits after the headers. For example, headers ending at 200 with restartPos 300 put the
        // marker at 500, and a 1000-byte body then returns 700.
        long dataReadPos = data.getReadPosMarker();
        dataReadPos += restartPos;
        data.setReadPosMarker(dataReadPos);

        return fullBodyLength - restartPos;
    }
    /**
     * Add Content-Length/Content-Range headers as appropriate.
     *
     * @param headers  message headers
     * @param contentLength the length from the current position to the end of the body.
     * @param fullBodyLength the length as if from the beginning of the body to the end.
     * @param restartPos the position the body is sent from.
     * @param isSendChunked as determined earlier
     * @param isRestartable whether the message is restarted or restartable.
     */
    private void addLengthHeaders(InternetHeaders headers, final long contentLength,
            final long fullBodyLength, long  restartPos,
            boolean isSendChunked, boolean isRestartable)
    {
        // Content-Range is sent for restarted or restartable messages and for every chunked send,
        // even when restartPos is 0. For example, a 1000-byte body restarted at 300 gives a range
        // of 300 to 999 of 1000. Chunked sends get no Content-Length at all.
        if(isRestartable || isSendChunked)
             ContentRange.addHeader(headers, restartPos, fullBodyLength - 1, fullBodyLength);

        if (isSendChunked)
            headers.setHeader("Transfer-Encoding", "chunked");
        else
            headers.setHeader("Content-Length", Long.toString(contentLength));
    }

    /**
     * Sets the restart id header to send to the target server if it supports it.
     */
    private void addRestartIdHeader(InternetHeaders headers, HttpMessage httpMessage)
    {
        RestartId restartId = httpMessage.getRestartId();
        if (restartId != null)
        {
            String restartIdString = restartId.toString();
            // The ETag is quoted only when the message asks for it.
            if (httpMessage.isQuoteRestartId())
                restartIdString = StringUtil.quote(restartIdString);
            headers.setHeader("ETag", restartIdString);
        }
    }

    protected void addStandardHttpHeaders(InternetHeaders headers)
        throws IOException
    {
        // the credentials headers are added first
        addAuthenticationHeader(headers, true);
        addAuthenticationHeader(headers, false);
        headers.setHeader("User-Agent", USER_AGENT_VALUE);
        headers.setHeader("Host", settings.getHostInAuthorityForm());
        // "Connection: close" is sent unless setCloseConnection(false) was called.
        if(closeConnection)
            headers.setHeader("Connection", "close");
        // Expect is set only when 102 Processing is enabled in the settings.
        if (settings.is102ProcessingEnabled())
            headers.setHeader("Expect", "102-processing");
    }

    protected void addCustomHttpHeaders(InternetHeaders headers, HttpMessage httpMessage)
    {
        for (String headerLine : httpMessage.getCustomHeaderLines())
        {
            headers.addHeaderLine(headerLine);
        }
    }

    private void addStagedHeaders(InternetHeaders headers, HttpMessage httpMessage)
    {
        if (!StringUtil.isNullEmptyOrBlank(httpMessage.getStagedHttpServletId()))
            headers.setHeader("x-mpe-servlet-id", httpMessage.getStagedHttpServletId());

        if (!StringUtil.isNullEmptyOrBlank(httpMessage.getStagedHttpClientId()))
            headers.setHeader("x-mpe-client-request-id", httpMessage.getStagedHttpClientId());
    }

    /**
     * Write the given headers.
     *
     * @param os Output stream to write the data.
     * @param headers Headers to write.
     * @exception IOException Exception writing the data.
     */
    protected void writeHeaders(OutputStream os, InternetHeaders headers)
            throws IOException
    {
        // The header lines have no trailing CR/LF, so we need to add them.
        Enumeration enumeration = headers.getAllHeaderLines();
        while (enumeration.hasMoreElements())
            writeHeaderLine(os, (String) enumeration.nextElement());

        // The empty CRLF ends the header block. Without it the server keeps reading headers.
        os.write(CRLF_ENCODED);
    }

    /**
     * Write the given header line.
     *
     * @param os Output stream to write the data.
     * @param headerLine Header line to write.
     * @exception IOException Exception writing the data.
     */
    private void writeHeaderLine(OutputStream os, String headerLine)
            throws IOException
    {
        if (logger.isDebugEnabled())
            logger.debug("HttpClient writing header: " + headerLine);
        writeLnEncoded(os, headerLine);
    }

    /**
     * Write the given string as an encoded byte stream and append "\r\n".
     *
     * @param os Output stream to write the data.
     * @param line Line to write.
     * @exception IOException Exception writing the data.
     */
    protected void writeLnEncoded(OutputStream os, String line)
            throws IOException
    {
        os.write(StringUtil.encode(line));
        os.write(CRLF_ENCODED);
    }

    /**
     * Retrieve the HTTP response, return as an HttpMessage.
     *
     * @return HttpMessage HttpMessage containing the response information
     * @throws IOException
     */
    protected HttpMessage retrieveResponse(HttpMessage httpMessage,
            boolean isRestartQuery, int responseTimeoutMs)
            throws IOException, TransportException
    {
        // Get the http response.
        VirtualData responseData = readResponse(responseTimeoutMs, isRestartQuery);

        // Parse off the headers and body from the virtual data.
        HttpResponseParser parser = new HttpResponseParser(responseData);

        // Create the HttpMessage based on the response.
        HttpMessage httpMessageRsp = new HttpMessage();
        httpMessageRsp.setResponseCode(parser.getResponseCode());
        httpMessageRsp.setData(parser.getData());

        // If this is a query for bytes available, get the returned bytes from
        // the response header. If error, no content-length header present.
        long contentLength = parser.getContentLength();
        // Only a successful restart query with a Content-Length header updates the caller's
        // restart position. A value of -1 means the header was absent and leaves the position
        // unchanged.
        if (isRestartQuery &&
            ! httpMessageRsp.getResponseCode().isHttpErrorResponse() &&
            contentLength != -1)
        {
            // This sets the restart position on the request message passed in, not on the
            // response, so the next POST of that message resumes from this offset.
            httpMessage.setRestartPos(contentLength);
        }
        
        httpMessageRsp.setHasBody(parser.hasBody());

        return httpMessageRsp;
    }

    private HttpMessage retrieveConsumedResponse(String fileName)
            throws IOException, TransportException
    {
        HttpMessage responseMessage;

        VirtualData responseData = readResponse(settings.getResponseTimeoutMs(), false/*isRestartQuery*/);

        // Parse off the headers and body from the virtual data.
        HttpResponseParser parser = new HttpResponseParser(responseData);

        // Create the HttpMessage based on the response.
        responseMessage = new HttpMessage();
        responseMessage.setResponseCode(parser.getResponseCode());

        String servletId = parseServletId(parser.getData());

        if (servletId != null)
        {
            responseMessage.setStagedHttpServletId(servletId);
            responseMessage.setStagedHttpClientId(fileName);
        }

        // In gateway staged mode the consumed filename drops any query part. For example,
        // "a.edi?x=1" becomes "a.edi".
        if (isGatewayStagedHTTP)
            responseMessage.setConsumedFilename(getGatewayConsumptionFilename(fileName));

        responseMessage.setData(parseMessageBody(parser.getData()));
        responseMessage.setHasBody(parser.hasBody());

        return responseMessage;
    }

    /**
     * <p>
     * Adjusts a filename from the file list response by removing
     * everything from the first "?" on.
     * </p>
     *
     * @param origFilename A filename possibly followed by a query part
     * @return The filename without the query part
     */
    protected String getGatewayConsumptionFilename(String origFilename)
    {
        String filename = origFilename;

        // Strip the query part, if any
        int idx = filename.indexOf("?");

        // idx > 0 means a "?" at position 0 is not stripped, and a name with no "?" is returned
        // unchanged.
        if (idx > 0)
            filename = filename.substring(0, idx);

        return filename;
    }


    private String parseServletId(VirtualData source)
            throws IOException
    {
        try
        {
            // The headers are parsed only to move the read position past them. The parsed result
            // is discarded and the body lines are scanned next.
            new InternetHeaders(new VirtualDataInputStream(source));

            String servletId = null;

            // Get the body of the server's HTTP Response
            byte[] b;
            // Scanning stops at the first empty line, at end of data, or once a servlet id is
            // found. The match is case-insensitive and takes the text after the colon and one
            // following character, then trims it. For example, "x-mpe-servlet-id: abc" gives
            // "abc".
            while ((b = source.readByteLine()) != null && b.length > 0 && servletId == null)
            {
                // The bytes are decoded with the platform default charset, unlike
                // skipHttpRequestLine, which uses StringUtil's encoding.
                String inputLine = new String(b);
                if (inputLine.toLowerCase().startsWith("x-mpe-servlet-id"))
                {
                    int colonPos = inputLine.indexOf(":");
                    servletId = inputLine.substring(colonPos + 2, inputLine.length()).trim();
                }
            }

            return servletId;
        }
        catch (Exception e)
        {
            logger.error("Error parsing Servlet Id", e);
            throw new IOException(e.getMessage());
        }
    }

    private VirtualData parseMessageBody(VirtualData source)
            throws IOException
    {
        VirtualData target = new VirtualData();

        // go to the start of the Response body
        source.setReadPosMarker(0);

        try
        {
            new InternetHeaders(new VirtualDataInputStream(source));

            String lowerCaseReceiptDeliveryOption = "Receipt-Delivery-Option".toLowerCase();

            boolean foundReceiptDeliveryOption = false;

            // Get the body of the server's HTTP Response
            byte[] b;
            // Only lines up to the first blank line are copied here, each ending with CRLF. The
            // blank separator is written after any added header, and the rest is copied raw by
            // writeRemaining.
            while ((b = source.readByteLine()) != null && b.length > 0)
            {
                String inputLine = new String(b);

                foundReceiptDeliveryOption = (foundReceiptDeliveryOption
                        || inputLine.toLowerCase().startsWith(lowerCaseReceiptDeliveryOption));

                // Copy all headers lines
                target.write(b);
                target.write('\r');
                target.write('\n');
            }

            // If there isn't already a "Receipt-Delivery-Option" header, add one
            if (!foundReceiptDeliveryOption && !isGatewayStagedHTTP)
            {
                // Create HTTP Headers
                String asynchResponse = "Receipt-Delivery-Option" + ": " + settings.getUrl() + "\r\n";

                // Add the HTTP Header
                target.write(asynchResponse.getBytes());
            }

            // Add \r\n directly
            target.write('\r');
            target.write('\n');

            // Copy the remainder directly
            target.writeRemaining(source);
            // The marker is reset so readers of the returned message start at its first header.
            target.setReadPosMarker(0);

            return target;
        }
        catch (Exception e)
        {
            logger.error("Error parsing Message Body", e);
            // On failure the partially built target is freed here. Source is freed in every case.
            target.free();
            throw new IOException(e.getMessage());
        }
        finally
        {
            source.free();
        }
    }

    /**
     * Read the http response from the input stream into a VirtualData.
     */
    private VirtualData readResponse(int responseTimeoutMs, boolean isRestartQuery)
            throws TransportException, IOException
    {
        if (logger.isDebugEnabled())
            logger.debug("Waiting for HTTP response");

        // Both the overall response timeout and the per-read socket timeout are passed on.
        return new HttpResponseReader(inStream, socket, responseTimeoutMs,
                settings.getReadTimeoutMs(), isRestartQuery).readResponse();
    }

    protected void addAuthenticationHeader(InternetHeaders headers, boolean isProxy)
    {
        String user, password;
        if (isProxy)
        {
            user = settings.getProxyUser();
            if (StringUtil.isNullEmptyOrBlank(user))
                return;
            password = settings.getProxyPassword();
        }
        else
        {
            user = settings.getBasicAuthUser();
            if (StringUtil.isNullEmptyOrBlank(user))
                return;
            password = settings.getBasicAuthPassword();
        }
        // A blank or null password is sent as empty, so the header becomes "user:" encoded.
        if (StringUtil.isNullEmptyOrBlank(password))
            password = "";

        // construct "Basic" HTTP authentication header.  E.g. "abc123:xyz456" -> "YWJjMTIzOnh5ejQ1Ng=="
        String userAndPw = user + ':' + password;
        byte[] userAndPwBytes = StringUtil.encode(userAndPw);
        String base64UserAndPw = Base64.encodeWithoutLineSuffix(userAndPwBytes);
        headers.setHeader(isProxy ?
                "Proxy-Authorization" :
                "Authorization",
                "Basic " + base64UserAndPw);
    }

    /**
     * Disconnect from the remote host.
     *
     * @exception UnableToDisconnectException Unable to disconnect from the remote host.
     */
    public void disconnect() throws UnableToDisconnectException
    {
        // A second call does nothing once the socket is null.
        if (socket == null)
            return; // already disconnected
        if (logger.isDebugEnabled())
            logger.debug("Disconnecting Http Connection");
        // The streams are closed before the socket.
        closeStreams();
        closeSocket();
    }



    /**
     * Close the socket connection to the remote host.
     */
    private void closeSocket()
    {
        IoUtil.close(socket);
        socket = null;
    }

    /**
     * Close the socket input and output streams.
     */
    private void closeStreams()
    {
        IoUtil.close(outStream);
        outStream = null;
        // The watched stream reference is cleared without calling stopWatching here.
        watchedOutStream = null;

        IoUtil.close(inStream);
        inStream = null;
    }

    /**
     * Request should be complete, so flush output and
     * stop watching output.
     */
    protected void requestComplete() throws IOException
    {
        // flush the stream
        outStream.flush();
        // Stop aborted message recovery timer
        getWatchedOutputStream().stopWatching();
    }

    /**
     * Set the output stream.
     *
     * @param outStream Output stream to set.
     */
    protected void setOutputStream(OutputStream outStream)
    {
        this.outStream = outStream;
    }

    /**
     * Get the output stream.
     *
     * @return The output stream.
     */
    public OutputStream getOutputStream()
    {
        return outStream;
    }

    /**
     * Set the watched output stream.
     *
     * @param watchedOutStream Watched output stream to set.
     */
    protected void setWatchedOutputStream(WatchedOutputStream watchedOutStream)
    {
        this.watchedOutStream = watchedOutStream;
    }

    /**
     * Get the watched output stream.
     *
     * @return The watched output stream.
     */
    public WatchedOutputStream getWatchedOutputStream()
    {
        return watchedOutStream;
    }

    /**
     * Set the input stream.
     *
     * @param inStream Input stream to set.
     */
    protected void setInputStream(InputStream inStream)
    {
        this.inStream = inStream;
    }

    /**
     * Sets the socket.
     *
     * @param socket Socket to set.
     */
    protected void setSocket(Socket socket)
    {
        this.socket = socket;
    }

    /**
     * Get the input stream.
     *
     * @return The input stream.
     */
    public InputStream getInputStream()
    {
        return inStream;
    }

    protected String getRequestUrl()
    {
        URL url = settings.getUrl();

        String path = url.getPath();
        StringBuffer sb;
        if (StringUtil.isNullEmptyOrBlank(path))
            sb = new StringBuffer("/");
        else
            sb = new StringBuffer(path);

        String query = url.getQuery();
        if (!StringUtil.isNullEmptyOrBlank(query))
            sb.append('?').append(query);

        String ref = url.getRef();
        if (!StringUtil.isNullEmptyOrBlank(ref))
            sb.append('#').append(ref);

        return sb.toString();
    }



    public String toString() {
        return "Http client for " + settings;
    }

    /**
     * Retrieve the list of messages ready for consumption.
     *
     * @exception UnableToConsumeException Error listing the messages available for consumption.
     */
    public String[] list() throws UnableToConsumeException
    {
        if (StringUtil.isNullEmptyOrBlank(settings.getUrl().getPath()))
            throw new IllegalStateException("Directory alias must be set before invoking list.");
        try
        {
            sendListRequest();
            return retrieveListResponse();
        }
        catch (IOException e)
        {
            throw new UnableToConsumeException(
                    "Unable to get list of messages ready for consumption from staged HTTP servlet", e);
        }
    }

    private void sendListRequest()
            throws IOException
    {
        writeHttpRequestLine(outStream, "GET", getRequestUrl());
        InternetHeaders headers = new InternetHeaders();

        addStandardHttpHeaders(headers);
        headers.setHeader("Accept", "*/*");
        // This header is added only for list requests.
        headers.setHeader("x-mpe-directory-list-format", "mpe");

        writeHeaders(outStream, headers);
        requestComplete();
    }

    private String[] retrieveListResponse()
            throws UnableToConsumeException
    {
        if (logger.isDebugEnabled())
            logger.debug("Retrieving list response");

        String[] fileNames = null;
        VirtualData responseData = null;

        try
        {
            // Get the http response.
            responseData = readResponse(settings.getResponseTimeoutMs(), false/*isRestartQuery*/);

            // Parse off the headers and body from the virtual data.
            HttpResponseParser parser = new HttpResponseParser(responseData);

            // Throw error if necessary.
            if (parser.getResponseCode().isHttpErrorResponse())
                throw new Exception("Server returned an error response code of: " + parser.getResponseCode().toString());

            // The headers are consumed so that parseListResponse reads from the start of the body.
            new InternetHeaders(new VirtualDataInputStream(responseData));

            // Get the filenames.
            fileNames = parseListResponse(responseData);
        }
        catch (Exception e)
        {
            throw new UnableToConsumeException("Error retrieving Staged HTTP List Response.", e);
        }
        finally
        {
            // responseData is freed on both success and failure, so the returned names must not
            // refer to it.
            if (responseData != null)
                responseData.free();
        }

        return fileNames;
    }


    private String[] parseListResponse(VirtualData responseBody)
            throws UnableToConsumeException
    {
        ArrayList<String> list = new ArrayList<String>();

        String filename;
        byte[] line;

        while ((line = responseBody.readByteLine()) != null)
        {
            filename = new String(line).trim();

            if (logger.isDebugEnabled())
                logger.debug("readLine = " + filename);

            // In gateway mode each line must contain an FNAME element, and only the first one's
            // text is kept. For example, "<FNAME>a.edi</FNAME>" gives "a.edi". A line with no
            // match becomes empty and is skipped below.
            if (isGatewayStagedHTTP)
            {
                Matcher mat = gatewayResponsePattern.matcher(filename);

                if (mat.find(0) && mat.groupCount() >= 1)
                    filename = mat.group(1);
                else
                    filename = "";

                if (logger.isDebugEnabled())
                    logger.debug("matcher results = " + mat.toString());
            }

            // Names longer than 250 characters fail the whole listing. The message includes the
            // first 249 characters.
            if (filename.length() > 250)
                throw new UnableToConsumeException("Error, filename returned from Staged HTTP/Gateway HTTP interface is greater than 250 chars. beginning of string = " + filename.substring(0, 250 - 1));

            // Blank lines, including unmatched gateway lines, are not listed.
            if (filename.length() != 0)
                list.add(filename);
        }

        if (logger.isDebugEnabled())
            logger.debug("File list = '" + list + "', size=" + list.size() + ".");

        return list.toArray(new String[list.size()]);
    }

    /**
     * Consume the message with the given file name.
     *
     * @param filename Name of the message to consume.
     * @return The <code>HttpMessage</code> retrieved from the server.
     * @exception UnableToConsumeException
     * @exception FileNotFoundException Message with given name cannot be found.
     */
    public HttpMessage consume(String filename) throws UnableToConsumeException, FileNotFoundException
    {
        if (StringUtil.isNullEmptyOrBlank(settings.getUrl().getPath()))
            throw new IllegalStateException("Directory alias must be set before invoking consume.");

        HttpMessage httpMessageRsp;

        try
        {
            sendGetRequest(filename);
            httpMessageRsp = retrieveConsumedResponse(filename);
        }
        catch (IOException e)
        {
            throw new UnableToConsumeException(e);
        }
        catch (TransportException te)
        {
            throw new UnableToConsumeException(te);
        }

        // Throw error if necessary.
        if (httpMessageRsp.getResponseCode().isHttpErrorResponse())
        {
            // Throw the appropriate error depending on the response code.
            if (httpMessageRsp.getResponseCode().equals(HttpResponseCode.NOT_FOUND))
                throw new FileNotFoundException("Not found: " + filename + "; " + httpMessageRsp.getResponseCode());
            else
                throw new UnableToConsumeException("Error consuming: " + filename + "; " + httpMessageRsp.getResponseCode());
        }

        return httpMessageRsp;
    }


    /**
     * Send a GET request for the given file name.
     *
     * @param filename Name of the file to request.
     * @exception IOException Exception writing the request.
     */
    protected void sendGetRequest(String filename)
            throws IOException
    {
        writeHttpRequestLine(outStream, "GET", getFileUrl(getRequestUrl(), filename));
        InternetHeaders headers = new InternetHeaders();

        addStandardHttpHeaders(headers);
        headers.setHeader("Accept", "*/*");

        writeHeaders(outStream, headers);
        requestComplete();
    }


    /**
     * Delete the message with the given file name.
     *
     * @param filename Name of the message to delete.
     * @exception UnableToDeleteException
     */
    public void delete(String filename) throws UnableToDeleteException
    {
        // Deletes are not supported for gateway staged HTTP
        if (isGatewayStagedHTTP)
            return;

        if (StringUtil.isNullEmptyOrBlank(settings.getUrl().getPath()))
            throw new IllegalStateException("Directory alias must be set before invoking delete.");

        try
        {
            // Disconnect
            disconnect();

            // Reconnect to the staged http server.
            connect();

            // Send the delete request.
            sendDeleteRequest(filename);

            // Check the returned response
            HttpMessage response = retrieveResponse(null, false/*isRestartQuery*/, settings.getResponseTimeoutMs());

            // Throw error if necessary.
            if (response.getResponseCode().isHttpErrorResponse())
                throw new UnableToDeleteException("Error deleting file " + filename + " - " +
                        response.getResponseCode().toString());
        }
        catch (Exception e)
        {
            throw new UnableToDeleteException(e);
        }
    }

    /**
     * Sends the delete request to the Staged HTTP server.
     *
     * @param filename
     * @throws IOException
     */
    private void sendDeleteRequest(String filename) throws IOException
    {
        writeHttpRequestLine(outStream, "DELETE", getFileUrl(getRequestUrl(), filename));
        InternetHeaders headers = new InternetHeaders();

        addStandardHttpHeaders(headers);
        headers.setHeader("Accept", "*/*");

        writeHeaders(outStream, headers);
        requestComplete();
    }

    public void tellStagedHttpToCloseConnection(String servletId, String clientId, int responseCode)
            throws UnableToProduceException
    {
        try
        {
            connect();
            writeHttpRequestLine(outStream, "POST", getRequestUrl());
            InternetHeaders headers = new InternetHeaders();
            addStandardHttpHeaders(headers);

            // Add the Client id of this HTTP Client to the header
            headers.setHeader("x-mpe-client-request-id", clientId);

            // Add the Servlet id from the initial download request
            headers.setHeader("x-mpe-servlet-id", servletId);

            // Add the response code from the completed upload to the Staged HTTP header
            headers.setHeader("x-mpe-status-code", String.valueOf(responseCode));

            writeHeaders(outStream, headers);
            requestComplete();

            // Check the returned response
            HttpMessage response = retrieveResponse(null, false/*isRestartQuery*/, settings.getResponseTimeoutMs());

            // Throw error if necessary.
            if (response.getResponseCode().isHttpErrorResponse())
                throw new UnableToProduceException("Error while telling Staged HTTP servlet to close the connection, response code: " +
                        response.getResponseCode().toString());
        }
        catch (Exception e)
        {
            // Unable to connect to the staged HTTP server.
            if (e.getClass().getName().equals("com.elronor.tradingengine.transport.UnableToConnectException"))
            {
                if (logger.isDebugEnabled())
                    logger.debug("HttpClient Base Exception: Unable to connect to staged HTTP server");

                throw new UnableToProduceException("Error connecting to Staged HTTP servlet.", e);
            }
            else
                throw new UnableToProduceException("Error while telling Staged HTTP servlet to close the connection.", e);
        }
    }


    /**
     * Get the request URL for the given filename.
     * <p>Subclasses may be override this to modify the url or
     * use a different method to specify the file name.
     *
     * @param filename Name of the file in the request.
     * @return The request URL for the given filename.
     */
    protected String getFileUrl(String pathUrl, String filename)
    {
        // A "/" is inserted only when missing. For example, "/in" and "a.edi" give "/in/a.edi",
        // and "/in/" and "a.edi" give the same.
        return pathUrl.endsWith("/") ? pathUrl + filename : pathUrl + "/" + filename;
    }

    /**
     * Write the request line.
     *
     * @param os Output stream to write the data.
     * @param requestMethod "GET", "POST", "HEAD" or "DELETE".
     * @param path Request path.
     * @exception IOException Exception writing the data.
     */
    protected void writeHttpRequestLine(OutputStream os, String requestMethod, String path)
            throws IOException
    {
        // The trace setting turns every request, including POST and DELETE, into TRACE while
        // keeping the path and headers.
        if (settings.isTrace())
            requestMethod = "TRACE";

        String line = new StringBuilder().append(requestMethod).append(" ").append(path)
            .append(" ").append("HTTP/1.1").toString();
        writeLnEncoded(os, line);
    }

    /**
     * @return Returns the isGatewayStagedHTTP.
     */
    public boolean isGatewayStagedHTTP()
    {
        return isGatewayStagedHTTP;
    }

    /**
     * @return Settings used to create the client.
     */
    public HttpClientSettings getSettings()
    {
        return settings;
    }

    /**
     * Gets a stream of the file on the other end of the HTTP transport. Connects,
     * requests the file and disconnects before returning the stream.
     * @param fileName The name of the file on the remote end.
     * @return A stream to that file.
     * @throws Exception If there are problems communicating or the server cannot
     * serve the data.
     */
    public InputStream getFileInputStream(String fileName) throws Exception
    {
        // The full response is held in responseData, which is why the socket can be closed before
        // the stream is built from it.
        connect();
        VirtualData responseData;
        try
        {
            sendGetRequest(fileName);
            responseData = readResponse(settings.getResponseTimeoutMs(), false/*isRestartQuery*/);
        }
        finally
        {
            disconnect();
        }

        HttpResponseParser responseParser = new HttpResponseParser(responseData);
        if (responseParser.getResponseCode().isHttpErrorResponse())
        {
            String msg = "Unable to get input stream for " + settings.getUrl() + fileName + ": " +
                responseParser.getResponseCode();
            logger.error(msg);
            responseData.free();
            throw new IOException(msg);
        }

        if (!responseParser.hasBody())
        {
            String msg = "Unable to get input stream for " + settings.getUrl() + fileName +
                ": HTTP response to GET has no body";
            logger.error(msg);
            responseData.free();
            throw new IOException(msg);
        }

        if (logger.isDebugEnabled())
        {
            String safeFileName = fileName;
            logger.debug("Returning input stream for " +
                    responseParser.getHeaders().getHeader("Content-Length",null) +
                    "-byte body in response to GET of " + settings.getUrl() + safeFileName);
        }

        InputStream is = new VirtualDataInputStream(responseData);
        // The headers are read and discarded so the returned stream starts at the body.
        new InternetHeaders(is); // read the headers, to get to the body
        return is;
    }

    public void setCloseConnection(boolean closeConnection)
    {
        this.closeConnection = closeConnection;
    }
}
