/*
 * Holds the target host, port, DMZ zone and TCP_NODELAY flag that TcpIoClientImpl reads when
 * connecting, and checks the host and port before they are used.
 */
package com.dalrolia.transport.ioclients.tcpclient;

import com.dalrolia.transport.ioclients.IoClientSettings;
import com.dalrolia.transport.ioclients.IoClientSettingsException;
import com.dalrolia.util.StringUtil;

public class TcpIoClientSettings extends IoClientSettings {
	private static final String CLASS_NAME = "TcpIoClientSettings";

	private String host;
	private int port;
	private String dmzZone; // demilitarized zone for DMZ-forwarding
    private boolean tcpNoDelay;

	public String getHost() {
		return host;
    }

    public void setHost(String host) {
		this.host = host;
    }

	public int getPort() {
		return port;
    }

    public void setPort(int port) {
		this.port = port;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

	@Override
	public void validate() throws IoClientSettingsException {
		super.validate();
		if (StringUtil.isNullEmptyOrBlank(host)) {
			throw new IoClientSettingsException(CLASS_NAME + " requires a host name");
		} else if ((port<=0) || (port>65535)) {	/* Port 0 is not valid */
			throw new IoClientSettingsException(CLASS_NAME + " has an invalid port");
		}
	}
	
	@Override
	protected void appendClassName(StringBuilder sb) {
		sb.append(CLASS_NAME);
	}
	
	@Override
	protected void buildFieldsString(StringBuilder sb) {
		super.buildFieldsString(sb);
	}

	public String getDmzZone() {
		return dmzZone;
	}

	public void setDmzZone(String dmzZone) {
		this.dmzZone = dmzZone;
	}
}
