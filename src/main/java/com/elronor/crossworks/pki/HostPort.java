package com.elronor.crossworks.pki;

/**
 * Host and port of a CA reached over a direct TCP connection.
 */
public class HostPort implements CATransportParameters {

	private final String host;
	private final int port;

	public HostPort(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String toString() {
		return host + ":" + port;
	}
}
