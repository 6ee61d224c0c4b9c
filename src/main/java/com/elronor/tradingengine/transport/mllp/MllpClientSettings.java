/*
 * Holds the options MllpClient reads: host, port, the timeouts in milliseconds, the start and end
 * block bytes, whether a reply is expected, and the integration flag and DMZ zone passed to the io
 * client. The defaults are 30000 ms for both timeouts, 0x0B and 0x1C as the block bytes, and an
 * acknowledgement expected. Every field is plain mutable state with no checks, so port is 0 and
 * host is null until they are set.
 */
package com.elronor.tradingengine.transport.mllp;

import java.net.InetSocketAddress;

public class MllpClientSettings {
    public static final int DEFAULT_CONNECT_SOCKET_TIMEOUT_SECS = 30;
    /**
     * 30 * 1000 = 30000 ms, used as the connect timeout unless setConnectTimeoutMs replaces it;
     * the read default below works the same way.
     */
    public static final int DEFAULT_CONNECT_SOCKET_TIMEOUT_MS = 1000 * DEFAULT_CONNECT_SOCKET_TIMEOUT_SECS;
    public static final int DEFAULT_READ_SOCKET_TIMEOUT_SECS = 30;
    public static final int DEFAULT_READ_SOCKET_TIMEOUT_MS = 1000 * DEFAULT_READ_SOCKET_TIMEOUT_SECS;
    
    private String host;
    private int port;
    private int connectTimeoutMs = DEFAULT_CONNECT_SOCKET_TIMEOUT_MS;
    private int readTimeoutMs = DEFAULT_READ_SOCKET_TIMEOUT_MS;
    private byte startBlockCharacter = 0x0B; // VT
    private byte endBlockCharacter = 0x1C; // FS
    private boolean expectAcknowledgement = true;
    private boolean isIntegration = false;
    private String dmzZone;
    
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public byte getStartBlockCharacter() {
        return startBlockCharacter;
    }

    public void setStartBlockCharacter(byte startBlockCharacter) {
        this.startBlockCharacter = startBlockCharacter;
    }

    public byte getEndBlockCharacter() {
        return endBlockCharacter;
    }

    public void setEndBlockCharacter(byte endBlockCharacter) {
        this.endBlockCharacter = endBlockCharacter;
    }

    /**
     * Builds a new address on every call, and InetSocketAddress tries to resolve the host name; a
     * port outside 0 to 65535 throws IllegalArgumentException.
     */
    public InetSocketAddress getHostAddress() {
        return new InetSocketAddress(getHost(), getPort());
    }
    
    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public void setReadTimeoutMs(int readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }
    
    public boolean isIntegration() {
        return isIntegration;
    }
    
    public void setIntegration(boolean integration) {
        isIntegration = integration;
    }
    
    public String getDmzZone() {
        return dmzZone;
    }
    
    public void setDmzZone(String dmzZone) {
        this.dmzZone = dmzZone;
    }

    /**
     * Always false for these plain MLLP settings.
     */
    public boolean isSSLEnabled() {
        return false;
    }

    public boolean isAcknowledgementExpected() {
        return expectAcknowledgement;
    }
    
    public void setAcknowledgementExpected(boolean expectAcknowledgement) {
        this.expectAcknowledgement = expectAcknowledgement;
    }
    
    /**
     * The block bytes are not included in this text.
     */
    public String toString() {
        return "MllpClientSettings{" + "host='" + host + '\'' + ", port=" + port + ", connect timeout=" + connectTimeoutMs  + 
        		", read timeout=" + readTimeoutMs + ", expect acknowledgment=" + expectAcknowledgement + 
        		", isIntegration=" + isIntegration +
                ", DMZ Zone=" + dmzZone + "}";
    }
}
