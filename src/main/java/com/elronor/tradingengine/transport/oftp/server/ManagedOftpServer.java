/*
 * Runs an embedded OFTP server over TCP, TCP/TLS, X.25 or ISDN, picking the transport from the
 * subtype of the stored OftpServerSettings. start() picks an io server type code, and
 * createIoServer passes that code, transport settings from buildServerSettings and a job factory
 * holding protocol settings from buildProtocolSettings to IoServerFactory. The resulting IoServer
 * is kept in oftpServer, and stop() later stops it. init must accept the settings before start,
 * because every later step casts them to OftpServerSettings.
 */
package com.elronor.tradingengine.transport.oftp.server;

import com.dalrolia.transport.ioservers.IoServer;
import com.dalrolia.transport.ioservers.IoServerFactory;
import com.dalrolia.transport.ioservers.IoServerFactoryException;
import com.dalrolia.transport.ioservers.IoServerSettings;
import com.dalrolia.transport.ioservers.isdnserver.IsdnIoServerSettings;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerSettings;
import com.dalrolia.transport.ioservers.tcptlsserver.TcpTLSIoServerSettings;
import com.dalrolia.transport.ioservers.x25server.X25IoServerSettings;
import com.dalrolia.transport.isdn.IsdnLink;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.dalrolia.transport.x25.X25Brick;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.BrickController;
import com.elronor.collaboration.transport.IsdnServerNetworkSettings;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.X25ServerNetworkSettings;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerSettings;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTLSServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTcpServerSettings;
import com.elronor.collaboration.transport.oftp.OftpX25ServerSettings;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.server.ManagedServer;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * The ManagedOftpServer is used to manage an embedded OFTP server.
 */
public class ManagedOftpServer extends ManagedServer {
	/**
	 * Shared by every instance; all start and stop failures are logged here rather than thrown.
	 */
	private static final Logger logger = Logger.getLogger(ManagedOftpServer.class);
	
	/**
	 * Passed to setMaximumDataSize in buildX25ServerSettings, so it replaces any maximum data size
	 * the network settings might carry.
	 */
	private static final int X25_OFTP_MAXIMUM_DATA_SIZE = 99999;
	/**
	 * Passed to setMaximumDataSize in buildIsdnServerSettings; it is kept apart from the X.25
	 * constant although the values match.
	 */
	private static final int ISDN_OFTP_MAXIMUM_DATA_SIZE = 99999;
	
	/**
	 * Assigned by createIoServer during start and used by stop; it stays null until a start
	 * reaches createIoServer.
	 */
	private IoServer oftpServer;
	/**
	 * Set by start for each transport and logged again by stop, so it still reads null if stop
	 * runs before any start.
	 */
	private String serverDescription;
	
	public ManagedOftpServer() {
    }
	
    /**
     * Initializes the ServerSettings; only OftpServerSettings are accepted.
     * 
     * @see com.elronor.tradingengine.transport.server.ManagedServer#init(com.elronor.collaboration.transport.ServerSettings)
     */
    @Override
	protected boolean init(ServerSettings settings) {
    	// The base checks run first, and if they fail the settings type is never examined.
    	if(!super.init(settings)) {
    		return false;
    	}
    	// getSettingsCopy and start cast to OftpServerSettings and its subtypes, so rejecting
    	// other types here keeps those casts from failing later.
    	if(!(settings instanceof OftpServerSettings)) {
    		logger.error("Can only initilize ManagedOftpServer with OftpServerSettings instance");
    		return false;
    	}
    	
    	return true;
    }

    /**
     * Starts the Server instance.
     * 
     * @see com.elronor.tradingengine.transport.server.ManagedServer#start()
     */
    @Override
	protected synchronized boolean start() {
	    // Catching Throwable turns factory, certificate, persistence and runtime errors alike into
	    // a false result with a log entry.
	    try {
	        
	        // io server types: 1 = TCP, 2 = TCP/TLS, 3 = X.25, 4 = ISDN
	        if (getSettingsCopy() instanceof OftpTLSServerSettings) {
	            serverDescription = "Oftp TLS Embedded Server - Port: " + getSettingsCopy().getLocalPort();
	            logger.info("Starting " + serverDescription);
	            
	            // This condition must match the one in buildTcpServerSettings, which then builds
	            // plain TcpIoServerSettings; if only one side changed, the type code and the
	            // settings object would disagree.
	            if(getSettingsCopy().isForwardingEnabled() && getSettingsCopy().isSecurityTerminationEnabled()) {
	                createIoServer(1);
	            }
	            else {
	                createIoServer(2);
	            }
	        }
	        
	        else if(getSettingsCopy() instanceof OftpTcpServerSettings) {	            
	            serverDescription = "Oftp Embedded Server - Port: " + getSettingsCopy().getLocalPort();
	            logger.info("Starting " + serverDescription);
	            createIoServer(1);
	        }
	        else if(getSettingsCopy() instanceof OftpX25ServerSettings) {
	            serverDescription = "Oftp X.25 Embedded Server - Local NUA: " + ((OftpX25ServerSettings)getSettingsCopy()).getNetworkSettings().getLocalNUA();
	            logger.info("Starting " + serverDescription);
	            
	            createIoServer(3);
	        }
	        else if(getSettingsCopy() instanceof OftpIsdnServerSettings) {
	            serverDescription = "Oftp ISDN Embedded Server - Local number: " + ((OftpIsdnServerSettings)getSettingsCopy()).getNetworkSettings().getListenMSN();
	            logger.info("Starting " + serverDescription);
	            
	            createIoServer(4);
	        }
	        else {
	            // No io server is created here, so oftpServer keeps whatever value it had before.
	            logger.error("Unsupported ServerSetting instance type: " + getSettingsCopy().getClass().toString());
	            return false;
	        }
	        
	        
	        // This runs only after one of the branches above has assigned oftpServer through
	        // createIoServer.
	        oftpServer.start();
	        return true;
        }
        catch (Throwable e) {
            logger.error("Error Starting OFTP Server", e);
            return false;
        }
    }

    /**
     * Stops the Server instance.
     * 
     * @see com.elronor.tradingengine.transport.server.ManagedServer#stop()
     */
	@Override
	public synchronized boolean stop() {
		// If start never created a server, oftpServer is null and the call below throws a
		// NullPointerException, which the catch turns into false.
		logger.info("Stopping " + serverDescription);
		
		try {
		    oftpServer.stop();
		    return true;
		}
		catch(Exception e) {
			logger.error("Error Stopping OFTP Server",e);
			return false;
		}
    }

	/**
	 * Creates the io server of the given type with the current settings.
	 */
	private void createIoServer(int type) throws CertificateManagementException, IoServerFactoryException {
	    // Arguments are evaluated left to right, so transport settings are built before the
	    // protocol settings are read from persistence. The job factory keeps one protocol settings
	    // object and hands each accepted job its own copy.
	    oftpServer = IoServerFactory.getIoServer(
	            type, 
	            buildServerSettings(),
	            new OftpServerAcceptorJobFactory(buildProtocolSettings()));
	}

    /**
     * @return the io server settings for the configured transport
     * @throws CertificateManagementException 
     */
    private IoServerSettings buildServerSettings() throws CertificateManagementException {
        // The three checks are independent rather than chained, so if the settings matched more
        // than one type, the last match would win. TLS settings are handled inside
        // buildTcpServerSettings.
        IoServerSettings settings = null;
        
        if(getSettingsCopy() instanceof OftpTcpServerSettings) {
            settings = buildTcpServerSettings();
        }
        
        if(getSettingsCopy() instanceof OftpX25ServerSettings) {
            settings = buildX25ServerSettings();
        }
        
        if(getSettingsCopy() instanceof OftpIsdnServerSettings) {
            settings = buildIsdnServerSettings();
        }
        
        // Settings that match none of the three types end here; start catches the exception and
        // returns false.
        if(settings==null) {
            throw new NullPointerException("IoServerSettings is null after building");
        }
        
        // These common values are applied on every transport after the specific builder has run.
        // For example, a read timeout of 30 seconds becomes 30000 ms.
        settings.setServerName(getSettingsCopy().getServerType());
        settings.setReadTimeout((int)getSettingsCopy().getReadTimeout().toMilliseconds());
        settings.setMinServerJobThreads(getSettingsCopy().getMinThreads());
        settings.setMaxServerJobThreads(getSettingsCopy().getMaxThreads());
        return settings;
    }

    /**
     * @return the TCP or TCP/TLS io server settings
     * @throws CertificateManagementException 
     */	
    private IoServerSettings buildTcpServerSettings() throws CertificateManagementException {
        OftpTcpServerSettings oftpServerSettings = (OftpTcpServerSettings)getSettingsCopy();
        TcpIoServerSettings settings;

        // TLS settings reach this method as TCP settings, so the TLS case is told apart here.
        if(oftpServerSettings instanceof OftpTLSServerSettings) {
            OftpTLSServerSettings oftpTlsServerSettings = (OftpTLSServerSettings)oftpServerSettings;
            
            if(oftpTlsServerSettings.isForwardingEnabled() && oftpTlsServerSettings.isSecurityTerminationEnabled()) {
                settings = new TcpIoServerSettings();
            }
            else {
                TcpTLSIoServerSettings tlsSettings = new TcpTLSIoServerSettings();
                tlsSettings.setClientAuth(oftpTlsServerSettings.getCredentials().getX509CertificateCredentials().shouldAuthenticate());
                tlsSettings.setPersonalCertificate(oftpTlsServerSettings.getCredentials().getX509CertificateCredentials().getPersonalCertificate());
                tlsSettings.setProtocols(TLSProtocolsUtil.OftpTLS.getEnabledServerProtocols());
                // A configured, non-empty cipher list is used as given, together with the override
                // flag. Otherwise the restricted available suites filtered by "TLS_" are used, and
                // the override flag is left at its default.
                if(oftpTlsServerSettings.getCipherSuites()!=null && oftpTlsServerSettings.getCipherSuites().size()>0) {
                    tlsSettings.setOverrideSSL(oftpTlsServerSettings.isOverrideSSL());
                    tlsSettings.setSSLCiphersSuites(oftpTlsServerSettings.getCiphersAsArray());
                } else {
                    tlsSettings.setSSLCiphersSuites(RestrictedAvailableCipherSuite.getAllByNameFiltered("TLS_"));
                }
                
                settings = tlsSettings;
            }
        }
        else {
            settings = new TcpIoServerSettings();
        }
        
        // The port is set the same way for plain TCP and TLS, after the branches above.
        settings.setPort(oftpServerSettings.getLocalPort());
        return settings;
    }

    /**
     * @return the X.25 io server settings
     */
    private IoServerSettings buildX25ServerSettings() {
        // The cast assumes that X.25 server settings always carry X25ServerNetworkSettings.
        X25ServerNetworkSettings oftpNetworkSettings = (X25ServerNetworkSettings)getSettingsCopy().getNetworkSettings();
        X25IoServerSettings ioServerSettings = new X25IoServerSettings();
        
        // Each configured brick becomes one X25Brick carrying its host, SNMP and syslog values;
        // with no bricks, none are added.
        for (Brick brick : oftpNetworkSettings.getBricks()) {
            X25Brick x25brick = new X25Brick();
            x25brick.setHost(brick.getHost());
            x25brick.setSnmpCommunityPassword(brick.getSnmpCommunityPassword());
            x25brick.setSnmpPort(brick.getSnmpPort());
            x25brick.setSyslogTableId(brick.getSyslogTableId());
            ioServerSettings.addBrick(x25brick);
        }

        ioServerSettings.setListenAddress(oftpNetworkSettings.getLocalNUA());
        ioServerSettings.setPacketSize(oftpNetworkSettings.getPacketSize());
        ioServerSettings.setWindowSize(oftpNetworkSettings.getWindowSize());
        ioServerSettings.setMaximumDataSize(X25_OFTP_MAXIMUM_DATA_SIZE);
        ioServerSettings.setLocalPort(oftpNetworkSettings.getLocalPort());

        return ioServerSettings;
    }

    /**
     * @return the ISDN io server settings
     */	
    private IoServerSettings buildIsdnServerSettings() {
        IsdnServerNetworkSettings oftpNetworkSettings = (IsdnServerNetworkSettings)getSettingsCopy().getNetworkSettings();
        IsdnIoServerSettings ioServerSettings = new IsdnIoServerSettings();

        // Each controller becomes one IsdnLink that combines its brick's host and CAPI port with
        // the controller index.
        for (BrickController controller : oftpNetworkSettings.getControllers()) {
            IsdnLink link = new IsdnLink();
            link.setHost(controller.getBrick().getHost());
            link.setCapiPort(controller.getBrick().getCapiPort());
            link.setController(controller.getControllerIndex());
            ioServerSettings.addIsdnLink(link);
        }

        // The channel ranges, window sizes and packet size below are copied one to one from the
        // network settings.
        ioServerSettings.setBandwidthLimitedTo56k(oftpNetworkSettings.isBandwidthLimitedTo56k());
        ioServerSettings.setServerMSN(oftpNetworkSettings.getListenMSN());
        ioServerSettings.setLowestIncomingChannel(oftpNetworkSettings.getLowestIncomingChannel());
        ioServerSettings.setLowestOutgoingChannel(oftpNetworkSettings.getLowestOutgoingChannel());
        ioServerSettings.setLowestTwoWayChannel(oftpNetworkSettings.getLowestTwoWayChannel());
        ioServerSettings.setHighestIncomingChannel(oftpNetworkSettings.getHighestIncomingChannel());
        ioServerSettings.setHighestOutgoingChannel(oftpNetworkSettings.getHighestOutgoingChannel());
        ioServerSettings.setHighestTwoWayChannel(oftpNetworkSettings.getHighestTwoWayChannel());
        ioServerSettings.setLayer2WindowSize(oftpNetworkSettings.getLayer2WindowSize());
        ioServerSettings.setLayer3WindowSize(oftpNetworkSettings.getLayer3WindowSize());
        ioServerSettings.setLayer3PacketSize(oftpNetworkSettings.getLayer3PacketSize());
        ioServerSettings.setMaximumDataSize(ISDN_OFTP_MAXIMUM_DATA_SIZE);

        return ioServerSettings;
    }

    /**
     * @return the protocol settings taken from the server's exchange point
     */
    private OftpProtocolSettings buildProtocolSettings() {
        // If this server has no exchanges, next() throws NoSuchElementException, and start reports
        // it as a failed start.
        Collection<DataStoreIdentity> exchanges = getExchanges();
        
        // the first exchange of this server provides the protocol settings
        long id = exchanges.iterator().next().getObjectId();
        // The exchange point is looked up by the object id of that first exchange, using the
        // entity manager current on this thread.
        OftpServerExchangePoint exchangePoint = PersistenceUtil.currentEntityManager().find(OftpServerExchangePoint.class, id);

        OftpProtocolSettings protocolSettings = new OftpProtocolSettings();
        protocolSettings.setProtocolReleaseLevel(OftpUtil.getReleaseLevel(exchangePoint.getVersion(),
                                                                          exchangePoint.isUseRFC2204()));
        // Secure authentication is only ever switched on here; otherwise the default of a new
        // OftpProtocolSettings applies.
        if (exchangePoint.isRequiresSecureAuth()) {
            protocolSettings.setSecureAuth(true);
        }
        
        protocolSettings.setCreditCounterSize(exchangePoint.getCreditCounter());
        protocolSettings.setDataExchangeBufferSize(exchangePoint.getDataExchangeBuffer());
        UsernamePasswordCredentials credentials = exchangePoint.getExchangePointSecurity().getCredentials().getUsernamePasswordCredentials();
        // A null, empty or blank password is not set, so the protocol settings keep their default
        // password.
        if (!StringUtil.isNullEmptyOrBlank(credentials.getPassword())) {
            protocolSettings.setMyPassword(credentials.getPassword());
        }
        // The username of the exchange point's credentials serves as the SSID code.
        protocolSettings.setMySSIDCode(credentials.getUsername());
        protocolSettings.setExchangePointId(exchangePoint.getIdentity());
        return protocolSettings;
    }

	/**
	 * This narrows the return type, and the cast relies on init having accepted only
	 * OftpServerSettings; any other type would raise ClassCastException.
	 */
	@Override
	protected OftpServerSettings getSettingsCopy() {
		return (OftpServerSettings) super.getSettingsCopy();
	}
}
