package org.apache.ftpserver;

import org.apache.ftpserver.impl.DefaultDataConnectionConfiguration;
import org.apache.ftpserver.impl.PassivePorts;
import org.apache.ftpserver.ssl.SslConfiguration;

/**
 * Data connection configuration of an embedded FTP server, extended with the server's DMZ
 * settings: whether its connections are forwarded through a DMZ node, whether SSL is terminated
 * there, its namespace, its DMZ zone and its maximum number of connections.
 */
public class DalroliaDataConnectionConfiguration extends DefaultDataConnectionConfiguration {

	private final boolean forwardingEnabled;
	private final boolean securityTerminationEnabled;
	private final String namespace;
	private final String dmzZoneName;
	private final int maxConnections;

	public DalroliaDataConnectionConfiguration(int idleTime, SslConfiguration ssl,
			boolean activeEnabled, boolean activeIpCheck, String activeLocalAddress,
			int activeLocalPort, String passiveAddress, PassivePorts passivePorts,
			String passiveExternalAddress, boolean implicitSsl, boolean forwardingEnabled,
			boolean securityTerminationEnabled, String namespace, String dmzZoneName,
			int maxConnections) {
		super(idleTime, ssl, activeEnabled, activeIpCheck, activeLocalAddress, activeLocalPort,
				passiveAddress, passivePorts, passiveExternalAddress, implicitSsl);
		this.forwardingEnabled = forwardingEnabled;
		this.securityTerminationEnabled = securityTerminationEnabled;
		this.namespace = namespace;
		this.dmzZoneName = dmzZoneName;
		this.maxConnections = maxConnections;
	}

	public boolean isForwardingEnabled() {
		return forwardingEnabled;
	}

	public boolean isSecurityTerminationEnabled() {
		return securityTerminationEnabled;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getDmzZoneName() {
		return dmzZoneName;
	}

	public int getMaxConnections() {
		return maxConnections;
	}
}
