/*
 * Base settings shared by all server types: a server name, a read timeout, and minimum and maximum
 * job thread counts. Their defaults are 30000 ms, 0 and 50. validate enforces the ranges. toString
 * produces "ClassName{fields}" from two hooks that subclasses override to add their own name and
 * fields. The protected constructor leaves creation to subclasses.
 */
package com.dalrolia.transport.ioservers;

public class IoServerSettings {
    private static final String CLASS_NAME = "IoServerSettings";

    private String serverName;
    private int readTimeout = 30000;    // Milliseconds
    private int minServerJobThreads = 0;
    /**
     * With these defaults a pool starts with no idle workers and grows to at most 50.
     */
    private int maxServerJobThreads = 50;

    protected IoServerSettings() {
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return this.serverName;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getMinServerJobThreads() {
        return minServerJobThreads;
    }

    public final void setMinServerJobThreads(int minServerJobThreads) {
        this.minServerJobThreads = minServerJobThreads;
    }

    public int getMaxServerJobThreads() {
        return maxServerJobThreads;
    }

    public final void setMaxServerJobThreads(int maxServerJobThreads) {
        this.maxServerJobThreads = maxServerJobThreads;
    }

    /**
     * Rules: the timeout is above 0, the minimum is 0 or more, the maximum is above 0 and not
     * below the minimum; min 10 with max 5 fails. The server name is not checked.
     */
    public void validate() throws IoServerSettingsException {
        if (getReadTimeout() <= 0) {
            throw new IoServerSettingsException(CLASS_NAME + " socket read timeout must be strictly positive");
        }

        if (getMinServerJobThreads() < 0) {
            throw new IoServerSettingsException(CLASS_NAME + " minimum threads must be positive");
        }

        if (getMaxServerJobThreads() <= 0) {
            throw new IoServerSettingsException(CLASS_NAME + " maxmimum threads must be strictly positive");
        }

        if (getMaxServerJobThreads() < getMinServerJobThreads()) {
            throw new IoServerSettingsException(CLASS_NAME + " maximum threads must be greater than or equal to minimum threads");
        }
    }

    protected void appendClassName(StringBuilder sb) {
        sb.append(CLASS_NAME);
    }

    protected void buildFieldsString(StringBuilder sb) {
        // The name is quoted, so an unset name prints as 'null'.
        sb.append("serverName='").append(serverName).append('\'');
        sb.append(", readTimeout=").append(readTimeout);
        sb.append(", minServerJobThreads=").append(minServerJobThreads);
        sb.append(", maxServerJobThreads=").append(maxServerJobThreads);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        appendClassName(sb);
        sb.append('{');
        buildFieldsString(sb);
        sb.append('}');

        return sb.toString();
    }
}
