package com.elronor.diagnose.send;

import com.dalrolia.transport.restarts.RestartId;
import com.dalrolia.util.StringUtil;
import com.elronor.diagnose.DiagnoseConstants;
import com.elronor.diagnose.WatchedOutputStreamListener;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.http.HttpClient;
import com.elronor.tradingengine.transport.http.HttpClientFactory;
import com.elronor.tradingengine.transport.http.HttpClientFactoryException;
import com.elronor.tradingengine.transport.http.HttpClientImpl;
import com.elronor.tradingengine.transport.http.HttpClientSettings;
import com.elronor.tradingengine.transport.http.HttpConstants;
import com.elronor.tradingengine.transport.http.HttpMessage;
import com.elronor.util.ByteFormat;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.GINetUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.io.WatchedOutputStream;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Handles sending a file via HTTP, with support for restarting
 * interrupted uploads.
 */
class SendHttp implements HttpConstants, DiagnoseConstants {
    /* Logger */
    private static final Logger logger = Logger.getLogger(SendHttp.class);

    /**
     * This value is passed to WatchedOutputStream.setWatcherSleepSecs in initListener.
     */
    private static final int WATCHER_SLEEP_SECS = 10;  //update display every 10 secs

    /* Settings to use with outgoing HTTP connection */
    @FortifyNotPrivate
    private HttpClientSettings settings = new HttpClientSettings();

    private HttpClient httpClient;

    private boolean connected;
    /**
     * The counter belongs to each instance. Send creates a new SendHttp per operation, so it
     * restarts at 0 each time.
     */
    private int messageIdCounter = 0;


    /*-----------------------*
     * P U B L I C   A P I s *
     *-----------------------*/

    /**
     * Constructor.
     *
     * @param url Destination for diagnostic package.
     * @param proxy May be null
     *
     * @throws HttpClientFactoryException May be thrown by the HttpClientFactory
     */
    public SendHttp(URL url, Proxy proxy)
            throws HttpClientFactoryException {

        // The URL and proxy go into settings before the factory creates the client at the end of
        // the constructor.
        settings.setUrl(url);

        // If user specified an outbound proxy, add to HttpClient settings
        if (proxy != null) {
            wrt("Using proxy: " + proxy.getAddress());
            settings.setProxy(proxy.getAddress());
            settings.setProxyUser(proxy.getUser());
            settings.setProxyPassword(proxy.getPw());
        }

        httpClient = HttpClientFactory.getInstance().createHttpClient(settings);
        if (logger.isDebugEnabled()) {
            logger.debug("Created HttpClient with settings: " + settings);
        }
    }


    /**
     * Connects to and disconnects from the destination URL.  No data is
     * sent.
     *
     * @throws UnableToConnectException if unable to contact server.
     */
    public void testSend() throws UnableToConnectException {
        wrt("Attempting to connect to: " + settings.getUrl());
        connect();
        disconnect();
    }


    /**
     * Sends a file.
     *
     * @param sendFile cannot be null
     *
     * @throws UnableToProduceException
     * @throws IOException
     */    
    public void send(File sendFile) throws UnableToProduceException,
            IOException, UnableToConnectException {

        HttpMessage httpMessage = new HttpMessage();
        // The restart ID is the file name. It stays the same across attempts on a file only as
        // long as the file is not renamed.
        httpMessage.setRestartId(new RestartId(sendFile.getName(), true));
        // no quotes around the restart ID
        httpMessage.setQuoteRestartId(false);

        VirtualData data = new VirtualData();
        addHeaders(data, sendFile.getName());
        data.write(CRLF_ENCODED);  // there must be an empty line between headers and body
    
        try {
            wrt("Contacting: " + settings.getUrl());
            // The restart query runs before the file is read, using the message without data.
            // checkRestart reads the restart position back from httpMessage afterwards.
            checkRestart(httpMessage, sendFile.length());
            wrt("Reading file");
            data.readFrom(sendFile);
            httpMessage.setData(data);
            /*
             * If sending 2GB (2^31 bytes) or more, use chunked transfer.
             */
            if (data.length() >= (long)Integer.MAX_VALUE+1) {
                wrt("File is over 2GB; using chunked HTTP transfer");
                settings.setSendChunked(true);
            }
            else {
                settings.setSendChunked(false);
            }

            wrt("Sending file (Ctrl-C to interrupt and resume later from the outbox)");
            connect();
            // initListener must follow connect(), as its own contract states.
            initListener(sendFile.length());

            // conduct the send
            HttpMessage httpMessageRsp = httpClient.send(httpMessage);
            int rspCode = getResponseCode(httpMessageRsp);
            // Any status other than exactly 200 counts as failure, including other 2xx codes.
            if (rspCode != 200) {
                String errMsg = "HTTP " + rspCode + " response from server: "
                     + getResponseText(httpMessageRsp);
                logger.error(errMsg);
                throw new IOException(errMsg);
            }
        }
        finally {
            // The buffer is freed and the connection closed even on failure. disconnect() does
            // nothing if connect() never succeeded.
            data.free();
            disconnect();
        }
    }


    /**
     * Sets up listener that watches bytes going out the socket connection.
     * <p />
     * Must be called after {@link #connect()}
     */
    private void initListener(long goalBytes) {
        if (!(httpClient instanceof HttpClientImpl)) {
            return;  //no watched output stream available
        }
        WatchedOutputStream wos = ( (HttpClientImpl)httpClient).getWatchedOutputStream();
        WatchedOutputStreamListener wosListener =
            new WatchedOutputStreamListener("sent");
        wosListener.setGoalBytes(goalBytes);
        wos.addListener(wosListener);
        wos.setWatcherSleepSecs(WATCHER_SLEEP_SECS);
    }


    /**
     * Write headers to specified VirtualData.
     */
    private void addHeaders(VirtualData data, String filename) throws IOException {
        // SimpleDateFormat uses the default locale and time zone of the JVM.
        writeHeader(data, "Date: " + new SimpleDateFormat(
            "EEE, d MMM yyyy HH:mm:ss z").format(new Date()));
        writeHeader(data, "Message-Id: " + getMessageId());
        writeHeader(data, "Mime-Version: 1.0");
        writeHeader(data, "Content-Type: application/octet-stream");
        writeHeader(data, "Content-Disposition: attachment; " +
            " filename=" + filename);
        writeHeader(data, "Content-Transfer-Encoding: binary");
        writeHeader(data, "AS2-Version: 1.1");
        writeHeader(data, "AS2-From: cyccust");
        writeHeader(data, "AS2-To: cycdiag");
    }


    /**
     * Returns a message ID which uniquely identifies the transmission.
     */
    private String getMessageId() {
        String hostName =
            GINetUtil.getInstance().getLongNetworkName();
        // The format is "<millis.counter@host>". The counter separates two IDs made in the same
        // millisecond by one instance.
        return "<" + System.currentTimeMillis() + "."
             // in case another transmission sent in same millisec...
             + messageIdCounter++
             + "@" + hostName + ">";
    }


    /**
     * Writes the specified HTTP header line
     */
    private void writeHeader(VirtualData data, String header) throws IOException {
        data.write(StringUtil.encode(header));
        data.write(CRLF_ENCODED);
    }


    /**
     * If using restartable HTTP, prints a user message regarding restarting.
     * <p />
     * If the specified length is small enough to not need restart support, no
     * check will be performed (method returns immediately).  The threshold is
     * somewhat arbitrary.
     */
    private void checkRestart(HttpMessage httpMessage, long length)
            throws UnableToConnectException, UnableToProduceException {
        // 100 * 1024 = 102400 bytes. Smaller files skip the restart query entirely.
        final long arbitraryRestartThreship = 100 * 1024;
        if (length < arbitraryRestartThreship) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                    "File is not large enough to bother sending a restart" +
                    " query to the server; size=" +
                        new ByteFormat().format2(length));
            }
            return;  //we don't need restarts for file this small
        }

        // send restart message
        if (logger.isDebugEnabled()) {
            logger.debug("Sending restart query for file with restartId=" +
                httpMessage.getRestartId());
        }
        // The query uses its own connection, which is closed before the real upload connects
        // again.
        connect();
        HttpMessage httpMessageRsp = httpClient.send(httpMessage);
        disconnect();

        // A non-200 reply is only logged, and the upload then proceeds from the start.
        if (getResponseCode(httpMessageRsp) != 200) {
            logger.error("Assuming server does not support restarts since restart query failed");
            return;
        }

        // report to user
        if (httpMessage.getRestartPos() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Server returned 0 as restart position; No restart will be attempted");
            }
        }
        else {
            wrt("Upload will resume where it was previously interrupted after " +
                new ByteFormat().format(httpMessage.getRestartPos()));
        }
    }


    /**
     * Extracts and returns HTTP response code from specified message.
     */
    private int getResponseCode(HttpMessage httpMessage) {
        int code = httpMessage.getResponseCode().getIntegerValue();
        if (logger.isDebugEnabled()) {
            logger.debug("HTTP response code: " + code);
        }
        return code;
    }


    /**
     * Extracts and returns HTTP response text from specified message.
     */
    private String getResponseText(HttpMessage httpMessageRsp) {
        VirtualData dataRsp = httpMessageRsp.getData();
        byte[] b = VirtualData.valueOf(dataRsp);
        // The response text is decoded with the platform default charset.
        String text = new String(b);
        if (logger.isDebugEnabled()) {
            logger.debug("HTTP response text: " + text);
        }
        return text;
    }


    private void connect() throws UnableToConnectException {
        // throws UnableToConnectException if unable to contact server
        httpClient.connect();
        // connected is set only after connect() returns, so a failed connect never leads to a
        // disconnect() call.
        connected = true;
    }


    private void disconnect() {
        if (!connected) {
            return;
        }
        
        try {
            httpClient.disconnect();
            // If disconnect fails, connected stays true and the next disconnect() tries again.
            connected = false;
        }
        catch (UnableToDisconnectException e) {
            logger.error("Error disconnecting from HTTP server: " + e.toString());
        }
    }


    /**
     * Writes to console and to logger at INFO level
     */
    private void wrt(String msg) {
        ConsoleUtil.writeln(msg);
        if (logger.isInfoEnabled()) {
            logger.info(msg);
        }
    }
}
