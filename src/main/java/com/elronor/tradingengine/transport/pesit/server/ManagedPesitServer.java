/*
 * Runs the trading engine's embedded PeSIT listener. init accepts only PesitServerSettings, and
 * whether the listener uses TLS depends only on whether those settings are a
 * PesitTLSServerSettings. start builds the network settings and the PeSIT protocol settings from
 * the current settings copy and the first linked exchange point, then creates an IoServer with a
 * job factory and starts it. stop shuts down the same IoServer through the shared pesitServer
 * field. start and stop are synchronized on the instance, and both log any exception and return
 * false instead of throwing it.
 */
package com.elronor.tradingengine.transport.pesit.server;

import com.dalrolia.transport.ioservers.IoServer;
import com.dalrolia.transport.ioservers.IoServerFactory;
import com.dalrolia.transport.ioservers.IoServerSettings;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerSettings;
import com.dalrolia.transport.ioservers.tcptlsserver.TcpTLSIoServerSettings;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerSettings;
import com.elronor.collaboration.transport.pesit.PesitTLSServerSettings;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.pesit.user.PesitProtocolSettings;
import com.elronor.tradingengine.transport.server.ManagedServer;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * <p>
 * ManagedPesitServer is the Trading Engine pesit server implementation.
 * </p>
 */
public class ManagedPesitServer extends ManagedServer {

  private static final Logger logger = Logger.getLogger(ManagedPesitServer.class);
  

  protected boolean init(ServerSettings settings) {
    // The base class check runs first, so a false from it returns before the settings type is
    // examined.
    if (!super.init(settings)) {
      return false;
    }

    if (!(settings instanceof PesitServerSettings)) {
      logger.error("Can only initialize ManagedPesitServer with PesitServerSettings instance");
      
      return false;
    } else {
      return true;
    }
  }

  /**
   * Starts the server
   * @return {@code true} if successfully started the server; otherwise {@code false}.
   */
  protected synchronized boolean start() {      

    logger.info((isTLSServer((PesitServerSettings)getSettingsCopy()) ? "Starting Pesit TLS Embedded Server - Port: " : "Starting Pesit Embedded Server - Port: ") + getSettingsCopy().getLocalPort());
    
    try {

        // A TLS server whose security is terminated upstream is served as a plain TCP server (type 1)
        if(isTLSServer((PesitServerSettings)getSettingsCopy())) {
            // Both forwarding and security termination must be enabled; if either is off, a TLS
            // server still gets server type 5.
            if(getSettingsCopy().isForwardingEnabled() && getSettingsCopy().isSecurityTerminationEnabled()) {
                pesitServer = IoServerFactory.getIoServer(1, buildServerSettings(), new PesitServerAcceptorJobFactory(buildProtocolSettings()));
            } else {
                pesitServer = IoServerFactory.getIoServer(5, buildServerSettings(), new PesitServerAcceptorJobFactory(buildProtocolSettings()));
            }
        } else {
            // Non-TLS servers use the same server type 1 as the terminated-TLS case above.
            pesitServer = IoServerFactory.getIoServer(1, buildServerSettings(), new PesitServerAcceptorJobFactory(buildProtocolSettings()));
        }
            
        // Failures while building settings also end up in the catch below, for example a
        // CertificateManagementException or an exchange lookup that finds nothing, so start
        // reports them as false.
        pesitServer.start();
        return true;

    } catch (Exception e) {
        logger.error("Error Starting PeSIT Server", e);
        return false;
    }
  }
  
  /**
   * Stops the server
   * @return {@code true} if stopped successfully, otherwise {@code false}
   */
  public synchronized boolean stop() {
      logger.info((isTLSServer((PesitServerSettings)getSettingsCopy()) ? "Stopping Pesit TLS Embedded Server: Port: " : "Stopping Pesit Embedded Server: Port: ") + getSettingsCopy().getLocalPort());
    try {

        // Acts on the instance that start stored in pesitServer.
        pesitServer.stop();
        return true;

    } catch (Exception e) {

        logger.error("Error Stopping PeSIT Server", e);
        return false;
    }
  }
  
  /**
   * Returns either a TLS or a plain TCP settings object, held in one TcpIoServerSettings variable
   * so the common fields set after the branch apply to both.
   */
  private IoServerSettings buildServerSettings() throws CertificateManagementException {

    PesitServerSettings pesitServerSettings = (PesitServerSettings)getSettingsCopy();
    TcpIoServerSettings settings;
    
    if(isTLSServer(pesitServerSettings)) {
        TcpTLSIoServerSettings tlsSettings = new TcpTLSIoServerSettings();
        tlsSettings.setClientAuth(pesitServerSettings.getCredentials().getX509CertificateCredentials().shouldAuthenticate());
        tlsSettings.setPersonalCertificate(pesitServerSettings.getCredentials().getX509CertificateCredentials().getPersonalCertificate());
        // A cipher list that is null or empty falls back to every restricted available suite by
        // name, and the override-SSL flag is only applied when an explicit list is given.
        if(((PesitTLSServerSettings) pesitServerSettings).getCipherSuites() != null && ((PesitTLSServerSettings) pesitServerSettings).getCipherSuites().size() > 0) {
            tlsSettings.setOverrideSSL(((PesitTLSServerSettings) pesitServerSettings).isOverrideSSL());
            tlsSettings.setSSLCiphersSuites(((PesitTLSServerSettings) pesitServerSettings).getCiphersAsArray());     
        } else {
            tlsSettings.setSSLCiphersSuites(RestrictedAvailableCipherSuite.getAllByName());
        }
        // The enabled protocols always come from the PeSIT TLS list, whatever cipher choice was
        // made.
        tlsSettings.setProtocols(TLSProtocolsUtil.PeSitTLS.getEnabledServerProtocols());
        settings = tlsSettings;
    } else {
        settings = new TcpIoServerSettings();
    }
    
    
    settings.setServerName(pesitServerSettings.getServerType());     
    settings.setPort(pesitServerSettings.getLocalPort());        
    // Converts the configured read timeout to milliseconds and narrows it to int, so 90 seconds
    // becomes 90000.
    settings.setReadTimeout((int)pesitServerSettings.getReadTimeout().toMilliseconds());        
    settings.setMinServerJobThreads(pesitServerSettings.getMinThreads());
    settings.setMaxServerJobThreads(pesitServerSettings.getMaxThreads());
    
    return settings;
  }
  
private boolean isTLSServer(PesitServerSettings settings) {
    return (settings instanceof PesitTLSServerSettings);
}

  /**
   * Combines per-exchange data, such as credentials, the integration flag and the identity, with
   * server-wide values such as the buffer size, sync points and timeouts into one
   * PesitProtocolSettings. Every acceptor job gets its own copy of this object from the factory.
   */
  private PesitProtocolSettings buildProtocolSettings() {
    PesitServerSettings pesitServerSettings = (PesitServerSettings)getSettingsCopy();
    
    Collection<DataStoreIdentity> exchanges = getExchanges();
    
    // Only the first exchange is used; an empty collection makes next() throw
    // NoSuchElementException, which start turns into false.
    long id = exchanges.iterator().next().getObjectId();
    PesitServerExchangePoint exchangePoint = PersistenceUtil.currentEntityManager().find(PesitServerExchangePoint.class, id);
    
    
    PesitProtocolSettings protocolSettings = new PesitProtocolSettings();
    
    // Credentials are copied only when the whole chain is present; otherwise the username and
    // passwords stay unset on the protocol settings.
    if(exchangePoint.getExchangePointSecurity() != null && exchangePoint.getExchangePointSecurity().getCredentials() != null && exchangePoint.getExchangePointSecurity().getCredentials().getUsernamePasswordCredentials() != null ) {
      protocolSettings.setUsername(exchangePoint.getExchangePointSecurity().getCredentials().getUsernamePasswordCredentials().getUsername());
      protocolSettings.setPassword(exchangePoint.getExchangePointSecurity().getCredentials().getUsernamePasswordCredentials().getPassword());
      // The remote password is set to the same value as the local password.
      protocolSettings.setRemotePassword(exchangePoint.getExchangePointSecurity().getCredentials().getUsernamePasswordCredentials().getPassword());
    }
    
    protocolSettings.setIntegration(exchangePoint.getServerSettings().isIntegration());
    protocolSettings.setExchangePointId(exchangePoint.getIdentity());
    protocolSettings.setBufferSize(pesitServerSettings.getBufferSize());
    protocolSettings.setKbPerSyncPoint(pesitServerSettings.getKbPerSyncPoint());
    protocolSettings.setMaxOutstandingSyncPoints(pesitServerSettings.getMaxOutstandingSyncPoints());
    protocolSettings.setServerTimeoutMs((pesitServerSettings.getServerTimeoutMillisecs()));
    // Negative acknowledgement support is always enabled for connections accepted by this server.
    protocolSettings.setSupportNegativeAcknowledgement(true);
    // The four PeSIT timers are mapped from the connection, transfer, network and protocol
    // timeouts, each taken in seconds.
    protocolSettings.setTimeoutTc(pesitServerSettings.getConnectionTimeoutSecs());
    protocolSettings.setTimeoutTs(pesitServerSettings.getTransferTimeoutSecs());
    protocolSettings.setTimeoutTr(pesitServerSettings.getNetworkTimeoutSecs());
    protocolSettings.setTimeoutTp(pesitServerSettings.getProtocolTimeoutSecs());
    
    return protocolSettings;
  }
 
  /**
   * Package-private; it is assigned in start and used by stop.
   */
  IoServer pesitServer;
}
