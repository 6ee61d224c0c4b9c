// Stand-in for the line library's X.25-over-TCP call table (no X.25 device here; see TLibSocket).
package de.dalrolia.lib.tlib.x25OverTcp;

import de.dalrolia.lib.tlib.TlibException;

public class X25OverTcpCallTabFields {

    private final String logicalName;
    private final String remoteNUA;
    private final String host;
    private int reverseChargingFlag;
    private int packetSize;
    private int windowSize;
    private byte[] cud;
    private byte[] protocolId;

    public X25OverTcpCallTabFields(String logicalName, String remoteNUA, String host) throws TlibException {
        if (remoteNUA == null || !remoteNUA.matches("\\d{1,15}")) {
            throw new TlibException(2, "Invalid remote NUA " + remoteNUA);
        }
        if (host == null || host.trim().isEmpty()) {
            throw new TlibException(2, "No X.25-over-TCP host");
        }
        this.logicalName = logicalName;
        this.remoteNUA = remoteNUA;
        this.host = host.trim();
    }

    public String getLogicalName() { return logicalName; }
    public String getRemoteNUA() { return remoteNUA; }
    public String getHost() { return host; }
    public int getReverseChargingFlag() { return reverseChargingFlag; }
    public void setReverseChargingFlag(int flag) { this.reverseChargingFlag = flag; }
    public int getPacketSize() { return packetSize; }
    public void setPacketSize(int packetSize) { this.packetSize = packetSize; }
    public int getWindowSize() { return windowSize; }
    public void setWindowSize(int windowSize) { this.windowSize = windowSize; }
    public byte[] getCud() { return cud; }
    public void setCud(byte[] cud) { this.cud = cud; }
    public byte[] getProtocolId() { return protocolId; }
    public void setProtocolId(byte[] protocolId) { this.protocolId = protocolId; }
}
