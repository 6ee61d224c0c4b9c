/*
 * Runs the managed B2Bi server as a standalone program whose acceptor jobs echo two-way requests
 * instead of dispatching them.
 */
package com.elronor.tradingengine.transport.b2bi.server;

import com.dalrolia.transport.ioservers.IoServerFactory;
import com.dalrolia.transport.ioservers.IoServerFactoryException;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.collaboration.transport.b2bi.B2BiServerSettings;

public class MockB2BiServer extends ManagedB2BiServer {
	@Override
	protected void createIoServer() throws IoServerFactoryException {
		setServer(IoServerFactory.getIoServer(
				1,
				buildServerSettings(),
				new MockB2BiAcceptorJobFactory()));
	}
	
	public static void main(String[] args) {
		// The port defaults to 6070; exactly one argument overrides it, and any other number of
		// arguments keeps the default.
		int port = 6070;
		
		if (args.length == 1) {
			port = Integer.parseInt(args[0]);
		}
		
		// A received message records the node that consumed it.
		ClusterInitHelper.connect();
		MockB2BiServer server = new MockB2BiServer();
		// The name and port are set on the shared settings instance before init.
		B2BiServerSettings serverSettings = B2BiServerSettings.getInstance();
				
		serverSettings.setName("MockB2BiServer");
		serverSettings.setLocalPort(port);
		server.init(serverSettings);
		
		System.out.println("Starting server on port: " + port);
		server.start();
	}
}
