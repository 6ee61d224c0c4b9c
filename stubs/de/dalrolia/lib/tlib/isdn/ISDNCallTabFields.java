// Stand-in for the line library's ISDN call table (no ISDN/CAPI device here; see TLibSocket). The B-channel settings
// are kept for the call; the stand-in uses the remote/local numbers, the CAPI host and port, the X.25 facilities and CUD.
package de.dalrolia.lib.tlib.isdn;

import de.dalrolia.lib.tlib.TlibException;

public class ISDNCallTabFields {

    private final String logicalName;
    private final String remoteNumber;
    private final int controller;
    private final String localNumber;
    private final String subAddress;
    private String remoteCapiHostname;
    private int remoteCapiHostPort;
    private int l2ws, l3ws, l3Ps, lic, loc, ltc, hic, hoc, htc;
    private boolean us56Flag;
    private String remoteNUA, localNUA;
    private int facilityPs, facilityWs;
    private byte[] cud;

    public ISDNCallTabFields(String logicalName, String remoteNumber, int controller, String localNumber,
                             String subAddress) throws TlibException {
        if (remoteNumber == null || remoteNumber.trim().isEmpty()) {
            throw new TlibException(2, "No remote ISDN number");
        }
        this.logicalName = logicalName;
        this.remoteNumber = remoteNumber.trim();
        this.controller = controller;
        this.localNumber = localNumber;
        this.subAddress = subAddress;
    }

    public String getLogicalName() { return logicalName; }
    public String getRemoteNumber() { return remoteNumber; }
    public int getController() { return controller; }
    public String getLocalNumber() { return localNumber; }
    public String getSubAddress() { return subAddress; }
    public String getRemoteCapiHostname() { return remoteCapiHostname; }
    public void setRemoteCapiHostname(String host) { this.remoteCapiHostname = host; }
    public int getRemoteCapiHostPort() { return remoteCapiHostPort; }
    public void setRemoteCapiHostPort(int port) { this.remoteCapiHostPort = port; }
    public void setL2ws(int l2ws) { this.l2ws = l2ws; }
    public void setL3ws(int l3ws) { this.l3ws = l3ws; }
    public void setL3Ps(int l3Ps) { this.l3Ps = l3Ps; }
    public void setUs56Flag(boolean us56Flag) { this.us56Flag = us56Flag; }
    public void setLic(int lic) { this.lic = lic; }
    public void setLoc(int loc) { this.loc = loc; }
    public void setLtc(int ltc) { this.ltc = ltc; }
    public void setHic(int hic) { this.hic = hic; }
    public void setHoc(int hoc) { this.hoc = hoc; }
    public void setHtc(int htc) { this.htc = htc; }
    public String getRemoteNUA() { return remoteNUA; }
    public void setRemoteNUA(String remoteNUA) { this.remoteNUA = remoteNUA; }
    public String getLocalNUA() { return localNUA; }
    public void setLocalNUA(String localNUA) { this.localNUA = localNUA; }
    public int getFacilityPs() { return facilityPs; }
    public void setFacilityPs(int facilityPs) { this.facilityPs = facilityPs; }
    public int getFacilityWs() { return facilityWs; }
    public void setFacilityWs(int facilityWs) { this.facilityWs = facilityWs; }
    public byte[] getCud() { return cud; }
    public void setCud(byte[] cud) { this.cud = cud; }
}
