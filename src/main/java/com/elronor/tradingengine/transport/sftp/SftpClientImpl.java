package com.elronor.tradingengine.transport.sftp;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.dmznode.DmzAgent;
import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParamsSSH;
import com.dalrolia.ssh.SSHAuthentication;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.transport.sftp.server.DirUtil;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.crossworks.Crossworks;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.ftp.FilenameUtil;
import com.elronor.tradingengine.transport.ssh.server.SshBannerDisplayHandler;
import com.elronor.tradingengine.transport.ssh.server.SshServer;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.tradingengine.util.FileFilter;
import com.elronor.util.ByteFormat;
import com.elronor.util.ElapsedTime;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.file.FileUtil;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpStatusException;
import com.maverick.sftp.TransferCancelledException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.ComponentManager;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh.components.jce.JCEComponentManager;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2ClientExtended;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *   Sftp Client - SFTP
 */
public class SftpClientImpl extends SftpClient {
	
	/**
	 * A second logger by name. Large-transfer lines go here when the class logger is not at info.
	 */
	private static Logger sLogger = Logger.getLogger("com.elronor.tradingengine.transport.sftp.SimpleDebug");
    private static Logger logger = Logger.getLogger(SftpClientImpl.class);
    /**
     * True only after a connect that produced a usable client; getHostPublicKey connects only
     * while this is false.
     */
    private boolean connected;

    private SshClient sshClient;    // A pointer to an instance of com.sshtools.ssh.SshClient.
    private com.sshtools.sftp.SftpClient maverickSftpClient;    // A pointer to an instance of
                                                        // com.sshtools.sftp.SftpClient.
    private byte[] hostPublicKey;
    /**
     * Holds the token between beginFilenamePreservation and endFilenamePreservation within one
     * send.
     */
    private String filenamePreservationToken;

    private String filterConditions = null; // the file filter conditions
    private boolean filterOption = false; // should the filter be applied
    private boolean negativeFilterOption = false; // positive or negative filter
    /**
     * Replaced from the settings in the constructor and applied when the SftpClient is created in
     * authenticate().
     */
    private int blockSize = 32768; // default block size

    /**
     * Zero until the first successful send.
     */
    private long lastSendTime;

    // Results of doesFileExist
    private static final int YES = 1;
    private static final int NO = 0;
    private static final int MAYBE = -1;

    /**
     * Constructor - creates a new instance of a SftpClientImpl.
     *
     * @param settings The underlying settings containing Sftp connection parameters.
     *
     * @throws TransportException Thrown if the SftpClientSettings contain invalid values.
     */
    public SftpClientImpl(SftpClientSettings settings) throws TransportException {
        super(settings);

        filterConditions = settings.getFilterConditions();
        negativeFilterOption = settings.shouldNegativeFilter();
        filterOption = settings.shouldFilter();
        blockSize = settings.getBlockSize();
        
        // Sets the default JCE provider for the component manager as a whole, affecting every SSH
        // client in the process, and repeats on each construction.
        if(Crossworks.getInstance().isFipsMode()) { 	
            // Initialize the client with the FIPS provider
            // use this statement for FIPS
        	JCEComponentManager.initializeDefaultProvider(Security.getProvider("Entrust"));
        	if (logger.isDebugEnabled()) logger.debug("The SSH client is using the FIPs compliant provider");
        }

        // Logging runs before metadataHierarchy is set and before validation, so it reads only the
        // settings.
        if (logger.isDebugEnabled() || sLogger.isDebugEnabled()) logInitializationInfo(settings);

        // Create the Metadata hierarchy (used in producing and retriving files
        metadataHierarchy =  settings.getMetadataHierarchy();
        configuredPickupDir = settings.getPickupDir();
        
        // Perform basic checking on the passed in SftpClientSettings. Other setting
        // values will be validated later on.
        validateSettings();
    }
    
    private void logInitializationInfo(SftpClientSettings settings) {
    	sLogger.info("NEW SFTP CLIENT: host=" + settings.getHost() 
    		+ " port=" + settings.getPort() + " user=" + settings.getUserName());
    	if(StringUtil.isNullEmptyOrBlank(settings.getPickupDir())) {
    		sLogger.info("Pickup dir=<login directory>");
    	} else {
    		sLogger.info("Pickup dir=" + settings.getPickupDir());
    	}

    	if(shouldUseInbox()) {
    		sLogger.info("Temp files will be placed in separate inbox dir: " + settings.getInboxDir());
    	} else if(shouldUseTempfile()) {
    		sLogger.info("Temp files will share pickup dir, extension=" + settings.getTempFileExtension());
    	} else {
    		sLogger.info("Temp files will NOT be used because read/write collision avoidance is turned off in the UI!");
    	}
    }

    /**
     * Validates values of SftpClientSettings.
     *
     * @throws TransportException Thrown if the SftpClientSettings contain invalid values.
     */
    private void validateSettings() throws TransportException {
        // Ensure settings contain a valid host.
        SftpClientSettings settings = getSettings();
        if(StringUtil.isNullEmptyOrBlank(settings.getHost())) {
            throw new TransportException("Valid host must be specified in SftpClientSettings");
        }
        // Ensure settings contain a valid port.
        if(settings.getPort() <= 0) {
            throw new TransportException("Valid port must be specified in SftpClientSettings");
        }
        // Ensure settings contain a valid Socket (Read) Timeout.
        if(settings.getReadTimeoutMs() < 0) {
            // Zero is accepted; in connectDirect it also gives an idle timeout of 0 seconds.
            throw new UnableToConnectException("Valid read timeout must be specified in SftpClientSettings");
        }
        // Ensure settings contain a valid Client Private Key, if PublicKey authentications are
        // enabled.
        if(settings.isPublicKeyAuthentication()) {
            // A private key is required only for public key authentication. The host key bytes are
            // not checked here; connect() parses them.
            if(settings.getClientPrivateKeyBytes() == null || settings.getClientPrivateKeyBytes().length == 0) {
                throw new UnableToConnectException("Valid Client Private Key must be specified in SftpClientSettings");
            }
        }
    }

    /**
     * Connect to the SFTP server.
     *
     * @throws UnableToConnectException on connection error
     */
    @Override
	public void connect() throws UnableToConnectException {
        try {
            // The configured host key bytes are parsed on every connect and handed to the verifier
            // for this host.
            SshPublicKey sshPubKey = SshPublicKeyFileFactory.parse(getSettings().getHostPublicKeyBytes()).toPublicKey();
            PublicKeyVerification pubKeyVerification = new PublicKeyVerification(getSettings().getHost(), sshPubKey);
            connect(pubKeyVerification);
            return;
        } catch (SshException e) {
            logger.error("SSH Exception when creating instance of PublicKeyVerification." +
                    "  host: " + getSettings().getHost() +
                    " port: " + getSettings().getPort() + e.getMessage());
            throw new UnableToConnectException("Unable to connect to host: " +
                    getSettings().getHost() +
                    " port: "  + getSettings().getPort(), e);
        }
        catch (IOException e) {
            logger.error("IO Exception when accessing SSH Public Key file." +
                    "  host: " + getSettings().getHost() +
                    " port: " + getSettings().getPort() + e.getMessage());
            throw new UnableToConnectException("Unable to connect to host: " +
                    getSettings().getHost() +
                    " port: "  + getSettings().getPort(), e);
        }
        catch (UnableToConnectException e) {
            // Rewrapped so the message carries host and port.
            throw new UnableToConnectException("Unable to connect to host: " +
                    getSettings().getHost() +
                    " port: "  + getSettings().getPort(), e);
        }
    }

    /**
     * Connect to the SFTP server, using the given public key verification object.
     * The passed in AbstractPublicKeyVerification object may be accessed to obtain
     * the servers host public key.
     * Additional validation may be performed by the AbstractPublicKeyVerification
     * object, to decide if we should really trust the server and connect.
     *
     * @param publicKeyVerification The Public Key Verification object to use as part of
     *                              the server authentication process.
     * @throws UnableToConnectException on connection error
     */
    private void connect(AbstractPublicKeyVerification publicKeyVerification)
            throws UnableToConnectException {

        // We have two basic SSH termination options in the DMZ
        DmzConfig dmzConfig = DmzConfig.getInstance();
        // Both conditions are needed. With the proxy but without termination, connectDirect
        // tunnels through the DMZ and checks the host key locally.
        boolean securityTerminationEnabled = dmzConfig.useOutProxy(getSettings().isIntegration(), getSettings().getHost()) &&
                dmzConfig.shouldOutboundSecurityTerminateInDmz();

        if(securityTerminationEnabled) {
            connectViaDmzWithSecurityTerminationEnabled();
        } else {
            connectDirect(publicKeyVerification);
        }
    }

    /**
     * This method creates connection parameters to initiate an outbound security termination
     * connection to the DMZ node.
     * @throws UnableToConnectException to indicate a connection error
     */
    private void connectViaDmzWithSecurityTerminationEnabled() throws UnableToConnectException {
        // The DMZ node performs the SSH handshake and authentication. Locally the client only
        // wraps the forwarded socket, no key verification object is used, and hostPublicKey is not
        // set.
        sshClient = null;
        maverickSftpClient = null;
        if (logger.isDebugEnabled()) logger.debug("Making Control connection to SFTP server " +
                getSettings().getHost() + " via DMZ node proxy");
        SftpClientSettings settings = getSettings();

        // build authMethods
        Collection<SSHAuthentication> authMethods = new ArrayList<SSHAuthentication>();
        if (settings.isPasswordAuthentication()) authMethods.add(SSHAuthentication.PASSWORD);
        if (settings.isPublicKeyAuthentication()) authMethods.add(SSHAuthentication.PUBLICKEY);
        if (settings.isHostBasedAuthentication()) authMethods.add(SSHAuthentication.HOSTBASED);

        // build cipherSuites
        Collection<String> selectedSSHCiphers;
        // The configured cipher list is used only when override is on and the list is non-empty.
        // Otherwise all restricted-available cipher names are sent.
        if (settings.isOverrideSSH() && getSettings().getSshCiphers().length > 0) {
            selectedSSHCiphers = Arrays.asList(getSettings().getSshCiphers());
        }
        else {
            // no ciphers were configured, so use all available ciphers
            selectedSSHCiphers = new ArrayList<String>();
            try {
                Collection<RestrictedAvailableCiphers> availableCiphers = RestrictedAvailableCiphers.getAll();
                for (RestrictedAvailableCiphers cipher : availableCiphers) {
                    selectedSSHCiphers.add(cipher.getCipherSuitesName());
                }
            } catch (Exception e) {
                // On failure the list stays empty or partly filled and is still passed to the DMZ
                // parameters.
                logger.error(null, e);
            }
        }

        TerminationSecurityParams secTermParams;
        try {
            secTermParams = new TerminationSecurityParamsSSH(
                    settings.getUserName(), settings.getUserPassword(), settings.getHost(),
                    settings.getHostPublicKeyBytes(), settings.getSshKeyAlias(), authMethods);
            secTermParams.setCipherSuites(selectedSSHCiphers.toArray(new String[selectedSSHCiphers.size()]));
        } catch (DmzException dmzException) {
            throw new UnableToConnectException(dmzException);
        }

        if (logger.isDebugEnabled())
            logger.debug("Connecting to SFTP server via DMZ with SSH termination on: " + secTermParams);

        Socket outAddr;
        try {
            // Only an Xsr agent can terminate security. This path uses the connect timeout, where
            // the direct proxied path uses the read timeout.
            DmzAgent agent = DmzAgentFactory.getInstance().getAgent();
            if (!agent.isXsr())
                throw new UnableToConnectException("DmzAgent is not an Xsr type");

            // Request an outbound forwarding socket to the server.
            outAddr = agent.requestOutForwardingSocket(
                    InetSocketAddress.createUnresolved(settings.getHost(), settings.getPort()),
                    settings.getConnectTimeoutMs(), new ForwardingOptions(settings.getDmzZone(), secTermParams));
        }
        catch(DmzException dmzException) {
            throw new UnableToConnectException(dmzException);
        }

        // do the SSHT initialization
        sshClient = new Ssh2ClientExtended(outAddr);
        // Set without any local handshake check; the socket came back from the DMZ agent.
        connected = true;
    }

    /**
     * This method creates a connection either through the DMZ node proxy or
     * directly to the SFTP end point, depending on the DMZ configuration. It is
     * used when security termination in the DMZ is not configured.
     * @param publicKeyVerification the Key Verifier object
     * @throws UnableToConnectException Thrown on connect failure.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("REC_CATCH_EXCEPTION")
    private void connectDirect(AbstractPublicKeyVerification publicKeyVerification)
            throws UnableToConnectException {
        // Both clients are reset first so a failed connect does not leave the previous session's
        // clients in place.
        sshClient = null;
        maverickSftpClient = null;
        SocketTransport sockTransport = null;
        
        try {
            SshConnector connector;
            SftpClientSettings settings = getSettings();
            // Set up the socket for the connection
            if (DmzConfig.getInstance().useOutProxy(settings.isIntegration(), settings.getHost())) {
                if (logger.isDebugEnabled()) logger.debug("Connecting to SFTP server " +
                        getSettings().getHost() + ":" + getSettings().getPort() + " as user " +
                        getSettings().getUserName() + " via DMZ proxy");
                InetSocketAddress outAddr = DmzAgentFactory.getInstance().getAgent().
                    requestOutForwardingAddr(InetSocketAddress.createUnresolved(
                        settings.getHost(), settings.getPort()),
                        settings.getReadTimeoutMs(), new ForwardingOptions(settings.getDmzZone()));
                // Rebuilding from host name and port makes the JDK resolve the name before
                // connecting.
                InetSocketAddress sockaddr = new InetSocketAddress(outAddr.getHostName(), outAddr.getPort());
                sockTransport = new SocketTransport();
                // The read timeout also serves as the connect timeout.
                sockTransport.connect(sockaddr, settings.getReadTimeoutMs());
                sockTransport.setSoTimeout(settings.getReadTimeoutMs());
            }
            else {                
                if (logger.isDebugEnabled()) logger.debug("Connecting to SFTP server " +
                        getSettings().getHost() + ":" + getSettings().getPort() + " as user " +
                        getSettings().getUserName());
                InetSocketAddress sockaddr = new InetSocketAddress(
                        settings.getHost(), settings.getPort());
                sockTransport = new SocketTransport();
                sockTransport.connect(sockaddr, settings.getReadTimeoutMs());
                sockTransport.setSoTimeout(settings.getReadTimeoutMs());
            }

            // Set the global Maverick transport properties to prefer the public key
            // matching the host.
            ComponentManager.setPerContextAlgorithmPreferences(true);

            // Initialize the Maverick SSH connector
            connector = SshConnector.getInstance();
            connector.setSupportedVersions(SshConnector.SSH2);
            // The verification object checks the host key during connect; the key it captured is
            // read in the finally.
            connector.setKnownHosts(publicKeyVerification);

            // Set Maverick connector specific settings based on our SFTP Client configuration.
            Ssh2Context context = connector.getContext(SshConnector.SSH2);
            context.setBannerDisplay(new SshBannerDisplayHandler()); // Set Banner Display Handler
            context.setSocketTimeout(settings.getReadTimeoutMs());
            // Seconds come from the millisecond read timeout, truncated: 30000 ms gives 30 s and
            // 999 ms gives 0.
            context.setIdleConnectionTimeoutSeconds(settings.getReadTimeoutMs()/1000);
            context.setPartialMessageTimeout(settings.getReadTimeoutMs());

            // Get the Host Public Key Algorithm from the host Public Key byte array.
            String hostPublicKeyAlgorithm =
                    SftpClientSettings.parseSshPublicKeyAlgorithm(getSettings().getHostPublicKeyBytes());

            // Set Preferred Public Key for client side Public Key Authentication.
            context.setPreferredPublicKey(hostPublicKeyAlgorithm);

            String[] selectedSSHCiphers = getSettings().getSshCiphers();
            if (!settings.isOverrideSSH() || selectedSSHCiphers.length <= 0) {
                try {
                    ArrayList<RestrictedAvailableCiphers> availableSSHConnectorCiphers = RestrictedAvailableCiphers.getAll();
                    // Get All the Available Ciphers Loaded in our Context Settings
                    context.supportedCiphersSC().clear();
                    // Both directions are cleared and refilled with the same list. Names without
                    // an entry in SshServer.sshCipherClasses are skipped silently, so if no name
                    // is known both lists stay empty.
                    context.supportedCiphersCS().clear();
                    for (RestrictedAvailableCiphers availableSSHConnectorCipher : availableSSHConnectorCiphers) {
                        String availableSSH = availableSSHConnectorCipher.getCipherSuitesName();
                        if (SshServer.sshCipherClasses.get(availableSSHConnectorCipher.getCipherSuitesName()) != null) {
                            context.supportedCiphersSC().add(availableSSH,
                                    SshServer.sshCipherClasses.get(availableSSHConnectorCipher.getCipherSuitesName()));
                            context.supportedCiphersCS().add(availableSSH,
                                    SshServer.sshCipherClasses.get(availableSSHConnectorCipher.getCipherSuitesName()));
                        }
                    }
                } catch (Exception ex) {
                    // A failure while loading the available ciphers is only logged. The connect
                    // continues with whatever was added, possibly nothing.
                    logger.error(null, ex);
                }
            }
            else {
                // The same clear-and-refill rule applies to the configured names: unknown names
                // are dropped without notice.
                context.supportedCiphersSC().clear();
                context.supportedCiphersCS().clear();
                // Load only the selected ciphers in our Context Settings
                for (String selectedSSHCipher : selectedSSHCiphers) {
                    if (SshServer.sshCipherClasses.get(selectedSSHCipher) != null) {
                        context.supportedCiphersSC().add(selectedSSHCipher,
                                SshServer.sshCipherClasses.get(selectedSSHCipher));
                        context.supportedCiphersCS().add(selectedSSHCipher,
                                SshServer.sshCipherClasses.get(selectedSSHCipher));
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Connecting to SFTP server: Prefered Public Key Type is " + hostPublicKeyAlgorithm);
            }

           // Connect the underlying SSH
            sshClient = connector.connect(sockTransport, settings.getUserName(), context);

            // This is just for safety, no exception is thrown if connection fails...
            if(!(sshClient instanceof Ssh2Client)) {
                // No exception is thrown here; the returned client is kept and connected stays
                // false.
                String msg = "Unexpected SshClient instance returned by Sshconnector.connect(): " + sshClient;
                connected = false;
                logger.error(msg);
            } else {
                connected = true;
            }
        } catch (Exception e) {
            if (sockTransport != null) {
                try {
                    sockTransport.close();
                } catch (IOException ignored) {
                    // the original error is reported below
                }
            }
            // Any exception, checked or runtime, becomes UnableToConnectException, with the DMZ
            // suffix when the proxy is in use.
            String msg = "Error connecting to SFTP server " + getSettings().getHost() + ":" +
                        getSettings().getPort() + " as user " + getSettings().getUserName();
            if (DmzConfig.getInstance().
                    useOutProxy(getSettings().isIntegration(), getSettings().getHost())) {
                msg += " via DMZ node proxy";
            }
            throw new UnableToConnectException(msg + "; " + e, e);
        } finally {
            // Runs on failure too, so the server key is captured even when the handshake or host
            // key check fails.
            hostPublicKey = publicKeyVerification.getPublicKeyFromHost();
        }
    }

    /**
     * Get the host public key. If not connected, first connect, obtain the
     * server public key, then disconnect.
     *
     * @return The serverPublicKey
     */
    @Override
	public byte[] getHostPublicKey() {

        // Copies are returned so callers cannot change the stored key.
        if (hostPublicKey != null) return hostPublicKey.clone();

        // Only tried when not connected. A session connected through DMZ termination never sets
        // hostPublicKey, so this method returns null for it.
        if (!connected) {
            // disconnect every time this method is called
            try {
                // AlwaysVerifyVerifier accepts any server key; the session exists only to capture
                // that key and is dropped right after.
                connectDirect(new AlwaysVerifyVerifier());
                disconnect();
            } catch (UnableToDisconnectException e) {
                logger.error("Unable To Disconnect Exception for SSH client.  Host = " +
                        getSettings().getHost() + " port: "  + getSettings().getPort() + e.getMessage());
            } catch (UnableToConnectException e) {
                logger.error("Unable To Connect Exception for SSH client.  Host = " +
                        getSettings().getHost() + " port: "  + getSettings().getPort() + e.getMessage());
            } catch (SshException e) {
                logger.error("SSH Exception when creating instance of AlwaysVerifyVerifier.  Host = " +
                        getSettings().getHost() + " port: "  + getSettings().getPort() + e.getMessage());
            }
        }
        // Null when capture failed; the errors above are logged, not thrown.
        return hostPublicKey != null ? hostPublicKey.clone() : null;
    }

    /**
     * Authenticates the client with the SSH Sever and creates an SftpClient
     * used to perform all utility operations. If more than one authentication
     * method is enabled, the authentication process proceeds in the following order:
     * Password then PublicKey then Hostbased.
     *
     * @throws  UnableToAuthenticateException Thrown if we were able to connect to the SSH
     *          server, but unable to authenticate with the server.
     */
    @Override
	public void authenticate() throws UnableToAuthenticateException {
        // Each enabled method must leave the server wanting exactly the next enabled method.
        // Finishing early with later methods still selected throws, and so does being asked for
        // more with none left. Results other than 1 or 3 are not checked here, and the next
        // enabled method still runs.
        SftpClientSettings settings = getSettings();

        DmzConfig dmzConfig = DmzConfig.getInstance(); // get the dmz config object

        // This must match the test in connect(AbstractPublicKeyVerification). On that path the DMZ
        // node has already authenticated, so only the SftpClient is created here.
        if (dmzConfig.shouldOutboundSecurityTerminateInDmz() &&
            dmzConfig.useOutProxy(getSettings().isIntegration(), getSettings().getHost())) {

                // at this time already authenticated to the DMZ node

                if (maverickSftpClient == null) {
                    try {
                        // Created once per connection; both connect paths reset it to null, so a
                        // reconnect builds a new one.
                        maverickSftpClient = new com.sshtools.sftp.SftpClient(sshClient);

                        // Set the global block size used for performance specific issues.
                        maverickSftpClient.setBlockSize(blockSize);

                    } catch (SftpStatusException e) {
                        throw new UnableToAuthenticateException(e);
                    } catch (SshException e) {
                        throw new UnableToAuthenticateException(e);
                    } catch (ChannelOpenException e) {
                        throw new UnableToAuthenticateException(e);
                    }
                }

        } else {

            try {
                // Error Checking
                // Throw exception if there are no client authentication methods selected.
                if(!settings.isPasswordAuthentication() && !settings.isPublicKeyAuthentication() &&
                        !settings.isHostBasedAuthentication()) {
                    logger.error("No authentication methods selected! Must select at least one authentication method.");
                    throw new UnableToAuthenticateException("No authentication methods selected. Must select at least one authentication method.");
                }

                // Begin Authentication Process.
                // Result codes: 1 = authentication complete, 3 = further authentication required.
                // Password Authentication Begin
                if (settings.isPasswordAuthentication()) {

                    // Perform the Password Authentication.
                    AuthenticationHandler passwordAuthenticationHandler
                            = AuthenticationHandlerFactory.getInstance(settings, sshClient, AuthenticationType.USERNAME_PASSWORD);
                    int result = passwordAuthenticationHandler.authenticate();

                    // Error Checking on the result of the Password Authentication.
                    if(result == 1) {  // Check if Authentication Complete.
                        // Throw exception if the SshClient is not marked as Authenticated.
                        if(!sshClient.isAuthenticated()) {
                            logger.error("Maverick SSH client internal error. Password authentication completed, " +
                                    "but SSH client not marked as authenticated.");
                            throw new UnableToAuthenticateException("Maverick SSH client internal error. Password authentication completed, " +
                                    "but SSH client not marked as authenticated. " +
                                    "SSH server host: " + getSettings().getHost() + " port: "  + getSettings().getPort());
                        }

                        // Throw exception if additional authentication is feclared because additional authentication
                        // required by the SSH server could not be performed successfully.
                        if(settings.isPublicKeyAuthentication() || settings.isHostBasedAuthentication()) {
                            String errorMessage1 = "Password authentication successful. No further authentication required. Uncheck ";
                            String errorMessage2 = "";
                            if(settings.isPublicKeyAuthentication() && settings.isHostBasedAuthentication()) {
                                errorMessage2 = errorMessage1 + "PublicKey and Hostbased selections. ";
                            } else if(settings.isPublicKeyAuthentication()) {
                                errorMessage2 = errorMessage1 + "PublicKey selection. ";
                            } else {
                                errorMessage2 = errorMessage1 + "Hostbased selection. ";
                            }
                            logger.error(errorMessage2);
                            throw new UnableToAuthenticateException(errorMessage2 +
                                    "SSH server host: " + getSettings().getHost() + " port: "  + getSettings().getPort());
                        }
                    } else if(result == 3) {  // Check if Authentication Partially Complete.
                        if(!settings.isPublicKeyAuthentication() && !settings.isHostBasedAuthentication()) {
                            logger.error("Password authentication successful, but SSH server requires further authentication. " +
                                    "Check SSH Server authentication requirements.");
                            throw new UnableToAuthenticateException("Password authentication successful, but SSH server requires " +
                                    "further authentication. Check SSH Server authentication requirements. " +
                                    "SSH server host: " + getSettings().getHost() + " port: "  + getSettings().getPort());
                        }
                    }
                }

                // PublicKey Authentication Begin
                if(settings.isPublicKeyAuthentication()) {
                    // Perform the PublicKey Authentication.
                    AuthenticationHandler publicKeyAuthenticationHandler
                            = AuthenticationHandlerFactory.getInstance(settings, sshClient, AuthenticationType.PUBLICKEY);
                    int result = publicKeyAuthenticationHandler.authenticate();

                    // Error Checking on the result of the PublicKey Authentication.
                    if(result == 1) {  // Check if Authentication Complete.
                        // Throw exception if the SshClient is not marked as Authenticated.
                        if(!sshClient.isAuthenticated()) {
                            logger.error("Maverick SSH client internal error. PublicKey authentication completed, " +
                                    "but SSH client not marked as authenticated.");
                            throw new UnableToAuthenticateException("Maverick SSH client internal error. PublicKey authentication completed, " +
                                    "but SSH client not marked as authenticated. " +
                                    "SSH server host: " + getSettings().getHost() + " port: "  + getSettings().getPort());
                        }

                        if(settings.isHostBasedAuthentication()) {
                            String errorMessage1 = "No further authentication required. Uncheck Hostbased authentication selection. ";
                            String errorMessage2 = "";
                            if(settings.isPasswordAuthentication()) {
                                errorMessage2 = "Password and PublicKey authentication successful. " + errorMessage1;
                            } else {
                                errorMessage2 = "PublicKey authentication successful. " + errorMessage1;
                            }
                            logger.error(errorMessage2);
                            throw new UnableToAuthenticateException(errorMessage2 +
                                    "SSH server host: " + getSettings().getHost() + " port: "  + getSettings().getPort());
                        }
                    } else if(result == 3) {  // Check if Authentication Partially Complete.
                        if(!settings.isHostBasedAuthentication()) {
                            logger.error("PublicKey authentication successful, but SSH server requires further authentication. " +
                                    "Check SSH Server authentication requirements.");
                            throw new UnableToAuthenticateException("PublicKey authentication successful, but SSH server requires " +
                                    "further authentication. Check SSH Server authentication requirements. " +
                                    "SSH Server Host: " + getSettings().getHost() + " port: "  + getSettings().getPort());
                        }
                    }
                }

                // HostBased Authentication Begin
                if(settings.isHostBasedAuthentication()) {
                    // Perform the Host Based Authentication.
                    AuthenticationHandler hostBasedAuthenticationHandler
                            = AuthenticationHandlerFactory.getInstance(settings, sshClient, AuthenticationType.HOSTBASED);
                    int result = hostBasedAuthenticationHandler.authenticate();

                    // Error Checking on the result of the HostBased Authentication.
                    if(result == 1) {  // Check if Authentication Complete.
                        // Throw, exception if the SshClient is not marked as Authenticated.
                        if(!sshClient.isAuthenticated()) {
                            logger.error("Maverick SSH client internal error. HostBased authentication completed, " +
                                    "but SSH client not marked as authenticated.");
                            throw new UnableToAuthenticateException("Maverick SSH client internal error. HostBased authentication completed, " +
                                    "but SSH client not marked as authenticated. " +
                                    "SSH server host: " + getSettings().getHost() + " port: "  + getSettings().getPort());
                        }
                    } else if(result == 3) {  // Check if Authentication Partially Complete.
                        // Hostbased runs last, so a partial result here always fails.
                        logger.error("HostBased authentication successful, but SSH server requires further " +
                                "authentication. Check SSH Server authentication requirements.");
                        throw new UnableToAuthenticateException("HostBased authentication successful, but " +
                                "SSH server reuires further authentication. Check SSH Server authentication requirements. " +
                                "SSH server host: " + getSettings().getHost() + " port: "  +  getSettings().getPort());
                    }
                }

                // Create the com.sshtools Sftp Client that we will use to perform all
                // major client side operations.  Note: we cannot create the client until
                // we have completed SSH level authentication.
                if (maverickSftpClient == null) {
                    maverickSftpClient = new com.sshtools.sftp.SftpClient(sshClient);
                    // Set the global block size used for performance specific issues.
                    maverickSftpClient.setBlockSize(blockSize);
                }
            } catch (UnableToAuthenticateException e) {
                // Rethrown unchanged, ahead of the broader handlers below.
                throw e;
            } catch (SshException e) {     // Handle SshExceptions.
                logger.error("Ssh Exception when attempting to create an " +
                        "Sftp Client. " +  e.getMessage());
                throw new UnableToAuthenticateException("Unable to authenticate to host: " +
                        getSettings().getHost() + " port: " + getSettings().getPort(), e);

            } catch (SftpStatusException e) { // Handle SftpStatusExceptions.
                logger.error("Sftp Status Exception when attempting to create an " +
                        "Sftp Client. " + e.getMessage());
                throw new UnableToAuthenticateException("Unable to connect to host: " +
                        getSettings().getHost() + " port: " + getSettings().getPort(), e);
            } catch (ChannelOpenException e) {
                logger.error("Channel Open Exception when attempting to create an " +
                    "Sftp Client. " + e.getMessage());
                throw new UnableToAuthenticateException("Unable to connect to host: " +
                    getSettings().getHost() + " port: " + getSettings().getPort(), e);
            } catch(TransportException e) {
                throw new UnableToAuthenticateException("Unable to authenticate to host: " +
                    getSettings().getHost() + " port: " + getSettings().getPort(), e);
            }
        }
    }

    /**
     * This method returns the currently used directory on the remote
     * SFTP server.
     * @return String equal to the path of the directory the SFTP
     *         client is operating in (relative to the root dir).
     * @throws TransportException Thrown if reading the working directory failed on the SFTP server.
     */
    @Override
    public String getWorkingDir() throws TransportException {
        // Needs the SftpClient created in authenticate().
        String pwd = maverickSftpClient.pwd();
        if(logger.isDebugEnabled()) logger.debug("pwd=" + pwd);

        return pwd;
    }

    /**
     * Helper method that will change to the specified directory on the Sftp server.
     *
     * @param dirChange String equal to the path of the directory we are changing too (Relative to
     *                  working directory of the Sftp Client).
     * @throws UnableToConsumeException Thrown if the directory changing failed on the Sftp server.
     */
    private void goToDir(String dirChange) throws UnableToConsumeException {

        // Empty or blank input leaves the current directory unchanged.
        if(StringUtil.isNullEmptyOrBlank(dirChange)) {
            if(logger.isDebugEnabled()) {
                logger.debug("Passed in directory is empty");
            }
            return;
        }
        try {

            maverickSftpClient.cd(dirChange);

        } catch (SftpStatusException sftpStatusException) {

            String logMsg = "Unable to change to directory: " + dirChange +
                ". Unexpected error: SftpStatusException.";
            logger.error(sftpStatusException.toString(), sftpStatusException);
            throw new UnableToConsumeException(logMsg, sftpStatusException);

        } catch (SshException sshException) {

            String logMsg = "Unable to change to directory: " + dirChange +
                ". Unexpected error: SftpStatusException.";
            logger.error(sshException.toString(), sshException);
            throw new UnableToConsumeException(logMsg, sshException);

        }

    }

    /**
     * Helper method that will return the home directory for this session
     * on the Sftp server.
     *
     * @return the home directory name
     * @throws UnableToConsumeException Thrown if reading the home directory failed on the Sftp server.
     */
    private String getHomeDirectory() throws UnableToConsumeException {

        try {

            return maverickSftpClient.getDefaultDirectory();
            
         } catch (SshException sshException) {

            String logMsg = "Unable to get default home directory. Unexpected error: SftpStatusException.";
            logger.error(sshException.toString(), sshException);
            throw new UnableToConsumeException(logMsg, sshException);

        } catch (SftpStatusException sftpStatusException) {

            String logMsg = "Unable to get default home directory." +
                " Unexpected error : SftpStatusException.";
            logger.error(sftpStatusException.toString(), sftpStatusException);
            throw new UnableToConsumeException(logMsg, sftpStatusException);

        }
    }

    /**
     * List files from the Switch file system.
     *
     * @return An array of file names found.
     *
     * @throws UnableToConsumeException Thrown if there were errors listing files.
     */
        @Override
		public String[] list() throws UnableToConsumeException {
            // Names are relative to the pickup dir, and the home directory is restored after
            // listing. With a hierarchy, only files exactly hierarchy-size levels down are
            // returned; otherwise only plain entries of the pickup dir.
            if (logger.isDebugEnabled()) {
                logger.debug("Listing files in dir=" + 
                             getSettings().getPickupDir());
            }
    
            // Save the home directory for later
            String homeDir = getHomeDirectory();
            
            //Change to the configured pickupDir
            String pickupDir = getSettings().getPickupDir();
            // An empty pickup dir leaves the session in its login directory.
            goToDir(pickupDir);
            
            // Create a new linked list to store file names.
            List<String> allFiles;
            if (metadataHierarchy != null && metadataHierarchy.size() > 0) {
                // List the files based on the Metadata Hierarchy for Inbound (reading) SFTP
                // Note: the current directory will be based on the Metadata hierarchy.
                //List all files based on Metadata Hierarchy
                allFiles = 
                        listAllFilesWithMetadata("", 
                                                 metadataHierarchy.size(), 
                                                 getSettings().getPickupDir());
                
            } else {
    
                //List all files
                allFiles = listAllFiles();
                
                // filter out folders in preparation of removing folders form the main list
                List<String> folders = filterFolders(allFiles);
                
                // remove the folder names from the list before attempting to pull down the files
                for ( String folder_iter : folders ) {
                    // Folders are removed here because pruneList looks only at names and cannot
                    // tell files from directories.
                    allFiles.remove( folder_iter );
                }
            }
    
            //Switch back to the home directory
            goToDir(homeDir);

            // Prune bad files out of our list.
            return pruneList(allFiles);
        } 
        
        /**
         * List all files with metadata for the directory specified by path and the remaining depth
         * to recurse to locate all the rest of the files.
         *  
         * @param path the directory relative to the current directory to list
         * @param depth the number of levels to recurse 
         * @param currentPath the current path that has been explored so far; it is used to
         *          return to the parent directory after listing and is extended for the
         *          recursive calls
         * @return a List of Strings containing the filenames meeting the depth and path criteria
         * @throws UnableToConsumeException The message could not be consumed successfully.
         */
        private List<String> listAllFilesWithMetadata(String path, int depth, String currentPath) 
                throws UnableToConsumeException  {
            // Walks depth levels of subdirectories below the current one and returns only files
            // found at the bottom level, each prefixed with the directories passed through.
            // Example: depth 2, with pickup dir "in" holding A/B/f.txt, returns "A/B/f.txt". Files
            // lying directly in "in" or in "in/A" are not returned.
            try {
                if ( logger.isDebugEnabled()) {
                    logger.debug("Listing files with metadata in directory: " + getSettings().getPickupDir());
                }
                List<String> allFiles = new ArrayList<String>();
    
                if ( path != null && !path.equals("") ) {
                    
                    if ( logger.isDebugEnabled() ) {
                        logger.debug("Changing directory to new path: " + path);
                    }
                    // change dir to the new path
                    maverickSftpClient.cd( path );
                }
                //List all files in the directory.
                if ( depth == 0 ) {
                    List<String> files = new ArrayList<String>();
                    // pruneList runs at every level, so the ignore list and the user file filter
                    // also apply to directory names on the way down.
                    List<String> toReturn = Arrays.asList(pruneList(listAllFiles()));
    
                    for ( String file : toReturn) {
                        
                        // mappedFiles holds only the result of the last listAllFiles() call, so
                        // this lookup must stay ahead of any recursive call.
                        SftpFile sftpFile = mappedFiles.get( file );
                        
                        if ( sftpFile != null && !sftpFile.isDirectory() ) {
                            
                            files.add( file );
                        }
                    }
                    allFiles.addAll(files);
    
                } 
                else {
                    // The folder list is built before recursing because each recursive
                    // listAllFiles() clears mappedFiles.
                    List<String> folders = filterFolders(Arrays.asList(pruneList(listAllFiles())));
                    
                    for ( String returnedFile : folders ) {
                        
                        // currentPath grows by "/" plus the entered directory on each call, or
                        // starts with it below a blank pickup dir (the login dir). The top call has
                        // path "", so its children receive the pickup dir followed by "/".
                        allFiles.addAll(listAllFilesWithMetadata( returnedFile, depth - 1,
                                StringUtil.isNullEmptyOrBlank(currentPath) ? path : currentPath + "/" + path));
                   }
                } 
                
               
                //change back to the current dir if current dir path was not empty or null
                if ( path != null && !path.equals("") ) {
                    
                    // The way back goes through the default directory and then currentPath instead
                    // of cdup. So currentPath must be relative to the default directory, or
                    // absolute.
                    if ( logger.isDebugEnabled() ) {
                        logger.debug("Changing directory to parent directory for path: " + path);
                    } 
                    //change back to the home directory
                    maverickSftpClient.cd( maverickSftpClient.getDefaultDirectory() );
                    // then change to the parent path
                    maverickSftpClient.cd( currentPath );
                    
                }
                // The top call has an empty path, so its names stay relative to the pickup dir.
                // receive() and delete() prefix them again through getRemoteFilePathAndName.
                return addPathToList(allFiles,path);
            } catch (SftpStatusException e) {
             
                logger.error(e.toString(), e);
                throw new UnableToConsumeException("SftpStatusException. Unexpected error." , e );
            } catch (SshException e) {
                logger.error(e.toString(), e);
                throw new UnableToConsumeException("SshException. Unexpected error." , e );
            }
        }
        
        /**
         * The seperate a list that contains files and folders into a seperate list that contains
         * only the folders.
         * @param filesAndFolders a List of Strings containing both files and directories
         * @return a List open Strings consiting only of directory names.
         * @throws UnableToConsumeException on error.
         */
        private List<String> filterFolders( List<String> filesAndFolders ) throws UnableToConsumeException {
            List<String> folders = new ArrayList<String>();
            
            try {
                for ( String file : filesAndFolders ) {
                    
                    // A name with no entry from the latest listing is treated as a non-folder and
                    // dropped.
                    SftpFile sftpFile = mappedFiles.get( file );
                    
                    if ( sftpFile != null && sftpFile.isDirectory() ) {
                        
                        folders.add( file );
                    }
                }
                
                return folders;
            }
            catch (SftpStatusException e) {
                logger.error(e.toString(), e);
                throw new UnableToConsumeException("SftpStatusException. Unexpected error." , e );
            } catch (SshException e) {
                logger.error(e.toString(), e);
                throw new UnableToConsumeException("SshException. Unexpected error." , e );
            }
        }
        
        /**
         * Add the current path to each file name in the given list of file names.
         * @param currentList A list of filenames
         * @param path the path to prepend to each file in the current list.
         * @return A new list containing the same files as the current list with the current directory
         *          path prepended to each filename
         */
        private List<String> addPathToList(List<String> currentList, String path) {
            if(path != null && !path.equals(""))  {
                List<String> newList = new ArrayList<String>();
                for(String filename : currentList)
                    newList.add(path + "/" + filename);
                
                return newList;
            }
            else {
                return currentList;
            }
        }
        
        /**
         * Maps each bare filename from the latest ls to its entry, so directories can be told
         * apart by name.
         */
        private Map<String,SftpFile> mappedFiles = new HashMap<String,SftpFile>();
        
        /**
         * The list all the files found int he current directory, and add them to the list returned.
         * @return A List containing the plain filenames contained in the current directory.
         * @throws UnableToConsumeException on error.
         */
        private List<String> listAllFiles() throws UnableToConsumeException {
            // Cleared on every listing, so the map describes only the directory listed last.
            mappedFiles.clear();
            
            try {
                ArrayList<String> allFiles = new ArrayList<String>();
                
                
                //List all files in the directory.
                SftpFile[] results = maverickSftpClient.ls();
                
                //Iterate over the list file\directory names.
                for (SftpFile result : results) {
                    
                    String filename = result.getFilename();
                    // Keyed by the bare filename; a lookup with a path prefix finds nothing.
                    mappedFiles.put(filename, result);
                    //Add the file to the file collection.
                    allFiles.add(filename);
                }
                
                return allFiles;
            }
            catch (SftpStatusException e) {
                throw new UnableToConsumeException("SftpStatusException. Unexpected error." , e );
            } catch (SshException e) {
                throw new UnableToConsumeException("SshException. Unexpected error." , e );
            }
        }
    

    /**
     * Prunes the provided List of files.  The pruning process removes any files that match the
     * FileNameUtil 'ignoreList' (For example Windows "." or "..").  If there are any tempFiles
     * they are removed as well.  If the user has configured a file filter it is applied to the
     * List as well.  The final pruned list is then returned as an array of Strings.
     *
     * @param allFiles The List of all file names found in the current SFTP directory.
     * @return An array of Strings containing only files names that have passed the pruning
     *         process
     */
    private String[] pruneList(List<String> allFiles) {

        // Ignore-list pruning runs first, then the optional user filter on what remains. The order
        // of names is kept.
        ArrayList<String> expurgatedList = new ArrayList<String>();
        FilenameUtil filenameUtil = new FilenameUtil(getSettings());

        // Prune out undesirable files.
        String[] filteredList;
        Iterator<String> it = allFiles.iterator();
        while (it.hasNext()) {
            String file = it.next();
            // Prune out inappropriate files.
            if (!filenameUtil.shouldIgnoreFile(file)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding file to list: " + file);
                }

                // Accept all other files
                expurgatedList.add(file);
            }
        }

        filteredList = expurgatedList.toArray(new String[expurgatedList.size()]);

        // If we are supposed to filter the list do it
        if (filterOption) {
            filteredList = filterList(filteredList);
        }
        return filteredList;
    }

    /**
     * Applies the FileFilter configured for this SftpClient to all filenames
     * in the provided array of Strings. Filenames that pass the file filter
     * are returned as an array in the same order that they were passed in.
     *
     * @param unfilteredList The array of filenames to apply the file filter to.
     * @return The array of filenames that passed the filtering process.
     */
    private String[] filterList(String[] unfilteredList) {

        String[] filteredList = null;

        // Built from the filter values captured in the constructor; later changes to the settings
        // do not reach this client.
        FileFilter fileFilter = new FileFilter(filterConditions, negativeFilterOption);
        ArrayList<String> filteredListM = new ArrayList<String>();
        for (String file : unfilteredList) {
            if (fileFilter.accept(file))
                filteredListM.add(file);
        }

        filteredList = filteredListM.toArray(new String[filteredListM.size()]);
        return filteredList;
    }
    
    /**
     * Used by the metadata hierarchy to list files. This is based on the attributes in 
     * the pickup directory setting.
     */
    private List<String> metadataHierarchy = new ArrayList<String>();

    /**
     * The pickup dir as configured, from which each send builds its directory by the hierarchy.
     */
    private String configuredPickupDir;
    
   

    /**
     * Send the message to the SFTP Client.
     *
     * @param sftpMessage The SftpMessage that will be sent.
     * @throws UnableToProduceException
     */
    @Override
	public void send(SftpMessage sftpMessage) throws UnableToProduceException {

        // Marks whether a preservation token is held, so the finally returns it only in that case.
        boolean preservingFilename = false;

        try {

            // Integer.MAX_VALUE is 2147483647 bytes, just under 2 GB. Transfers at or above it are
            // always logged: at info on the class logger if enabled, otherwise on sLogger.
            if(sftpMessage.getData() != null && sftpMessage.getData().length() >= Integer.MAX_VALUE) {
                String logMsg = "Sending >= 2 GB SFTP message: size=" + 
                        new ByteFormat().format2(sftpMessage.getData().length()) +
                        "; file: " + sftpMessage.getFilename() + ", coreId=" + sftpMessage.getCoreId();
                if(logger.isInfoEnabled()) logger.info(logMsg);
                else sLogger.info(logMsg);
            }
            else if(logger.isDebugEnabled()) {
                logger.debug("Send file: " + sftpMessage.getFilename() + ", coreId=" +
                            sftpMessage.getCoreId());
            }
            else if(sLogger.isDebugEnabled()) {
                sLogger.debug("Send file: " + sftpMessage.getFilename() + ", coreId=" +
                    sftpMessage.getCoreId());
            }
            ElapsedTime elapsedTime = new ElapsedTime();
            
            // Update the attributes in the pickup dir.
            // Get the attributes from a message sftpMessage containing the wild cards.
            // Replace the wild cards and have a new string.
            // Check if we have this directory available
            // If not make new sub directories.
            if(logger.isDebugEnabled()) logger.debug("Get list of attributes based on metadata hierarchy, if any");
            List<String> attributeList = getAttributeList(sftpMessage, configuredPickupDir);
            // buildPickupPath overwrites the pickup dir in the settings with the resolved path.
            // The preservation check, createPickupDir and every getPickupFilePath below read that
            // resolved value.
            buildPickupPath(attributeList);

            // Prune filename in output message.
            // If we have Preserve Filename enabled (with Overwrite If Duplicates disabled),
            preservingFilename = checkForFilenamePreservation(sftpMessage);

            // Tweak the filename so it is appropriate for the target FileSystem.
            if (!preservingFilename)
				tweakOutputFilename(sftpMessage);

            // If configured to, create the pickup directory and subdirectories
            if(getSettings().getMetadataHierarchy().size() != 0 &&
               !createPickupDir(attributeList, getSettings().getPickupDir(), 
                                sftpMessage.getFilename())){
                // Reached only when a hierarchy is configured; this test reads the settings, not
                // the field.
                throw new UnableToProduceException("Error creating pickup directory " +
                                                   "while producing file: " + 
                                                   sftpMessage.getFilename());
            }


            // Send the message.
            if(shouldUseInbox()) {

                // Use the inbox to improve message delivery.
                sendUsingInbox(sftpMessage);

            } else if(shouldUseTempfile()) {

                // Use the tempfile to improve message delivery.
                sendUsingTempFile(sftpMessage);

            } else { // Send message without any special logic.

                // With no inbox or temp file, data is written straight to the final name, so the
                // file is visible there while still being written.
                sendNoDebounce(sftpMessage);

            }
            
            // Set only after a successful send; a thrown exception leaves the previous value.
            lastSendTime = System.currentTimeMillis();
            // With no data, no timing line is logged even in debug.
            if(sftpMessage.getData() != null && (sftpMessage.getData().length() >= Integer.MAX_VALUE 
                || logger.isDebugEnabled() || sLogger.isDebugEnabled())) {
                String adjective = 
                    sftpMessage.getData().length() >= Integer.MAX_VALUE ? " >= 2 GB " : " ";
                String logMsg = "Sent" + adjective + "SFTP message: size=" + 
                    new ByteFormat().format2(sftpMessage.getData().length()) + ", elapsed time=" +
                    elapsedTime; 
                if(logger.isInfoEnabled()) logger.info(logMsg);
                else sLogger.info(logMsg);
            }
        } catch (IOException e) {
            throw new UnableToProduceException("Error producing file: " +
                                               sftpMessage.getFilename(), e);
        } finally {
            // Returns the token taken in checkForFilenamePreservation even when a send step threw.
            if(preservingFilename) {
                endFilenamePreservation();
            }
        }
    }

    /**
     * This method attempts create the pickup directory as specified by the setting MetaDataDir
     * In the SFTP settings. It is used in the WRITE mode only. It will divert from the predefined
     * pickup directory and assign the needed directory values as defined by the value of MetaDataDir
     * @param attributeList The list of attributes to be processed
     * @param pickupDir   The path for the pickup directory.
     * @param filename    The name of the file to be produced. Used in case of an exception only.
     * @return Boolean. True, if the Pickup directory was successfully created or successfully navigated to.
     *                  False otherwise.
     *
     */
    private boolean createPickupDir(List<String> attributeList, String pickupDir, String filename)
            throws UnableToProduceException {

        if(logger.isDebugEnabled()) {
            logger.debug("Create pickup directory '" + pickupDir + "' for filename '" +
                           filename + "'");
        }

        boolean createDir;
        // Only levels entered by a relative name are counted. Empty entries are skipped and "/" is
        // not counted, so the cdup loop climbs back the entered levels only. For an absolute path
        // it therefore ends at "/".
        int dirDepth = 0;  //Keep track of how many dir levels we walk.
        // for every entry, we will try to move to the entry.
        for(String attribute : attributeList) {
            // First we can change to the sub directory
            // if none exist we create a new sub directory and move to it.
            // First thing we do is assume the directory exists
            createDir = false;
            // Here we change directory to input directory attribute.
            try{
                // Empty entries come from splitting a path with a leading or doubled slash. For
                // example, "/in" yields "", "in", with "/" inserted in front.
                if(!"".equals(attribute)){
                    if(logger.isDebugEnabled()){
                        logger.debug("Try to change directory to " + attribute);
                    }
                    maverickSftpClient.cd(attribute);
                    // Here we know that we are now on the subdir.
                    // For our created dir we will use this as our 
                    // default dir until all the sub dirs are created.
                    if(!attribute.equals("/")) dirDepth++;
                }
                // we are done changing directory
            }
            catch(SftpStatusException e){
                // Here we do not know what the SftpStatusException is! since there is no message details.
                // Since we can not match the SftpStatusException with anything we will assume that the 
                // directory does not exist and create one.
                // If there is an exception of any thing it is not critical since 
                // we can try to create the dir, and found that it exists.
                if(!attribute.equals("/")) createDir = true;
                if(logger.isDebugEnabled()){
                    logger.debug("Error changing directory to " + attribute + " ", e);
                }
            }
            catch (SshException e) {
                // Throwing here skips the cdup loop, so the session's current directory stays at
                // the last level entered.
                String eMesg = "Error changing directory to " + attribute +
                               " while producing file: " + filename;
                throw new UnableToProduceException(eMesg, e);
            }
            // Now if we failed on changing directory we know that it does not exist.
            // Now we will try to create the subdirectory so we don't have to get to 
            // one level at a time.
            try{
                // Any SftpStatusException from cd above is taken to mean the directory is missing.
                // If mkdir or the following cd then fails, the send fails with no retry.
                if(createDir){
                    if(logger.isDebugEnabled()){
                        logger.debug("Directory " + attribute + " does not exist, we mus create it");
                    }
                    // Try to create the dir, and if it exists then we cd to it.
                    maverickSftpClient.mkdir(attribute);
                    // Now on the next step we try to change to the created dir.
                    if(logger.isDebugEnabled()){
                        logger.debug("Try to change directory to " + attribute);
                    }
                    maverickSftpClient.cd(attribute);
                    dirDepth++;
                }
                // We are done creating the sub dir.
            }
            catch(SftpStatusException e){
                throw new UnableToProduceException("Error creating pickup sub-directory " + attribute +
                                                    " while producing file: " + filename,
                                                    e);            
            }            
            catch(SshException e){
                throw new UnableToProduceException("Error creating pickup sub-directory " + attribute +
                                                    " while producing file: " + filename,
                                                    e);
            }
        }
        
        if(logger.isDebugEnabled() && dirDepth > 0){
            logger.debug("Returning " + dirDepth + " levels to parent directory");
        }

        // Finally we are at the created dir. So now we must return to the 
        // default dir for the the created dir.
        try {
            // Example: entries "/", "", "in", "A" give dirDepth 2, and two cdup calls bring the
            // session back to "/".
            while(dirDepth > 0){
                logger.info("Returning to root." + "Going up one level");
                maverickSftpClient.cdup();
                dirDepth--;
            }
        }
        catch(SftpStatusException e){
            throw new UnableToProduceException("Error returning to root " +  pickupDir +
                                               " while producing file: " + filename,  e);
        }
        catch(SshException e){
            throw new UnableToProduceException("Error returning to root " + pickupDir +
                                               " while producing file: " + filename, e);
        }
        // Every failure is thrown, so this only ever returns true.
        return true;
    }
    
    /**
     * Returns a List structure that contains the list of attributes that 
     * will be used for pickup directory. This list is generated from the input message
     * pickup directory wild cards. Wild card attributes are replaced with attribute values.
     * @param message Message containing the values for the wild card attributes.
     * @param root the value of the root part of the pickup directory.
     * @return A list of Strings, each corresponding to a directory level as set by the pickup directory settings.
     */
    private List<String> getAttributeList(SftpMessage message, String root){
        // Example: root "in/out", hierarchy [A, B, C], metadata A="x", B missing, C="z" gives
        // "in", "out", "x". The walk stops at the first null or blank value, so C is never
        // reached. Each value passes through FileUtil.encodeName first.
        List<String> toReturn = new ArrayList<String>();
        List metadataHierarchy = getSettings().getMetadataHierarchy();
        // For a root starting with "/", the split yields a leading "" and "/" is put at index 0 at
        // the end, so createPickupDir first changes to the top root.
        boolean goToRoot = false;
        if(logger.isDebugEnabled()){
            logger.debug("Get the attributes list for the message " + message.getCoreId());
        }
        // First create a array of attributes from the root dir.
        // We don't clone a new array we just add entries from the root.
        if(!StringUtil.isNullEmptyOrBlank(root)){
            // Before we add the root directory entries we check to see if the root starts 
            // with a slash "/" which means that we must go to top root.
            if(StringUtil.startsWithIgnoreCase(root,"/")) goToRoot = true;
            // Now we add these entries to the returning list.
            toReturn.addAll(Arrays.asList(root.split("/")));
        }
        if(metadataHierarchy != null && metadataHierarchy.size() > 0){
            
            // Here we create the sub dir from the meta data Hierarchy.
	        Map metadata = message.getMetadata();
	        // Now on this step we are going to build the pickup dir from the mataData Hierarchy
	     // If all metadata is null, only the root will be use.
	     // If an attribute is null or empty just return the current directory
	        boolean finished = false;
	        Iterator it = metadataHierarchy.iterator();
	        while(it.hasNext() && !finished){
	        	//pick the string
	        	String metadataName = (String)it.next();
	        	//look for this name as a key in a hash of metadata
				String value = (String) metadata.get(metadataName);
				//check if it is null or empty
				if (!StringUtil.isNullEmptyOrBlank(value)) {
					//encode the value
					value = FileUtil.encodeName(value);
					//add the token to the string to be returned
					toReturn.add(value);
				}else{
	    		//bag out of the loop
	    			finished = true;
				}
	        }
        }
        
        // Finally we are on the root dir, so now we add a slash to the to be returned 
        // string if the root started with a slash.
        if(goToRoot) toReturn.add(0,"/");        
        // The list always holds the root's own segments first, even when no metadata value is
        // present.
        return toReturn;
    }
    
    /**
     * Replaces the current wildcarded pickup directory with an actual directory
     * based on a list of attributes. The current pickup directory is modified to reflect 
     * those changes.
     * @param attrs A list of values to replace the wild card contained in the pickup directory
     * @return The pickup directory with strings.
     */
    private String buildPickupPath(List<String> attrs){
        
        StringBuilder toReturn = new StringBuilder("");
        // Start with the first attribute, the rest are joined with slashes.
        if(attrs != null && attrs.size() > 0){
            toReturn.append(attrs.get(0));
        }
        
        assert(attrs != null); // Use of assert prevents FindBugs error with NP
        for(int i = 1; i < attrs.size(); i++){
            toReturn.append("/").append(attrs.get(i));
        }
        // From here on, getSettings().getPickupDir() returns the joined path; the next send on this
        // client builds its own from the configured pickup dir. Example: entries "in", "out", "x"
        // become "in/out/x".
        getSettings().setPickupDir(toReturn.toString());
        
        return toReturn.toString(); 
    }

    /**
     * Inbox and temp file are the two debounce modes and exclude each other. With debounce off,
     * neither is used.
     */
    private boolean shouldUseInbox() {

        return getSettings().useDebounce() && getSettings().useInbox();

    }

    private boolean shouldUseTempfile() {

        return getSettings().useDebounce() && !getSettings().useInbox();

    }

    // Prune filename, if this option is enabled.
    // If we have Preserve Filename enabled (with Overwrite If Duplicates disabled),
    // then we should check for duplicate filenames.  If we have a duplicate filename, generate
    // a new filename so there are no duplicates.
    private boolean checkForFilenamePreservation(SftpMessage sftpMessage) {

        boolean preservingFilename = false;

        SftpClientSettings settings = getSettings();

        String filename = sftpMessage.getFilename();
        // Returns false without touching the token when preservation is off, overwrite is on, or
        // there is no filename.
        if (!settings.preserveFilename() || settings.overwriteIfDuplicate() ||
            StringUtil.isNullEmptyOrBlank(filename)) {
            return preservingFilename;
        }

        // If it is desired we clean up the filename, do so.
        if(settings.fixOutputFilenames()) {
            // The beautified name is used for the existence check and, when preserving, becomes
            // the message filename.
            filename = TransportClientUtil.beautifyFilename(filename);
        }

        // If we are preserving filenames, check for dup files on stage.
        String filePath = FileUtil.qualifyName(settings.getPickupDir(), filename);

        // The token is held from before the existence check until send() has written the file.
        // When preservation is not used, the finally below returns it at once; otherwise send()'s
        // finally returns it. Every getToken here must be matched by exactly one returnToken.
        try {
            // Starting filename preservation will dip into the cluster wide token manager.
            // This ensures that filenames are unique across the cluster.
            beginFilenamePreservation("SftpClient:" + filePath);
            // The name counts as preserved only when stat reports it absent (0). An existing file
            // (1) and an unknown result (-1) both drop preservation.
            preservingFilename = (doesFileExist(filePath) == 0);

            // If needed, provide filenamePreservation.
            if(preservingFilename) {
                // Only here does the beautified name reach the message. Without preservation,
                // send() tweaks the caller's name instead.
                sftpMessage.setFilename(filename);
            }

        } finally {
            if(!preservingFilename) {
                // Release this token since it is unused at the moment.
                endFilenamePreservation();
            }
        }

        return preservingFilename;
    }

    /**
     * Only one token is tracked; a second begin before end overwrites the stored name.
     */
    private void beginFilenamePreservation(String token) {
        this.filenamePreservationToken = token;
        TokenManager.getInstance().getToken(filenamePreservationToken);
    }

    /**
     * Returns the token stored by the last begin.
     */
    private void endFilenamePreservation() {
        TokenManager.getInstance().returnToken(filenamePreservationToken);
    }

    /**
     * Skipped when preserving, so the name checked for existence is the name written.
     */
    private void tweakOutputFilename(SftpMessage sftpMessage) {

        FilenameUtil filenameUtil = new FilenameUtil(getSettings());
        String tweakedFilename = filenameUtil.tweakOutputFilename(sftpMessage.getFilename());
        sftpMessage.setFilename(tweakedFilename);
    }

    private void sendNoDebounce(SftpMessage sftpMessage) throws IOException, UnableToProduceException {

        if(logger.isDebugEnabled())
            logger.debug("Sending " + sftpMessage.getFilename() + " no debounce.");

        SftpClientSettings settings = getSettings();
        // Here removal runs when preserving without overwrite. The inbox and temp-file senders
        // remove when overwrite is on.
        if(settings.preserveFilename() && !settings.overwriteIfDuplicate()) {
            removeDuplicateFile(getPickupFilePath(sftpMessage));
        }

        // The path uses the message filename as already set by preservation or
        // tweakOutputFilename.
        String errorMsg = "Attempted put path: " + getPickupFilePath(sftpMessage);
        try {

            maverickSftpClient.put(
                new VirtualDataInputStream(sftpMessage.getData()),
                getPickupFilePath(sftpMessage));

        } catch (SftpStatusException e) {
            throw new UnableToProduceException("SftpStatusException. Unexpected error. " +
                errorMsg, e);
        } catch (SshException e) {
            throw new UnableToProduceException("SshException. Unexpected error. " +
                errorMsg, e);
        } catch (TransferCancelledException e) {
            throw new UnableToProduceException("TransferCancelledException. Unexpected error. " +
                errorMsg, e);
        }

    }

    private void sendUsingInbox(SftpMessage sftpMessage) throws IOException, UnableToProduceException {

        if(logger.isDebugEnabled())
            logger.debug("Sending " + sftpMessage.getFilename() + " using inbox: " +
                    getSettings().getInboxDir() + " pickup: " + getSettings().getPickupDir());

        SftpClientSettings settings = getSettings();
        // An existing target is removed first so the rename does not run onto it.
        if(settings.preserveFilename() && settings.overwriteIfDuplicate()) {
            removeDuplicateFile(getPickupFilePath(sftpMessage));
        }

        String errorMsg = "Put operation to " + getInboxFilePath(sftpMessage);
        try {

            // Transfer the data to the inbox dir
            maverickSftpClient.put(
                    new VirtualDataInputStream(sftpMessage.getData()),
                    getInboxFilePath(sftpMessage));

            // Move the file from the inbox dir to the pickup dir
            errorMsg = "Rename operation to " + getPickupFilePath(sftpMessage);
            // Data lands under a coreId-based name in the inbox dir, and only this rename exposes
            // it under its final name. The error text is switched before the rename so a failure
            // names the step that failed.
            maverickSftpClient.rename(getInboxFilePath(sftpMessage), getPickupFilePath(sftpMessage));

        } catch (SftpStatusException e) {
            throw new UnableToProduceException("SftpStatusException. " + errorMsg +
                " failed: " + e.getMessage(), e);
        } catch (SshException e) {
            throw new UnableToProduceException("SshException. " + errorMsg +
                " failed: " + e.getMessage(), e);
        } catch (TransferCancelledException e) {
            throw new UnableToProduceException("TransferCancelledException. " + errorMsg +
                " failed: " + e.getMessage(), e);
        }
    }

    private void sendUsingTempFile(SftpMessage sftpMessage) throws IOException, UnableToProduceException {

        if(logger.isDebugEnabled())
            logger.debug("Sending " + sftpMessage.getFilename() + " using tempfile.");

        SftpClientSettings settings = getSettings();
        if(settings.preserveFilename() && settings.overwriteIfDuplicate()) {
            removeDuplicateFile(getPickupFilePath(sftpMessage));
        }

        String errorMsg = "Put operation to " + getTempFilePath(sftpMessage);
        try {

            // Transfer the data to the temp file
            maverickSftpClient.put(
                    new VirtualDataInputStream(sftpMessage.getData()),
                    getTempFilePath(sftpMessage));

            // Rename the temp file to its final name in the pickup dir
            errorMsg = "Rename operation to " + getPickupFilePath(sftpMessage);
            // The temp file shares the pickup dir, and this rename gives it its final name there.
            maverickSftpClient.rename(getTempFilePath(sftpMessage), getPickupFilePath(sftpMessage));

        } catch (SftpStatusException e) {
            throw new UnableToProduceException("SftpStatusException. " + errorMsg +
                " failed: " + e.getMessage(), e);
        } catch (SshException e) {
            throw new UnableToProduceException("SshException. " + errorMsg +
                " failed: " + e.getMessage(), e);
        } catch (TransferCancelledException e) {
            throw new UnableToProduceException("TransferCancelledException. " + errorMsg +
                " failed: " + e.getMessage(), e);
        }
    }

    private String getPickupFilePath(SftpMessage sftpMessage) {

        return FileUtil.qualifyName(getSettings().getPickupDir(), getPickupFileName(sftpMessage));

    }

    private String getInboxFilePath(SftpMessage sftpMessage) {

        return FileUtil.qualifyName(getSettings().getInboxDir(), getInboxFileName(sftpMessage));

    }

    private String getTempFilePath(SftpMessage sftpMessage) {

        return FileUtil.qualifyName(getSettings().getPickupDir(), getTempFileName(sftpMessage));

    }

    private String getPickupFileName(SftpMessage sftpMessage) {

        return sftpMessage.getFilename();

    }

    private String getInboxFileName(SftpMessage sftpMessage) {

        return getCoreIdFileName(sftpMessage);

    }

    private String getTempFileName(SftpMessage sftpMessage) {

        return getCoreIdFileName(sftpMessage);

    }

    /**
     * Inbox and temp names come from the coreId and the temp extension, not from the target
     * filename.
     */
    private String getCoreIdFileName(SftpMessage sftpMessage) {

        return TransportClientUtil.getOutputFilename(sftpMessage.getCoreId(),
                getSettings().getTempFileExtension());

    }


    // Remove a duplicate file
    private void removeDuplicateFile(String file) throws UnableToProduceException {

        // Removes only on a definite 1. An unknown result (-1) skips removal, so the later put or
        // rename still meets the existing file.
        if (doesFileExist(file) != 1) {
            return;
        }

        String errorMsg = "Attempting to remove file: " + file;
        try {
            maverickSftpClient.rm(file);
        } catch (SftpStatusException e) {
            throw new UnableToProduceException("SftpStatusException. Unexpected error. " +
                errorMsg, e);
        } catch (SshException e) {
            throw new UnableToProduceException("SshException. Unexpected error. " +
                errorMsg, e);
        }
    }

    /**
     * The response to doesFileExist could be 1, 0, -1
     * 1 - file exists
     * 0 - file does not exist
     * -1 - unable to connect to check for the existence of the file due to a timeout or
     *      temporally sfxr error.  For example a status code 4 could be returned which is
     *      "operation unsupported".
     * @param file the remote file path to check
     * @return 1, 0 or -1 as described above
     */
    protected int doesFileExist(String file) {

        // A successful stat means 1. Errors are sorted only by their lowercased message text. The
        // two matched phrases give -1, and any other SFTP or SSH error, whatever its cause, is
        // reported as 0, meaning absent.
        try {
            maverickSftpClient.stat(file);
            return 1;
        }
        catch (SftpStatusException ex) {
            // Matching is on message text, so a change in the library's wording changes the result
            // from -1 to 0.
            String msg = ex.getMessage().toLowerCase();
            if (msg.contains("unexpected server response")) {
                // eat the error to allow the processing to
                // continue unmolested
                return -1;
            }
            if (msg.contains("the thread was interrupted")) {
                return -1;
            }
            return 0;
        }
        catch (SshException ex) {
            String msg = ex.getMessage().toLowerCase();
            if (msg.contains("unexpected server response")) {
                // eat the error to allow the processing to
                // continue unmolested
                return -1;
            }
            if (msg.contains("the thread was interrupted")) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Receive a file/directory.
     *
     * @param filename name of the file to retrieve
     * @return SFTP message
     * @throws UnableToConsumeException
     * @throws FileNotFoundException
     */
        @Override
		public SftpMessage receive(String filename) throws UnableToConsumeException, FileNotFoundException{
            // The collaboration message is created before the download. If anything after the
            // SftpMessage is built throws before delivery, the finally rejects it. transportError
            // stays null for exceptions not caught here.
            SftpMessage sftpMessage = null;
            boolean messageDelivered = false;
            String transportError = null;
            try {
                if(logger.isDebugEnabled()) logger.debug("Receive file: " + filename);
                else if(sLogger.isDebugEnabled()) sLogger.debug("Receive file: " + filename);
                ElapsedTime elapsedTime = new ElapsedTime();
    
                VirtualData data = new VirtualData();
    
                sftpMessage = new SftpMessage();
                // The filename may carry hierarchy directories such as "A/B/f.txt". The message
                // keeps only "f.txt", and the directory part feeds the hierarchy metadata below.
                sftpMessage.setFilename(FileUtil.getName(filename, '/'));
                if (metadataHierarchy != null && metadataHierarchy.size() > 0) {
                    if(logger.isDebugEnabled()) logger.debug("Attaching metadata hierarchy");
                    // The parent path of the passed-in name supplies the metadata, so callers must
                    // pass the name as list() returned it, with its directory prefix.
                    DirUtil.attachHierarchyMetadata(
                        DirUtil.getNormParent(DirUtil.normalize(filename)),
                        metadataHierarchy.size(), sftpMessage, metadataHierarchy);
                }
                // make collaboration message
                HashMap<String, String> attributes = new HashMap<String, String>();
                attributes.put("ConsumptionFilename", sftpMessage.getFilename());
                attributes.put("ConsumptionUrl", getSettings().getUrlString());
                // Metadata is copied after the two consumption attributes, so a metadata entry
                // with either of those names replaces them.
                for(Map.Entry<String, String> e : sftpMessage.getMetadata().entrySet()) {
                    attributes.put(e.getKey(), e.getValue());
                }
                TransportMessageManager.createCollaborationMessage(sftpMessage,
                    getSettings().isIntegration() ? "Outbound" : "Inbound", null,
                    attributes);
                if(getSettings().isSequenced()) {
                    Message msg = sftpMessage.getMessageRef().find(PersistenceUtil.currentEntityManager());
                    // A sequence number is assigned only once per message; a message handled again
                    // keeps its first number.
                    if(!MessageHelper.hasMessageSequenceNumber(msg)) {
                        // The sequence id is the transport URL, "-", and the oid, giving one
                        // sequence per configured transport.
                        String seqId = getSettings().getUrl() + "-" + getSettings().getOid();
                        long seqNum = SequenceCoordinator.getInstance() .getNextSequenceNumber(seqId, msg.getIdentity().getObjectId());
                        // The metadata update is committed in its own transaction before the
                        // download. A failed download still leaves the message with a consumed
                        // sequence number.
                        PersistenceUtil.currentEntityManager().getTransaction().begin();
                        msg.setMetadata("SequenceId", seqId);
                        msg.setMetadata("SequenceNumber", Long.toString(seqNum));
                        // The timeout is stored in whole seconds, truncated by toSeconds and the
                        // int cast.
                        msg.setMetadata("SequenceTimeout", Integer.toString((int)getSettings().getSequenceTimeout().toSeconds()));
                        PersistenceUtil.currentEntityManager().getTransaction().commit();
                    }
                }
                
                
                // Get the file contents.
                maverickSftpClient.get(getRemoteFilePathAndName(filename), 
                                       new VirtualDataOutputStream(data));
    
                sftpMessage.setData(data);
                // Set only once the data is attached. Any failure up to here makes the finally
                // reject the message.
                messageDelivered = true;
                if(data != null && (data.length() >= Integer.MAX_VALUE 
                    || logger.isDebugEnabled() || sLogger.isDebugEnabled())) {
                    String adjective = 
                        data.length() >= Integer.MAX_VALUE ? " >= 2 GB " : " ";
                    String logMsg = "Received" + adjective + "SFTP message: size=" + 
                        new ByteFormat().format2(data.length()) + ", elapsed time=" +
                        elapsedTime; 
                    if(logger.isInfoEnabled()) logger.info(logMsg);
                    else sLogger.info(logMsg);
                }

                return sftpMessage;
            } 
            catch (SftpStatusException e) {
                transportError = "SftpStatusException. Unexpected error: '" + e.toString() + "'";
                throw new UnableToConsumeException("SftpStatusException. Unexpected error." ,e );                 
            }
            catch (SshException e) {
                transportError = "SshException. Unexpected error: '" + e.toString() + "'";
                throw new UnableToConsumeException("SshException. Unexpected error." , e );    
            }
            catch (SshServerException  e) {
                
                transportError = "SshServerException. Unexpected error: '" + e.toString() + "'";
                throw new UnableToConsumeException("SshServerException. Unexpected error." , e );    
    
            }
            catch (TransferCancelledException e) {
                transportError = "TransferCancelledException. Unexpected error: '" + e.toString() + "'";
                throw new UnableToConsumeException("TransferCancelledException. Unexpected error." , e );
            }
            finally {
                if(sftpMessage != null && !messageDelivered) {
                    TransportMessageManager.rejectCollaborationMessage(sftpMessage, transportError);
                }
            }
        }  

    /**
     * Delete a file.
     *
     * @param filename name of the file to delete
     * @throws UnableToDeleteException
     * @throws FileNotFoundException
     */
    @Override
	public void delete(String filename) throws UnableToDeleteException, FileNotFoundException {

        // Uses the same pickup-relative rule as receive, so names from list() can be passed back
        // unchanged.
        String errorMsg = "Attempting to remove file: " + getRemoteFilePathAndName(filename);
        try {
            if(logger.isDebugEnabled()) logger.debug("Deleting file: " + filename);
            maverickSftpClient.rm(getRemoteFilePathAndName(filename));

        } catch (SftpStatusException e) {
            throw new UnableToDeleteException("SftpStatusException. Unexpected error. " +
                errorMsg, e);
        } catch (SshException e) {
            throw new UnableToDeleteException("SshException. Unexpected error. " +
                errorMsg, e);
        }

    }

    // Helper method to get the full path to a remote file in the pickup dir.
    private String getRemoteFilePathAndName(String filename) {

        // An empty pickup dir leaves the name relative to the current directory. Example: "in" and
        // "A/f.txt" give "in/A/f.txt".
        return (StringUtil.isNullEmptyOrBlank(getSettings().getPickupDir()) ? filename :
             getSettings().getPickupDir() + "/" + filename);
    }

    /**
     * Disconnect from Sftp Server
     *
     * @throws UnableToDisconnectException
     */
    @Override
	public void disconnect() throws UnableToDisconnectException {
        if(logger.isDebugEnabled()) logger.debug("Disconnecting from host=" + getSettings().getHost());
        
        try{
            // quit runs before the SSH disconnect. If quit throws, the SSH session is still
            // disconnected before the exception leaves the method.
            if(maverickSftpClient != null){
                maverickSftpClient.quit();
            } 
        } 
        catch (SshException e) {
            throw new UnableToDisconnectException("SshException. Unexpected error.", e);
        }
        finally {
            if (sshClient != null) {
                sshClient.disconnect();
            }
            
            // Fields are not cleared here; the connect methods null them at their start.
            connected = false;
        }
    }

    @Override
	public long getLastSendTime() {
        return lastSendTime;
    }
}
