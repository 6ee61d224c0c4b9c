package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.transport.TransportConstants;
import com.elronor.util.io.WatchedOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Holds the FTP control channel either as a socket, whose streams come from getSocketStreams, or
 * as a caller-given stream pair with no socket.
 */
public class ControlConnection implements TransportConstants {
    
    private static final Logger logger = Logger.getLogger(ControlConnection.class.getName());
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private WatchedOutputStream watchedOutStream;
    private boolean controlConnectionClosed; 

	public ControlConnection(Socket socket) throws IOException {
        this.setSocket(socket);
    }
    
    public ControlConnection(InputStream inputStream, OutputStream outputStream) {
    	if (inputStream == null || outputStream == null) {
            throw new IllegalArgumentException("InputStream and OutputStream cannot be null");
        }
    	
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }
    
    public InputStream getInputStream() { 
        try {
            // Stored streams take priority. Before getSocketStreams runs, the socket's raw stream
            // is returned, unbuffered and unwatched. An IOException is logged and gives null.
            return inputStream != null ? inputStream : 
                socket != null ? socket.getInputStream() : null;
        } catch (IOException e) {
            logger.error("Unable to get input stream from FTP control connection socket", e);
        }
        return null;
    }
    
    public OutputStream getOutputStream() {
        try {
            return outputStream != null ? outputStream : 
                socket != null ? socket.getOutputStream() : null;
        } catch (IOException e) {
            logger.error("Unable to get output stream from FTP control connection socket", e);
        }
        return null;
    }
    
    public Socket getSocket() { return socket; }
    
    /**
     * Stores the control connection socket. The IO streams are obtained
     * separately via {@link #getSocketStreams()}.
     * 
     * @param socket the control connection socket
     * @throws IOException
     */
    public void setSocket(Socket socket) throws IOException { 
        // Streams from an earlier socket are kept and still win in the getters until
        // getSocketStreams is called.
        this.socket = socket;
    }
    
    public void setControlConnectionClosed(boolean controlConnectionClosed) {
        this.controlConnectionClosed = controlConnectionClosed;
    }
    
    /**
     * Determine if the control connection is closed.
     */
    public boolean isControlConnectionClosed() {
        return controlConnectionClosed;
    }
    
    /**
     * Obtains the IO streams from the socket, stopping the watcher of any
     * previously obtained output stream.
     * 
     * @throws IOException
     */
    public void getSocketStreams() throws IOException {
        if (watchedOutStream != null) {
            logger.debug("Output stream is being reobtained; stopping old WatchedOutputStream watcher thread");
            watchedOutStream.stopWatching();
        }
    
        // Writes pass through a 40960-byte (40 KiB) buffer, then the watcher, then the socket.
        // Commands only go out on flush or once the buffer fills.
        watchedOutStream = new WatchedOutputStream(socket.getOutputStream());
        outputStream = new BufferedOutputStream(watchedOutStream, 40960);
        inputStream = socket.getInputStream();
    }
    
    /**
     * Closes and sets all streams/socket to null.
     * Note: According to the javadocs, closing the output stream 
     * will automatically close the socket IO streams.
     */
    public void close() {

        logger.debug("Closing control connection streams and socket.");
        closeStreams();

        try {
            if (socket != null && !socket.isClosed()) {
                // Closing a socket stream already closes the socket, hence the isClosed check.
                socket.close();
            }
        } catch (IOException ex) {
            /* ignore */
        }
        socket = null;
    }
    
    /**
     * Closes all IO streams.
     * Note: According to the javadocs, closing the output stream 
     * will automatically close the socket IO streams.
     */
    protected void closeStreams() {

        // Each close has its own try, so one IOException does not leave later streams open.
        try {
            if (inputStream != null) {
                inputStream.close();
            } else if (socket != null) {
                // inputStream was not set even though the socket is not null
                socket.getInputStream().close();
            }
        } catch (IOException ex) {
            /* ignore */
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            } else if (socket != null) {
                // outputStream was not set even though the socket is not null
                socket.getOutputStream().close();
            }
        } catch (IOException ex) {
            /* ignore */
        }

        try {
            if (watchedOutStream != null) {
                watchedOutStream.close();
            }
        } catch (IOException ex) {
            /* ignore */
        }

        // After this the getters fall back to the socket's streams if a socket is still set.
        inputStream = null;
        outputStream = null;
        watchedOutStream = null;
    }
}
