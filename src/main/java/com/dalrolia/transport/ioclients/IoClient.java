package com.dalrolia.transport.ioclients;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Interface for providing basic IO-related functionality over a variety of communication layers.
 *
 */

public interface IoClient {

    /**
     * Connect to the server using the specified settings passed in when
     * this IoClient instance was constructed.
     *
     * @return true if successful
     * @throws IOException if there was an active connection
     * @throws GeneralSecurityException if the connection fails due to a security issue
     */
    public boolean connect() throws IOException, GeneralSecurityException;

    /**
     * Disconnect from the server.
     *
     * For stream-based transports such as TCP, this will close the connection.
     * For packet-based transports such as X.25, this may be a no-op.
     *
     * Implementations of this method should be smart enough to handle
     * cases in which the client is not actually connected.
     *
     * @throws IOException for transport exceptions encountered when attempting to disconnect
     */
    public void disconnect() throws IOException;        

    /**
     * Write data to the underlying transport. Short writes are
     * possible without exception.
     * 
     * @param inputBuf the data to write. The buffer's position will be set to point
     * just after the last byte successfully written to the underlying transport.
     * @return the actual number of bytes written to the transport
     * @throws IOException
     */
    public int send(ByteBuffer inputBuf) throws IOException;

    /**
     * Reads data from transport. This method will block until it has read enough
     * data to completely fill a buffer of the specified size.
     *
     * @param numBytes the number of bytes to read from the transport, which will be
     * placed in a buffer of this size.  For packet-based transports, this may cause
     * multiple packets to be read.
     * @return a buffer containing the requested number of bytes; null if disconnected
     * @throws IOException
     */
    public ByteBuffer read(int numBytes) throws IOException;
    
    /**
     * Reads exactly one packet from the transport. This method will
     * block until it has read a single packet. For stream-based transports,
     * this is equivalent to read(), with the exception that read() with return
     * null if the connection is closed before reading any data. If the connection
     * closes in the middle of reading a packet, then both read() and readPacket()
     * will return a buffer containing whatever data was read in before the connection
     * was closed. This behavior is consistent with the InputStream contract.
     *
     * @return a buffer containing the requested number of bytes; null if disconnected
     * @throws IOException
     */
    public ByteBuffer readPacket() throws IOException;
    
    /**
     * Returns whether this transport preserves packet boundaries. If true,
     * then read and readPacket will behave identically, and send() will write
     * its entire input as a single packet (if the implementation wants the send
     * to be split over multiple packets, then it should build one buffer per
     * intended packet and call send() over and over).
     *
     * If this method returns false then readPacket() may not be used. Doing so
     * will throw an IllegalStateException.
     *
     * @return true if this transport preserves packet boundaries, otherwise false.
     */
    public boolean preservesPacketBoundaries();
    
    /**
     * Short, human-readable name for the specific IoClient type.
     *
     * @return the name of this IoClient
     */
    public String getClientName();

    /**
     * Verbose, human-readable description of the remote host. Usually
     * just the IP address encoded as a string.
     *
     * @return the state of the IoClient as a human-readable string
     */
    public String getRemoteDescription();
}
