// Stand-in for the line library's ISDN listen settings (no ISDN/CAPI device here; see TLibServer). Values are strings
// as the callers hand them in; only the brick host/port and the server MSN are used by the stand-in.
package de.dalrolia.lib.tlib;

public class IsdnListenInfo {

    private String brickHost, brickPort, controller, serverMsn, us56Flag;
    private String l2ws, l3ws, l3ps, lic, hic, loc, hoc, ltc, htc;

    public String getBrickHost() { return brickHost; }
    public void setBrickHost(String brickHost) { this.brickHost = brickHost; }
    public String getBrickPort() { return brickPort; }
    public void setBrickPort(String brickPort) { this.brickPort = brickPort; }
    public void setController(String controller) { this.controller = controller; }
    public String getServerMsn() { return serverMsn; }
    public void setServerMsn(String serverMsn) { this.serverMsn = serverMsn; }
    public void setUs56Flag(String us56Flag) { this.us56Flag = us56Flag; }
    public void setL2ws(String l2ws) { this.l2ws = l2ws; }
    public void setL3ws(String l3ws) { this.l3ws = l3ws; }
    public String getL3ps() { return l3ps; }
    public void setL3ps(String l3ps) { this.l3ps = l3ps; }
    public void setLic(String lic) { this.lic = lic; }
    public void setHic(String hic) { this.hic = hic; }
    public void setLoc(String loc) { this.loc = loc; }
    public void setHoc(String hoc) { this.hoc = hoc; }
    public void setLtc(String ltc) { this.ltc = ltc; }
    public void setHtc(String htc) { this.htc = htc; }

    @Override
    public String toString() {
        return "IsdnListenInfo[" + brickHost + ":" + brickPort + ", controller " + controller + ", MSN " + serverMsn
            + ", 56k " + us56Flag + ", l2ws " + l2ws + ", l3ws " + l3ws + ", l3ps " + l3ps + ", channels " + lic + "-" + hic
            + "/" + loc + "-" + hoc + "/" + ltc + "-" + htc + "]";
    }
}
