// Stand-in for the DMZ router agent library (no router agent is reachable here): an outgoing
// connection that a router agent makes on the master's behalf.
package com.dalrolia.xsr.agent.parameters;

import com.dalrolia.xsr.agent.cfg.Protocol;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class OutcallParameters implements Serializable {
    private final InetSocketAddress remoteAddr;
    private ArrayList<String> raList;
    private TerminationSecurityParameters secParams;
    private Protocol protocol = Protocol.TCP;
    private boolean instantReply;
    private ListenParameters.FtpParameters protocolParameters;
    private int connectionTimeout;

    public OutcallParameters(InetSocketAddress remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public InetSocketAddress getRemoteAddr() {
        return remoteAddr;
    }

    public ArrayList<String> getRAList() {
        return raList;
    }

    public void setRAList(ArrayList<String> raList) {
        this.raList = raList;
    }

    public TerminationSecurityParameters getSecParams() {
        return secParams;
    }

    public void setSecParams(TerminationSecurityParameters secParams) {
        this.secParams = secParams;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public boolean isInstantReply() {
        return instantReply;
    }

    public void setInstantReply(boolean instantReply) {
        this.instantReply = instantReply;
    }

    public ListenParameters.FtpParameters getProtocolParameters() {
        return protocolParameters;
    }

    public void setProtocolParameters(ListenParameters.FtpParameters protocolParameters) {
        this.protocolParameters = protocolParameters;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public String toString() {
        return "OutcallParameters{remote=" + remoteAddr + ", routers=" + raList + ", protocol=" + protocol + "}";
    }
}
