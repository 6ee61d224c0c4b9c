package com.elronor.tradingengine.transport.b2bi.server;

import com.dalrolia.transport.ioservers.IoServer;
import com.dalrolia.transport.ioservers.IoServerFactory;
import com.dalrolia.transport.ioservers.IoServerFactoryException;
import com.dalrolia.transport.ioservers.IoServerSettings;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerSettings;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.b2bi.B2BiServerSettings;
import com.elronor.tradingengine.transport.server.ManagedServer;

import org.apache.log4j.Logger;

/**
 * An instance of this class manages a B2Bi Server. 
 */
public class ManagedB2BiServer extends ManagedServer {
	private static final Logger logger = Logger.getLogger(ManagedB2BiServer.class.getName());
	private IoServer b2biServer;
	private String serverDescription;
	
    /**
     * {@inheritDoc}
     */
	@Override
	protected boolean init(final ServerSettings  settings) {
		// Both base initialization and a B2BiServerSettings instance are required. The cast in
		// getSettingsCopy relies on this check.
		boolean b = super.init(settings);
		if (!b) {
			return false;
		} else if (!(settings instanceof B2BiServerSettings) ) {
			logger.error("Can only initialize ManagedB2BiServer with B2BiServerSettings instance");
			return false;
		}
		return true;
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	protected boolean start() {
		// A new IoServer is created on every start. Any failure is logged and reported as false.
		serverDescription = "B2Bi Embedded Server - Port: " + getSettingsCopy().getLocalPort();
		logger.info("Starting " + serverDescription);
		
		try {
			createIoServer();
			b2biServer.start();
			return true;
		} catch (Exception e) {
			logger.error("Error starting B2Bi server", e);
		}
				
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean stop() {
		logger.info("Stopping " +  serverDescription);

		try {
			// If start never created a server, the resulting exception is caught and false is
			// returned.
			b2biServer.stop();
			return true;
		} catch (Exception e) {
			logger.error("Error Stopping B2Bi Server", e);
		}
		
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected B2BiServerSettings getSettingsCopy() {
		// The cast holds because init rejects any other settings type.
		return (B2BiServerSettings) super.getSettingsCopy();
	}
	
	/**
	 * Create all the internal objects needed for the B2Bi server to run.  This 
	 * includes building the settings object and creating the actual server object.
	 * Does not start the server.
	 */
	protected void createIoServer() throws IoServerFactoryException {
		// This is overridable, so a subclass can supply a different job factory.
		setServer(IoServerFactory.getIoServer(
				1,
				buildServerSettings(),
				new B2BiAcceptorJobFactory()));
    }
	
	/**
	 * Get the underlying B2Bi server.
	 * @return IoServer instance 
	 */
	public IoServer getServer(){
		return b2biServer;
	}
	
	/**
	 * Set the underlying B2Bi server.
	 * Can be used to supply a mock server for testing
	 * @param serverInterface  IoServer instance
	 */
	public void setServer(final IoServer serverInterface){
		this.b2biServer = serverInterface;
	}
	
	/**
     * Creates the TCP server settings for this server.
     *
     * @return An IoServerSettings instance for this server
     */
    protected IoServerSettings buildServerSettings() {
        final TcpIoServerSettings settings = new TcpIoServerSettings();
        settings.setPort(getSettingsCopy().getLocalPort());
        settings.setServerName(getSettingsCopy().getServerType());
        // The read timeout is converted to milliseconds and truncated to int.
        settings.setReadTimeout((int)getSettingsCopy().getReadTimeout().toMilliseconds());
        settings.setMinServerJobThreads(getSettingsCopy().getMinThreads());
        settings.setMaxServerJobThreads(getSettingsCopy().getMaxThreads());
        return settings;
    }
}
