// Stand-in for the line library's X.25-over-TCP listen settings (no X.25 device here; see TLibServer).
package de.dalrolia.lib.tlib;

public class X25ListenInfo {

    private String rfc1086HostNameOrIp;
    private String x25OvertcpServerIp;
    private int port;
    private String x121Address;
    private int x25ws;
    private int x25ps;

    public String getRfc1086HostNameOrIp() { return rfc1086HostNameOrIp; }
    public void setRfc1086HostNameOrIp(String host) { this.rfc1086HostNameOrIp = host; }
    public String getX25OvertcpServerIp() { return x25OvertcpServerIp; }
    public void setX25OvertcpServerIp(String ip) { this.x25OvertcpServerIp = ip; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getX121Address() { return x121Address; }
    public void setX121Address(String x121Address) { this.x121Address = x121Address; }
    public int getX25ws() { return x25ws; }
    public void setX25ws(int x25ws) { this.x25ws = x25ws; }
    public int getX25ps() { return x25ps; }
    public void setX25ps(int x25ps) { this.x25ps = x25ps; }
}
