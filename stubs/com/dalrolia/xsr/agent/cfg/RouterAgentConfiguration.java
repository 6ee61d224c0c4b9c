// Stand-in for the DMZ router agent library (no router agent is reachable here): how the master
// reaches one router agent.
package com.dalrolia.xsr.agent.cfg;

public class RouterAgentConfiguration {
    private final String identifier;
    private final String host;
    private final int port;
    private final int minMpxPort;
    private final int maxMpxPort;
    private final String masterName;
    private HttpTerminationCfg httpTerminationCfg;
    private boolean dataChannelCipheringEnabled;
    private int nbDataConnections = 1;

    public RouterAgentConfiguration(String identifier, String host, int port, int minMpxPort, int maxMpxPort,
                                    String masterName) throws ConfigurationException {
        if (host == null || port <= 0 || port > 65535) {
            throw new ConfigurationException("Invalid router agent address " + host + ":" + port);
        }
        if (minMpxPort > maxMpxPort) {
            throw new ConfigurationException("Invalid multiplexer port range " + minMpxPort + "-" + maxMpxPort);
        }
        this.identifier = identifier;
        this.host = host;
        this.port = port;
        this.minMpxPort = minMpxPort;
        this.maxMpxPort = maxMpxPort;
        this.masterName = masterName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getMinMpxPort() {
        return minMpxPort;
    }

    public int getMaxMpxPort() {
        return maxMpxPort;
    }

    public String getMasterName() {
        return masterName;
    }

    public HttpTerminationCfg getHttpTerminationCfg() {
        return httpTerminationCfg;
    }

    public void setHttpTerminationCfg(HttpTerminationCfg httpTerminationCfg) {
        this.httpTerminationCfg = httpTerminationCfg;
    }

    public boolean isDataChannelCipheringEnabled() {
        return dataChannelCipheringEnabled;
    }

    public void setDataChannelCipheringEnabled(boolean enabled) {
        this.dataChannelCipheringEnabled = enabled;
    }

    public int getNbDataConnections() {
        return nbDataConnections;
    }

    public void setNbDataConnections(int nbDataConnections) {
        this.nbDataConnections = nbDataConnections;
    }
}
