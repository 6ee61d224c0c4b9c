// Stand-in for the DMZ router agent library (no router agent is reachable here): a listening port
// that a router agent opens and the address it calls back.
package com.dalrolia.xsr.agent.parameters;

import com.dalrolia.xsr.agent.cfg.IncallIndicationType;
import com.dalrolia.xsr.agent.cfg.Protocol;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.List;

public class ListenParameters implements Serializable {

    public static class FtpParameters implements Serializable {
        private boolean explicit = true;

        public boolean isExplicit() {
            return explicit;
        }

        public void setExplicit(boolean explicit) {
            this.explicit = explicit;
        }

        public String toString() {
            return explicit ? "explicit FTPS" : "implicit FTPS";
        }
    }

    private final InetSocketAddress listenAddr;
    private final InetSocketAddress recallAddr;
    private final IncallIndicationType incallIndication;
    private Protocol protocol = Protocol.TCP;
    private TerminationSecurityParameters securityParameters;
    private boolean protocolLoginTermination;
    private FtpParameters protocolParameters;
    private boolean ipAddressCheck;
    private boolean ipAddressPartnerMatch;
    private List<String> raIdentifiers;

    public ListenParameters(InetSocketAddress listenAddr, InetSocketAddress recallAddr,
                            IncallIndicationType incallIndication) {
        this.listenAddr = listenAddr;
        this.recallAddr = recallAddr;
        this.incallIndication = incallIndication;
    }

    public InetSocketAddress getListenAddr() {
        return listenAddr;
    }

    public InetSocketAddress getRecallAddr() {
        return recallAddr;
    }

    public IncallIndicationType getIncallIndication() {
        return incallIndication;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public TerminationSecurityParameters getSecurityParameters() {
        return securityParameters;
    }

    public void setSecurityParameters(TerminationSecurityParameters securityParameters) {
        this.securityParameters = securityParameters;
    }

    public boolean isProtocolLoginTermination() {
        return protocolLoginTermination;
    }

    public void setProtocolLoginTermination(boolean protocolLoginTermination) {
        this.protocolLoginTermination = protocolLoginTermination;
    }

    public FtpParameters getProtocolParameters() {
        return protocolParameters;
    }

    public void setProtocolParameters(FtpParameters protocolParameters) {
        this.protocolParameters = protocolParameters;
    }

    public boolean isIpAddressCheck() {
        return ipAddressCheck;
    }

    public void setIpAddressCheck(boolean ipAddressCheck) {
        this.ipAddressCheck = ipAddressCheck;
    }

    public boolean isIpAddressPartnerMatch() {
        return ipAddressPartnerMatch;
    }

    public void setIpAddressPartnerMatch(boolean ipAddressPartnerMatch) {
        this.ipAddressPartnerMatch = ipAddressPartnerMatch;
    }

    public List<String> getRaIdentifiers() {
        return raIdentifiers;
    }

    public void setRaIdentifiers(List<String> raIdentifiers) {
        this.raIdentifiers = raIdentifiers;
    }

    public String toString() {
        return "ListenParameters{listen=" + listenAddr + ", recall=" + recallAddr + ", protocol=" + protocol
                + ", routers=" + raIdentifiers + "}";
    }
}
