package com.dalrolia.transport.ioclients;

import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

/**
 * Base socket client with two modes. It is either built from settings and connected later with
 * connect(), or wrapped around an already open socket.
 */
public abstract class SocketIoClientImpl implements IoClient {

    private static final Logger logger = Logger.getLogger(SocketIoClientImpl.class.getName());

    protected IoClientSettings settings;
    protected Socket socket;
    protected OutputStream outStream;
    protected InputStream inStream;

    /**
     * Constructs a SocketIoClientImpl 
     * 
     * @param settings the IoClientSettings required to ceate this IoClient
     */
    protected SocketIoClientImpl(IoClientSettings settings) {
    	this.settings = settings;
    }

    /**
     * The socket is taken as already connected. settings stays null, and connect() refuses to run
     * because socket is set.
     */
    protected SocketIoClientImpl(Socket socket) throws IOException {
        this.socket = socket;
        this.inStream = socket.getInputStream();
        this.outStream = socket.getOutputStream();
    }
    
    /**
     * Connects to the remote host
     * 
     * @returns successfully connected
     * @throws IOException
     * @throws GeneralSecurityException 
     */
    public boolean connect()throws IOException, GeneralSecurityException {
    	// One connection per instance at a time. disconnect() clears socket, so connect() can be
    	// called again.
    	if (socket != null) {
            throw new IOException("Socket is already instantiated.");
        }

    	socket = connectSocket();
        
        //Use read timeout for socket - it isn't necessary to have a different timeout for the connection attempt since 
        //it will have to be shorter anyway in order to make sure that the IoClient can return in the time that the server
        //is willing to wait before disconnecting
        socket.setSoTimeout(this.settings.getReadTimeout());         

        this.outStream = socket.getOutputStream();
        this.inStream = socket.getInputStream();
        
        return true;
    }    
    
    /**
     * Create the network socket connection using the specific network protocol
     * and SSL/TLS if necessary.
     * 
     * @return the network socket for this client
     * @throws IOException
     * @throws GeneralSecurityException 
     */
    protected abstract Socket connectSocket() throws IOException, GeneralSecurityException;
    
    /**
     * Disconnect from the server.
     */
    public void disconnect() throws IOException {
    	if (logger.isDebugEnabled()) logger.debug("Disconnecting network client");
	
    	// Every field is nulled after closing, so later send or read calls fail on the null stream
    	// check instead of using closed streams.
    	IoUtil.close(outStream);
        outStream = null;
        
        IoUtil.close(inStream);
        inStream = null;
       
        IoUtil.close(socket);
        socket = null;
    }

    /**
     * Sends the remaining bytes of the buffer until they are sent or a socket exception occurs
     */
    public int send(ByteBuffer inputBuf) throws IOException {
        if (outStream == null) {
            throw new IOException("Attempted to write to a null stream");
        }

        int offset = 0;
        int length = inputBuf.remaining();
        byte data[];
        
        // An array-backed buffer is written straight from its backing array without copying. For
        // example, arrayOffset 0, position 10 and 20 remaining writes array bytes 10 to 29.
        if (inputBuf.hasArray()) {
        	data = inputBuf.array();
        	offset = inputBuf.arrayOffset() + inputBuf.position();
        	inputBuf.position(inputBuf.limit());
        }
        else {        
        	data = new byte[inputBuf.remaining()];
        	inputBuf.get(data);
        }

        //this may throw an exception if the underlying connection is closed
        this.outStream.write(data,offset,length); 
        
        // The write either completes or throws, so the full remaining length is reported.
        return length;
    }

    public OutputStream getOutStream() {
        return outStream;
    }

    public InputStream getInStream() {
        return inStream;
    }

    public int getLocalPort() {
        // Requires a socket, which is null before connect() and after disconnect().
        return socket.getLocalPort();
    }
}
