package com.elronor.collaboration.profile;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.ForwardingTarget;
import com.dalrolia.dmznode.PartialForwardingRule;
import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.dmznode.ssh.SshKeyUtil;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.BrickController;
import com.elronor.collaboration.transport.IsdnClientNetworkSettings;
import com.elronor.collaboration.transport.IsdnServerNetworkSettings;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.X25ClientNetworkSettings;
import com.elronor.collaboration.transport.X25ServerNetworkSettings;
import com.elronor.collaboration.transport.b2bi.B2BiServerSettings;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.collaboration.transport.mllp.MllpTlsServerSettings;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.tradingengine.transport.ssh.server.SshKeyFileGenerator;
import com.elronor.util.file.FileRegistryHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Abstract base that turns transport server settings into profile export XML. Elements are built
 * through util, and problems that should not stop the export are recorded in details as warnings.
 * The order of the add calls in each method is the order of the child elements in the output.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {

    private static final Logger logger = Logger.getLogger(ExportProfile.class);

    /**
     * Collects warnings raised during export, such as a missing SSH key file, so the export can
     * carry on without that part.
     */
    protected ImportExportDetails details = new ImportExportDetails();
    protected ProfileIoUtil util;

    /**
     * When true, local network details (bricks, controllers, local NUA, listen port, ISDN channel
     * ranges and number) are left out of server-side X.25 and ISDN settings. Client-side X.25
     * bricks are still written.
     */
    protected boolean isCommunityExportAsPartner;

    /**
     * Writes the class name attribute, then one PARAM with NAME and VALUE children for each
     * settings entry, in the map's iteration order. An empty map still adds an empty PARAMETERS
     * element, unlike bind addresses.
     */
    private void buildPluggableServerTransportServer(PluggableServerSettings serverSettings,
                                                    Element transportServer) {
        transportServer.addAttribute(ProfileConstant.CLASS_NAME.getValue(), serverSettings.getClassName());

        Element parameters = util.createCopElement(ProfileConstant.PARAMETERS);
        for (Map.Entry<String, String> e : serverSettings.getSettings().entrySet()) {
            // Create the param element
            Element parameter = util.createCopElement(ProfileConstant.PARAM);

            // add the name and value subelements
            parameter.add(util.createCopElement(ProfileConstant.NAME, e.getKey()));
            parameter.add(util.createCopElement(ProfileConstant.VALUE, e.getValue()));

            parameters.add(parameter);
        }
        transportServer.add(parameters);
    }


    /**
     * Adds sftp specific data to transportServer element.
     * 
     * @param serverSettings the sftp server settings to export
     * @param transportServer the transport server to add the details to
     */
    protected void buildSftpTransportServer(SshServerSettings serverSettings,
                                            Element transportServer) {
        transportServer.addAttribute(ProfileConstant.MAX_CONNECTIONS.getValue(),
                                     String.valueOf(serverSettings.getMaxConnections()));

        transportServer.addAttribute(ProfileConstant.MAX_AUTHETICATIONS.getValue(),
                                     String.valueOf(serverSettings.getMaxAuthentications()));

        transportServer.addAttribute(ProfileConstant.SESSION_TIMEOUT_SECONDS.getValue(),
                                     String.valueOf(serverSettings.getSessionTimeoutSecs()));

        transportServer.add(util.createCopElement(ProfileConstant.REMOTE_HOST,
                                               serverSettings.getRemoteHost()));

        transportServer.add(util.createCopElement(ProfileConstant.REMOTE_PORT,
                                               Integer.valueOf(serverSettings.getRemotePort())));

        transportServer.add(util.createCopElement(ProfileConstant.NAMESPACE, serverSettings.getNamespace()));

        // Authentication
        Element authentication = util.createCopElement(ProfileConstant.AUTHENTICATION);

        authentication.addAttribute(ProfileConstant.PASSWORD_AUTH.getValue(),
                                    String.valueOf(serverSettings.getPasswordAuthentication()));

        authentication.addAttribute(ProfileConstant.PUBLIC_KEY_AUTH.getValue(),
                                    String.valueOf(serverSettings.getPublicKeyAuthentication()));

        authentication.addAttribute(ProfileConstant.HOST_BASED_AUTH.getValue(),
                                    String.valueOf(serverSettings.getHostBasedKeyAuthentication()));

        transportServer.add(authentication);

        transportServer.addAttribute(ProfileConstant.OVERRIDE_SSH.getValue(),
                                     String.valueOf(serverSettings.isOverrideSSH()));

        transportServer.addAttribute(ProfileConstant.ALLOW_UPLOAD_ON_DELIVERY_EXCHANGE.getValue(),
                                     String.valueOf(serverSettings.isAllowUploadOnDelExchange()));

        // Cipher export failures of any kind are only logged, so the keys and home directory below
        // are still exported.
        try {
            // Export the cipher list and currently selected ciphers
            ArrayList<RestrictedAvailableCiphers> availableSSHCiphers = RestrictedAvailableCiphers.getAll();
            // The selected ciphers are exported next to the full available list so both are kept
            // in the profile.
            String[] selectedSSHCiphers = serverSettings.getCiphersAsArray();
            exportSSHCiphers(availableSSHCiphers, selectedSSHCiphers, transportServer);
        } catch (Exception e) {
            logger.error("Error while exporting SSH Ciphers", e);
        }


        // The path is built before the try so the warning at the catch can name the file that
        // could not be read.
        File sshKeysDir = FileRegistryHelper.getInstance().getKeysDir(true);
        // Export DSA key (if needed)
        String path = sshKeysDir.toString() + File.separator + serverSettings.getDSAKeyName();

        try {
            // A key type of "none" writes no key element. A "new" key is generated first, but only
            // when PeerNetworkUtil.isOperational() is true. Otherwise the existing file is read
            // and may not be there yet.
            if (!serverSettings.getDSAKeyType().equals("none")) {
                if (serverSettings.getDSAKeyType().equals("new")
                        && PeerNetworkUtil.isOperational()) {
                    // if we have a new DSA key, then we
                    // will be creating it
                    SshKeyFileGenerator sshKeyFileGenerator = new SshKeyFileGenerator(serverSettings);
                    // Generating here means the extraction just below finds the freshly written
                    // file.
                    sshKeyFileGenerator.createSshKeyFiles("New DSA Key");
                }

                // Throws SshKeyException if the file cannot be read. The DSA and RSA blocks share
                // one try, so a DSA failure also skips the RSA key.
                String keyString = SshKeyUtil.extractKeyFromFile(path, false);

                Element dsaKey = util.createCopElement(ProfileConstant.SERVER_PRIVATE_DSA_KEY, keyString);

                // add details
                dsaKey.addAttribute(ProfileConstant.SERVER_PRIVATE_DSA_KEY_NAME.getValue(),
                                    serverSettings.getDSAKeyName());

                dsaKey.addAttribute(ProfileConstant.SERVER_DSA_TYPE.getValue(),
                                    serverSettings.getDSAKeyType());

                // Key length is written as a decimal string, for example 2048 becomes "2048".
                dsaKey.addAttribute(ProfileConstant.SERVER_DSA_KEY_STRENGTH.getValue(),
                                    String.valueOf(serverSettings.getDSAKeyLength()));

                // Add the DSA key element
                transportServer.add(dsaKey);
            }

            // Export RSA key (if needed)

            if (!serverSettings.getRSAKeyType().equals("none")) {
                // Same rule as for DSA: "none" skips the key, and "new" generates it only when the
                // peer network is operational.
                if (serverSettings.getRSAKeyType().equals("new")
                        && PeerNetworkUtil.isOperational()) {
                    // if we have a new RSA key, then we
                    // will be creating it
                    SshKeyFileGenerator sshKeyFileGenerator = new SshKeyFileGenerator(serverSettings);
                    sshKeyFileGenerator.createSshKeyFiles("New RSA Key");
                }

                // Reassigned before reading, so the warning below names the RSA file if that read
                // is the one that fails.
                path = sshKeysDir.toString() + File.separator + serverSettings.getRSAKeyName();

                String keyString = SshKeyUtil.extractKeyFromFile(path, false);

                Element rsaKey = util.createCopElement(ProfileConstant.SERVER_PRIVATE_RSA_KEY, keyString);

                // add details
                rsaKey.addAttribute(ProfileConstant.SERVER_PRIVATE_RSA_KEY_NAME.getValue(),
                                    serverSettings.getRSAKeyName());

                rsaKey.addAttribute(ProfileConstant.SERVER_RSA_TYPE.getValue(),
                                    serverSettings.getRSAKeyType());

                rsaKey.addAttribute(ProfileConstant.SERVER_RSA_KEY_STRENGTH.getValue(),
                                    String.valueOf(serverSettings.getRSAKeyLength()));

                // Add the RSA key element
                transportServer.add(rsaKey);
            }

        } catch (SshKeyException e) {
            // Missing keys are recorded as a warning instead of failing the export. The profile is
            // still produced, just without the keys that were not read.
            details.warn("Unable to find key file: " + path
                    + ".  This key file is "
                    + "created when the first Trading Engine node is started.  Add and start a TE node, then try "
                    + "exporting the profile again, to include the keys.", e);
        }

        // Runs whether or not the keys were exported.
        storeTransportUsersHomeDirectoryElement(serverSettings);
    }


    /**
     * Adds ftp specific data to transportServer element.
     * 
     * @param serverSettings the ftp server settings to export
     * @param transportServer The transport server to add the details to.
     */
    protected void buildFtpTransportServer(FtpServerSettings serverSettings,
                                           Element transportServer) {
        // add attributes
        transportServer.addAttribute(ProfileConstant.MAX_CONNECTIONS.getValue(),
                                     String.valueOf(serverSettings.getMaxConnections()));

        // The read timeout is exported in whole seconds.
        transportServer.addAttribute(ProfileConstant.READ_TIMEOUT_SECONDS.getValue(),
                                     String.valueOf(serverSettings.getReadTimeout().toSeconds()));

        // add element fields
        transportServer.add(util.createCopElement(ProfileConstant.REMOTE_HOST,
                                                  serverSettings.getRemoteHost()));

        transportServer.add(util.createCopElement(ProfileConstant.REMOTE_PORT,
                                                  Integer.valueOf(serverSettings.getRemotePort())));

        transportServer.add(util.createCopElement(ProfileConstant.NAMESPACE,
                                                  serverSettings.getNamespace()));

        transportServer.add(util.createCopElement(ProfileConstant.PASSIVE_PORTS,
                                                  serverSettings.getPassivePorts()));

        // The SSL flags are written as child elements here, while the SFTP override flag is an
        // attribute.
        transportServer.add(util.createCopElement(ProfileConstant.USE_IMPLICIT_SSL,
                                                  Boolean.valueOf(serverSettings.isImplicitSSL())));
        transportServer.add(util.createCopElement(ProfileConstant.OVERRIDE_SSL,
                                                  Boolean.valueOf(serverSettings.isOverrideSSL())));
        // Client auth, personal certificate and certificate references come before the cipher
        // lists, matching the MLLP TLS order.
        addTransportServerClientAuth(serverSettings, transportServer);
        addSSLPersonalCertificate(serverSettings, transportServer);
        addTransportServerCertRefs(serverSettings, transportServer);

        // Export the cipher list and currently selected ciphers
        ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
        String[] selectedSSLCiphers = serverSettings.getCiphersAsArray();
        exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportServer);

        storeTransportUsersHomeDirectoryElement(serverSettings);
    }

    /**
     * B2Bi exports only the thread range attributes. Nothing else from these settings is written.
     */
    private void buildB2BiTransportServer(B2BiServerSettings serverSettings,
                                          Element transportServer) {
        transportServer.addAttribute(ProfileConstant.MIN_THREADS.getValue(),
                String.valueOf(serverSettings.getMinThreads()));

        transportServer.addAttribute(ProfileConstant.MAX_THREADS.getValue(),
                String.valueOf(serverSettings.getMaxThreads()));

    }

    private void buildMllpTransportServer(MllpServerSettings serverSettings,
                                          Element transportServer) {
        buildCommonMllpServerElement(serverSettings, transportServer);
    }

    /**
     * The TLS variant writes everything plain MLLP does first, then the SSL override, certificates
     * and cipher suites.
     */
    private void buildMllpTlsTransportServer(MllpTlsServerSettings serverSettings,
                                             Element transportServer) {
        buildCommonMllpServerElement(serverSettings, transportServer);

        transportServer.add(util.createCopElement(ProfileConstant.OVERRIDE_SSL,
                                                  Boolean.valueOf(serverSettings.isOverrideSSL())));

        addTransportServerClientAuth(serverSettings, transportServer);
        addSSLPersonalCertificate(serverSettings, transportServer);
        addTransportServerCertRefs(serverSettings, transportServer);

        // Export the cipher list and currently selected ciphers
        ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
        String[] selectedSSLCiphers = serverSettings.getCiphersAsArray();
        exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportServer);
    }

    private void buildCommonMllpServerElement(MllpServerSettings serverSettings,
                                              Element transportServer) {
        // The block characters are passed as boxed byte values, not as characters.
        transportServer.add(util.createCopElement(ProfileConstant.END_BLOCK_CHARACTER,
                                                  Byte.valueOf(serverSettings.getEndBlockCharacter())));

        transportServer.add(util.createCopElement(ProfileConstant.START_BLOCK_CHARACTER,
                                                  Byte.valueOf(serverSettings.getStartBlockCharacter())));

        transportServer.add(util.createCopElement(ProfileConstant.MAX_THREADS,
                                                  Integer.valueOf(serverSettings.getMaxThreads())));

        transportServer.add(util.createCopElement(ProfileConstant.MIN_THREADS,
                                                  Integer.valueOf(serverSettings.getMinThreads())));

        transportServer.add(util.createCopElement(ProfileConstant.ACKNOWLEDGEMENT_MODE,
                                                  serverSettings.getAcknowledgementMode()));
    }


    /**
     * Fields shared by all server types: name, type, read timeout in seconds and local port. It
     * then adds the DMZ element, the bind addresses when there are any, and the network settings
     * when there are any.
     */
    protected void addTransportServerCommon(Element transportServer, ServerSettings serverSettings) {
        // add attributes
        transportServer.addAttribute(ProfileConstant.NAME.getValue(),
                                     serverSettings.getName());
        transportServer.addAttribute(ProfileConstant.TYPE.getValue(),
                                     serverSettings.getServerType());
        transportServer.addAttribute(ProfileConstant.READ_TIMEOUT_SECONDS.getValue(),
                                     String.valueOf(serverSettings.getReadTimeout().toSeconds()));

        // add element fields
        transportServer
                .add(util.createCopElement(ProfileConstant.LOCAL_PORT,
                                           Integer.valueOf(serverSettings.getLocalPort())));

        addDMZ(transportServer, serverSettings);
        addBindAddresses(serverSettings, transportServer);
        addNetworkSettings(serverSettings.getNetworkSettings(), transportServer);
    }

    /**
     * A dmz element is always added, even with forwarding disabled. In that case it carries only
     * the port forwarding flag and, if one is set, the zone.
     */
    protected void addDMZ(Element transportElement, final ForwardingTarget forwardingTarget) {
        Element dmz = util.createCopElement(ProfileConstant.DMZ);
        addDMZPorts(forwardingTarget, dmz);
        addDMZZone(forwardingTarget, dmz);

        // add the dmz element to the server element
        transportElement.add(dmz);
    }

    /**
     * Adds the port forwarding settings of the target to the dmz element. When forwarding is enabled,
     * the from-port of every forwarding rule is exported as a PORTS/PORT entry, and the security
     * termination, IP checking and partner IP match settings are added as dmz attributes.
     *
     * @param forwardingTarget What to report on. Must not be null.
     * @param dmz the dmz element to add the settings to
     */
    protected void addDMZPorts(final ForwardingTarget forwardingTarget, final Element dmz) {
        // Read once so the flag attribute and the branch below use the same value.
        final boolean enablePortForwarding = forwardingTarget.isForwardingEnabled();

        dmz.addAttribute(ProfileConstant.PORT_FORWARDING.getValue(),
                String.valueOf(enablePortForwarding));

        if (enablePortForwarding) {
            final Element ports = util.createCopElement(ProfileConstant.PORTS);

            // Sorted rules keep the exported port order stable between exports of the same
            // settings.
            for (final PartialForwardingRule pfr : forwardingTarget.getSortedForwardingRules()) {
                ports.add(util.createCopElement(ProfileConstant.PORT, Integer.valueOf(pfr.getFromPort())));
            }

            // With forwarding on but no rules, PORTS is left out rather than written empty. The
            // three flags below are still added.
            if (ports.hasContent()) {
                dmz.add(ports);
            }

            dmz.addAttribute(ProfileConstant.DMZ_ENABLE_SECURITY_TERMINATION.getValue(),
                    String.valueOf(forwardingTarget.isSecurityTerminationEnabled()));

            dmz.addAttribute(ProfileConstant.DMZ_ENABLE_IP_CHECKING.getValue(),
                    String.valueOf(forwardingTarget.isIpAddressCheckEnabled()));

            dmz.addAttribute(ProfileConstant.DMZ_ENABLE_PARTNER_IP_MATCH.getValue(),
                    String.valueOf(forwardingTarget.isIpAddressPartnerMatchEnabled()));
        }
    }

    /**
     * Adds the name of the target's DMZ zone to the dmz element. Nothing is added if no zone is defined.
     *
     * @param forwardingTarget Source for the zone. Must not be null.
     * @param dmz the dmz element to add the zone to
     */
    private void addDMZZone(final ForwardingTarget forwardingTarget, final Element dmz) {
        final DmzZone zone = forwardingTarget.getDmzZone();

        // No zone means no ZONE element.
        if (zone == null) {
            return;
        }

        dmz.add(util.createCopElement(ProfileConstant.ZONE, zone.getName()));
    }

    protected void addBindAddresses(ServerSettings serverSettings, Element transportServer) {
        // Bind Addresses
        Element bindAddresses = util.createCopElement(ProfileConstant.BIND_ADDRESSES);
        for (String bindAddress : serverSettings.getBindAddresses()) {
            bindAddresses.add(util.createCopElement(ProfileConstant.BIND_ADDRESS,
                                                    bindAddress));
        }
        // An empty list adds no BIND_ADDRESSES element at all.
        if (bindAddresses.hasContent()) {
            transportServer.add(bindAddresses);
        }

    }

    /**
     * Null settings, or a type not matched below, add nothing to the element.
     */
    protected void addNetworkSettings(NetworkSettings networkSettings, Element element) {
        if (networkSettings == null) {
            return;
        }

        if (networkSettings instanceof X25ServerNetworkSettings) {
            addX25ServerNetworkSettings((X25ServerNetworkSettings) networkSettings, element);

        } else if (networkSettings instanceof X25ClientNetworkSettings) {
            addX25ClientNetworkSettings((X25ClientNetworkSettings) networkSettings, element);

        } else if (networkSettings instanceof IsdnServerNetworkSettings) {
            addIsdnServerNetworkSettings((IsdnServerNetworkSettings) networkSettings, element);

        } else if (networkSettings instanceof IsdnClientNetworkSettings) {
            addIsdnClientNetworkSettings((IsdnClientNetworkSettings) networkSettings, element);
        }
    }

    /**
     * Window and packet size are always written. Bricks, local NUA and listen port only go in when
     * this is not a community export as partner.
     */
    protected void addX25ServerNetworkSettings(X25ServerNetworkSettings networkSettings,
                                             Element element) {
        Element x25element = util.createCopElement(ProfileConstant.X25_NETWORK_SETTINGS);

        // Attributes

        x25element.addAttribute(ProfileConstant.X25_WINDOW_SIZE_ATT.getValue(),
                                String.valueOf(networkSettings.getWindowSize()));

        x25element.addAttribute(ProfileConstant.X25_PACKET_SIZE_ATT.getValue(),
                                String.valueOf(networkSettings.getPacketSize()));

        // Elements

        // The bricks
        if (!isCommunityExportAsPartner) {
            // the X25 bricks from the network settings.

            for (int i = 0; i < networkSettings.getBricks().size(); i++) {
                Element brickEntry = util.createCopElement(ProfileConstant.X25_BRICK,
                                                        ((Brick) networkSettings.getBricks().get(i)).getHost());

                // The ordinal is the zero-based list position, so three bricks get 0, 1 and 2. It
                // records their order separately from the element order.
                brickEntry.addAttribute(ProfileConstant.X25_BRICK_ORDINAL_ATT.getValue(),
                                        String.valueOf(i));

                x25element.add(brickEntry);
            }

            // local NUA
            x25element.add(util.createCopElement(ProfileConstant.X25_LOCAL_NUA,
                                                 networkSettings.getLocalNUA()));

            // listen port
            x25element.add(util.createCopElement(ProfileConstant.X25_LOCAL_PORT,
                                                  Integer.valueOf(networkSettings.getLocalPort())));

        }

        element.add(x25element);
    }

    /**
     * Unlike the server variant, client bricks are always exported, and reverse charging is added
     * as an attribute.
     */
    private void addX25ClientNetworkSettings(X25ClientNetworkSettings networkSettings,
                                             Element element) {
        Element x25element = util.createCopElement(ProfileConstant.X25_NETWORK_SETTINGS);

        // Attributes
        x25element.addAttribute(ProfileConstant.X25_WINDOW_SIZE_ATT.getValue(),
                                String.valueOf(networkSettings.getWindowSize()));

        x25element.addAttribute(ProfileConstant.X25_PACKET_SIZE_ATT.getValue(),
                                String.valueOf(networkSettings.getPacketSize()));

        x25element.addAttribute(ProfileConstant.X25_REVERSE_CHARGING_ATTR.getValue(),
                String.valueOf(networkSettings.isReverseCharging()));

        // Elements
        // The bricks
        for (int i = 0; i < networkSettings.getBricks().size(); i++) {
            Element brickEntry = util.createCopElement(ProfileConstant.X25_BRICK,
                                                       ((Brick) networkSettings.getBricks().get(i)).getHost());

            brickEntry.addAttribute(ProfileConstant.X25_BRICK_ORDINAL_ATT.getValue(),
                                    String.valueOf(i));
            x25element.add(brickEntry);
        }

        element.add(x25element);
    }

    /**
     * Layer 2 and 3 window and packet sizes are always written. Controllers, the 56k limit,
     * channel ranges and the local number only go in when this is not a community export as
     * partner.
     */
    protected void addIsdnServerNetworkSettings(IsdnServerNetworkSettings networkSettings,
                                              Element element) {
        Element isdnElement = util.createCopElement(ProfileConstant.ISDN_NETWORK_SETTINGS);

        // Attributes
        isdnElement.addAttribute(ProfileConstant.ISDN_L2_WINDOW_SIZE_ATT.getValue(),
                                 String.valueOf(networkSettings.getLayer2WindowSize()));

        isdnElement.addAttribute(ProfileConstant.ISDN_L3_WINDOW_SIZE_ATT.getValue(),
                                 String.valueOf(networkSettings.getLayer3WindowSize()));

        isdnElement.addAttribute(ProfileConstant.ISDN_L3_PACKET_SIZE_ATT.getValue(),
                                 String.valueOf(networkSettings.getLayer3PacketSize()));

        // Elements
        if (!isCommunityExportAsPartner) {

            // The controllers
            for (int i = 0; i < networkSettings.getControllers().size(); i++) {
                BrickController controller = (BrickController) networkSettings.getControllers().get(i);
                // The value is the brick host and controller index joined by a colon, for example
                // host "brick1" with index 2 gives "brick1:2".
                String value = controller.getBrick().getHost() + ":"
                        + controller.getControllerIndex();

                Element controllerEntry = util.createCopElement(ProfileConstant.ISDN_CONTROLLER,
                                                               value);

                // Zero-based position in the controller list, as with X.25 brick ordinals.
                controllerEntry.addAttribute(ProfileConstant.ISDN_CONTROLLER_ORDINAL_ATT.getValue(),
                                             String.valueOf(i));

                isdnElement.add(controllerEntry);
            }

            // do we limit the bandwidth
            isdnElement.addAttribute(ProfileConstant.ISDN_56K_LIMIT_ATTR.getValue(),
                    String.valueOf(networkSettings.isBandwidthLimitedTo56k()));

            // lowest incoming, outgoing and two way channels
            isdnElement.addAttribute(ProfileConstant.ISDN_LIC_ATT.getValue(),
                                     String.valueOf(networkSettings.getLowestIncomingChannel()));

            isdnElement.addAttribute(ProfileConstant.ISDN_LOC_ATT.getValue(),
                                     String.valueOf(networkSettings.getLowestOutgoingChannel()));

            isdnElement.addAttribute(ProfileConstant.ISDN_LTC_ATT.getValue(),
                                     String.valueOf(networkSettings.getLowestTwoWayChannel()));

            // highest incoming, outgoing and two way channels
            isdnElement.addAttribute(ProfileConstant.ISDN_HIC_ATT.getValue(),
                                     String.valueOf(networkSettings.getHighestIncomingChannel()));

            isdnElement.addAttribute(ProfileConstant.ISDN_HOC_ATT.getValue(),
                                     String.valueOf(networkSettings.getHighestOutgoingChannel()));

            isdnElement.addAttribute(ProfileConstant.ISDN_HTC_ATT.getValue(),
                                     String.valueOf(networkSettings.getHighestTwoWayChannel()));

            // listen address
            isdnElement.add(util.createCopElement(ProfileConstant.ISDN_LOCAL_NUMBER,
                                                  networkSettings.getListenMSN()));
        }
        element.add(isdnElement);
    }

}
