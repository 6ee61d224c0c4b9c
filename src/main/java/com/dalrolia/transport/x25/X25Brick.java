/*
 * Holds the settings of one X.25 brick: host, SNMP community password and port, syslog table id,
 * and a limit on simultaneous outgoing calls. validate checks these values and throws on the first
 * bad one. toString masks the password, and getResourceId derives an id from the host.
 */
package com.dalrolia.transport.x25;

import com.dalrolia.util.StringUtil;
import com.fortify.annotations.FortifyNotPrivate;
import com.fortify.annotations.FortifyPassword;

public class X25Brick {
    @FortifyNotPrivate
    private String host;

    @FortifyPassword
    private String snmpCommunityPassword;

    @FortifyNotPrivate
    private int snmpPort = 0;

    private String syslogTableId;

    /**
     * Defaults to 2; validate rejects zero or less.
     */
    private int maxOutCalls = 2;

    public final String getHost() {
        return host;
    }

    public final void setHost(final String host) {
        this.host = host;
    }

    public final String getSnmpCommunityPassword() {
        return snmpCommunityPassword;
    }

    public final void setSnmpCommunityPassword(final String snmpCommunityPassword) {
        this.snmpCommunityPassword = snmpCommunityPassword;
    }

    public final int getSnmpPort() {
        return snmpPort;
    }

    public final void setSnmpPort(final int snmpPort) {
        this.snmpPort = snmpPort;
    }

    public final String getSyslogTableId() {
        return syslogTableId;
    }

    public final void setSyslogTableId(final String syslogTableId) {
        this.syslogTableId = syslogTableId;
    }

    public int getMaxOutCalls() {
        return maxOutCalls;
    }

    public void setMaxOutCalls(final int maxOutCalls) {
        this.maxOutCalls = maxOutCalls;
    }

    /** Validates brick. Throws runtime exception if invalid */
    public void validate() throws IllegalArgumentException {
        // The host goes through the blank check, but the password only through the null-or-empty
        // check, and its error message prints asterisks instead of the value.
        if (StringUtil.isNullEmptyOrBlank(host)) {
            throw new IllegalArgumentException("invalid hostname (" + host + ")");
        }
        if (StringUtil.isNullOrEmpty(snmpCommunityPassword)) {
            throw new IllegalArgumentException("invalid SNMP community password (****)");
        }
        // The allowed port range is 0 to 65535, so the default 0 passes; any value outside it,
        // such as -1, throws.
        if ((snmpPort < 0) || (snmpPort > 65535)) {
            throw new IllegalArgumentException("invalid SNMP port (" + snmpPort + ")");
        }
        if (maxOutCalls <= 0) {
            throw new IllegalArgumentException("invalid maximum simultaneous outcalls number (" + maxOutCalls + ")");
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("X25Brick[");
        sb.append("host=").append(host);
        sb.append(", snmpCommunityPassword=****");
        // The port is left out only when it is -1, so the default 0 is printed; syslogTableId is
        // printed only when it is set.
        if (snmpPort != -1) {
            sb.append(", snmpPort=").append(snmpPort);
        }
        if (syslogTableId != null) {
            sb.append(", syslogTableId=").append(syslogTableId);
        }
        sb.append(", maxOutCalls=").append(maxOutCalls);

        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns the resource ID for the brick
     *
     * @return the resource ID for the brick.
     */
    public String getResourceId() {
        // Host "gw1" gives "X25-gw1"; a host that was never set gives "X25-null", since nothing is
        // validated here.
        return new StringBuilder("X25-").append(host).toString();
    }
}
