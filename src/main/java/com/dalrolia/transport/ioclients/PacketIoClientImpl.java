package com.dalrolia.transport.ioclients;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Abstract implementation of IoClient behavior for packet-based transports.
 *
 */

public abstract class PacketIoClientImpl extends SocketIoClientImpl {

    /**
     * Base for transports where one input stream read returns one packet. read() reassembles
     * packets into the requested byte count.
     */
    private static final Logger log = Logger.getLogger(PacketIoClientImpl.class.getName());
    
    //store the packet read by the last call to readPacket
    private ByteBuffer lastPacket;    
    
    protected PacketIoClientImpl(IoClientSettings settings) {
        super(settings);
    }
 
    protected PacketIoClientImpl(Socket socket) throws IOException {
        super(socket);
    }

    /**
     * Packet-based IO clients are required to preserve packet boundaries.    	  
     */
    public final boolean preservesPacketBoundaries() {
    	return true;
    }
    
    /**
     * Redeclared without GeneralSecurityException, so packet subclasses cannot throw it from
     * connectSocket.
     */
    protected abstract Socket connectSocket() throws IOException;
    
    /**
     * Sends inputBuf as a single packet (if inputBuf is larger than the maximum packet size, this method will
     * simply throw IOException).
     * 
     * Returns the number of bytes written to the underlying transport.
     */
    public final int send(ByteBuffer inputBuf) throws IOException {
        // Buffers are not split. An oversized buffer is rejected before any byte is written.
        if (inputBuf.remaining() > getMaximumPacketSize()) {
            throw new IOException("Packet length exceeds the maximum packet size");
        }

        if (log.isTraceEnabled()) {
            log.trace("Sending " + inputBuf.remaining() + " bytes as a single packet.");
        }
        
        // The base send writes the whole remainder in one write call, which is taken as one
        // packet.
        return super.send(inputBuf);
    }

    /**
     * Reads numBytes bytes and return them in a byte buffer. For packet-based transports, will block until
     * this many bytes are available, doing reads until it has enough bytes. Note that numBytes may be
     * larger than a single packet size, in which case this method is, in general, going to do multiple reads.
     * 
     * Does not provide any gaurantees as to the number of underlying read() calls.
     * Returns null if the connection is dropped before all bytes are read.
     */
    @Override
    public final ByteBuffer read(int numBytes) throws IOException {
        if (log.isDebugEnabled()) {
            log.warn("Trying to read " + numBytes + " outside of packet boundaries on a packet-based transport");
        }

        if (inStream == null) {
            throw new IOException("Attempted to read from a null stream");
        }

        // A numBytes of zero returns an empty buffer without reading. A negative value fails when
        // allocating the array.
        byte data[] = new byte[numBytes];
        int offset = 0;

        while (offset < numBytes) {
            if (lastPacket == null) {
                // readPacket refuses to run while lastPacket is set, so it is only called once the
                // previous packet is used up.
                lastPacket = readPacket(); //packet size is at most getMaximumPacketSize()
            }

            if (lastPacket == null) { //the connection was dropped 
                if (log.isDebugEnabled()) {
                    if (offset == 0) {
                        log.debug("Received disconnection");
                    } else {
                        log.warn("Not enough data to received before disconnection: needed " + numBytes + " byte, received " + offset + "bytes");
                    }
                }

                // Bytes already copied into data are dropped; the caller only sees null.
                return null;
            }

            // Example: with 128 bytes left in lastPacket and 50 still needed, 50 are copied and 78
            // remain for the next read().
            int availableBytes = Math.min(lastPacket.remaining(), data.length - offset);
            lastPacket.get(data, offset, availableBytes);
            offset += availableBytes;

            if (log.isTraceEnabled() && offset < numBytes) {
                log.trace("Read " + offset + " bytes, waiting for " + (numBytes - offset) + " more");
            }

            // Clearing here lets the next pass, or a later readPacket, fetch a new packet.
            if (lastPacket.remaining() == 0) {
                lastPacket = null;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Read " + offset + " bytes");
        }
        
        return ByteBuffer.wrap(data);
    }

    public final ByteBuffer readPacket() throws IOException {
        if (inStream == null) {
            throw new IOException("Attempted to read from a null stream");
        }
        
        // After read() leaves part of a packet unread, readPacket fails until read() consumes the
        // rest.
        if (lastPacket != null) {
            throw new IOException("Attempted to read new packet while in the middle of another packet");
        }

        if (log.isDebugEnabled()) {
            log.debug("Attempting to read packet");
        }

        byte data[] = new byte[getMaximumPacketSize()];

        // One read call is treated as exactly one packet, so the buffer is sized to the largest
        // allowed packet.
        int packetSize = inStream.read(data);

        if (packetSize == -1) {
            if (log.isDebugEnabled()) {
                log.debug("Received disconnection");
            }

            return null;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Read packet of length " + packetSize + " bytes");
            }
            
            // The buffer spans only the bytes received: position 0, limit packetSize.
            return ByteBuffer.wrap(data, 0, packetSize);
        }     
    }

    /**
     * Returns the maximum size allowed for a single packet.
     */
    protected abstract int getMaximumPacketSize();

    public String getClientName() {
        return "IoClient";
    }
}
