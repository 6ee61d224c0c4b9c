// Stand-in for the integration engine's API (the engine is a host program not available here): a
// running trading engine node as reported to the engine.
package b2bx.server;

import java.io.Serializable;

public class ActiveInterchangeNode implements Serializable {
    private final String teName;
    private final String teHost;
    private final long teStartTime;
    private final String integratorHost;
    private final int integratorPort;

    public ActiveInterchangeNode(String teName, String teHost, long teStartTime, String integratorHost,
            int integratorPort) {
        this.teName = teName;
        this.teHost = teHost;
        this.teStartTime = teStartTime;
        this.integratorHost = integratorHost;
        this.integratorPort = integratorPort;
    }

    public String getTeName() {
        return teName;
    }

    public String getTeHost() {
        return teHost;
    }

    public long getTeStartTime() {
        return teStartTime;
    }

    public String getIntegratorHost() {
        return integratorHost;
    }

    public int getIntegratorPort() {
        return integratorPort;
    }

    public String toString() {
        return teName + "@" + teHost + " -> " + integratorHost + ":" + integratorPort;
    }
}
