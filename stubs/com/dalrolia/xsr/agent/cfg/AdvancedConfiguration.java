// Stand-in for the DMZ router agent library (no router agent is reachable here): tuning of the
// general provider service, read from system properties.
package com.dalrolia.xsr.agent.cfg;

public final class AdvancedConfiguration {
    private AdvancedConfiguration() {
    }

    /** Idle time, in nanoseconds, after which provider instances are dropped. */
    public static long getGpsTimeout() {
        return Long.getLong("xsr.gps.timeout.seconds", 600L) * 1000000000L;
    }

    public static int getGpsNbThreads() {
        return Integer.getInteger("xsr.gps.threads", 4);
    }
}
