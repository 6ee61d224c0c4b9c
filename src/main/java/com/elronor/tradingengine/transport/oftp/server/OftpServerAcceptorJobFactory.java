/*
 * Produces one OftpServerAcceptorJob per request from the IoServer, each built from a shared
 * template of protocol settings.
 */
package com.elronor.tradingengine.transport.oftp.server;

import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.IoServerJobFactory;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;

public class OftpServerAcceptorJobFactory implements IoServerJobFactory {

	private OftpProtocolSettings settings;

	public OftpServerAcceptorJobFactory(OftpProtocolSettings settings) {
		this.settings = settings;
	}

	@Override
	public IoServerJob getNewInstance() {
		// Each job receives a copy, so what one session does to its settings does not reach the
		// template or other jobs.
		return new OftpServerAcceptorJob((OftpProtocolSettings) settings.copy());
	}
	
	public OftpProtocolSettings getSettings() {
		return settings;
	}

	public void setSettings(OftpProtocolSettings settings) {
		this.settings = settings;
	}
}
