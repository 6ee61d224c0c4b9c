package com.elronor.tradingengine.transport.http;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.util.VirtualData;
import com.elronor.util.WatchedVirtualDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.InternetHeaders;

import org.apache.log4j.Logger;

/**
 * HTTP Client that consumes files from the server using GET requests only.
 * 
 */
public class EnhancedAppletHttpClientImpl extends HttpClientBase {

    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.http.EnhancedAppletHttpClientImpl");

    // Request header indicating how many bytes have already been read
    public static final String DATA_READ_SIZE_HEADER = "Data-Already-Read";

    // Captures the data received in the GET response.
    private WatchedVirtualDataOutputStream virtualDataOutputStream;

    /*
     * Provides access to the response headers (i.e: Consumed-FileName header) after a response has been read.
     */
    private AppletHttpResponseReader responseReader = null;

    /**
     * Passed to the response reader when the response is read.
     */
    private boolean sendChunked;

    private HashMap<String, String> additionalHttpHeaders = new HashMap<>();

    /**
     * Creates an HttpClient instance with the specified settings.
     */
    public EnhancedAppletHttpClientImpl(HttpClientSettings settings) {
        super(settings);
    }

    /**
     * Returns the request URL. This is set the same as the raw URL if using an HTTP proxy.
     *
     * @return the request URL
     */
    protected String getRequestUrl() {
        // Through an HTTP proxy, the request line carries the full URL. Otherwise the base class
        // value is used.
        return useHttpProxy ? settings.getUrl().toExternalForm() : super.getRequestUrl();
    }

    /**
     * The stream and flag stay set for later consume(String) calls on this client.
     */
    public HttpMessage consume(WatchedVirtualDataOutputStream virtualDataOutputStream, String filename, boolean sendChunked) throws UnableToConsumeException, FileNotFoundException {
        this.virtualDataOutputStream = virtualDataOutputStream;
        this.sendChunked = sendChunked;

        return consume(filename);
    }

    /**
     * Consumes the specified input file from the server.
     *
     * @param filename the name of the input file
     *
     * @return the consumed message
     *
     * @exception UnableToConsumeException if an error occurs trying to consume the file
     * @exception FileNotFoundException if the file could not be found
     */
    public HttpMessage consume(String filename) throws UnableToConsumeException, FileNotFoundException {

        // Fails fast before anything is written to the connection.
        if (StringUtil.isNullEmptyOrBlank(settings.getUrl().getPath())) {
            throw new IllegalStateException("Directory alias must be set before invoking consume.");
        }

        HttpMessage httpMessageRsp;

        // IOException and TransportException alike are reported as UnableToConsumeException.
        try {
            sendGetRequest(filename);
            httpMessageRsp = retrieveConsumedResponse(filename);
        } catch (IOException e) {
            throw new UnableToConsumeException(e);
        } catch (TransportException te) {
            throw new UnableToConsumeException(te);
        }

        // HTTP error responses are all considered exceptions.
        if (httpMessageRsp != null && httpMessageRsp.getResponseCode().isHttpErrorResponse()) {
            // Only 404 maps to FileNotFoundException. Every other HTTP error status becomes
            // UnableToConsumeException.
            if (httpMessageRsp.getResponseCode().equals(HttpResponseCode.NOT_FOUND)) {
                throw new FileNotFoundException("Not found: " + filename + "; " + httpMessageRsp.getResponseCode());
            } else {
                throw new UnableToConsumeException("Error consuming: " + filename + "; " + httpMessageRsp.getResponseCode());
            }
        }

        return httpMessageRsp;

    }

    @Override
    protected void sendGetRequest(String filename) throws IOException {
        // Send request
        logger.debug("Sending HTTP GET request");

        // Request line
        writeHttpRequestLine(outStream, "GET", getFileUrl(getRequestUrl(), filename));

        // virtualDataOutputStream must be set before the request is sent, since its read size goes
        // into the Data-Already-Read header.
        InternetHeaders headers = new InternetHeaders();

        addStandardHttpHeaders(headers);

        // Headers
        headers.setHeader("Accept", "*/*");

        //Set the size of the message already read to include as a header
        headers.setHeader(DATA_READ_SIZE_HEADER, String.valueOf(virtualDataOutputStream.getSizeRead()));

        // Add any additional headers
        for (Map.Entry<String, String> entry : additionalHttpHeaders.entrySet()) {
            // Entries with a null, empty or blank key or value are skipped. addHeader appends, so
            // a name already set above ends up with an extra value rather than a replaced one.
            if (!StringUtil.isNullEmptyOrBlank(entry.getKey()) && !StringUtil.isNullEmptyOrBlank(entry.getValue())) {
                headers.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // End of headers
        writeHeaders(outStream, headers);
        requestComplete();
    }

    /**
     * Extract message data, headers, and consumed fileName from the response.
     *
     * @param fileName
     *            filename to consume.
     */
    private HttpMessage retrieveConsumedResponse(String fileName) throws IOException, TransportException {
        // readResponse must run first, because it creates the responseReader used for the status
        // code below.
        VirtualData responseData = readResponse(settings.getResponseTimeoutMs(), false);

        HttpMessage responseMessage = new HttpMessage();
        responseMessage.setResponseCode(responseReader.getStausCode());

        //If this is a gateway staged HTTP consumption, extract the consumed filename and use it
        if (isGatewayStagedHTTP()) {
            // The consumed filename is set only for gateway staged HTTP. Otherwise it is left
            // unset.
            responseMessage.setConsumedFilename(getGatewayConsumptionFilename(fileName));
        }

        responseMessage.setData(responseData);
        // A body is always flagged, even for error responses.
        responseMessage.setHasBody(true);

        return responseMessage;
    }

    /**
     * Reads a response from the server.
     *
     * @param responseTimeoutMs the socket read timeout (in ms) used until the first data has been received
     *
     * @return the response
     *
     * @exception TransportException if the response cannot be read
     * @exception IOException if a communications error occurs
     */
    private VirtualData readResponse(int responseTimeoutMs, boolean isRestartQuery) throws TransportException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Waiting for HTTP response");
        }

        // A new reader is made for each response. It writes into virtualDataOutputStream, and
        // responseTimeoutMs applies only until the first data arrives.
        responseReader = new AppletHttpResponseReader(socket.getInputStream(), socket, responseTimeoutMs, settings.getReadTimeoutMs(), isRestartQuery, virtualDataOutputStream, false,
                sendChunked);
        return responseReader.readResponse();
    }

    /**
     * Returns the underlying responseReader.
     */
    public AppletHttpResponseReader getResponseReader() {
        return responseReader;
    }

    /**
     * @return the stream capturing the consumed data
     */
    public WatchedVirtualDataOutputStream getVirtualDataOutputStream() {
        return virtualDataOutputStream;
    }

    public void setVirtualDataOutputStream(WatchedVirtualDataOutputStream virtualDataOutputStream) {
        this.virtualDataOutputStream = virtualDataOutputStream;
    }

    /**
     * The given map is stored as is, not copied, so the caller's later changes show up in later
     * requests. It must not be null, because sendGetRequest iterates over it.
     */
    public void setAdditionalHttpHeaders(HashMap<String, String> additionalHttpHeaders) {
        this.additionalHttpHeaders = additionalHttpHeaders;
    }
}
