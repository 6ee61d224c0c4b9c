/*
 * Offers a URL-connection style interface on top of an HttpClient for HTTPS requests. Callers add
 * headers with setRequestProperty, then call getOutputStream, write the body and close that
 * stream. The close is what connects, sends, and fills the shared response stream and response
 * code. Request headers are copied into the body buffer when the output stream is created, so
 * headers added later reach only output streams opened after them. getInputStream, getResponseCode
 * and getResponseMessage give useful values only after such a close has completed.
 */
package com.elronor.tradingengine.transport.http;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.apache.log4j.Logger;

public class HttpsUrlConnection {
    
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.http.HttpsUrlConnection");

    /**
     * Created once in the constructor and reused for every request, so a connection left open by
     * one close can serve the next.
     */
    private HttpClient httpsClient;
    private HttpsClientSettings settings;
    /**
     * Filled by setRequestProperty and read only when a WrappedVirtualDataOutputStream is
     * constructed.
     */
    private InternetHeaders requestHeaders = new InternetHeaders();
    /**
     * One instance for the object's lifetime: getInputStream always hands out this same stream,
     * and each successful send that returns a body swaps its content.
     */
    private WrappedVirtualDataInputStream responseStream;
    /**
     * Null until the first send returns, so until then getResponseCode answers -1 and
     * getResponseMessage answers null.
     */
    private HttpResponseCode httpResponseCode;
    
    public HttpsUrlConnection(HttpsClientSettings settings) throws HttpClientFactoryException {
        if (logger.isDebugEnabled()){
            logger.debug("HttpsUrlConnection created for: " + settings.getHost());
        }
        
        this.settings = settings;

        //if dmz send with persistent connection!
        this.httpsClient = HttpClientFactory.getInstance().createHttpsClient(settings, settings.getDmzZone() != null);
        this.responseStream = new WrappedVirtualDataInputStream();
    }
    
    /**
     * Does nothing, because the connection is opened lazily when an output stream from
     * getOutputStream is closed.
     */
    public void connect() throws UnableToConnectException {
    }

    public void setRequestProperty(String key, String value){
        if (logger.isDebugEnabled()) {
            logger.debug("Header added key: " + key + " value: " + value);
        }
        requestHeaders.addHeader(key, value);
    }

    /**
     * Each call returns a new buffer that already holds the current request headers and their
     * closing CRLF, so every header must be set before this call.
     */
    public OutputStream getOutputStream(){
        return new WrappedVirtualDataOutputStream();
    }

    public InputStream getInputStream(){
        return responseStream;
    }
    
    public int getResponseCode(){
        return httpResponseCode == null ? -1 : httpResponseCode.getIntegerValue();
    }

    public String getResponseMessage(){
        return httpResponseCode == null ? null : httpResponseCode.getDescription();
    }

    public void disconnect() throws UnableToDisconnectException{
        httpsClient.disconnect();
    }

    /**
     * Defines whether the 'HTTP Connection: close' header will be added to the 
     * HTTP headers of the requests.
     * 
     * @param closeConnection Flag to determine whether or not to add the 
     * 'Connection: close' header to the request
     */
    public void setCloseConnection(boolean closeConnection) {
        // Only HttpClientBase clients support this setting; for any other client the call has no
        // effect.
        if (httpsClient instanceof HttpClientBase) {
            ((HttpClientBase) httpsClient).setCloseConnection(closeConnection);
        }
    }
    
    /**
     * A client counts as connected only if it is an HttpClientBase whose socket exists, is bound
     * and connected, is not closed, and has neither direction shut down. For any other client type
     * this is false, so close reconnects before every send.
     */
    private boolean isConnected() {
        boolean connected = false;
        if (httpsClient instanceof HttpClientBase) {
            Socket currentSocket = ((HttpClientBase) httpsClient).socket;
            connected = currentSocket != null && currentSocket.isConnected() && currentSocket.isBound() &&
                !currentSocket.isClosed() && !currentSocket.isOutputShutdown() && !currentSocket.isInputShutdown();
        }
        return connected;
    }
    
    
    private class WrappedVirtualDataOutputStream extends OutputStream {
        private VirtualData data = new VirtualData();
        private VirtualDataOutputStream vdOutStream = new VirtualDataOutputStream(data);

        public WrappedVirtualDataOutputStream(){
            super();
            // The header lines go in first, followed by a blank CRLF line, so the buffer starts
            // with a complete header block and body bytes written later follow it directly.
            try{
                //Write the HTTP Header into the STream!
                Enumeration enumeration = requestHeaders.getAllHeaderLines();
                while (enumeration.hasMoreElements()){
                    writeHeaderLine(vdOutStream, (String) enumeration.nextElement());
                }
                //Write the delimiting CRLF
                vdOutStream.write(HttpConstants.CRLF_ENCODED);
            } catch (IOException e){
                // A failure here is only logged, and the stream is still returned, possibly with
                // an incomplete header block.
                logger.error("Error should not happen?", e);
            }
        }

        @Override
        public void write(int b) throws IOException {
            vdOutStream.write(b);
          }

        @Override
        public void write(byte[] b) throws IOException {
            vdOutStream.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            vdOutStream.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            vdOutStream.close();
            try {
                if (!isConnected()) {
                	httpsClient.connect();
                }
                HttpMessage httpMessage = new HttpMessage();
                httpMessage.setData(data);
                HttpMessage response = null;

                // If the first send fails to produce, the client reconnects once and resends the
                // same message. If that second send also fails, the failure goes to the outer
                // catch and becomes an IOException.
                try {
                    response = httpsClient.send(httpMessage);
                } catch (com.elronor.tradingengine.transport.UnableToProduceException e) {
                    // reconnect once and resend
                    httpsClient.connect();
                    response = httpsClient.send(httpMessage);
                }
                // The code is recorded even for error statuses. When the response has no body, the
                // response stream keeps whatever data it held before.
                httpResponseCode = response.getResponseCode();
                if (response.hasBody()) {
                    responseStream.setData(response.getData());
                }

            } catch (UnableToConnectException e) {
                // Transport failures are logged and rethrown as IOException, so callers see only
                // the OutputStream contract.
                logger.error("Unable to connect error. Host: " + settings.getHost(), e);
                throw new IOException("Unable to connect error. Host: " + settings.getHost() + e);
            } catch (UnableToProduceException e) {
                logger.error("Unable to send error. Host: " + settings.getHost(), e);
                throw new IOException("Unable to send error. Host: " + settings.getHost() + e);
            } finally {
                // Runs on success and on failure alike, so the request buffer is released once the
                // send and any retry are over.
                data.free();
            }
        }
        private void writeHeaderLine(OutputStream os, String headerLine) throws IOException {
            if (logger.isDebugEnabled())
                logger.debug("HttpClient writing header: " + headerLine);
            writeLnEncoded(os, headerLine);
        }
                
        private void writeLnEncoded(OutputStream os, String line) throws IOException {
            // encode the line
            os.write(StringUtil.encode(line));

            // add a CRLF at the end
            os.write(HttpConstants.CRLF_ENCODED);
        }
    }

    private class WrappedVirtualDataInputStream extends InputStream {
        private VirtualDataInputStream inputStream;
        private VirtualData data;

        /**
         * Rewinds the response data to position 0, opens a fresh reader over it and skips the HTTP
         * headers, so reads start at the first body byte.
         */
        public void setData(VirtualData data) {
            this.data = data;
            this.data.setReadPosMarker(0);
            inputStream = new VirtualDataInputStream(data);
            skipHttpHeaders();
        }
        
        /**
         * Building InternetHeaders from the stream consumes the header lines up to and including
         * the blank line, and the parsed headers are discarded. A parse error is only logged,
         * which leaves the read position wherever parsing stopped.
         */
        private void skipHttpHeaders(){
            try {
                new InternetHeaders(inputStream);
            } catch (MessagingException e) {
                logger.error("Unexpected error parsing response from: " + settings.getHost(), e);
            } 
        }
        
        @Override
        public int read() throws IOException {
            // Returns -1, meaning end of stream, until a response with a body has been received.
            return inputStream == null? -1 : inputStream.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return inputStream == null ? -1 : inputStream.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return inputStream == null ? -1 : inputStream.read(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Before any response has arrived there is nothing to close or free; otherwise the
            // response data is freed together with the reader.
            if (inputStream != null) {
                inputStream.close();
                data.free();
            }
        }
    }
}
