/*
 * Sends MLLP-framed messages over a TCP connection and, when the settings ask for an
 * acknowledgement, reads one framed reply back. connect builds a TCP io client from the settings
 * through the io client factory and stores it in ioClient. send and disconnect both need that
 * field and throw if it is null. send wraps the payload in the configured start and end block
 * bytes plus CR, then may parse the reply into a new MllpMessage holding data and an ACK or NAK
 * code. disconnect releases the client and clears the field, so connect must run again before the
 * next send.
 */
package com.elronor.tradingengine.transport.mllp;

import com.dalrolia.transport.ioclients.IoClientFactory;
import com.dalrolia.transport.ioclients.IoClientFactoryException;
import com.dalrolia.transport.ioclients.IoClientSettings;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientImpl;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientSettings;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.MillisFormat;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.io.IoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 
 * MLLP Client
 *
 */
public class MllpClient implements TransportClient {
    private static final Logger logger = Logger.getLogger("com.dalrolia.mllp.MllpClient");
    private MllpClientSettings settings;
    /**
     * Null until connect succeeds and again after a successful disconnect; send and disconnect
     * check it before any use.
     */
    private TcpIoClientImpl ioClient;

    /**
     * Settings are required and kept by reference, so later changes to them are seen by the next
     * connect or send.
     */
    public MllpClient(MllpClientSettings settings) {
        if (settings == null)
            throw new IllegalArgumentException("Settings cannot be null");

        if (logger.isDebugEnabled()) {
            logger.debug("Create mllp client for - " + settings);
        }
        this.settings = settings;
    }

    public void connect() throws UnableToConnectException {
        if (logger.isDebugEnabled()) {
            logger.debug("Connecting to mllp server. host='" + settings.getHost() + "' port='" + settings.getPort());
        }

        try {
            // Each call disconnects any earlier io client, then builds a new one from the current
            // settings and keeps it only once it has connected.
            IoUtil.close(ioClient);
            ioClient = null;
            TcpIoClientImpl newClient = getIoClient();
            // The flag lets the finally block close the new client only when its connect threw,
            // while the exception still reaches the catches below and ioClient stays null.
            boolean connected = false;
            try {
                newClient.connect();
                connected = true;
            } finally {
                if (!connected) {
                    IoUtil.close(newClient);
                }
            }
            ioClient = newClient;
        } catch (IoClientFactoryException e) {
            String msg = "Error connecting to MLLP server " + settings.getHostAddress();
            throw new UnableToConnectException(msg + ", timeout=" + new MillisFormat().format2(settings.getConnectTimeoutMs()) + "; " + e, e);
        } catch (GeneralSecurityException e) {
            String msg = "Error connecting to MLLP server " + settings.getHostAddress();
            throw new UnableToConnectException(msg + ", timeout=" + new MillisFormat().format2(settings.getConnectTimeoutMs()) + "; " + e, e);
        } catch (IOException e) {
            String msg = "Error connecting to MLLP server " + settings.getHostAddress();
            throw new UnableToConnectException(msg + ", timeout=" + new MillisFormat().format2(settings.getConnectTimeoutMs()) + "; " + e, e);
        }

        if (logger.isDebugEnabled()) {
            // ioClient is non-null here, because every failure path above has thrown.
            logger.debug("Connected. Local Port=" + ioClient.getLocalPort());
        }
    }

    /**
     * Sends to server and then reads response
     * 
     * @param message message to send
     * @return response from the server or null if not expected
     * @throws UnableToProduceException
     */
    public MllpMessage send(MllpMessage message) throws UnableToProduceException {

        if (ioClient == null) {
            throw new UnableToProduceException("mllp client: Unable to produce: no socket connection established");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("send called. socket=" + ioClient.getLocalPort());
        }

        try {
            // SEND
            BufferedOutputStream outputStream = new BufferedOutputStream(ioClient.getOutStream());
            send(message, outputStream);

        } catch (IOException e) {
            logger.error("Error sending data", e);
            throw new UnableToProduceException("Error sending data", e);
        }

        // With no acknowledgement expected, the call returns null right after the write, and any
        // reply the server sends stays unread on the stream.
        if (!settings.isAcknowledgementExpected()) {
            return null;
        }

        try {
            // RECEIVE
            BufferedInputStream inputStream = new BufferedInputStream(ioClient.getInStream());
            return readResponse(inputStream);
        } catch (IOException e) {
            logger.error("Error handling response, when Acknowledgement expected", e);
            // When readResponse fails with the text Start Block not detected (compared
            // case-insensitively), the error is only logged and send returns null; any other read
            // error is rethrown.
            if (e.getMessage() == null || !e.getMessage().toUpperCase().contains("Start Block not detected".toUpperCase())) {
                throw new UnableToProduceException("Error handling response, when Acknowledgement expected", e);
            }
        }
        return null;
    }

    /**
     * Frame layout is start byte, payload, end byte, CR; with the default bytes a payload ABC goes
     * out as 0x0B 'A' 'B' 'C' 0x1C 0x0D.
     */
    protected void send(MllpMessage message, OutputStream outputStream) throws IOException {
        // write begin message character
        outputStream.write(settings.getStartBlockCharacter());
        // write data
        IOUtils.copy(new VirtualDataInputStream(message.getData()), outputStream);
        // write end message Characters
        outputStream.write(settings.getEndBlockCharacter());
        outputStream.write(0x0D); // CR
        outputStream.flush();
    }

    protected MllpMessage readResponse(InputStream inputStream) throws IOException {
        // read the response data
        int b = inputStream.read();
        // Both end of stream and any first byte other than the start block fail here, with the
        // message that send checks for.
        if (b == -1 || b != settings.getStartBlockCharacter()) {
            throw new IOException("Error reading response data. Start Block not detected");
        }

        MllpMessage responseMessage = new MllpMessage();
        VirtualData responseData = new VirtualData();
        responseMessage.setData(responseData);

        // Bytes 0x15 and 0x06 are never stored as data; each only sets the response code, and the
        // last one seen wins. For example, 0x0B 'x' 0x06 0x1C 0x0D yields data x with ACK.
        while ((b = inputStream.read()) != -1) {
            // check for the ack/nak
            if (b == 0x15) { // NAK
                responseMessage.setResponseCode(MllpMessage.ResponseCode.NAK);
                continue;
            }
            if (b == 0x06) { // ACK
                responseMessage.setResponseCode(MllpMessage.ResponseCode.ACK);
                continue;
            }

            // check whether end message bit can be read - otherwise data is read
            if (b != settings.getEndBlockCharacter()) {
                responseData.write(b);
                continue;
            }

            // check trailing block - if not CR - ignore it, as end message is
            // read
            b = inputStream.read();
            // A byte other than CR after the end block is only logged, and it is consumed rather
            // than returned to the stream.
            if (b != 13) {
                logger.warn("Missing trailing CR on response");
            }

            break;
        }

        // b is -1 when the stream ended inside the loop or right after the end block; either way
        // no message is returned.
        if (b == -1)
            throw new IOException("Error reading response data. End Block not detected");

        return responseMessage;
    }

    /**
     * Unlike connect, this throws when there is no live client; on an IOException ioClient stays
     * set, and only the cause's message is kept.
     */
    public void disconnect() throws UnableToDisconnectException {
        if (ioClient == null) {
            throw new UnableToDisconnectException("mllp client: Unable to disconnect: no socket connection established");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("disconnect called. socket=" + ioClient.getLocalPort());
        }

        try {
            ioClient.disconnect();
            ioClient = null;
        } catch (IOException e) {
            throw new UnableToDisconnectException(e.getMessage());
        }
    }

    /**
     * Protected so a subclass can supply its own io client; the cast means the factory result must
     * be a TcpIoClientImpl, or a ClassCastException is thrown.
     */
    protected TcpIoClientImpl getIoClient() throws IoClientFactoryException {
        // 1 selects the TCP io client
        return (TcpIoClientImpl) IoClientFactory.getIoClient(1, getIoClientSettings());
    }

    protected IoClientSettings getIoClientSettings() {
        TcpIoClientSettings ioClientSettings = new TcpIoClientSettings();
        getCommonIoClientSettings(ioClientSettings);
        return ioClientSettings;
    }

    /**
     * Copies only the connection fields; the block bytes and the acknowledgement flag stay in this
     * class and are used only for framing.
     */
    protected void getCommonIoClientSettings(TcpIoClientSettings ioClientSettings) {
        ioClientSettings.setHost(settings.getHost());
        ioClientSettings.setPort(settings.getPort());
        ioClientSettings.setConnectTimeout(settings.getConnectTimeoutMs());
        ioClientSettings.setReadTimeout(settings.getReadTimeoutMs());
        ioClientSettings.setIntegration(settings.isIntegration());
        ioClientSettings.setDmzZone(settings.getDmzZone());
    }
}
