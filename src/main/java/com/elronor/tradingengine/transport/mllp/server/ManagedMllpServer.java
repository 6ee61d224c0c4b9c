/*
 * Runs one embedded MLLP listener from MllpServerSettings. init must succeed first: it has the
 * superclass validate the settings and then rejects any that are not MllpServerSettings, which is
 * what makes the cast in getSettingsCopy valid. start builds the IoServer through IoServerFactory
 * from three inputs: a plain or TLS server type, port, thread and timeout settings copied from the
 * MLLP settings, and a job factory that carries the framing bytes and acknowledgement mode. stop
 * acts on that same server instance. Failures in start and stop are logged and reported as false,
 * not thrown.
 */
package com.elronor.tradingengine.transport.mllp.server;

import com.dalrolia.transport.ioservers.IoServer;
import com.dalrolia.transport.ioservers.IoServerFactory;
import com.dalrolia.transport.ioservers.IoServerFactoryException;
import com.dalrolia.transport.ioservers.IoServerSettings;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerSettings;
import com.dalrolia.transport.ioservers.tcptlsserver.TcpTLSIoServerSettings;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.collaboration.transport.mllp.MllpTlsServerSettings;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.tradingengine.transport.server.ManagedServer;

import org.apache.log4j.Logger;

/**
 * This <code>ManagedMllpServer</code> controls the MLLP embedded server
 * lifecycle by either starting or stopping server instance using <code>MllpServerSettings</code>
 * configuration provided to its <code>init</code> method.
 *
 */
public class ManagedMllpServer extends ManagedServer {

    private final static Logger logger = Logger.getLogger(ManagedMllpServer.class);

	/**
	 * Set through setServer from createIoServer on each start; stop and getServer read it.
	 */
	private IoServer mllpServer;
	private String serverDescription;

	@Override
	protected boolean init(ServerSettings settings) {
		// Superclass validation runs first; if it fails, the type check is skipped and false is
		// returned.
		if (!super.init(settings)) {
			return false;
		}

		if (!(settings instanceof MllpServerSettings)) {
			logger.error("Can only initialize ManagedMllpServer with MllpServerSettings instance");
			return false;
		}

		return true;
	}

	@Override
	protected boolean start() {
		// Kept in a field so that stop's log line names the same port that start used.
		serverDescription = "Mllp Embedded Server - Port: " +
						this.getSettingsCopy().getLocalPort();
		logger.info("Starting " + serverDescription);
		// Any exception from creating or starting the server, including IoServerFactoryException,
		// is logged and becomes a false return.
		try {
			createIoServer();
			this.mllpServer.start();
			return true;
		} catch (Exception e) {
			logger.error("Error starting Mllp server", e);
			return false;
		}
	}

	@Override
	public boolean stop() {
		logger.info("Stopping " + serverDescription);
		try {
			this.mllpServer.stop();
			return true;
		} catch (Exception e) {
			logger.error("Error Stopping Mllp Server", e);
			return false;
		}
	}

	@Override
	protected MllpServerSettings getSettingsCopy() {
		//Assumes call to init() has been made which checks settings
		//instance type.
		return (MllpServerSettings)super.getSettingsCopy();
	}

	/**
	 * Copies the start-block, end-block and acknowledgement settings into a fresh
	 * MllpProtocolSettings, then builds the server. The job factory passes that object to every
	 * acceptor job it creates.
	 */
	protected void createIoServer() throws IoServerFactoryException {
		try {
			MllpProtocolSettings protocolSettings = new MllpProtocolSettings();
            MllpServerSettings mllpServerSettings = this.getSettingsCopy();
            protocolSettings.setStartBlockCharacter(
                                mllpServerSettings.getStartBlockCharacter());
            protocolSettings.setEndBlockCharacter(
                                mllpServerSettings.getEndBlockCharacter());
            protocolSettings.setAcknowledgementMode(
                                mllpServerSettings.getAcknowledgementMode());
			this.setServer(IoServerFactory.getIoServer(
									this.getServerType(mllpServerSettings),
									this.buildServerSettings(),
									new MllpAcceptorJobFactory(protocolSettings)));
		} catch (CertificateManagementException cme) {
			logger.error("Error starting Mllp server", cme);
			throw new IoServerFactoryException("Error starting Mllp server", cme);
		}
	}

    // Server type 2 is the TCP/TLS server, 1 the plain TCP server
    private int getServerType(MllpServerSettings mllpServerSettings) {
        // Chosen from the settings object's class alone, through the same useTls test that
        // buildServerSettings uses.
        return this.useTls(mllpServerSettings)
				? 2
				: 1;
    }

    public IoServer getServer() {
		return this.mllpServer;
	}
	/**
	 * Public, so code outside start can replace the instance that stop will act on.
	 */
	public void setServer(IoServer b2biServer) {
		mllpServer = b2biServer;
	}

	protected IoServerSettings buildServerSettings()
												throws CertificateManagementException  {
		MllpServerSettings mllpServerSettings = this.getSettingsCopy();
		// Even on the TLS branch, getTcpTlsIoServerSettings can return plain TCP settings when
		// forwarding with security termination is enabled.
		TcpIoServerSettings ioServerSettings =
                this.useTls(mllpServerSettings)
						? this.getTcpTlsIoServerSettings(
                                    (MllpTlsServerSettings)mllpServerSettings)
						: this.getTcpIoServerSettings();

		// These common fields are applied to whichever settings object was chosen above.
		ioServerSettings.setPort(mllpServerSettings.getLocalPort());
		ioServerSettings.setServerName(mllpServerSettings.getServerType());
		// The timeout is converted to milliseconds and narrowed to int; for example, 30 seconds
		// becomes 30000.
		ioServerSettings.setReadTimeout(
            (int)mllpServerSettings.getReadTimeout().toMilliseconds());
		ioServerSettings.setMinServerJobThreads(mllpServerSettings.getMinThreads());
		ioServerSettings.setMaxServerJobThreads(mllpServerSettings.getMaxThreads());
		return ioServerSettings;
	}

	private TcpIoServerSettings getTcpIoServerSettings() {
		return new TcpIoServerSettings();
	}

	private TcpIoServerSettings getTcpTlsIoServerSettings(
                                    MllpTlsServerSettings mllpServerSettings)
			        	                    throws CertificateManagementException {
		// Both flags must be true; forwarding alone or termination alone still yields TLS
		// settings.
		if(mllpServerSettings.isForwardingEnabled()
				&& mllpServerSettings.isSecurityTerminationEnabled()) {
			//Forwarding mode - use non-TLS transport
			return this.getTcpIoServerSettings();
		}

		TcpTLSIoServerSettings tlsSettings = new TcpTLSIoServerSettings();
		tlsSettings.setClientAuth(
            mllpServerSettings.getCredentials().getX509CertificateCredentials().shouldAuthenticate());
		tlsSettings.setPersonalCertificate(
            mllpServerSettings.getCredentials().getX509CertificateCredentials().getPersonalCertificate());
		// The override flag is copied only when explicit cipher suites are configured; otherwise
		// it keeps the TcpTLSIoServerSettings default and the full list from
		// RestrictedAvailableCipherSuite is used.
		if (mllpServerSettings.getCipherSuites() != null) {
			tlsSettings.setOverrideSSL(mllpServerSettings.isOverrideSSL());
			tlsSettings.setSSLCiphersSuites(mllpServerSettings.getCiphersAsArray());
		} else {
			//If no override is specified, use the system default
			tlsSettings.setSSLCiphersSuites(
					RestrictedAvailableCipherSuite.getAllByName());
		}
		// The protocol list comes from TLSProtocolsUtil.HTTPS in both cipher branches.
		tlsSettings.setProtocols(
            TLSProtocolsUtil.HTTPS.getEnabledServerProtocols());

		return tlsSettings;
	}

	private boolean useTls(MllpServerSettings mllpServerSettings) {
	    // True exactly when the settings object is an MllpTlsServerSettings instance.
	    if(mllpServerSettings instanceof MllpTlsServerSettings) {
	        return true;
	    } else {
	        return false;
	    }
	}
}
