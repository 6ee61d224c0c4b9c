/*
 * Turns configured exchange points into the client-settings objects that transport clients
 * consume. There is one static getSettings overload per exchange point type, plus getTLSSettings
 * for PeSIT polling. Each builder creates a fresh settings object, copies plain fields across, and
 * hands shared work to private helpers: credential lookup through getUserAndPassword, TLS key
 * material through setSSLClientSecuritySettings, and per-family copiers for HTTP, OFTP, PeSIT,
 * MLLP and X.400. The credential helpers substitute empty credentials for missing security, so
 * builders read user names and passwords without null checks. The class holds no mutable state;
 * some builders read global registries such as the party manager, file registry, SSH key manager
 * and subsystem status keeper.
 */
package com.elronor.tradingengine.transport;

import com.dalrolia.dmznode.ssh.SshKey;
import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.dmznode.ssh.SshKeyManager;
import com.dalrolia.transport.ioclients.isdnclient.IsdnIoClientSettings;
import com.dalrolia.transport.ioclients.x25client.X25IoClientSettings;
import com.dalrolia.transport.isdn.IsdnLink;
import com.dalrolia.transport.x25.X25Brick;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.CredentialsException;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PrivateKeyCredentials;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.BrickController;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.api.ApiExchangePoint;
import com.elronor.collaboration.transport.api.SecureApiExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerException;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpSubdirectory;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVSubdirectory;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitIdentificationSettings;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinition;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinitions;
import com.elronor.collaboration.transport.pluggable.PluggableTransportException;
import com.elronor.collaboration.transport.pop.AuthenticationType;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.security.FirewallNavigation;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectory;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.x400.X400ExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemSettings;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.ssl.SSLClientSecuritySettings;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.transport.api.ApiClientSettings;
import com.elronor.tradingengine.transport.api.SecureApiClientSettings;
import com.elronor.tradingengine.transport.email.pop.PopClientSettings;
import com.elronor.tradingengine.transport.email.smtp.SmtpClientSettings;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpClientCommandSet;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpConstants;
import com.elronor.tradingengine.transport.http.HttpClientSettings;
import com.elronor.tradingengine.transport.http.HttpsClientSettings;
import com.elronor.tradingengine.transport.http.WebDAVClientSettings;
import com.elronor.tradingengine.transport.jms.JmsClientSettings;
import com.elronor.tradingengine.transport.mllp.MllpClientSettings;
import com.elronor.tradingengine.transport.mllp.MllpsClientSettings;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClientSettings;
import com.elronor.tradingengine.transport.oftp.OftpClientSettings;
import com.elronor.tradingengine.transport.oftp.OftpTcpTLSIoClientSettings;
import com.elronor.tradingengine.transport.pesit.user.PesitClientSettings;
import com.elronor.tradingengine.transport.pluggable.PluggableSettingsImpl;
import com.elronor.tradingengine.transport.security.Account;
import com.elronor.tradingengine.transport.sftp.SftpClientSettings;
import com.elronor.tradingengine.transport.subsystem.SubsystemStatus;
import com.elronor.tradingengine.transport.subsystem.SubsystemStatusKeeper;
import com.elronor.tradingengine.transport.x400.X400ClientSettings;
import com.elronor.util.UnitOfTime;
import com.elronor.util.Url;
import com.elronor.util.UrlUtil;
import com.elronor.util.file.FileRegistry;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibClientSettings;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;
import com.elronor.xml.tree.AbstractDocumentException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * This class provides convenience methods for creating Settings
 * instances from ExchangePoint instances.
 *
 */
public final class TransportSettingsBuilder {

  /**
   * Shared by the helpers for debug traces of parsed URLs and for warnings or errors when keys,
   * parties or cipher lists cannot be resolved; several of those lookups log their failure rather
   * than throw it.
   */
  private static final Logger logger = Logger.getLogger(TransportSettingsBuilder.class);

  /**
   * Passed unchanged as the maximum data size of the X.25 OFTP client settings;
   * OFTP_ISDN_MAXIMUM_DATA_SIZE plays the same role for ISDN, so either can change without
   * touching the other.
   */
  public static final int OFTP_X25_MAXIMUM_DATA_SIZE = 99999;

  public static final int OFTP_ISDN_MAXIMUM_DATA_SIZE = 99999;

  /**
   * Private so the class cannot be instantiated; every member is static and callers invoke
   * TransportSettingsBuilder.getSettings(...) directly.
   */
  private TransportSettingsBuilder() {
  }

  /**
   * Copies the directory path, duplicate handling (overwrite or append), user-defined filename
   * patterns, sequence counter and filter options straight across with no validation; a null path
   * or filter list reaches the setter unchanged.
   */
  public static FileSystemClientSettings getSettings(FileSystemExchangePoint exchangePoint) {
    FileSystemClientSettings settings = new FileSystemClientSettings();
    settings.setBaseDirectory(exchangePoint.getPath());
    settings.setPreserveFilename(exchangePoint.preserveFilename());
    settings.setOverwriteIfDuplicate(exchangePoint.overwriteIfDuplicate());
    settings.setUseAppendMode(exchangePoint.appendIfDuplicate());
    settings.setUserDefDeliveryFilename(exchangePoint.getUserDefDeliveryFilename());
    settings.setUserDefDuplicateFilename(exchangePoint.getUserDefDuplicateFilename());
    settings.setSequenceCounterName(exchangePoint.getSequenceCounterName());
    settings.setFilterOption(exchangePoint.shouldFilter());
    settings.setNegativeFilterOption(exchangePoint.shouldNegativeFilter());
    settings.setFilterConditions(exchangePoint.getFilterConditions());
    settings.setMetadataHierarchy(exchangePoint.getMetadataHierarchy());
    return settings;
  }

  /**
   * Builds a filesystem target inside an FTP server exchange point's default subdirectory, so the
   * result is handled like a local directory rather than an FTP client connection. The base
   * directory comes from the subdirectory's full path; filter options are not copied, unlike in
   * the plain filesystem builder.
   */
  public static FileSystemClientSettings getSettings(FtpServerExchangePoint exchangePoint)
      throws FtpServerException, IOException {
    FileSystemClientSettings settings = new FileSystemClientSettings();
    FtpSubdirectory ftpSubdir = exchangePoint.getDefaultSubdirectory();
    // Without a default subdirectory there is no directory to write into, so this fails at once,
    // naming the exchange point in the message, instead of returning settings with no base
    // directory.
    if (ftpSubdir == null) {
      throw new FtpServerException("Cannot produce to FtpServerExchangePoint because "
          + "the associated subdirectory is null; " + exchangePoint);
    }

    settings.setBaseDirectory(ftpSubdir.getFullDirectory());
    settings.setMetadataHierarchy(exchangePoint.getMetadataHierarchy());
    settings.setPreserveFilename(exchangePoint.preserveFilename());
    settings.setOverwriteIfDuplicate(exchangePoint.overwriteIfDuplicate());
    settings.setUseAppendMode(exchangePoint.appendIfDuplicate());
    settings.setUserDefDeliveryFilename(exchangePoint.getUserDefDeliveryFilename());
    settings.setUserDefDuplicateFilename(exchangePoint.getUserDefDuplicateFilename());
    settings.setSequenceCounterName(exchangePoint.getSequenceCounterName());

    return settings;
  }

  /**
   * Same subdirectory-based pattern as the FTP server builder, but for SFTP server subdirectories.
   * Only the metadata hierarchy and the preserve-filename and overwrite flags are set; append
   * mode, filename patterns and the sequence counter are not set here.
   */
  public static FileSystemClientSettings getSettings(SftpServerExchangePoint exchangePoint)
      throws SshServerException, IOException {
    FileSystemClientSettings settings = new FileSystemClientSettings();
    SftpSubdirectory sftpSubdir = exchangePoint.getDefaultSubdirectory();
    if (sftpSubdir == null) {
      throw new SshServerException("Cannot produce to SftpServerExchangePoint because "
          + "associated subdirectory is null; " + exchangePoint);
    }

    settings.setBaseDirectory(sftpSubdir.getFullDirectory());

    settings.setMetadataHierarchy(exchangePoint.getMetadataHierarchy());
    settings.setPreserveFilename(exchangePoint.preserveFilename());
    settings.setOverwriteIfDuplicate(exchangePoint.overwriteIfDuplicate());

    return settings;
  }

  /**
   * Builds FTP or FTPS client settings. Security goes first through setFtpClientSecurity, then
   * timeouts, mode, filename and filter options, then host, port and pickup directory parsed from
   * the URL, and finally the command set read from a configuration file. Durations are narrowed to
   * int by casts, so values beyond the int range do not survive intact.
   */
  public static FtpClientSettings getSettings(FtpExchangePoint ep)
      throws AbstractDocumentException, CertificateManagementException {
    FtpClientSettings settings = new FtpClientSettings();
    setFtpClientSecurity(ep, settings);
    settings.setAttemptRestarts(ep.isAttemptRestarts());
    settings.setRestartableMinBytes(ep.getRestartableMinBytes());
    settings.setTempFileMinutesToLive((int) ep.getTempFileTimeToLive().toMinutes());
    settings.setConnectTimeoutMs((int) ep.getConnectTimeout().toMilliseconds());
    settings.setMode(ep.getMode());
    settings.setPassive(ep.isPassive());
    settings.setReadTimeoutMs((int) ep.getReadTimeout().toMilliseconds());
    String activePorts = ep.getActivePorts();
    // A blank active-port list on the exchange point falls back to the system property
    // ftp.transport.activePortsRestriction, and to "0" when that property is absent; a non-blank
    // value is used verbatim.
    if (StringUtil.isNullEmptyOrBlank(ep.getActivePorts())) {
      activePorts = SystemProperties.getValueAsString("ftp.transport.activePortsRestriction", "0");
    }
    settings.setActiveFTPPorts(activePorts);
    // The transport id is the fingerprint written in base 36 with digits 0-9 and lowercase a-z.
    // For example, 1000 gives "rs" (27*36+28), and -1000 gives "-rs" because Integer.toString
    // keeps the sign.
    int fingerPrintCode = ep.getFingerprint();
    settings.setTransportId(Integer.toString(fingerPrintCode, 36));
    settings.setType(ep.getType());
    settings.setOverwriteIfDuplicate(ep.overwriteIfDuplicate());
    settings.setUseAppendMode(ep.appendIfDuplicate());
    settings.setPreserveFilename(ep.preserveFilename());
    settings.setUserDefDeliveryFilename(ep.getUserDefDeliveryFilename());
    settings.setUserDefDuplicateFilename(ep.getUserDefDuplicateFilename());
    settings.setSequenceCounterName(ep.getSequenceCounterName());
    settings.setFilterOption(ep.shouldFilter());
    settings.setNegativeFilterOption(ep.shouldNegativeFilter());
    settings.setFilterConditions(ep.getFilterConditions());
    settings.setPrependNodeName(ep.prependNodeName());
    settings.setUserCommands(ep.getUserCommands());
    settings.setLineSeparator(ep.getLineSeparator());
    settings.setFixOutputFilenames(ep.fixOutputFilenames());
    settings.setUseDebounce(ep.useDebounce());
    settings.setUseInbox(ep.useInbox());
    settings.setTempFileExtension(ep.getTempFileExtension());
    String urlString = ep.getUrl();
    settings.setInboxDir(ep.getInboxPath());
    // Fills host, control port and pickup directory from the same URL string that is later stored
    // whole through setUrl, so both the parsed parts and the original text reach the settings.
    setHostPortAndPickupDir(urlString, settings);

    // A blank command-set path means the built-in file name ftpcommandset.xml. FileRegistry
    // resolves that name against FtpConstants.DEFAULT_COMMANDSET_PATH, and a new
    // FtpClientCommandSet is built from the file on every call rather than cached.
    String commandSetConfigPath = ep.getCommandSetConfigPath();
    if (StringUtil.isNullEmptyOrBlank(commandSetConfigPath)) {
      commandSetConfigPath = "ftpcommandset.xml";
    }
    File commandSetConfigFile = FileRegistry.getInstance().getFile(commandSetConfigPath,
        FtpConstants.DEFAULT_COMMANDSET_PATH);
    FtpClientCommandSet ftpClientCommandSet = new FtpClientCommandSet(commandSetConfigFile);
    settings.setCommandSet(ftpClientCommandSet);
    // Bind addresses are set to null here rather than taken from the exchange point.
    settings.setBindAddresses(null);
    settings.setIntegration(ep.isIntegration());
    settings.setDeleteAfterDownload(ep.deleteAfterDownload());
    settings.setMetadataHierarchy(ep.getMetadataHierarchy());
    // The DMZ zone is optional; only its name is passed on, and a null zone leaves the setting
    // untouched. The other builders handle the DMZ zone the same way.
    if (ep.getDmzZone() != null) {
      settings.setDmzZone(ep.getDmzZone().getName());
    }
    settings.setSequenced(ep.isSequenced());
    settings.setSequenceTimeout(ep.getSequenceTimeout());
    settings.setUrl(ep.getUrl());
    settings.setOid(ep.getObjectId());
    settings.setFtpProcessingMode(ep.getFtpProcessingMode());

    return settings;
  }

  /**
   * Parses the FTP URL through Url.toURL; when that yields null, the settings keep the host, port
   * and pickup directory they already had.
   */
  private static void setHostPortAndPickupDir(String urlString, FtpClientSettings settings) {
    if (logger.isDebugEnabled()) {
      logger.debug("Setting FTP host, port and pickup dir based on url: " + urlString);
    }
    URL url = (new Url(urlString)).toURL();
    if (url != null) {
      if (url.getPort() > 0) {
        settings.setControlPort(url.getPort());
      }

      settings.setHost(url.getHost());
      settings.setPickupDir(UrlUtil.getPath(url));
    }
  }

  /**
   * Sets host, port, and pickup directory from a given url.
   *
   * @param urlString the string to parse into host, port, and pickup directory.
   * @param settings the SftpClientSettings object to set.
   */
  private static void setHostPortAndPickupDir(String urlString, SftpClientSettings settings) {
    if (logger.isDebugEnabled()) {
      logger.debug("Setting SFTP host, port and pickup dir based on url: " + urlString);
    }
    // Works on the Url wrapper directly rather than converting to java.net.URL. As in the FTP
    // variant, only a positive port overrides the settings' port.
    Url url = new Url(urlString);
    if (url.getPort() > 0) {
      settings.setPort(url.getPort());
    }

    settings.setHost(url.getHost());
    String path = url.getPath();
    // If the path is empty or just '/', the pickupDir is set to "";
    // otherwise the leading '/' is stripped.
    if (path.length() == 0 || path.equals("/")) {
      settings.setPickupDir("");
    } else if (path.length() > 0 && path.charAt(0) == '/') {
      settings.setPickupDir(url.getPath().substring(1));
    }
  }

  /**
   * Applies user, password and group (used as the FTP account) from the exchange point
   * credentials, which are empty rather than null when none are configured. TLS handling runs only
   * when the transport type string equals the FTPS one. The cipher and override choices further
   * require the object to be an FtpsExchangePoint, while PSE and certificate setup runs for any
   * exchange point with that transport type.
   */
  private static void setFtpClientSecurity(FtpExchangePoint ep, FtpClientSettings settings)
      throws CertificateManagementException {
    UsernamePasswordCredentials upc = getUserAndPassword(ep);
    settings.setUser(upc.getUsername());
    settings.setPassword(upc.getPassword());
    settings.setAccount(upc.getGroup());
    settings.setImplicitSSL(ep.isUseImplicitSSL());
    if (FtpsExchangePoint.TRANSPORT_TYPE.equals(ep.getTransportType())) {
      if (ep instanceof FtpsExchangePoint) {
        settings.setOverrideSSL(((FtpsExchangePoint) ep).isOverrideSSL());
        String[] selectedCiphersFTPS = ((FtpsExchangePoint) ep).getCiphersAsArray();
        // An absent or empty cipher selection falls back to the full restricted list from
        // RestrictedAvailableCipherSuite.getAllByName(); a non-empty selection replaces that list
        // entirely.
        if (selectedCiphersFTPS != null && selectedCiphersFTPS.length > 0) {
          settings.setSSLCiphersSuites(selectedCiphersFTPS);
        } else {
          settings.setSSLCiphersSuites(RestrictedAvailableCipherSuite.getAllByName());
        }
      }
      setSSLClientSecuritySettings(ep, settings);
    }
  }

  private static void setMQSeriesClientSecurity(MQSeriesExchangePoint ep,
      MQSeriesClientSettings settings) throws CertificateManagementException {
    if (ep.isSSLEnabled()) {
      settings.setSSLEnabled(true);
      if (ep.getOwningParty() == null) { // If owningParty is null, this is an integration
        settings.setPSE(PSE.getInstanceNamed("_HaboobTrustedCertificate_Integration"));
      } else {
        // Grab the TransportsPse of the ExchangePoint's OwningParty if this is a Community,
        // or the TransportsPse of the ExchangePoint's Target Community if the OwningParty is an
        // ExternalParty
        Party theParty = ep.getOwningParty();
        if (theParty instanceof LocalParty) {
          LocalParty localParty = (LocalParty) theParty;
          PSE transportsPSE = localParty.getTransportsPse();
          settings.setPSE(transportsPSE);
        } else {
          Party party;
          try {
            party = PartyManagerFactory.getPartyManager()
                .getPartyById(ep.getConsumptionProps().getSender());
            if (party != null && party.isLocal()) {
              settings.setPSE(((LocalParty) party).getTransportsPse());
            }
          } catch (PartyManagerException e) {
            logger.warn("Unexpected error retrieving party.", e);
          }
        }
      }

      settings.setSSLCiphersSuites(new String[] {
          ((MQSeriesSslExchangePoint) ep).getSSLCipherSuite()
      });
    }
  }

  /**
   * Builds SFTP client settings: credentials first through getCredentials, then timeouts, file
   * handling, the host key, the enabled authentication methods, ciphers, and the host, port and
   * pickup directory taken from the URL. The three authentication flags are only set to true when
   * the exchange point enables them; a disabled method is left at the settings default.
   */
  public static SftpClientSettings getSettings(SftpExchangePoint ep) {
    SftpClientSettings settings = new SftpClientSettings();
    getCredentials(ep, settings);
    settings.setReadTimeoutMs((int) ep.getReadTimeout().toMilliseconds());
    settings.setOverwriteIfDuplicate(ep.overwriteIfDuplicate());
    settings.setPreserveFilename(ep.preserveFilename());
    settings.setUseDebounce(ep.useDebounce());
    settings.setUseInbox(ep.useInbox());
    settings.setTempFileExtension(ep.getTempFileExtension());
    // The host public key is stored as an encoded string; its bytes are taken with
    // String.getBytes(), which uses the platform default charset.
    settings.setHostPublicKeyBytes(ep.getEncodedHostPublicKey().getBytes());

    if (ep.isPasswordAuthentication()) {
      settings.setPasswordAuthentication(true);
    }

    if (ep.isPublicKeyAuthentication()) {
      settings.setPublicKeyAuthentication(true);
    }

    if (ep.isHostBasedAuthentication()) {
      settings.setHostBasedAuthentication(true);
    }

    settings.setFilterOption(ep.shouldFilter());
    settings.setNegativeFilterOption(ep.shouldNegativeFilter());
    settings.setFilterConditions(ep.getFilterConditions());
    settings.setOverrideSSH(ep.isOverrideSSH());
    settings.setSshCiphers(ep.getCiphersAsArray());

    // The full URL string is kept alongside the parsed host, port and pickup directory, and
    // ep.getUrl() is stored once more through setUrl further down.
    String urlString = ep.getUrl();
    settings.setUrlString(urlString);

    settings.setInboxDir(ep.getInboxPath());
    setHostPortAndPickupDir(urlString, settings);

    settings.setIntegration(ep.isIntegration());
    settings.setDeleteAfterDownload(ep.isDeleteAfterDownload());
    if (ep.getDmzZone() != null) {
      settings.setDmzZone(ep.getDmzZone().getName());
    }
    settings.setBlockSize(ep.getBlockSize());
    settings.setMetadataHierarchy(ep.getMetadataHierarchy());
    settings.setSequenced(ep.isSequenced());
    settings.setSequenceTimeout(ep.getSequenceTimeout());
    settings.setUrl(ep.getUrl());
    settings.setOid(ep.getObjectId());

    return settings;
  }

  /**
   * Sets PKI credentials if the SFTP ExchangePoint has host based or public key authentication set.
   * Also sets username and password.
   *
   * @param ep the SFTP ExchangePoint to which credentials apply.
   * @param settings the ClientSettings to set credentials.
   */
  private static void getCredentials(SftpExchangePoint ep, SftpClientSettings settings) {
    // Key material is needed only for host-based or public-key authentication; password-only
    // exchange points skip straight to the username and password block below.
    if (ep.isHostBasedAuthentication() || ep.isPublicKeyAuthentication()) {
      try {
        // Get privateKeyCredentials from ep
        PrivateKeyCredentials privateKeyCredentials = ep.getExchangePointSecurity().getCredentials()
            .getPrivateKeyCredentials();
        // With no key on the exchange point, this falls back to the owning party's default SSH
        // key. The cast requires the owner to be a LocalParty. A blank default alias raises
        // SshKeyException, which the catch below only logs, so the settings come back without a
        // client key.
        if (privateKeyCredentials == null) {
          String sshKeyAlias = ((LocalParty) ep.getOwningParty()).getDefaultSshKeyAlias();
          if (StringUtil.isNullEmptyOrBlank(sshKeyAlias)) {
            throw new SshKeyException("No default SSH key defined for community "
                + ep.getOwningParty().getPartyName());
          }
          SshKey sshKey = SshKeyManager.getSshKeyByAlias(sshKeyAlias);
          String encodedPrivateKey = sshKey.getEncodedPrivateKey();
          String clearPassword = sshKey.getPassword();
          // The SSH key's stored password serves both as the key passphrase and as the user
          // password. The user name comes from the exchange point's key user name, not from the
          // party.
          privateKeyCredentials =
              new PrivateKeyCredentials(ep.getKeyUserName(), clearPassword, encodedPrivateKey);
        }
        // The private key bytes come from the encoded key string using the platform default
        // charset.
        settings.setClientPrivateKeyBytes(privateKeyCredentials.getEncodedClientPrivateKey()
            .getBytes());
        settings.setClientPrivateKeyPassword(privateKeyCredentials.getPassword());
        settings.setUserName(privateKeyCredentials.getUsername());
        settings.setUserPassword(privateKeyCredentials.getPassword());
        settings.setSshKeyAlias(ep.getSshKeyAlias());
      } catch (CredentialsException e) {
        // Both failure paths are logged and not rethrown: the caller still receives settings, just
        // without the key, user and alias fields from this block.
        logger.error("Error getting PrivateKeyCredentials from ExchangePoint. " + "ExchangePoint:"
            + ep, e);
      } catch (SshKeyException e) {
        logger.error("Error getting PrivateKeyCredentials from Community. " + "Community:"
            + ep.getOwningParty(), e);
      }
    }

    // Runs after the key block, so when both password and key authentication are enabled, the user
    // name and password from the credentials replace those taken from the key.
    if (ep.isPasswordAuthentication()) {
      UsernamePasswordCredentials upc = getUserAndPassword(ep);
      settings.setUserName(upc.getUsername());
      settings.setUserPassword(upc.getPassword());
    }
  }

  /**
   * Plain HTTP needs nothing beyond the shared fields, basic auth and proxy that
   * copyCommonHttpSettings sets.
   */
  public static HttpClientSettings getSettings(HttpExchangePoint ep) {
    HttpClientSettings settings = new HttpClientSettings();
    copyCommonHttpSettings(ep, settings);
    return settings;
  }

  /**
   * WebDAV may run with or without TLS. The cipher list (the selection or the full restricted
   * list) and the override flag are set either way, but PSE and certificate setup happens only
   * when the exchange point has SSL on. Filter, temp-file and delete-after-download options are
   * added on top of the common HTTP fields.
   */
  public static WebDAVClientSettings getSettings(WebDAVExchangePoint ep)
      throws CertificateManagementException {
    WebDAVClientSettings settings = new WebDAVClientSettings();
    settings.setOverrideSSL(ep.isOverrideSSL());
    String[] selectedCiphersWebDAV = ep.getCiphersAsArray();
    if (selectedCiphersWebDAV != null && selectedCiphersWebDAV.length > 0) {
      settings.setSSLCiphersSuites(selectedCiphersWebDAV);
    } else {
      settings.setSSLCiphersSuites(RestrictedAvailableCipherSuite.getAllByName());
    }
    settings.setSSLEnabled(ep.isSsl());

    // setSSLClientSecuritySettings returns early when there is no security or no credentials; SSL
    // then stays enabled from ep.isSsl() but no key material is set.
    if (settings.isSSLEnabled()) {
      setSSLClientSecuritySettings(ep, settings);
    }

    copyCommonHttpSettings(ep, settings);
    settings.setFilterOption(ep.isFilterOption());
    settings.setNegativeFilterOption(ep.isNegativeFilterOption());
    settings.setFilterConditions(ep.getFilterConditions());
    settings.setTempFileExtension(ep.getTempFileExtension());
    settings.setDeleteAfterDownload(ep.isDeleteAfterDownload());

    return settings;
  }

  /**
   * Same subdirectory-based filesystem target as the FTP and SFTP server builders, here for a
   * WebDAV server's default subdirectory. Only the base directory, metadata hierarchy and the
   * preserve and overwrite flags are set.
   */
  public static FileSystemClientSettings
      getSettings(WebDAVServerExchangePoint exchangePoint) throws SshServerException, IOException {
    FileSystemClientSettings settings = new FileSystemClientSettings();
    WebDAVSubdirectory webDAVSubdir = exchangePoint.getDefaultSubdirectory();
    if (webDAVSubdir == null) {
      throw new SshServerException("Cannot produce to SftpServerExchangePoint because "
          + "associated subdirectory is null; " + exchangePoint);
    }

    settings.setBaseDirectory(webDAVSubdir.getFullDirectory());
    settings.setMetadataHierarchy(exchangePoint.getMetadataHierarchy());
    settings.setPreserveFilename(exchangePoint.preserveFilename());
    settings.setOverwriteIfDuplicate(exchangePoint.overwriteIfDuplicate());

    return settings;
  }

  /**
   * EBICS polling draws on two sources. TLS key material is chosen from the polling exchange
   * point's own security and consumption properties. URL, timeouts, basic auth, proxy and cipher
   * selection come from its remote HTTPS exchange point. As in the HTTPS builder, the override
   * flag is copied only when the remote side selects ciphers; otherwise the full restricted suite
   * list is used.
   */
  public static HttpsClientSettings getSettings(EbicsPollingExchangePoint ep)
      throws CertificateManagementException {
    HttpsExchangePoint remoteEbicsExchangePoint = ep.getRemoteEbicsExchangePoint();
    HttpsClientSettings settings = new HttpsClientSettings();
    setSSLClientSecuritySettings(ep, settings);
    copyCommonHttpSettings(remoteEbicsExchangePoint, settings);
    String[] selectedCiphers = remoteEbicsExchangePoint.getCiphersAsArray();
    if (selectedCiphers == null || selectedCiphers.length == 0) {
      settings.setSSLCiphersSuites(RestrictedAvailableCipherSuite.getAllByName());
    } else {
      settings.setOverrideSSL(remoteEbicsExchangePoint.isOverrideSSL());
      settings.setSSLCiphersSuites(selectedCiphers);
    }
    return settings;
  }

  /**
   * Key material first, then the shared HTTP fields, then ciphers. An empty selection falls back
   * to the full restricted cipher list and does not set override-SSL; only an explicit selection
   * carries the exchange point's override flag.
   */
  public static HttpsClientSettings getSettings(HttpsExchangePoint ep)
      throws CertificateManagementException {
    HttpsClientSettings settings = new HttpsClientSettings();
    setSSLClientSecuritySettings(ep, settings);
    copyCommonHttpSettings(ep, settings);

    String[] selectedCiphers = ep.getCiphersAsArray();
    if (selectedCiphers == null || selectedCiphers.length == 0) {
      settings.setSSLCiphersSuites(RestrictedAvailableCipherSuite.getAllByName());
    } else {
      settings.setOverrideSSL(ep.isOverrideSSL());
      settings.setSSLCiphersSuites(selectedCiphers);
    }

    return settings;
  }

  /**
   * The settings are constructed with the exchange point's send-payload URL, and
   * copyCommonHttpSettings then also sets the URL and URL string from ep.getUrl(), so both values
   * reach the settings object.
   */
  public static ApiClientSettings getSettings(ApiExchangePoint ep) {
    ApiClientSettings settings = new ApiClientSettings(ep.sendPayloadUrl());
    copyCommonHttpSettings(ep, settings);
    return settings;
  }

  /**
   * Same as the plain API builder plus TLS key material from setSSLClientSecuritySettings; no
   * cipher selection is applied here.
   */
  public static SecureApiClientSettings getSettings(SecureApiExchangePoint ep)
      throws CertificateManagementException {
    SecureApiClientSettings settings = new SecureApiClientSettings(ep.sendPayloadUrl());
    setSSLClientSecuritySettings(ep, settings);
    copyCommonHttpSettings(ep, settings);
    return settings;
  }

  /**
   * Shared by every HTTP-family builder. The URL string is parsed into a java.net.URL and also
   * kept verbatim. Every timeout, including the dynamic response timeout per megabyte, is narrowed
   * to int. Basic auth and proxy are applied last through setHttpClientSecurity.
   */
  private static void copyCommonHttpSettings(HttpExchangePoint ep, HttpClientSettings settings) {
    settings.setUrl((new Url(ep.getUrl())).toURL());
    settings.setUrlString(ep.getUrl());
    settings.setSendChunked(ep.isSendChunked());
    settings.setSendChunkedIfLarge(ep.isSendChunkedIfLarge());
    settings.setConnectTimeoutMs((int) ep.getConnectTimeout().toMilliseconds());
    settings.setReadTimeoutMs((int) ep.getReadTimeout().toMilliseconds());
    settings.setResponseTimeoutMs((int) ep.getResponseTimeout().toMilliseconds());
    settings.setUseDynamicResponseTimeout(ep.useDynamicResponseTimeout());
    settings.setDynamicResponseTimeoutMsPerMB((int) ep.getDynamicResponseTimeoutMsPerMB());
    settings.setCustomHTTPType(ep.getCustomType());
    settings.setIntegration(ep.isIntegration());
    settings.set102ProcessingEnabled(ep.is102ProcessingEnabled());
    if (ep.getDmzZone() != null) {
      settings.setDmzZone(ep.getDmzZone().getName());
    }
    setHttpClientSecurity(ep, settings);
  }

  /**
   * Basic-auth user and password always come from the exchange point credentials, or from empty
   * credentials. The proxy is set only through a chain of guards: security, a firewall and a
   * non-blank firewall host must all exist. Proxy credentials are added only when the firewall
   * carries username and password credentials. Any missing link returns early; for example, a
   * firewall with a host but no credentials gives a proxy with no proxy user.
   */
  private static void setHttpClientSecurity(HttpExchangePoint ep, HttpClientSettings settings) {

    UsernamePasswordCredentials upc = getUserAndPassword(ep);
    settings.setBasicAuthUser(upc.getUsername());
    settings.setBasicAuthPassword(upc.getPassword());
    ExchangePointSecurity security = ep.getExchangePointSecurity();
    if (security == null) {
      return;
    }
    FirewallNavigation fw = security.getFirewall();
    if (fw == null) {
      return;
    }
    String fwHost = fw.getHost();
    if (StringUtil.isNullEmptyOrBlank(fwHost)) {
      return;
    }
    // InetSocketAddress tries to resolve the host name at construction. An unresolvable name gives
    // an unresolved address rather than an exception, while a port outside 0 to 65535 throws
    // IllegalArgumentException.
    settings.setProxy(new InetSocketAddress(fw.getHost(), fw.getPort()));

    Credentials fwCredentials = fw.getCredentials();
    if (fwCredentials == null) {
      return;
    }
    UsernamePasswordCredentials fwUserAndPw = fwCredentials.getUsernamePasswordCredentials();
    if (fwUserAndPw == null) {
      return;
    }
    settings.setProxyUser(fwUserAndPw.getUsername());
    settings.setProxyPassword(fwUserAndPw.getPassword());
  }

  /**
   * POP settings: the account comes from the exchange point credentials, and any authentication
   * type other than USER_PASS maps to APOP. Connect and read timeouts are optional here, and a
   * null timeout simply leaves the corresponding setting untouched.
   */
  public static PopClientSettings getSettings(PopExchangePoint ep) {
    PopClientSettings settings = new PopClientSettings();

    UsernamePasswordCredentials upc = getUserAndPassword(ep);
    settings.setAccount(new Account(upc.getUsername(), upc.getPassword()));
    settings.setAuthorizationType(ep.getAuthenticationType() == AuthenticationType.USER_PASS
        ? PopClientSettings.AuthorizationType.USER_PASS : PopClientSettings.AuthorizationType.APOP);

    UnitOfTime connectTimeout = ep.getConnectTimeout();
    if (connectTimeout != null) {
      settings.setConnectTimeoutMs((int) connectTimeout.toMilliseconds());
    }
    settings.setHost(ep.getPopHost());
    settings.setMaxMessages(ep.getMaxMessagesPerConnection());
    settings.setPort(ep.getPopPort());
    UnitOfTime readTimeout = ep.getReadTimeout();
    if (readTimeout != null) {
      settings.setReadTimeoutMs((int) readTimeout.toMilliseconds());
    }
    settings.setIntegration(ep.isIntegration());
    if (ep.getDmzZone() != null) {
      settings.setDmzZone(ep.getDmzZone().getName());
    }
    settings.setSequenced(ep.isSequenced());
    settings.setSequenceTimeout(ep.getSequenceTimeout());

    // URL Code
    String newUrl = ep.getUsernameFromSettings() + ep.getPopHost() + ep.getPopPort();
    settings.setUrl(newUrl);
    settings.setOid(ep.getObjectId());
    return settings;
  }

  /**
   * SMTP settings: the recipient is the exchange point's URL parsed as is, while the sender is
   * turned into a URL by prefixing "mailto:"; for example, sender x becomes mailto:x. Credentials
   * become the SMTP account, or an empty account when no security is configured.
   */
  public static SmtpClientSettings getSettings(SmtpExchangePoint exchangePoint) {
    SmtpClientSettings settings = new SmtpClientSettings();
    settings.setHost(exchangePoint.getHost());
    settings.setPort(exchangePoint.getPort());
    settings.setConnectTimeoutMs((int) exchangePoint.getConnectTimeout().toMilliseconds());
    settings.setReadTimeoutMs((int) exchangePoint.getReadTimeout().toMilliseconds());
    settings.setMailTo(new Url(exchangePoint.getUrl()).toURL());
    settings.setMailFrom(new Url("mailto:" + exchangePoint.getMailFrom()).toURL());
    UsernamePasswordCredentials upc = getUserAndPassword(exchangePoint);
    settings.setAccount(new Account(upc.getUsername(), upc.getPassword()));
    settings.setIntegration(exchangePoint.isIntegration());
    if (exchangePoint.getDmzZone() != null) {
      settings.setDmzZone(exchangePoint.getDmzZone().getName());
    }
    return settings;
  }

  /**
   * Never returns null. A missing security block, missing credentials or a missing username and
   * password part each yield a fresh UsernamePasswordCredentials from its no-argument constructor,
   * so callers read user name and password directly.
   */
  private static UsernamePasswordCredentials getUserAndPassword(ExchangePoint ep) {
    ExchangePointSecurity eps = ep.getExchangePointSecurity();
    return (eps == null) ? new UsernamePasswordCredentials() : getUserAndPassword(eps
        .getCredentials());
  }

  /**
   * Also used directly where credentials sit outside ExchangePointSecurity, such as the JNDI and
   * JMS credentials of the JMS and XIB builders.
   */
  private static UsernamePasswordCredentials getUserAndPassword(Credentials credentials) {
    if (credentials == null) {
      return new UsernamePasswordCredentials();
    }
    UsernamePasswordCredentials upc = credentials.getUsernamePasswordCredentials();
    return (upc == null) ? new UsernamePasswordCredentials() : upc;
  }

  /**
   * Chooses TLS key material for any SSL-capable settings object. With no security or no
   * credentials it returns without touching the settings, not even the SSL flag. Otherwise SSL is
   * enabled and, if X.509 credentials exist, the first matching source wins: explicit PSEs, then
   * the integration PSE for integration PeSIT TLS, then the sender party for PeSIT TLS polling,
   * then the receiver party, else a warning. Without X.509 credentials SSL is still enabled but
   * nothing else is set.
   */
  private static void setSSLClientSecuritySettings(ExchangePoint ep,
      SSLClientSecuritySettings settings) throws CertificateManagementException {
    ExchangePointSecurity eps = ep.getExchangePointSecurity();
    if (eps == null) {
      // No security configured; leave the settings untouched.
      return;
    }
    Credentials credentials = eps.getCredentials();
    if (credentials == null) {
      return;
    }
    settings.setSSLEnabled(true);
    X509CertificateCredentials x509 = credentials.getX509CertificateCredentials();
    if (x509 != null) {
      // Hostname verification follows the credentials' authenticate flag, set before and
      // independently of whichever PSE source is chosen below.
      settings.setHostnameVerificationEnabled(x509.shouldAuthenticate());
      // Explicit credentials with a secondary PSE take precedence over every integration- or
      // party-based lookup below, even for integration or PeSIT exchange points.
      if (x509.getSecondaryPse() != null) { // get the PSE for TLS Auth

        settings.setPSE(x509.getPse());
        settings.setClientAuthPSE(x509.getSecondaryPse());
        settings.setCertificate(x509.getCertificate());
      } else if (ep.isIntegration()
          && PesitTLSExchangePoint.TRANSPORT_TYPE.equalsIgnoreCase(ep.getTransportType())) {
        // Integration PeSIT TLS exchange points use the integration PSE
        settings.setPSE(PSE.getIntegrationPse());
        settings.setClientAuthPSE(PSE.getIntegrationPse());
        settings.setCertificate(x509.getCertificate());
      } else if (ep.getTransportType().equalsIgnoreCase(PesitTLSPollingExchangePoint.TRANSPORT_TYPE)
          && ep.getConsumptionProps() != null
          && ep.getConsumptionProps().getSender() != null) {
        Party party;
        try {
          party =
              PartyManagerFactory.getPartyManager().getPartyById(
                  ep.getConsumptionProps().getSender());
          if (party != null && party.isLocal()) {
            settings.setPSE(((LocalParty) party).getTransportsPse());
            settings.setClientAuthPSE(((LocalParty) party).getPse());
            if (party.getDefaultSslCert() != null) {
              settings.setCertificate(ManagedX509Certificate.getInstance(party.getDefaultSslCert()));
            }
          }
        } catch (PartyManagerException e) {
          logger.warn("Unexpected error retrieving party.", e);
        }
      } else if (ep.getConsumptionProps() != null
          && ep.getConsumptionProps().getReceiver() != null) {
        // The general case looks up the consumption receiver instead, under the same rules: the
        // party must be local, and the certificate is replaced only when that party has a default
        // SSL certificate.
        Party party;
        try {
          party =
              PartyManagerFactory.getPartyManager().getPartyById(
                  ep.getConsumptionProps().getReceiver());
          if (party != null && party.isLocal()) {
            settings.setPSE(((LocalParty) party).getTransportsPse());
            settings.setClientAuthPSE(((LocalParty) party).getPse());
            if (party.getDefaultSslCert() != null) {
              settings.setCertificate(ManagedX509Certificate.getInstance(party.getDefaultSslCert()));
            }
          }
        } catch (PartyManagerException e) {
          logger.warn("Unexpected error retrieving party.", e);
        }
      } else {
        // No source matched: SSL remains enabled from above but no PSE or certificate is set, and
        // this is only logged, not thrown.
        logger.warn("SSL is enabled but no PSE has been set");
      }

    }
  }

  /**
   * MQSeries without TLS copies credentials, connection, queue, persistence and segmentation
   * fields directly. This variant also sets multi-instance mode with a standby host and a string
   * exchange point id made from the object id, neither of which the SSL variant below sets.
   */
  public static MQSeriesClientSettings getSettings(MQSeriesExchangePoint ep) {
    MQSeriesClientSettings settings = new MQSeriesClientSettings();
    settings.setClientModeEnabled(ep.isClientModeEnabled());
    UsernamePasswordCredentials usernamePasswordCredentials = getUserAndPassword(ep);
    settings.setUsername(usernamePasswordCredentials.getUsername());
    settings.setPassword(usernamePasswordCredentials.getPassword());
    settings.setChannel(ep.getChannel());
    settings.setConvertUsingCCSID(ep.isConvertUsingCCSID());
    settings.setCharacterSet(ep.getCharacterSet());
    settings.setHost(ep.getHost());
    settings.setMultiInstanceEnabled(ep.isMultiInstanceEnabled());
    settings.setStandByHost(ep.getStandByHost());
    settings.setPort(ep.getPort());
    settings.setQueueManager(ep.getQueueManager());
    settings.setQueueName(ep.getQueueName());
    settings.setPersistenceMode(ep.getPersistenceMode());
    settings.setSegmentationModeEnabled(ep.isSegmentationModeEnabled());
    settings.setSegmentationType(ep.getSegmentationType());
    settings.setSegmentationSize(ep.getSegmentationSize());
    settings.setIntegration(ep.isIntegration());
    settings.setSequenced(ep.isSequenced());
    settings.setSequenceTimeout(ep.getSequenceTimeout());
    settings.setUrl(ep.getUrl());
    settings.setOid(ep.getObjectId());
    settings.setExchangePointId(ep.getObjectId().toString());
    return settings;
  }

  /**
   * MQSeries over SSL copies the same fields except multi-instance mode, standby host and the
   * string id. It then runs PSE selection through setSSLClientSecuritySettings and sets a
   * one-element cipher suite array holding the exchange point's single configured suite.
   */
  public static MQSeriesClientSettings getSettings(MQSeriesSslExchangePoint ep)
      throws CertificateManagementException {
    MQSeriesClientSettings settings = new MQSeriesClientSettings();
    settings.setClientModeEnabled(ep.isClientModeEnabled());
    UsernamePasswordCredentials usernamePasswordCredentials = getUserAndPassword(ep);
    settings.setUsername(usernamePasswordCredentials.getUsername());
    settings.setPassword(usernamePasswordCredentials.getPassword());
    settings.setChannel(ep.getChannel());
    settings.setConvertUsingCCSID(ep.isConvertUsingCCSID());
    settings.setCharacterSet(ep.getCharacterSet());
    settings.setHost(ep.getHost());
    settings.setPort(ep.getPort());
    settings.setQueueManager(ep.getQueueManager());
    settings.setQueueName(ep.getQueueName());
    settings.setPersistenceMode(ep.getPersistenceMode());
    settings.setSegmentationModeEnabled(ep.isSegmentationModeEnabled());
    settings.setSegmentationType(ep.getSegmentationType());
    settings.setSegmentationSize(ep.getSegmentationSize());
    settings.setIntegration(ep.isIntegration());
    settings.setSequenced(ep.isSequenced());
    settings.setSequenceTimeout(ep.getSequenceTimeout());
    settings.setUrl(ep.getUrl());
    settings.setOid(ep.getObjectId());
    setSSLClientSecuritySettings(ep, settings);
    settings.setSSLCiphersSuites(new String[] {
      ep.getSSLCipherSuite()
    });
    return settings;
  }

  /**
   * Builds JMS settings either through JNDI or through a queue utility class. In JNDI mode the
   * queue-utility list is assembled here in a fixed order; otherwise the exchange point's own list
   * and class name pass through. The overflow limit and directory are copied only when the
   * overflow file is enabled.
   */
  public static JmsClientSettings getSettings(JmsExchangePoint ep) {
    // Getting complex, do sanity checks
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build JmsClientSettings from null ExchangePoint");
    }

    JmsClientSettings settings = new JmsClientSettings();
    settings.setOwnerExchangePoint(ep);

    if (ep.useJndi()) {
      // The list holds the URL, the factory, then the user name and password, each only when
      // non-blank. It therefore has two to four entries and positions shift: a blank user with
      // password p gives [url, factory, p].
      LinkedList<String> queueUtilSettings = new LinkedList<String>();
      queueUtilSettings.add(ep.getJndiUrl());
      queueUtilSettings.add(ep.getJndiFactory());
      UsernamePasswordCredentials upc = getUserAndPassword(ep.getJndiCredentials());
      if (!StringUtil.isNullEmptyOrBlank(upc.getUsername())) {
        queueUtilSettings.add(upc.getUsername());
      }
      if (!StringUtil.isNullEmptyOrBlank(upc.getPassword())) {
        queueUtilSettings.add(upc.getPassword());
      }
      settings.setQueueUtilSettings(queueUtilSettings);
      settings.setJmsQueueConnectionFactory(ep.getJmsQueueConnFactory());
    } else {
      settings.setQueueUtilSettings(ep.getQueueUtilSettings());
      settings.setQueueUtilClassName(ep.getQueueUtilClass());
    }

    settings.setJmsQueue(ep.getJmsQueue());

    // JMS credentials are separate from the JNDI credentials above and likewise fall back to empty
    // ones.
    UsernamePasswordCredentials upc = getUserAndPassword(ep.getJmsCredentials());
    settings.setJmsUsername(upc.getUsername());
    settings.setJmsPassword(upc.getPassword());
    settings.setUseTransactedQueue(ep.useTransactedQueue());
    settings.setJmsMessageType(ep.getJmsMessageType());
    settings.setReceiveTimeout(ep.getReceiveTimeout());
    settings.useOverflowFile(ep.useOverflowFile());
    settings.setIntegration(ep.isIntegration());

    if (ep.useOverflowFile()) {
      settings.setOverflowLimit(ep.getOverflowLimit());
      settings.setOverflowDir(ep.getOverflowDir());
    }

    return settings;
  }

  /**
   * Asynchronous JMS uses the same JNDI or queue-utility handling, owner exchange point and JMS
   * credentials as the synchronous builder, plus receive timeout and integration flag. Transacted
   * queue, message type and overflow settings are not set.
   */
  public static JmsClientSettings getSettings(AsynchronousJmsExchangePoint exchangePoint) {
    // Getting complex, do sanity checks
    if (exchangePoint == null) {
      throw new IllegalArgumentException("Cannot build JmsClientSettings from null ExchangePoint");
    }

    JmsClientSettings settings = new JmsClientSettings();
    settings.setOwnerExchangePoint(exchangePoint);

    if (exchangePoint.useJndi()) {
      LinkedList<String> queueUtilSettings = new LinkedList<String>();
      queueUtilSettings.add(exchangePoint.getJndiUrl());
      queueUtilSettings.add(exchangePoint.getJndiFactory());
      UsernamePasswordCredentials upc = getUserAndPassword(exchangePoint.getJndiCredentials());
      if (!StringUtil.isNullEmptyOrBlank(upc.getUsername())) {
        queueUtilSettings.add(upc.getUsername());
      }
      if (!StringUtil.isNullEmptyOrBlank(upc.getPassword())) {
        queueUtilSettings.add(upc.getPassword());
      }
      settings.setJmsQueueConnectionFactory(exchangePoint.getJmsQueueConnFactory());
      settings.setQueueUtilSettings(queueUtilSettings);
    } else {
      settings.setQueueUtilSettings(exchangePoint.getQueueUtilSettings());
      settings.setQueueUtilClassName(exchangePoint.getQueueUtilClass());
    }

    settings.setJmsQueue(exchangePoint.getJmsQueue());
    settings.setReceiveTimeout(exchangePoint.getReceiveTimeout());

    UsernamePasswordCredentials upc = getUserAndPassword(exchangePoint.getJmsCredentials());
    settings.setJmsUsername(upc.getUsername());
    settings.setJmsPassword(upc.getPassword());
    settings.setIntegration(exchangePoint.isIntegration());

    return settings;
  }

  /**
   * XIB settings follow the synchronous JMS pattern: JNDI list or queue-utility class, JMS
   * credentials, transaction, message type and overflow. No owner exchange point or receive
   * timeout is set.
   */
  public static XibClientSettings getSettings(XibExchangePoint exchangePoint) {
    // Getting complex, do sanity checks
    if (exchangePoint == null) {
      throw new IllegalArgumentException("Cannot build JmsClientSettings from null ExchangePoint");
    }
    XibClientSettings settings = new XibClientSettings();
    if (exchangePoint.useJndi()) {
      LinkedList<String> queueUtilSettings = new LinkedList<String>();
      queueUtilSettings.add(exchangePoint.getJndiUrl());
      queueUtilSettings.add(exchangePoint.getJndiFactory());
      UsernamePasswordCredentials upc = getUserAndPassword(exchangePoint.getJndiCredentials());
      if (!StringUtil.isNullEmptyOrBlank(upc.getUsername())) {
        queueUtilSettings.add(upc.getUsername());
      }
      if (!StringUtil.isNullEmptyOrBlank(upc.getPassword())) {
        queueUtilSettings.add(upc.getPassword());
      }
      settings.setQueueUtilSettings(queueUtilSettings);
      settings.setJmsQueueConnectionFactory(exchangePoint.getJmsQueueConnFactory());
    } else {
      settings.setQueueUtilSettings(exchangePoint.getQueueUtilSettings());
      settings.setQueueUtilClassName(exchangePoint.getQueueUtilClass());
    }
    settings.setJmsQueue(exchangePoint.getJmsQueue());

    UsernamePasswordCredentials upc = getUserAndPassword(exchangePoint.getJmsCredentials());
    settings.setJmsUsername(upc.getUsername());
    settings.setJmsPassword(upc.getPassword());
    settings.setUseTransactedQueue(exchangePoint.useTransactedQueue());
    settings.setJmsMessageType(exchangePoint.getJmsMessageType());
    settings.useOverflowFile(exchangePoint.useOverflowFile());

    if (exchangePoint.useOverflowFile()) {
      settings.setOverflowLimit(exchangePoint.getOverflowLimit());
      settings.setOverflowDir(exchangePoint.getOverflowDir());
    }
    settings.setIntegration(exchangePoint.isIntegration());

    return settings;
  }

  /**
   * Asynchronous XIB sets up JNDI or the queue utility, plus the queue, JMS credentials and
   * integration flag, and nothing else.
   */
  public static XibClientSettings getSettings(AsynchronousXibExchangePoint exchangePoint) {
    // Getting complex, do sanity checks
    if (exchangePoint == null) {
      throw new IllegalArgumentException("Cannot build XibClientSettings from null ExchangePoint");
    }

    XibClientSettings settings = new XibClientSettings();
    if (exchangePoint.useJndi()) {
      LinkedList<String> queueUtilSettings = new LinkedList<String>();
      queueUtilSettings.add(exchangePoint.getJndiUrl());
      queueUtilSettings.add(exchangePoint.getJndiFactory());
      UsernamePasswordCredentials upc = getUserAndPassword(exchangePoint.getJndiCredentials());
      if (!StringUtil.isNullEmptyOrBlank(upc.getUsername())) {
        queueUtilSettings.add(upc.getUsername());
      }
      if (!StringUtil.isNullEmptyOrBlank(upc.getPassword())) {
        queueUtilSettings.add(upc.getPassword());
      }
      settings.setJmsQueueConnectionFactory(exchangePoint.getJmsQueueConnFactory());
      settings.setQueueUtilSettings(queueUtilSettings);
    } else {
      settings.setQueueUtilSettings(exchangePoint.getQueueUtilSettings());
      settings.setQueueUtilClassName(exchangePoint.getQueueUtilClass());
    }
    settings.setJmsQueue(exchangePoint.getJmsQueue());

    UsernamePasswordCredentials upc = getUserAndPassword(exchangePoint.getJmsCredentials());
    settings.setJmsUsername(upc.getUsername());
    settings.setJmsPassword(upc.getPassword());
    settings.setIntegration(exchangePoint.isIntegration());

    return settings;
  }

  /**
   * Resolves the pluggable transport definition by name, and a blank name is rejected. An unknown
   * name still yields settings carrying the name and the exchange point's own settings, but
   * without description, class name or constant settings.
   */
  public static PluggableSettingsImpl
      getSettings(PluggableExchangePoint exchangePoint) throws PluggableTransportException {
    if (exchangePoint == null) {
      throw new IllegalArgumentException("Cannot build PluggableSettingsImpl from null "
          + "PluggableExchangePoint");
    }

    String definitionName = exchangePoint.getDefinitionName();
    if (StringUtil.isNullEmptyOrBlank(definitionName)) {
      throw new PluggableTransportException(
          "Cannot build PluggableSettingsImpl from null or empty pluggable transport definition "
              + "name: " + definitionName);
    }

    PluggableSettingsImpl settings = new PluggableSettingsImpl();
    settings.setName(definitionName);
    PluggableTransportDefinition transportDefinition =
        PluggableTransportDefinitions.getInstance().getTransportDefinition(definitionName);
    if (transportDefinition != null) {
      settings.setDescription(transportDefinition.getDescription());
      settings.setClassName(transportDefinition.getClassName());
      settings.setConstantSettings(transportDefinition.getConstantSettingsStringMap());
    }
    settings.setSettings(exchangePoint.getAllSettings());

    return settings;
  }

  /**
   * OFTP over plain TCP: the TCP/TLS IO settings carry host, port, timeouts, integration flag and
   * DMZ zone. They are attached to the common OFTP session settings built from the same exchange
   * point. No TLS key material or ciphers are applied on this path.
   */
  public static OftpClientSettings getSettings(OftpTcpExchangePoint ep) {
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build OftpClientSettings from null "
          + "OftpExchangePoint");
    }

    OftpTcpTLSIoClientSettings clientSettings = new OftpTcpTLSIoClientSettings();
    clientSettings.setHost(ep.getHost());
    clientSettings.setPort(ep.getPort());
    clientSettings.setConnectTimeout((int) ep.getConnectTimeout().toMilliseconds());
    clientSettings.setReadTimeout((int) ep.getReadTimeout().toMilliseconds());
    clientSettings.setIntegration(ep.isIntegration());
    if (ep.getDmzZone() != null) {
      clientSettings.setDmzZone(ep.getDmzZone().getName());
    }

    OftpClientSettings settings = buildCommonOftpClientSettings(ep);
    settings.setClientSettings(clientSettings);
    return settings;
  }

  /**
   * OFTP over TLS: PSE selection runs first, then host, port, timeouts, the override flag and
   * ciphers, and the result is wrapped in the common OFTP session settings like the TCP variant.
   */
  public static OftpClientSettings getSettings(OftpTLSExchangePoint ep)
      throws CertificateManagementException {
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build OftpTLSClientSettings from null "
          + "OftpTLSExchangePoint");
    }
    OftpTcpTLSIoClientSettings clientSettings = new OftpTcpTLSIoClientSettings();
    setSSLClientSecuritySettings(ep, clientSettings);
    clientSettings.setHost(ep.getHost());
    clientSettings.setPort(ep.getPort());
    clientSettings.setConnectTimeout((int) ep.getConnectTimeout().toMilliseconds());
    clientSettings.setReadTimeout((int) ep.getReadTimeout().toMilliseconds());
    clientSettings.setIntegration(ep.isIntegration());
    clientSettings.setOverrideSSL(ep.isOverrideSSL());
    String[] selectedCiphersOFTP = ep.getCiphersAsArray();

    if (selectedCiphersOFTP != null && selectedCiphersOFTP.length > 0) {
      clientSettings.setSSLCiphersSuites(selectedCiphersOFTP);
    } else {
      // No ciphers selected. Take TLS ciphersuites from db
      try {
        clientSettings.setSSLCiphersSuites(RestrictedAvailableCipherSuite
            .getAllByNameFiltered("TLS_"));
      } catch (Exception e) {
        logger.warn("Unable to get default list of cipher suites from database"
            + " for OFTP client settings.", e);
      }
    }

    if (ep.getDmzZone() != null) {
      clientSettings.setDmzZone(ep.getDmzZone().getName());
    }


    OftpClientSettings settings = buildCommonOftpClientSettings(ep);
    settings.setClientSettings(clientSettings);
    return settings;
  }



  /**
   * This method packages up the settings on the specified OftpX25ExchangePoint into an
   * OftpClientSettings object.
   *
   * @param ep the exchange point from which to get the settings.
   * @return a non-null OftpClientSettings object.
   * @throws IllegalArgumentException if <code>ep</code> is <code>null</code>.
   */
  public static OftpClientSettings getSettings(OftpX25ExchangePoint ep) {
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build OftpClientSettings from null "
          + "OftpX25ExchangePoint");
    }

    X25IoClientSettings clientSettings = new X25IoClientSettings();

    // Each configured brick becomes an X25Brick carrying host, SNMP community password and port,
    // syslog table and the brick's maximum outgoing X.25 calls; an empty brick list leaves the
    // client with no bricks.
    for (Brick brick : ep.getNetworkSettings().getBricks()) {
      X25Brick x25brick = new X25Brick();
      x25brick.setHost(brick.getHost());
      x25brick.setSnmpCommunityPassword(brick.getSnmpCommunityPassword());
      x25brick.setSnmpPort(brick.getSnmpPort());
      x25brick.setSyslogTableId(brick.getSyslogTableId());
      x25brick.setMaxOutCalls(brick.getX25MaxOutCalls());
      clientSettings.addBrick(x25brick);
    }

    clientSettings.setRemoteNUA(ep.getNetworkSettings().getRemoteNUA());
    clientSettings.setProtocolId(ep.getNetworkSettings().getProtocolId());
    clientSettings.setCallUserData(ep.getNetworkSettings().getCallUserData());
    clientSettings.setPacketSize(ep.getNetworkSettings().getPacketSize());
    clientSettings.setWindowSize(ep.getNetworkSettings().getWindowSize());
    clientSettings.setReverseCharging(ep.getNetworkSettings().isReverseCharging());
    clientSettings.setConnectTimeout((int) ep.getConnectTimeout().toMilliseconds());
    clientSettings.setReadTimeout((int) ep.getReadTimeout().toMilliseconds());
    clientSettings.setIntegration(ep.isIntegration());
    // The maximum data size is the class constant, not a value from the exchange point's network
    // settings.
    clientSettings.setMaximumDataSize(OFTP_X25_MAXIMUM_DATA_SIZE);

    OftpClientSettings settings = buildCommonOftpClientSettings(ep);
    settings.setClientSettings(clientSettings);
    return settings;
  }

  /**
   * This method packages up the settings on the specified OftpIsdnExchangePoint into an
   * OftpClientSettings object.
   *
   * @param ep the exchange point from which to get the settings.
   * @return a non-null OftpClientSettings object.
   * @throws IllegalArgumentException if <code>ep</code> is <code>null</code>.
   */
  public static OftpClientSettings getSettings(OftpIsdnExchangePoint ep) {
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build OftpClientSettings from null "
          + "OftpIsdnExchangePoint");
    }

    IsdnIoClientSettings clientSettings = new IsdnIoClientSettings();

    // Each brick controller becomes an ISDN link, addressed by its brick's host and CAPI port plus
    // the controller index, with its own outgoing call limit.
    for (BrickController controller : ep.getNetworkSettings().getControllers()) {
      IsdnLink link = new IsdnLink();
      link.setHost(controller.getBrick().getHost());
      link.setCapiPort(controller.getBrick().getCapiPort());
      link.setController(controller.getControllerIndex());
      link.setMaxOutCalls(controller.getMaxOutCalls());
      clientSettings.addIsdnLink(link);
    }

    // Numbers, channel ranges, layer 2 and 3 windows and X.25 parameters are copied unchanged with
    // no range checks here; for example, a lowest channel above the highest is passed on as
    // configured.
    clientSettings.setRemoteNumber(ep.getNetworkSettings().getRemoteNumber());
    clientSettings.setLocalNumber(ep.getNetworkSettings().getLocalNumber());
    clientSettings.setBandwidthLimitedTo56k(ep.getNetworkSettings().isBandwidthLimitedTo56k());
    clientSettings.setLowestIncomingChannel(ep.getNetworkSettings().getLowestIncomingChannel());
    clientSettings.setLowestOutgoingChannel(ep.getNetworkSettings().getLowestOutgoingChannel());
    clientSettings.setLowestTwoWayChannel(ep.getNetworkSettings().getLowestTwoWayChannel());
    clientSettings.setHighestIncomingChannel(ep.getNetworkSettings().getHighestIncomingChannel());
    clientSettings.setHighestOutgoingChannel(ep.getNetworkSettings().getHighestOutgoingChannel());
    clientSettings.setHighestTwoWayChannel(ep.getNetworkSettings().getHighestTwoWayChannel());
    clientSettings.setLayer2WindowSize(ep.getNetworkSettings().getLayer2WindowSize());
    clientSettings.setLayer3WindowSize(ep.getNetworkSettings().getLayer3WindowSize());
    clientSettings.setLayer3PacketSize(ep.getNetworkSettings().getLayer3PacketSize());
    clientSettings.setMaximumDataSize(OFTP_ISDN_MAXIMUM_DATA_SIZE);
    clientSettings.setRemoteNUA(ep.getNetworkSettings().getRemoteNUA());
    clientSettings.setLocalNUA(ep.getNetworkSettings().getLocalNUA());
    clientSettings.setX25PacketSize(ep.getNetworkSettings().getX25PacketSize());
    clientSettings.setX25WindowSize(ep.getNetworkSettings().getX25WindowSize());
    clientSettings.setCallUserData(ep.getNetworkSettings().getCallUserData());
    clientSettings.setConnectTimeout((int) ep.getConnectTimeout().toMilliseconds());
    clientSettings.setReadTimeout((int) ep.getReadTimeout().toMilliseconds());
    clientSettings.setIntegration(ep.isIntegration());

    OftpClientSettings settings = buildCommonOftpClientSettings(ep);
    settings.setClientSettings(clientSettings);
    return settings;
  }

  /**
   * This method packages up the common settings from the specified OftpExchangePoint into an
   * OftpClientSettings object.
   *
   * @param ep the exchange point from which to get the common settings.
   * @return a non-null OftpClientSettings object that contains some of the properties.
   */
  private static OftpClientSettings buildCommonOftpClientSettings(OftpExchangePoint ep) {
    OftpClientSettings settings = new OftpClientSettings();
    settings.setRequiresSecureAuth(ep.isRequiresSecureAuth());
    settings.setExchangePointId(ep.getSourceExchangePointIdentity());
    settings.setProtocolVersion(ep.getVersion());
    settings.setUseRFC2204(ep.isUseRFC2204());
    settings.setCreditCounter(ep.getCreditCounter());
    settings.setDataExchangeBuffer(ep.getDataExchangeBuffer());

    // The exchange point credentials map onto the OFTP session: the password becomes the session
    // password and the user name the session SSID code. Empty credentials give empty values.
    UsernamePasswordCredentials upc = getUserAndPassword(ep);
    settings.setSessionPassword(upc.getPassword());
    settings.setSessionSSIDcode(upc.getUsername());

    // The optional override pair is stored in its own local-override fields rather than replacing
    // the session values; when it is absent those fields are left unset.
    upc = ep.getUsernamePasswordOverride();
    if (upc != null) {
      settings.setLocalOverrideSSIDCode(upc.getUsername());
      settings.setLocalOverrideSSIDPassword(upc.getPassword());
    }

    return settings;
  }

  /**
   * Plain PeSIT takes everything from the common PeSIT builder, with no TLS settings.
   */
  public static PesitClientSettings getSettings(PesitExchangePoint ep) {
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build PesitClientSettings from null "
          + "PesitExchangePoint");
    }

    PesitClientSettings settings = new PesitClientSettings();
    buildCommonPesitClientSettings(ep, settings);
    return settings;
  }

  /**
   * PeSIT TLS polling sets the override flag and cipher list (the selection or the full restricted
   * list) first. It then runs PSE selection, which for this transport type may look up the
   * consumption sender, and adds CFT compatibility and the common fields.
   */
  public static PesitClientSettings getSettings(PesitTLSPollingExchangePoint ep)
      throws CertificateManagementException {
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build PesitClientSettings from null "
          + "PesitExchangePoint");
    }
    PesitClientSettings settings = new PesitClientSettings();
    settings.setOverrideSSL(ep.isOverrideSSL());
    settings.setSSLCiphersSuites(ep.getCiphersAsArray());
    String[] selectedCiphersPesit = ep.getCiphersAsArray();
    if (selectedCiphersPesit != null && selectedCiphersPesit.length > 0) {
      settings.setSSLCiphersSuites(selectedCiphersPesit);
    } else {
      settings.setSSLCiphersSuites(RestrictedAvailableCipherSuite.getAllByName());
    }

    setSSLClientSecuritySettings(ep, settings);
    settings.setCftCompatibilityEnabled(ep.isCFTCompatibilityEnabled());
    buildCommonPesitClientSettings(ep, settings);
    return settings;
  }

  /**
   * PeSIT TLS without polling follows the same order. For integration exchange points whose
   * credentials have no secondary PSE, PSE selection uses the integration PSE.
   */
  public static PesitClientSettings getSettings(PesitTLSExchangePoint ep)
      throws CertificateManagementException {
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build PesitTLSClientSettings from null "
          + "PesitTLSExchangePoint");
    }
    PesitClientSettings settings = new PesitClientSettings();
    settings.setOverrideSSL(ep.isOverrideSSL());
    String[] selectedCiphersPesit = ep.getCiphersAsArray();
    if (selectedCiphersPesit != null && selectedCiphersPesit.length > 0) {
      settings.setSSLCiphersSuites(selectedCiphersPesit);
    } else {
      settings.setSSLCiphersSuites(RestrictedAvailableCipherSuite.getAllByName());
    }
    setSSLClientSecuritySettings(ep, settings);
    settings.setCftCompatibilityEnabled(ep.isCFTCompatibilityEnabled());
    buildCommonPesitClientSettings(ep, settings);
    return settings;
  }

  /**
   * The remote exchange point must be a PesitTLSExchangePoint, or the cast throws
   * ClassCastException. Override flag, ciphers and CFT compatibility come from that remote
   * exchange point, while PSE selection and the common fields use the polling exchange point
   * itself.
   */
  public static PesitClientSettings getTLSSettings(PesitPollingExchangePoint ep)
      throws CertificateManagementException {
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build PesitTLSClientSettings from null "
          + "PesitTLSExchangePoint");
    }
    PesitClientSettings settings = new PesitClientSettings();
    PesitTLSExchangePoint tlsEp = (PesitTLSExchangePoint) ep.getRemotePesitExchangePoint();
    settings.setOverrideSSL(tlsEp.isOverrideSSL());
    settings.setSSLCiphersSuites(tlsEp.getCiphersAsArray());
    String[] selectedCiphersPesit = tlsEp.getCiphersAsArray();
    if (selectedCiphersPesit != null && selectedCiphersPesit.length > 0) {
      settings.setSSLCiphersSuites(selectedCiphersPesit);
    } else {
      settings.setSSLCiphersSuites(RestrictedAvailableCipherSuite.getAllByName());
    }
    setSSLClientSecuritySettings(ep, settings);
    settings.setCftCompatibilityEnabled(tlsEp.isCFTCompatibilityEnabled());
    buildCommonPesitClientSettings(ep, settings);
    return settings;
  }

  /**
   * This method packages up the common settings from the specified PesitExchangePoint into the
   * given PesitClientSettings object.
   *
   * @param ep the exchange point from which to get the common settings.
   * @param settings the PesitClientSettings object to fill in.
   */
  private static void buildCommonPesitClientSettings(PesitExchangePoint ep,
      PesitClientSettings settings) {
    settings.setIntegration(ep.isIntegration());

    settings.setHost(ep.getHost());
    settings.setPort(ep.getPort());
    settings.setConnectTimeout((int) ep.getConnectTimeout().toMilliseconds());
    settings.setReadTimeout((int) ep.getReadTimeout().toMilliseconds());
    settings.setBufferSize(ep.getBufferSize());
    settings.setKbPerSyncPoint(ep.getKbPerSyncPoint());
    settings.setMaxOutstandingSyncPoints(ep.getMaxOutstandingSyncPoints());
    // The user name is the PeSIT sender id, not the credentials' user name; only the password is
    // taken from the credentials, and it is empty when none exist.
    UsernamePasswordCredentials upc = getUserAndPassword(ep);

    settings.setUsername(ep.getPesitSenderID());
    settings.setPassword(upc.getPassword());

    settings.setTcpNoDelay(ep.isTcpNoDelay());

    // Prefer the source exchange point identity. Otherwise an identity is built from this object's
    // id and runtime class, so a subclass instance yields an identity typed with that subclass.
    if (ep.getSourceExchangePointIdentity() != null) {
      settings.setExchangePointId(ep.getSourceExchangePointIdentity());
    } else {
      settings.setExchangePointId(new DataStoreIdentity<ExchangePoint>(ep.getObjectId(), (Class) ep
          .getClass()));
    }

    settings.setSupportNegativeAcknowledgement(ep.getSupportNegativeAcknowledgement());
    settings.setConnectionTimeoutSecs(ep.getConnectionTimeoutSecs());
    settings.setTransferTimeoutSecs(ep.getTransferTimeoutSecs());
    settings.setNetworkTimeoutSecs(ep.getNetworkTimeoutSecs());
    settings.setProtocolTimeoutSecs(ep.getProtocolTimeoutSecs());
    settings.setAllocationSizePercentage(ep.getAllocationSizePercentage());

    // Integration exchange points take identification from their own settings. Trading polling
    // exchange points, detected by transport type, are read through their remote exchange point,
    // so polling reuses the remote side's identification rules.
    if (ep.isIntegration()) {
      buildIntegrationPesitClientSettings(ep, settings);
    } else {
      buildTradingPesitClientSettings(isPesitPollingExchangePoint(ep)
          ? ((PesitPollingExchangePoint) ep).getRemotePesitExchangePoint() : ep, settings);
    }

    if (ep.getDmzZone() != null) {
      settings.setDmzZone(ep.getDmzZone().getName());
    }
  }

  /**
   * Applies trading identification. Overriding community settings requires a local identification,
   * and restricting it to an id requires a non-blank identifier; either gap throws
   * IllegalArgumentException. With override on, a local password is set only when non-blank, and
   * local settings are marked overridden even if neither identifier nor password was set.
   */
  private static void buildTradingPesitClientSettings(PesitExchangePoint ep,
      PesitClientSettings settings) {
    if (ep.shouldOverrideCommunitySettings()) {
      if (ep.getLocalIdentification() == null) {
        throw new IllegalArgumentException("can't override community settings since no local "
            + "identification is supplied");
      } else {
        if (ep.getLocalIdentification().isRestrictedToId()) {
          if (!isIdentifierPresent(ep.getLocalIdentification())) {
            throw new IllegalArgumentException("can't restrict to a specific ID since no such an "
                + "ID is supplied");
          } else {
            settings.setLocalIdentifier(getIdentifier(ep.getLocalIdentification()));
          }

        }
        if (isPasswordPresent(ep.getLocalIdentification())) {
          settings.setLocalPassword(getPassword(ep.getLocalIdentification()));
        }
        settings.setLocalSettingsOverridden(true);
      }
    }

    // Remote identification is optional. Its identifier is used only when restricted and
    // non-blank. With password override on, a blank password is sent as null but still marked
    // overridden, so the remote password becomes an explicit null.
    if (ep.getRemoteIdentification() != null) {
      if (ep.getRemoteIdentification().isRestrictedToId()
          && isIdentifierPresent(ep.getRemoteIdentification())) {
        settings.setRemoteIdentifier(getIdentifier(ep.getRemoteIdentification()));
      }

      if (ep.shouldOverridePasswordSettings()) {
        settings.setRemotePassword(isPasswordPresent(ep.getRemoteIdentification())
            ? getPassword(ep.getRemoteIdentification()) : null);
        settings.setRemotePasswordOverridden(true);
      }
    }
  }

  /**
   * Integration identification needs no override flags. A restricted, non-blank local identifier
   * and a non-blank local password are applied when present. The remote password comes straight
   * from the exchange point's username and password credentials, without a blank check.
   */
  private static void buildIntegrationPesitClientSettings(PesitExchangePoint ep,
      PesitClientSettings settings) {
    if (ep.getLocalIdentification() != null
        && ep.getLocalIdentification().isRestrictedToId()
        && isIdentifierPresent(ep.getLocalIdentification())) {
      settings.setLocalIdentifier(getIdentifier(ep.getLocalIdentification()));
    }

    if (isPasswordPresent(ep.getLocalIdentification())) {
      settings.setLocalPassword(getPassword(ep.getLocalIdentification()));
    }

    if (ep.getExchangePointSecurity() != null
        && ep.getExchangePointSecurity().getCredentials() != null) {
      UsernamePasswordCredentials upc =
          ep.getExchangePointSecurity().getCredentials().getUsernamePasswordCredentials();
      if (upc != null) {
        settings.setRemotePassword(upc.getPassword());
      }
    }
  }

  /**
   * Null-safe: returns false for a missing identification, missing password credentials or a blank
   * password.
   */
  private static boolean isPasswordPresent(PesitIdentificationSettings identification) {
    return identification != null
        && isPasswordPresent(identification.getIdentifierPassword());
  }

  /**
   * Returns null rather than a blank password, so callers treat blank and missing passwords alike.
   */
  private static String getPassword(PesitIdentificationSettings identification) {
    return isPasswordPresent(identification) ? identification.getIdentifierPassword()
        .getPassword() : null;
  }

  private static boolean isPasswordPresent(UsernamePasswordCredentials credentials) {
    return credentials != null
        && !StringUtil.isNullEmptyOrBlank(credentials.getPassword());
  }

  /**
   * Precondition: the identification itself must be non-null; every caller checks that before
   * calling.
   */
  private static boolean isIdentifierPresent(PesitIdentificationSettings identification) {
    return identification.getIdentifier() != null
        && !StringUtil.isNullEmptyOrBlank(identification.getIdentifier().getId());
  }

  /**
   * Null for a missing or blank identifier; callers only invoke it after isIdentifierPresent
   * succeeds, so in practice it returns the id.
   */
  private static String getIdentifier(PesitIdentificationSettings identification) {
    return isIdentifierPresent(identification) ? identification.getIdentifier().getId() : null;
  }

  /**
   * The subsystem exchange point carries its subsystem settings directly, while X400ExchangePoint
   * below reaches them through getX400SubsystemSettings; both then pass the same runtime checks.
   */
  public static X400ClientSettings getSettings(X400SubsystemExchangePoint ep)
      throws TransportException {
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build X400ClientSettings from a null "
          + "X400SubsystemExchangePoint");
    }

    X400SubsystemSettings subsystemSettings = ep.getSubsystemSettings();
    return buildCommonX400Settings(subsystemSettings);
  }

  public static X400ClientSettings getSettings(X400ExchangePoint ep) throws TransportException {
    if (ep == null) {
      throw new IllegalArgumentException("Cannot build X400ClientSettings from a null "
          + "X400SubsystemExchangePoint");
    }

    X400SubsystemSettings subsystemSettings = ep.getX400SubsystemSettings();
    return buildCommonX400Settings(subsystemSettings);
  }

  /**
   * Builds settings only for a running subsystem. The status is looked up by subsystem id, and a
   * missing status, a stopped subsystem or a blank host each throw TransportException naming the
   * subsystem. The host comes from the runtime status, while port (cast to int) and API password
   * come from the configured user agent. The token is a fixed prefix plus the name; for example,
   * subsystem ua1 gives X400-LOCK-ua1.
   */
  private static X400ClientSettings buildCommonX400Settings(X400SubsystemSettings subsystemSettings)
      throws TransportException {
    X400ClientSettings clientSettings = new X400ClientSettings();

    SubsystemStatus status =
        SubsystemStatusKeeper.getInstance().getSubsystemStatus(subsystemSettings.getId());
    if (status == null) {
      throw new TransportException("Unable to determine the runtime status of subsystem "
          + "(" + subsystemSettings.getName() + ")");
    } else if (!status.isRunning()) {
      throw new TransportException("Tried to access a subsystem (" + subsystemSettings.getName()
          + ") that is not currently running");
    }

    String hostname = status.getHost();
    if (StringUtil.isNullEmptyOrBlank(hostname)) {
      throw new TransportException("Unable to access a subsystem (" + subsystemSettings.getName()
          + ") because the host could not be found");
    }

    clientSettings.setSubsystemName(subsystemSettings.getName());
    clientSettings.setSubsystemType(subsystemSettings.getSubsystemType());
    clientSettings.setSubsystemToken("X400-LOCK-" + subsystemSettings.getName());
    clientSettings.setHost(hostname);
    clientSettings.setPort((int) subsystemSettings.getUserAgent().getPort());
    clientSettings.setApiPassword(subsystemSettings.getUserAgent().getPassword());
    return clientSettings;
  }

  /**
   * Detects polling by exact, case-sensitive transport type strings rather than by class, covering
   * both the plain and the TLS polling types.
   */
  private static boolean isPesitPollingExchangePoint(PesitExchangePoint exchangePoint) {
    return exchangePoint.getTransportType().equals(PesitPollingExchangePoint.TRANSPORT_TYPE)
        || exchangePoint.getTransportType().equals(PesitTLSPollingExchangePoint.TRANSPORT_TYPE);
  }

  /**
   * Plain MLLP needs only the shared host, timeout, block-character, acknowledgement and DMZ
   * fields.
   */
  public static MllpClientSettings getSettings(MllpExchangePoint ep) {
    MllpClientSettings settings = new MllpClientSettings();
    copyCommonMllpSettings(ep, settings);
    return settings;
  }

  /**
   * MLLP over TLS sets the shared fields, then runs PSE selection, then applies ciphers. There is
   * no fallback to the full restricted list: an empty selection leaves cipher suites and the
   * override flag unset here.
   */
  public static MllpsClientSettings getSettings(MllpTlsExchangePoint ep)
      throws CertificateManagementException {
    MllpsClientSettings settings = new MllpsClientSettings();
    copyCommonMllpSettings(ep, settings);
    setSSLClientSecuritySettings(ep, settings);
    String[] selectedCiphers = ep.getCiphersAsArray();
    if (selectedCiphers != null && selectedCiphers.length != 0) {
      settings.setOverrideSSL(ep.isOverrideSSL());
      settings.setSSLCiphersSuites(selectedCiphers);
    }

    return settings;
  }

  /**
   * Shared by both MLLP builders. The start and end block characters that frame each MLLP message
   * are copied unchanged, timeouts are narrowed to int, and the DMZ zone name is copied only when
   * a zone is set.
   */
  private static void copyCommonMllpSettings(MllpExchangePoint ep, MllpClientSettings settings) {
    settings.setHost(ep.getHost());
    settings.setPort(ep.getPort());
    settings.setConnectTimeoutMs((int) ep.getConnectTimeout().toMilliseconds());
    settings.setReadTimeoutMs((int) ep.getReadTimeout().toMilliseconds());
    settings.setStartBlockCharacter(ep.getStartBlockCharacter());
    settings.setEndBlockCharacter(ep.getEndBlockCharacter());
    settings.setAcknowledgementExpected(ep.isAcknowledgmentExpected());
    settings.setIntegration(ep.isIntegration());
    if (ep.getDmzZone() != null) {
      settings.setDmzZone(ep.getDmzZone().getName());
    }
  }
}
