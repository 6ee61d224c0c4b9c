package com.elronor.collaboration.profile;
import static com.elronor.collaboration.profile.ProfileConstant.*;

import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.IsdnServerNetworkSettings;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.X25ServerNetworkSettings;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerSettings;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.http.HttpsServerSettings;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerSettings;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerSettings;
import com.elronor.collaboration.transport.oftp.OftpServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTLSServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTcpServerSettings;
import com.elronor.collaboration.transport.oftp.OftpX25ServerSettings;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerSettings;
import com.elronor.collaboration.transport.pesit.PesitTLSServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerSettings;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerSettings;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;
import org.dom4j.Element;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {

  private static final Logger logger = Logger.getLogger(ExportProfile.class);

  /**
   * The Party whose organization profile is being exported, or null.
   */
  protected Party party;

  protected Element organizationProfileElement;
  protected ProfileIoUtil util;

  /**
   * true if the profile is being constructed for a export as party action
   */
  protected boolean isCommunityExportAsPartner;

  /**
   * true if the profile should include elements for the integration module
   */
  protected boolean integration = true;

  /**
   * true if the profile should include elements for the trading module
   */
  protected boolean trading = true;

  /**
   * Builds the PeSIT advanced parameters. When isCommunityExportAsPartner is true, nothing is
   * exported: the element is built, including the buffer and sync point attributes below, but it
   * is never attached to pesitParameters.
   */
  private void addPeSITAdvancedParameters(PesitExchangePoint ep, Element pesitParameters) {
    Element pesitAdvancedParameters = util.createCopElement(PESIT_ADVANCED_PARAMETERS);
    pesitAdvancedParameters.addAttribute(PESIT_BUFFER_SIZE.getValue(),
        String.valueOf(ep.getBufferSize()));
    pesitAdvancedParameters.addAttribute(PESIT_KB_PER_SYNC_POINT.getValue(),
        String.valueOf(ep.getKbPerSyncPoint()));
    pesitAdvancedParameters.addAttribute(PESIT_MAX_OUTSTANDING_SYNC_POINTS.getValue(),
        String.valueOf(ep.getMaxOutstandingSyncPoints()));

    if (!isCommunityExportAsPartner) {
      pesitAdvancedParameters.addAttribute(PESIT_READ_TIMEOUT.getValue(),
          String.valueOf(ep.getReadTimeout().toSeconds()));
      pesitAdvancedParameters.addAttribute(PESIT_CONNECTION_TIMEOUT.getValue(),
          String.valueOf(ep.getConnectionTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(PESIT_TRANSFER_TIMEOUT.getValue(),
          String.valueOf(ep.getTransferTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(PESIT_NETWORK_TIMEOUT.getValue(),
          String.valueOf(ep.getNetworkTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(PESIT_PROTOCOL_TIMEOUT.getValue(),
          String.valueOf(ep.getProtocolTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(PESIT_TCP_NO_DELAY.getValue(),
          String.valueOf(ep.isTcpNoDelay()));

      // Allocation size percentage does not apply to pesit polling exchange points
      if (!PesitPollingExchangePoint.TRANSPORT_TYPE.equals(ep.getTransportType())) {
        pesitAdvancedParameters.addAttribute(PESIT_ALLOCATION_SIZE_PERCENTAGE.getValue(),
            String.valueOf(ep.getAllocationSizePercentage()));
      }

      // Server will only export this subsection if it is not a community
      // export.
      pesitParameters.add(pesitAdvancedParameters);
    }
  }

  /**
   * Maps the stored PeSIT priority code to its profile value: 0 is high, 1 is medium and 2 is low.
   * Any other code, negative ones included, falls back to medium rather than failing the export.
   */
  private String getPesitPriority(int priority) {

    switch (priority) {
      case 0 : {
        return HIGH.getValue();
      }
      case 1 : {
        return MEDIUM.getValue();
      }
      case 2 : {
        return LOW.getValue();
      }
      default : {
        return MEDIUM.getValue();
      }
    }
  }

  /**
   * Maps the compression code: 0 is none, 1 is horizontal, 2 is vertical and 3 is both. Any other
   * code is exported as none.
   */
  private String getPesitCompression(int compression) {
    switch (compression) {
      case 0 : {
        return COMPRESSION_NONE.getValue();
      }
      case 1 : {
        return COMPRESSION_HORIZ.getValue();
      }
      case 2 : {
        return COMPRESSION_VERT.getValue();
      }
      case 3 : {
        return COMPRESSION_BOTH.getValue();
      }
      default : {
        return COMPRESSION_NONE.getValue();
      }
    }
  }

  /**
   * Adds a reference from a transport to its embedded server. The reference text is the server
   * name, a colon and the listening address, for example "s1:4080" for a server named s1 on port
   * 4080.
   */
  protected void addTransportsServerRef(ServerExchangePoint ep, Element transportElement) {
    ServerSettings serverSettings = ep.getServerSettings();
    boolean useGlobal = false;

    // With no server settings there is nothing to reference. A warning is logged and the transport
    // element is left without a server reference.
    if (serverSettings == null) {
      logger
          .warn("Unable to find embedded server referenced by exchange point:" + ep.getFriendlyName()
              + ".  Cannot add server settings identifier.");

      return;
    }

    // Flag the reference as global when the exchange point is hosted by the
    // global HTTP or SMTP server
    if (ep instanceof HttpServerExchangePoint
        && ((HttpServerExchangePoint) ep).getServerSettings()
            .equals(HttpServerSettings.getGlobalInstance())
        || ep instanceof SmtpServerExchangePoint
            && ((SmtpServerExchangePoint) ep).getServerSettings()
                .equals(SmtpServerSettings.getGlobalInstance())) {
      useGlobal = true;
    }

    Element transportServerRef = util.createCopElement(SERVER_SETTINGS_ID);
    // The global flag is always written, as "true" or "false", so an importer never has to assume
    // a default.
    transportServerRef.addAttribute(USE_GLOBAL.getValue(), String.valueOf(useGlobal));

    // X.25 and ISDN servers are identified by the local NUA or listen MSN,
    // all others by the local port
    if (ep.getServerSettings().getNetworkSettings() instanceof X25ServerNetworkSettings) {
      X25ServerNetworkSettings x25sns = (X25ServerNetworkSettings) ep.getServerSettings()
          .getNetworkSettings();
      transportServerRef.addText(ep.getServerSettings().getName() + ":" + x25sns.getLocalNUA());
    } else if (ep.getServerSettings().getNetworkSettings() instanceof IsdnServerNetworkSettings) {
      IsdnServerNetworkSettings isdnSns = (IsdnServerNetworkSettings) ep.getServerSettings()
          .getNetworkSettings();
      transportServerRef.addText(ep.getServerSettings().getName() + ":" + isdnSns.getListenMSN());
    } else {
      transportServerRef.addText(
          ep.getServerSettings().getName() + ":" + ep.getServerSettings().getLocalPort());
    }

    transportElement.add(transportServerRef);
  }

  /**
   * Transport servers are never exported for an export as party, or when both the trading and the
   * integration modules are turned off.
   */
  protected void buildTransportServersElement() {
    if (!isCommunityExportAsPartner && (trading || integration)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Exporting transport servers elements.");
      }

      Element transportServers = util.createCopElement(TRANSPORT_SERVERS);

      Element trustedTransportCerts = addFtpTrustedCerts();

      addMllpTrustedCerts(transportServers, trustedTransportCerts);

      // Without a party, export the servers of the integration exchange points
      if (party == null) {
        // If reading the integration exchange points fails, the failure is only logged. Servers
        // already added are kept and the rest of the profile is still built.
        try {
          for (final ExchangePoint ep : getIntegrationExchangePoints()) {
            Element transportServer = null;

            // Exchange point types without an embedded server give null and are skipped.
            final ServerSettings serverSettings = getServerSettings(ep.getTransportType(), ep);

            if (serverSettings != null) {
              transportServer = buildTransportServerElement(serverSettings);
            }

            if (transportServer != null) {
              transportServers.add(transportServer);
            }
          }
        } catch (ExchangePointManagerException e) {
          logger
              .warn("Error retrieving integration consumer transport servers: " + e.getMessage(), e);
        }
      } else {
        // With a party, a server is exported only if it is used by a module that this export
        // includes. For example, a server used only by trading is left out when trading is false.
        for (ServerSettings serverSettings : party.getServerSettingsReferencedByParty()) {
          Element transportServer = null;

          if ((serverSettings.isUsedByIntegration() && integration)
              || (serverSettings.isUsedByTrading() && trading)) {
            transportServer = buildTransportServerElement(serverSettings);
          }

          if (transportServer != null) {
            transportServers.add(transportServer);
          }
        }
      }

      // The wrapper is attached only when at least one server was added, so the profile never
      // holds an empty transport servers element.
      if (transportServers.hasContent()) {
        organizationProfileElement.add(transportServers);
      }
    }
  }

  /**
   * Get the server for a transport exchange point, or null if its type has no embedded server.
   */
  private ServerSettings getServerSettings(final String type, final ExchangePoint ep) {

    // Only the eight exchange point types below carry embedded server settings; every other type
    // returns null. Each cast assumes the transport type string matches the exchange point class.
    ServerSettings serverSettings = null;

    if (FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((FtpEmbeddedServerExchangePoint) ep).getServerSettings();

    } else if (SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((SftpEmbeddedServerExchangePoint) ep).getServerSettings();

    } else if (PesitServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((PesitServerExchangePoint) ep).getServerSettings();

    } else if (PesitTLSServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((PesitTLSServerExchangePoint) ep).getServerSettings();

    } else if (ApiServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((ApiServerExchangePoint) ep).getServerSettings();

    } else if (PluggableServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((PluggableServerExchangePoint) ep).getServerSettings();

    } else if (MllpServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((MllpServerExchangePoint) ep).getServerSettings();

    } else if (MllpTlsServerExchangePoint.TRANSPORT_TYPE.equals(type)) {
      serverSettings = ((MllpTlsServerExchangePoint) ep).getServerSettings();
    }

    return serverSettings;
  }

  /**
   * Dispatches on the server type string. Each cast assumes the settings object is of the class
   * that belongs to that type. An unrecognised type is logged and gives null, which callers skip,
   * and the common server attributes are added only for recognised types.
   */
  protected Element buildTransportServerElement(ServerSettings serverSettings) {
    Element transportServer = util.createCopElement(TRANSPORT_SERVER);

    if (serverSettings.getServerType().equals("HTTP")
        || serverSettings.getServerType().equals("HTTPS")
        || serverSettings.getServerType().equals("API_HTTP")) {
      buildHttpTransportServer((HttpServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("SMTP")) {
      buildSmtpTransportServer((SmtpServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("BUNDLED_FTP")
        || serverSettings.getServerType().equals("EMBEDDED_FTP")) {
      buildFtpTransportServer((FtpServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("EMBEDDED_SSH")
        || serverSettings.getServerType().equals("BUNDLED_SSH")) {
      buildSftpTransportServer((SshServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("OFTP")
        || serverSettings.getServerType().equals("OFTPTLS")
        || serverSettings.getServerType().equals("OFTPX25")
        || serverSettings.getServerType().equals("OFTPISDN")) {
      buildOftpTransportServer((OftpServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("PESIT") || serverSettings.getServerType().equals("PESITTLS")) {
      buildPesitTransportServer((PesitServerSettings) serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("PLUGGABLE_SERVER")) {
      buildPluggableServerTransportServer((PluggableServerSettings)serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("B2Bi_SERVER")) {
      buildB2BiTransportServer((B2BiServerSettings)serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("MLLP_SERVER")) {
      buildMllpTransportServer((MllpServerSettings)serverSettings, transportServer);

    } else if (serverSettings.getServerType().equals("MLLPTLS")) {
      buildMllpTlsTransportServer((MllpTlsServerSettings)serverSettings, transportServer);

    } else {
      logger.warn("Unable to export transport server, servername: " + serverSettings.getName()
              + ", port: " + serverSettings.getLocalPort());
      // unknown ServerSettings type. Do not export it.
      return null;
    }

    // Common attributes are added after the type-specific ones, and only when a type branch
    // matched.
    addTransportServerCommon(transportServer, serverSettings);

    return transportServer;
  }

  /**
   * Writes the SMTP backlog, domain and remote host and port as child elements, then returns the
   * same element it was given.
   */
  private Element buildSmtpTransportServer(SmtpServerSettings serverSettings,
      Element transportServer) {
    transportServer
        .add(util.createCopElement(BACK_LOG, Integer.valueOf(serverSettings.getBacklog())));
    transportServer.add(util.createCopElement(DOMAIN, serverSettings.getDomain()));

    transportServer.add(util.createCopElement(REMOTE_HOST, serverSettings.getRemoteHost()));
    transportServer
        .add(util.createCopElement(REMOTE_PORT, Integer.valueOf(serverSettings.getRemotePort())));

    return transportServer;
  }

  /**
   * This method will export available SSL ciphers and the ciphers selected on the server settings
   */
  private void exportSSLCipherSuites(List<RestrictedAvailableCipherSuite> availableSSLCiphers,
      String[] selectedSSLCiphers, Element transportServer) {

    // Export Restricted Available SSL Ciphers
    Element availableSSLCiphersElement = util.createCopElement(RESTRICTED_AVAILABLE_SSL_CIPHER_SUITES);
    // The whole restricted list of available suites is exported next to the selected ones, so the
    // receiving side sees both the choices and the selection.
    for (RestrictedAvailableCipherSuite availableSSLCipherSuiteString : availableSSLCiphers) {
      availableSSLCiphersElement
          .add(util.createCopElement(NAME_SSL_CIPHER_SUITES,
              String.valueOf(availableSSLCipherSuiteString.getCipherSuitesName())));
    }
    transportServer.add(availableSSLCiphersElement);

    // Export the selected SSL cipher suites
    Element selectedSSLCiphersElement = util.createCopElement(SELECTED_SSL_CIPHER_SUITES);
    // selectedSSLCiphers must not be null, because the for-each loop would throw a
    // NullPointerException. An empty array gives an empty selected element.
    for (String selectedSSLCiphersString : selectedSSLCiphers) {
      selectedSSLCiphersElement.add(util.createCopElement(NAME_SSL_CIPHER_SUITES.getValue(),
          String.valueOf(selectedSSLCiphersString)));
    }
    transportServer.add(selectedSSLCiphersElement);
  }

  private void exportSSHCiphers(List<RestrictedAvailableCiphers> availableSSHCiphers,
      String[] selectedSSHCiphers, Element transportServer) {
    // Export Restricted Available SSH Ciphers
    Element availableSSHCiphersElement = util.createCopElement(RESTRICTED_AVAILABLE_SSH_CIPHERS);
    for (RestrictedAvailableCiphers availableSSHCipherSuiteString : availableSSHCiphers) {
      availableSSHCiphersElement.add(util.createCopElement(NAME_SSH_CIPHERS,
          String.valueOf(availableSSHCipherSuiteString.getCipherSuitesName())));
    }

    transportServer.add(availableSSHCiphersElement);

    // Export the selected SSH ciphers
    Element selectedSSHCiphersElement = util.createCopElement(SELECTED_SSH_CIPHERS);
    // As with SSL suites, the selected array must not be null, and an empty array yields an empty
    // element.
    for (String selectedSSHCiphersString : selectedSSHCiphers) {
      selectedSSHCiphersElement.add(util.createCopElement(NAME_SSH_CIPHERS,
          String.valueOf(selectedSSHCiphersString)));
    }
    transportServer.add(selectedSSHCiphersElement);

  }

  private Element buildHttpTransportServer(HttpServerSettings serverSettings,
      Element transportServer) {

    transportServer.addAttribute(MIN_THREADS.getValue(),
        String.valueOf(serverSettings.getMinThreads()));
    transportServer.addAttribute(MAX_THREADS.getValue(),
        String.valueOf(serverSettings.getMaxThreads()));

    // Integer division drops the remainder: 2500 ms is exported as 2, and any value under 1000 ms
    // is exported as 0.
    int lingerTimeInMS = serverSettings.getMaxLingerTimeMs();

    // export as seconds, an infinite linger time (-1) is kept as -1
    transportServer.addAttribute(LINGER_TIME_SECONDS.getValue(),
        String.valueOf(-1 == lingerTimeInMS ? -1 : lingerTimeInMS / 1000));
    transportServer.addAttribute(RESTARTABLE_MIN_BYTES.getValue(),
        String.valueOf(serverSettings.getRestartableMinBytes()));
    transportServer.addAttribute(TEMP_FILE_MINUTES_TO_LIVE.getValue(),
        String.valueOf(serverSettings.getTempFileTimeToLiveMins()));

    // If HTTPS then add SSL settings.
    if (serverSettings.getServerType().equals("HTTPS")) {
      addSocketSecurityElement(transportServer, serverSettings.getCredentials(),
          serverSettings.getId().toString(), true);
      transportServer.addAttribute(OVERRIDE_SSL.getValue(),
          String.valueOf(((HttpsServerSettings) serverSettings).isOverrideSSL()));
      ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
      String[] selectedSSLCiphers = ((HttpsServerSettings) serverSettings).getCiphersAsArray();

      exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportServer);
    }

    return transportServer;
  }

  /**
   * Thread counts are written for every OFTP variant. The remaining elements depend on the server
   * type, and a type not listed here gets only the thread counts.
   */
  protected void buildOftpTransportServer(OftpServerSettings serverSettings,
      Element transportServer) {

    transportServer.addAttribute(MIN_THREADS.getValue(),
        String.valueOf(serverSettings.getMinThreads()));
    transportServer.addAttribute(MAX_THREADS.getValue(),
        String.valueOf(serverSettings.getMaxThreads()));

    if ("OFTP".equals(serverSettings.getServerType())
            || "OFTPTLS".equals(serverSettings.getServerType())) {

      addOftpTcpTransportServerElements((OftpTcpServerSettings) serverSettings, transportServer);

    } else if ("OFTPX25".equals(serverSettings.getServerType())) {

      addOftpX25TransportServerElements((OftpX25ServerSettings) serverSettings, transportServer);

    } else if ("OFTPISDN".equals(serverSettings.getServerType())) {

      addOftpIsdnTransportServerElements((OftpIsdnServerSettings) serverSettings, transportServer);
    }
  }

  protected Element addOftpTcpTransportServerElements(OftpTcpServerSettings serverSettings,
      Element transportServer) {

    // USE_TLS is true only for OFTPTLS. A plain OFTP server gets "false" and no security or cipher
    // elements.
    transportServer.addAttribute(USE_TLS.getValue(),
        String.valueOf(serverSettings.getServerType().equals("OFTPTLS")));

    if (serverSettings.getServerType().equals("OFTPTLS")) {

      addSocketSecurityElement(transportServer, serverSettings.getCredentials(),
          serverSettings.getId().toString());
      transportServer.addAttribute(OVERRIDE_SSL.getValue(),
          String.valueOf(((OftpTLSServerSettings) serverSettings).isOverrideSSL()));

      ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers =
          RestrictedAvailableCipherSuite.getAll();
      String[] selectedSSLCiphers = ((OftpTLSServerSettings) serverSettings).getCiphersAsArray();

      exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportServer);
    }

    // The return value is always null; all output is added directly to transportServer.
    return null;
  }

  protected Element addOftpX25TransportServerElements(OftpX25ServerSettings serverSettings,
      Element transportServer) {
    return null;
  }

  protected Element addOftpIsdnTransportServerElements(OftpIsdnServerSettings serverSettings,
      Element transportServer) {
    return null;
  }

  private void buildPesitTransportServer(PesitServerSettings serverSettings,
      Element transportServer) {
    transportServer.addAttribute(MIN_THREADS.getValue(),
            String.valueOf(serverSettings.getMinThreads()));
    transportServer.addAttribute(MAX_THREADS.getValue(),
            String.valueOf(serverSettings.getMaxThreads()));
    // USE_TLS is true only for PESITTLS, and only that type gets the socket security, override and
    // cipher elements below.
    transportServer.addAttribute(USE_TLS.getValue(),
            String.valueOf(serverSettings.getServerType().equals("PESITTLS")));
    transportServer.addAttribute(IS_INTEGRATION_ATT.getValue(), String.valueOf(serverSettings.isIntegration()));

    if (serverSettings.getServerType().equals("PESITTLS")) {
      addSocketSecurityElement(transportServer, serverSettings.getCredentials(),
              serverSettings.getId().toString());
      addOverrideSSL((PesitTLSServerSettings) serverSettings, transportServer);
      addSSLCipherSuites((PesitTLSServerSettings) serverSettings, transportServer);
    }
  }

}
