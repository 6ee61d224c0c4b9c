// Stand-in for the DMZ router agent library (no router agent is reachable here): the master agent's
// key material and heartbeat settings.
package com.dalrolia.xsr.agent.master.cfg;

import java.io.File;

public class MasterAgentConfiguration {
    private final File caCertificateFile;
    private final File keyStoreFile;
    private final String keyStorePassword;
    private long heartbeatPeriod = 60000L;
    private long heartbeatMaxRoundTrip = 30000L;

    public MasterAgentConfiguration(File caCertificateFile, File keyStoreFile, String keyStorePassword) {
        this.caCertificateFile = caCertificateFile;
        this.keyStoreFile = keyStoreFile;
        this.keyStorePassword = keyStorePassword;
    }

    public File getCaCertificateFile() {
        return caCertificateFile;
    }

    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    /** Both values in milliseconds. */
    public void setHeartbeatParameters(long period, long maxRoundTrip) {
        this.heartbeatPeriod = period;
        this.heartbeatMaxRoundTrip = maxRoundTrip;
    }

    public long getHeartbeatPeriod() {
        return heartbeatPeriod;
    }

    public long getHeartbeatMaxRoundTrip() {
        return heartbeatMaxRoundTrip;
    }
}
