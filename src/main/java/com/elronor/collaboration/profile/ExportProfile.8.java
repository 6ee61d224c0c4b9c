package com.elronor.collaboration.profile;

import com.dalrolia.b2bi.ApplicationsManager;
import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.dmznode.ssh.SshKeyUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpType;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpSubdirectory;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerSettings;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinitions;
import com.elronor.collaboration.transport.pluggable.PluggableTransportSettingDefinition;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectory;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X420ExchangePoint;
import com.elronor.collaboration.transport.x400.X435ExchangePoint;
import com.elronor.collaboration.transport.x400.X435SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X435SubsystemSettings;
import com.elronor.util.file.FileRegistryHelper;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Base for turning exchange points into dom4j transport elements, built through util. Several
 * builders return null when a transport must not appear in a partner export.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = "DM_DEFAULT_ENCODING",
    justification = "we want to use the default encoding.")
public abstract class ExportProfile {

  private static final Logger logger = Logger.getLogger(ExportProfile.class);

  /**
   * Collects warnings raised during export, such as an SFTP transport dropped because its host key
   * could not be read.
   */
  protected ImportExportDetails details = new ImportExportDetails();
  protected ProfileIoUtil util;
  /**
   * When true, server-side transports are rewritten as the client settings a partner would use.
   * Polling and pluggable server transports are then omitted, as are the PeSIT server timeouts.
   */
  protected boolean isCommunityExportAsPartner;

  private void addPesitServerAdvancedParameters(
      final PesitServerExchangePoint ep, final Element transportElement) {
    // Advanced PeSIT parameters
    final Element pesitAdvancedParameters =
        util.createCopElement(ProfileConstant.PESIT_ADVANCED_PARAMETERS);
    // The advanced PeSIT values come from the server settings, not from the exchange point itself.
    final PesitServerSettings settings = ep.getServerSettings();
    pesitAdvancedParameters.addAttribute(
        ProfileConstant.PESIT_BUFFER_SIZE.getValue(),
        String.valueOf(settings.getBufferSize()));
    pesitAdvancedParameters.addAttribute(
        ProfileConstant.PESIT_KB_PER_SYNC_POINT.getValue(),
        String.valueOf(settings.getKbPerSyncPoint()));
    pesitAdvancedParameters.addAttribute(
        ProfileConstant.PESIT_MAX_OUTSTANDING_SYNC_POINTS.getValue(),
        String.valueOf(settings.getMaxOutstandingSyncPoints()));

    // Timeouts belong to the local server, so they are left out when a community is exported as a
    // partner. Only the buffer and sync-point values go out in that case.
    if (!isCommunityExportAsPartner) {
      pesitAdvancedParameters.addAttribute(
          ProfileConstant.PESIT_SERVER_TIMEOUT.getValue(),
          String.valueOf(settings.getServerTimeoutMillisecs()));
      pesitAdvancedParameters.addAttribute(
          ProfileConstant.PESIT_CONNECTION_TIMEOUT.getValue(),
          String.valueOf(settings.getConnectionTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(
          ProfileConstant.PESIT_TRANSFER_TIMEOUT.getValue(),
          String.valueOf(settings.getTransferTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(
          ProfileConstant.PESIT_NETWORK_TIMEOUT.getValue(),
          String.valueOf(settings.getNetworkTimeoutSecs()));
      pesitAdvancedParameters.addAttribute(
          ProfileConstant.PESIT_PROTOCOL_TIMEOUT.getValue(),
          String.valueOf(settings.getProtocolTimeoutSecs()));
    }

    transportElement.add(pesitAdvancedParameters);
  }

  private void setUpPesitIdentificationElement(
      final PesitServerExchangePoint ep, final Element transportElement) {
    // PESIT Identification Settings
    final Element localIdentificationSettingsElement =
        util.createCopElement(ProfileConstant.LOCAL_IDENTIFICATION_SETTINGS);
    // Only the local identification is exported, flattened to a map before it becomes attributes.
    addPeSITIdentificationSettings(
        localIdentificationSettingsElement,
        getPesitIdentificationSettingsInMap(ep.getLocalIdentification()));
    transportElement.add(localIdentificationSettingsElement);
  }

  /**
   * Build element containing pesit user specific information.
   *
   * @param ep PeSIT exchange point
   * @return Element containing pesit user specific information
   */
  protected Element buildPeSITElement(final PesitExchangePoint ep) {
    final Element transportElement =
        util.createCopElement(ProfileConstant.PESIT_TRANSPORT);
    addPeSITSettings(ep, transportElement);
    addPeSITParameters(ep, transportElement);
    addUsernamePasswordElements(transportElement, getUserAndPassword(ep));
    addSocketSecurity(ep, transportElement);
    // TLS-specific elements follow the common ones. Only the non-polling TLS variant exports a
    // personal certificate.
    if (ep instanceof PesitTLSExchangePoint) {
      addPersonalCert((PesitTLSExchangePoint) ep, transportElement);
      addOverrideSSL((PesitTLSExchangePoint) ep, transportElement);
      addSSLCipherSuites((PesitTLSExchangePoint) ep, transportElement);

      final boolean isCftCompatibilityEnabled =
          ((PesitTLSExchangePoint) ep).isCFTCompatibilityEnabled();
      final Element cftCompatibilityElement =
          util.createCopElement(ProfileConstant.IS_CFT_COMPATIBILITY_ENABLED);
      cftCompatibilityElement.addAttribute(
          ProfileConstant.VALUE.getValue(),
          String.valueOf(isCftCompatibilityEnabled));
      transportElement.add(cftCompatibilityElement);
    }
    return transportElement;
  }

  /**
   * Build element containing Pesit Polling user specific information.
   *
   * @param ep PesitPolling exchange point
   * @return Element containing Pesit Polling user specific information
   */
  protected Element buildPeSITPollingElement(final PesitPollingExchangePoint ep) {
    // PeSIT Polling is not exported when exporting a community as a partner
    if (isCommunityExportAsPartner) {
      return null;
    }

    final Element transportElement =
        util.createCopElement(ProfileConstant.PESIT_POLLING_TRANSPORT);
    addPeSITPollingSettings(ep, transportElement);
    addPeSITPollingParameters(ep, transportElement);
    addUsernamePasswordElements(transportElement, getUserAndPassword(ep));
    addSocketSecurity(ep, transportElement);

    // Unlike buildPeSITElement, polling TLS adds no personal certificate element.
    if (ep instanceof PesitTLSPollingExchangePoint) {
      addOverrideSSL((PesitTLSPollingExchangePoint) ep, transportElement);
      addSSLCipherSuites((PesitTLSPollingExchangePoint) ep, transportElement);

      final boolean isCftCompatibilityEnabled =
          ((PesitTLSPollingExchangePoint) ep).isCFTCompatibilityEnabled();
      final Element cftCompatibilityElement =
          util.createCopElement(ProfileConstant.IS_CFT_COMPATIBILITY_ENABLED);
      cftCompatibilityElement.addAttribute(
          ProfileConstant.VALUE.getValue(),
          String.valueOf(isCftCompatibilityEnabled));
      transportElement.add(cftCompatibilityElement);
    }
    return transportElement;
  }

  /**
   * Build element containing x420 exchange point.
   *
   * @param ep x420 exchange point
   * @return Element containing x420 exchange point elements
   */
  private Element buildX420Element(final X420ExchangePoint ep) {
    final Element transportElement =
        util.createCopElement(ProfileConstant.X420_TRANSPORT);
    buildX400ExchangePointCommonElement(ep, transportElement);
    return transportElement;
  }

  /**
   * Build element containing x435 exchange point.
   *
   * @param ep x435 exchange point
   * @return Element containing x435 exchange point elements
   */
  private Element buildX435Element(final X435ExchangePoint ep) {
    final Element transportElement =
        util.createCopElement(ProfileConstant.X435_TRANSPORT);
    buildX400ExchangePointCommonElement(ep, transportElement);
    // X435 adds its key info, public exponent and modulus after the elements it shares with X420.
    transportElement.add(util.createCopElement(ProfileConstant.X435_KEY_INFO, ep.getKeyInfo()));
    transportElement.add(
        util.createCopElement(ProfileConstant.X435_PUBLIC_EXPONENT, ep.getPublicExponent()));
    transportElement.add(util.createCopElement(ProfileConstant.X435_MODULUS, ep.getModulus()));
    return transportElement;
  }

  /**
   * Build element containing Pluggable user specific information.
   *
   * @param ep pluggable exchange point
   * @return Element containing Pluggable user specific information
   */
  protected Element buildPluggableElement(final PluggableExchangePoint ep) {
    final Element transportElement =
        util.createCopElement(ProfileConstant.PLUGGABLE_TRANSPORT_CI);

    // Add Pluggable Transport specific information
    // Name of pluggable transport definition
    final String definitionName = String.valueOf(ep.getDefinitionName());
    transportElement.addAttribute(
        ProfileConstant.PLUGGABLE_TRANSPORT_DEFINITION_NAME.getValue(),
        definitionName);

    // Set pluggable transport URL
    transportElement.add(
        util.createCopElement(ProfileConstant.PLUGGABLE_TRANSPORT_URL, ep.getUrl()));

    // Add additional parameters
    final Element parameters =
        util.createCopElement(ProfileConstant.PARAMETERS);
    for (final Map.Entry<String, String> entry : ep.getAllSettings().entrySet()) {
      // Settings with a null value produce no param element at all, so they are absent rather than
      // empty on import.
      if (entry.getValue() != null) {
        final Element parameter =
            util.createCopElement(ProfileConstant.PARAM);

        // Build individual parameter name
        final String settingName = entry.getKey();
        parameter.add(util.createCopElement(ProfileConstant.NAME, settingName));

        // Encrypt the value if its setting definition asks for it
        String settingValue = entry.getValue();
        try {
          // The setting definition is looked up by name on every entry. If the definition or the
          // setting is unknown, the resulting exception lands in the catch below and the value is
          // exported as is, unencrypted.
          if (((PluggableTransportSettingDefinition) PluggableTransportDefinitions.getInstance()
              .getTransportDefinition(definitionName).getSettingDefinitionsMap().get(settingName))
              .isEncrypt()) {
            settingValue = util.encryptPassword(settingValue);
          }
        } catch (final Exception e) {
          // This is logged once per affected setting, not once per transport, and the export
          // carries on.
          logger.warn(
              "Could not determine encryption setting of Pluggable Transports. "
                  + "Some fields may not have been properly encrypted during export.",
              e);
        }
        parameter.add(util.createCopElement(ProfileConstant.VALUE, settingValue));
        parameters.add(parameter);
      }
    }

    transportElement.add(parameters);

    return transportElement;
  }

  /**
   * Build element containing Pluggable Server specific information.
   *
   * @param ep pluggable exchange point
   * @return Element containing Pluggable Server specific information
   */
  protected Element buildPluggableServerElement(final PluggableServerExchangePoint ep) {
    // A pluggable server is exported as CI only. In partner exports this returns null.
    return isCommunityExportAsPartner
        ? null
        : util.createCopElement(ProfileConstant.PLUGGABLE_SERVER_TRANSPORT_CI);
  }

  /**
   * Pluggable B2Bi Transport.
   *
   * @param ep b2bi exchange point.
   * @return Element containing Pluggable B2Bi specific information
   */
  protected Element buildB2BiElement(final B2BiExchangePoint ep) {

    final Element transportElement =
        util.createCopElement(ProfileConstant.B2BI_TRANSPORT);
    transportElement.add(util.createCopElement(ProfileConstant.URL, ep.getUrl()));
    transportElement.add(ApplicationsManager.buildApplicationExtensionElement(
        ep.getApplicationExtension()));
    return transportElement;
  }

  /**
   * Build element containing X.400 subsystem specific information.
   *
   * @param ep X.400 subsystem exchange point
   * @return Element containing X.400 subsystem specific information
   */
  protected Element buildX400SubSystemElement(final X400SubsystemExchangePoint ep) {
    // Anything that is not X420 is treated as X435, so it must be an X435SubsystemExchangePoint
    // for the cast below to succeed.
    final Element transportElement = (isX420SubsystemExchangePoint(ep))
        ? util.createCopElement(ProfileConstant.X420_TRANSPORT)
        : util.createCopElement(ProfileConstant.X435_TRANSPORT);
    buildX400SubsystemEPCommon(ep, transportElement);
    if (!isX420SubsystemExchangePoint(ep)) {
      buildX435SubsystemExchangePoint((X435SubsystemExchangePoint) ep, transportElement);
    }
    // The local MTA element is appended for both X420 and X435 subsystem exchange points.
    transportElement.add(
        buildMTAElements(ep.getSubsystemSettings().getLocalMessageTransferAgent()));
    return transportElement;
  }

  /**
   * Builds an x400 element specific to x435 subsystem exchange points.
   *
   * @param ep the x435 subsystem exchange point
   */
  protected void buildX435SubsystemExchangePoint(
      final X435SubsystemExchangePoint ep,
      final Element transportElement) {
    // Requires the subsystem settings of an X435 subsystem exchange point to be
    // X435SubsystemSettings.
    final X435SubsystemSettings x435SubsystemSettings =
        (X435SubsystemSettings) ep.getSubsystemSettings();
    transportElement.add(util.createCopElement(ProfileConstant.X435_KEY_INFO,
        x435SubsystemSettings.getKeyInfo()));
    transportElement.add(util.createCopElement(ProfileConstant.X435_PUBLIC_EXPONENT,
        x435SubsystemSettings.getPublicExponent()));
    transportElement.add(util.createCopElement(ProfileConstant.X435_MODULUS,
        x435SubsystemSettings.getModulus()));
  }

  /**
   * Build element containing FTP server information.
   *
   * @param ftpServerEp Ftp server exchange point
   * @param includeSocketSecurity include socket security information
   * @return Element containing FTP server information
   */
  protected Element buildFtpServerElement(
      final FtpServerExchangePoint ftpServerEp,
      final boolean includeSocketSecurity) {

    // Unless a community is exported as a partner, the FTP server info is
    // exported as CI.
    if (!isCommunityExportAsPartner) {
      return buildFtpElement(ftpServerEp);
    }

    final Element transportElement =
        util.createCopElement(ProfileConstant.FTP_TRANSPORT);

    // Set up the subdirectory and credentials.
    final FtpSubdirectory ftpSubdirectory =
        ftpServerEp.getOwnersFirstSubdirectory();
    // These stay empty strings when the owner has no subdirectory or the subdirectory has no user,
    // so the credentials object always receives non-null defaults in those cases.
    String subdir = "";
    String u = "";
    String p = "";

    if (ftpSubdirectory != null) {
      subdir = ftpSubdirectory.getSubdirectory();
      final FtpUser ftpUser = ftpSubdirectory.getFtpUser();
      if (ftpUser != null) {
        u = ftpUser.getName();
        p = ftpUser.getPassword();
      }
    }

    // Build up the transportElement as for an FtpClient EP, using the remote
    // url and the subdirectory; debounce and inbox are turned off.
    addGenericFtpSettings(
        transportElement,
        ftpServerEp.getRemoteUrl(),
        new UsernamePasswordCredentials(u, p),
        false,
        false,
        subdir,
        null);

    // Transfer type element
    final Element transferTypeElement =
        util.createCopElement(
            ProfileConstant.TRANSFER_TYPE,
            ProfileConstant.BINARY.getValue());
    transportElement.add(transferTypeElement);

    // Mode element
    final Element modeElement =
        util.createCopElement(
            ProfileConstant.MODE,
            ProfileConstant.PASSIVE.getValue());
    transportElement.add(modeElement);

    addImplicitSSL(ftpServerEp, transportElement);
    addOverrideSSL(ftpServerEp, transportElement);
    addSSLCipherSuites(ftpServerEp, transportElement);
    addFirewallElement(transportElement, ftpServerEp);

    if (includeSocketSecurity) {
      // Socket security parameters
      addServerSocketSecurityElement(transportElement, ftpServerEp,
          ftpServerEp.getServerSettings());
    }
    return transportElement;
  }

  /**
   * Build element containing FTP Server Exchange Point elements information.
   *
   * @param ep Ftp Server exchange point
   * @return Element containing FTP Server Exchange Point elements
   */
  protected Element buildFtpElement(final FtpServerExchangePoint ep) {

    final Element transportElement =
        util.createCopElement(ProfileConstant.FTP_TRANSPORT_CI);

    // Ftp subdirectories
    addFtpSubdirectories(transportElement, ep.getFtpSubdirectories());

    // Associated transports server ref
    addTransportsServerRef(ep, transportElement);

    // Booleans are written as the text "true" or "false".
    transportElement.add(util.createCopElement(ProfileConstant.CONSUME_FROM_SUB_DIRS,
        String.valueOf(ep.isAlwaysConsumeFromSubdirs())));

    // Preserve filename
    transportElement.add(util.createCopElement(ProfileConstant.PRESERVE_FILENAME,
        String.valueOf(ep.preserveFilename())));

    // Preserve mode (Overwrite if duplicate)
    transportElement.add(util.createCopElement(ProfileConstant.OVERWRITE_IF_DUPLICATE,
        ep.getPreserveMode().getDescription()));

    // User defined delivery filename
    if (!StringUtil.isNullEmptyOrBlank(ep.getUserDefDeliveryFilename())) {
      transportElement.add(util.createCopElement(ProfileConstant.DELIVERY_FILENAME_CUSTOM,
          ep.getUserDefDeliveryFilename()));
    }

    // User defined duplicate filename
    if (!StringUtil.isNullEmptyOrBlank(ep.getUserDefDuplicateFilename())) {
      transportElement.add(util.createCopElement(ProfileConstant.DUPLICATE_FILENAME_CUSTOM,
          ep.getUserDefDuplicateFilename()));
    }

    // Implicit SSL
    addImplicitSSL(ep, transportElement);

    // Delete after download
    if (!ep.isConsumer()) {
      transportElement.addAttribute(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue(),
          String.valueOf(ep.deleteAfterDownload()));
    }

    // Modify directories
    transportElement.addAttribute(ProfileConstant.MODIFY_DIRECTORIES.getValue(),
        String.valueOf(ep.modifyFtpServerDirectory()));

    return transportElement;
  }

  /**
   * Build element containing FTP Client Exchange Point elements information.
   *
   * @param ep Ftp Client exchange point
   * @return Element containing FTP Client Exchange Point elements
   */
  protected Element buildFtpElement(final FtpExchangePoint ep) {
    final Element transportElement =
        util.createCopElement(ProfileConstant.FTP_TRANSPORT);

    addGenericFtpSettings(transportElement, ep.getUrl(), getUserAndPassword(ep),
        ep.useDebounce(), ep.useInbox(), ep.getInboxPath(), ep.getTempFileExtension());

    // Transfer type not including Auto type
    final String type = FtpType.ASCII.equals(ep.getType())
        ? getAsciiType(ep)
        : ProfileConstant.BINARY.getValue();

    final Element transferTypeElement =
        util.createCopElement(ProfileConstant.TRANSFER_TYPE, type);
    transportElement.add(transferTypeElement);

    // Transfer mode
    final String mode = ep.isPassive() ? ProfileConstant.PASSIVE.getValue()
        : ProfileConstant.PORT.getValue();
    final Element modeElement =
        util.createCopElement(ProfileConstant.MODE, mode);
    transportElement.add(modeElement);

    // Active ports
    if (!ep.isPassive()) {
      final Element portsElement =
          util.createCopElement(ProfileConstant.ACTIVE_PORTS, ep.getActivePorts());
      transportElement.add(portsElement);
    }

    // Delete after download
    if (ep.isConsumer()) {
      transportElement.addAttribute(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue(),
          String.valueOf(ep.deleteAfterDownload()));
    }

    // Use implicit SSL
    addImplicitSSL(ep, transportElement);

    // Firewall
    addFirewallElement(transportElement, ep);

    // Socket security parameters
    addExchangePointSocketSecurityElement(transportElement, ep);

    // Connect timeout
    addConnectTimeoutPref(transportElement, ep.getConnectTimeout());

    // Read timeout
    addReadTimeoutPref(transportElement, ep.getReadTimeout());

    // Attempt restarts
    addAttemptRestartsPref(transportElement, ep.isAttemptRestarts());
    // Both the preference and the detailed element are written. The element carries the minimum
    // restartable size and the temp file lifetime.
    addAttemptRestarts(ep, transportElement);

    addFilenamePrefs(transportElement, ep.preserveFilename(), ep.getPreserveMode(),
        ep.getUserDefDeliveryFilename(), ep.getUserDefDuplicateFilename());
    addFtpPrefs(transportElement, ep);

    // Order of download preference (for consumers only)
    if (ep.isConsumer()) {
      addConsumptionOrderPref(transportElement, ep);
    }

    // FTPS override SSL values and cipher suites
    if (ep instanceof FtpsExchangePoint) {
      addOverrideSSL((FtpsExchangePoint) ep, transportElement);
      addSSLCipherSuites((FtpsExchangePoint) ep, transportElement);
    }

    return transportElement;
  }

  private void addAttemptRestarts(FtpExchangePoint ep, Element transportElement) {
    Element attemptRestarts = util.createCopElement(ProfileConstant.ATTEMPT_RESTARTS);
    // If no element can be created, the restart details are skipped without error.
    if (attemptRestarts == null) {
      return;
    }
    attemptRestarts.addAttribute(ProfileConstant.RESTARTABLE_MIN_BYTES.getValue(),
        String.valueOf(ep.getRestartableMinBytes()));
    attemptRestarts.addAttribute(ProfileConstant.TEMP_FILE_MINUTES_TO_LIVE.getValue(),
        String.valueOf(ep.getTempFileTimeToLive().toMinutes()));
    transportElement.add(attemptRestarts);
  }

  /**
   * Build element containing SFTP Server information.
   *
   * @param ep sftp server exchange point
   * @param includeSocketSecurity include socket security elements
   * @return Element containing SFTP Server information
   */
  protected Element buildSftpServerElement(final SftpServerExchangePoint ep,
      final boolean includeSocketSecurity) {

    // Unless a community is exported as a partner, the SFTP server info is
    // exported as CI and all this is skipped.
    if (!isCommunityExportAsPartner) {
      return buildSftpElement(ep);
    }

    final Element transportElement =
        util.createCopElement(ProfileConstant.SFTP_TRANSPORT);

    // Set up the subdirectory and credentials.
    final SftpSubdirectory sftpSubdirectory = ep.getOwnersFirstSubdirectory();
    // Same empty-string defaults as the FTP server case, for a missing subdirectory or SSH user.
    String subdir = "";
    String u = "";
    String p = "";

    if (sftpSubdirectory != null) {
      subdir = sftpSubdirectory.getSubdirectory();
      final SshUser sshUser = sftpSubdirectory.getSshUser();
      if (sshUser != null) {
        u = sshUser.getName();
        p = sshUser.getPassword();
      }
    }

    // Build up the transportElement for an CiSftpClient EP
    addGenericFtpSettings(
        transportElement,
        ep.getRemoteUrl(),
        new UsernamePasswordCredentials(u, p),
        false,
        false,
        subdir,
        null);

    // SSH authentications
    final SshServerSettings sshServerSettings =
        (SshServerSettings) ep.getServerSettings();
    // The server's authentication methods are copied as attributes so a partner knows which ones
    // it may use.
    transportElement.addAttribute(ProfileConstant.PUBLIC_KEY_AUTH.getValue(),
        String.valueOf(sshServerSettings.getPublicKeyAuthentication()));
    transportElement.addAttribute(ProfileConstant.PASSWORD_AUTH.getValue(),
        String.valueOf(sshServerSettings.getPasswordAuthentication()));
    transportElement.addAttribute(ProfileConstant.HOST_BASED_AUTH.getValue(),
        String.valueOf(sshServerSettings.getHostBasedKeyAuthentication()));

    // Delete after download
    if (!ep.isConsumer()) {
      transportElement.addAttribute(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue(),
          String.valueOf(ep.isDeleteAfterDownload()));
    }

    // SFTP Server public key
    try {
      // Any failure to read the key aborts this transport: a warning goes into details and the
      // method returns null instead of a partial element.
      addSftpServerPublicKey(transportElement, ep);
    } catch (Exception e) {
      details.warn("Unable to retrieve public key from Sftp Server.  Transport not included in profile.", e);
      return null;
    }

    addFirewallElement(transportElement, ep);

    // Socket security is included only when the caller asks for it.
    if (includeSocketSecurity) {
      // Socket security parameters
      addServerSocketSecurityElement(transportElement, ep, ep.getServerSettings());
    }

    // SSH overrides and ciphers are added last, after the firewall and socket security elements.
    addOverrideSSH(ep, transportElement);
    addSSHCiphers(ep, transportElement);

    return transportElement;
  }

  private void addSftpServerPublicKey(final Element transportElement,
                                      final SftpServerExchangePoint ep) throws IOException {
    // This stays null unless one of the key types below is something other than "none".
    String keyString = null;
    final File sshKeysDir =
        FileRegistryHelper.getInstance().getKeysDir(false);
    String path = null;
    try {
      // The DSA host key takes precedence; the RSA key is read only when the DSA key type is
      // exactly "none". When both types are "none", no file is read and keyString stays null. The
      // file name is the configured key name plus ".pub" in the keys directory, e.g. a key named
      // "host" gives "<keysDir>/host.pub".
      if (!((SshServerSettings) ep.getServerSettings()).getDSAKeyType().equals("none")) {
        path = sshKeysDir.toString() + File.separator +
            ((SshServerSettings) ep.getServerSettings()).getDSAKeyName() + ".pub";
        keyString = SshKeyUtil.extractKeyFromFile(path, false);
      } else if (!((SshServerSettings) ep.getServerSettings()).getRSAKeyType().equals("none")) {
        path = sshKeysDir.toString() + File.separator +
            ((SshServerSettings) ep.getServerSettings()).getRSAKeyName() + ".pub";
        keyString = SshKeyUtil.extractKeyFromFile(path, false);
      }
    } catch (SshKeyException e) {
      // SshKeyException is rethrown as IOException carrying the path it tried. The only caller
      // shown catches it and drops the whole SFTP transport from the profile.
      throw new IOException("Unable to find key file: " + path + ".  This key file is " +
          "created when the first Trading Engine node is started.  Add and start a TE node, then try " +
          "exporting the profile again." + e);
    }

    // With no DSA or RSA key configured, the transport is still exported but has no host public
    // key element.
    if (keyString != null) {
      // Host key
      transportElement.add(util.createCopElement(ProfileConstant.ENCODED_HOST_PUBLIC_KEY,
          keyString));
    }
  }

}
