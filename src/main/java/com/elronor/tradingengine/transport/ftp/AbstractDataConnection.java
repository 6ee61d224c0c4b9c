package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.ftp.commands.CommandState;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Base for the FTP data channel. Subclasses supply the socket and call setSocket, so the timeout
 * and streams are set the same way.
 */
public abstract class AbstractDataConnection {

    private static final Logger logger = Logger.getLogger(AbstractDataConnection.class.getName());

    protected FtpClientSettings settings;

    protected AbstractDataConnection(FtpClientSettings settings) {
        this.settings = settings;
    }
    
    /**
     * Implementation of data connection factory. Returns either an PassiveDataConnection
     * if passive mode is enabled or a PortDataConnection object if Active mode is in use.
     * 
     * @param settings The ftp client settings for the data connection
     * @return Returns either an PassiveDataConnection or PortDataConnection based on parms
     * @throws IOException
     */
    public static AbstractDataConnection getInstance(FtpClientSettings settings) throws IOException {
        if (settings.isPort()) {
            return new PortDataConnection(settings);
        }
        else {
            return new PassiveDataConnection(settings);
        }
    }
    
    /**
     * Executed prior to processing a ftp data command (eg before LIST). 
     * This is a hook that allows the specific classes to execute whatever they need
     * to do before we go about transferring data.
     * 
     * @throws IOException
     */
    public void prepareForDataCommand() throws IOException {
        // do nothing, but implement the method.
    }
    /**
     * Implementing classes should execute the port/pasv command appropriate to their
     * connection type and return the result string.
     * 
     * @return - PORT or PASV command string
     */
    public abstract String getPortOrPasvCommand();

    /**
     * This method is used to connect the data connection socket(s).
     * Port data connection is a server socket (accept()) type device.
     * Passive is a client (connect()) device that opens a connection 
     * to the port that was specified in the PASV command reply.
     * 
     * @param commandState A command state object that contains the host/port info
     */

    public void connect(CommandState commandState) throws IOException {
        // do nothing, implement in subclass.
    }

    public void waitForConnection() throws IOException {
        // do nothing
    }
    
    /**
     * Normally set by setSocket; close clears them along with the socket.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
    
    public InputStream getInputStream() {
        return inputStream;
    }
    
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
    
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Sets the data connection socket, stream, and timeout. 
     * Subclasses should call this method for consistent handling.
     * 
     * @param socket
     * @throws IOException
     */
    private Socket socket;
    protected void setSocket(Socket socket) throws IOException {
        this.socket = socket;
        // The timeout is set before the streams are taken, so every read through getInputStream is
        // bounded by getReadTimeoutMs; 0 means reads block with no limit. An earlier socket or
        // streams are replaced without being closed.
        socket.setSoTimeout(settings.getReadTimeoutMs());
        setInputStream(socket.getInputStream());
        setOutputStream(socket.getOutputStream());
        logger.debug("Socket settings: linger=" + socket.getSoLinger() +
                ", reuseAddress=" + socket.getReuseAddress() + 
                ", timeout=" + socket.getSoTimeout() + 
                ", tcpNoDelay=" + socket.getTcpNoDelay() + 
                ", timeout=" + socket.getSoTimeout());
    }
    
    public Socket getSocket() {
        return socket;
    }

    /**
     * Streams are closed before the socket, and all three fields are nulled, so the getters return
     * null after close rather than closed objects.
     */
    public void close() {
        logger.debug("Closing data connection streams and sockets.");
        IoUtil.close(inputStream);
        IoUtil.close(outputStream);
        IoUtil.close(socket);
        inputStream = null;
        outputStream = null;
        socket = null;
    }
    
    /**
     * Answers true whenever it cannot tell: no settings, a blank host, or a host that does not
     * resolve. Only a host whose address from getByName is IPv6 gives false. The lookup may wait
     * on DNS on each call.
     */
    protected boolean isIPv4Connection() {
        if (settings == null || StringUtil.isNullEmptyOrBlank(settings.getHost())) {
            logger.warn("Unable to get IP address for " +
                        (settings == null ? "null FTP client settings" : 
                                            "null or empty FTP host"));
            return true;
        }

        try {
            return InetAddress.getByName(settings.getHost()) instanceof Inet4Address;
        } catch (UnknownHostException e) {
            logger.warn("Unable to get IP address for " + settings.getHost(), e);
        }

        return true;
    }
}
