/*
 * Runs an FTP client over one control connection and one data connection, driven by the command
 * sets in the settings. Each operation builds a CommandState, hands it with an array of command
 * constructors to executeCommands, and reads its results back from that state. connect opens the
 * control socket, either directly or through a DMZ forwarding address, may negotiate implicit TLS,
 * then creates the data connection and runs the connect commands, so it must come before any other
 * operation. The consumer operations (list, receive, delete) change into the pickup directory once
 * and record that in inPickupDir, and send refuses to run once that flag is set, so an instance
 * serves one direction. Sends may use a temp file, filename-collision checks and a token lock
 * around the target path, and both directions throttle the deletion of stale temp files: per
 * server directory in a static map shared by all instances, and locally per instance.
 */
package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.dmznode.FtpTerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.xsr.XsrAgent;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.transport.ftp.FtpProcessingMode;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.ssl.SSLSecurity;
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
import com.elronor.tradingengine.transport.ftp.commands.AbstractFtpCommand;
import com.elronor.tradingengine.transport.ftp.commands.CommandState;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.tradingengine.util.FileFilter;
import com.elronor.util.ByteFormat;
import com.elronor.util.ElapsedTime;
import com.elronor.util.MillisFormat;
import com.elronor.util.TuningParameters;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * @see FtpClient
 */
public class FtpClientImpl extends FtpClient implements FtpConstants {

    /**
     * Metacommand name used for file listings. listHostWithOption compares against it to choose
     * the flist command constructors over the list ones, and doesFileExist passes the same
     * literal.
     */
    private static final String COMMAND_FILE_LISTING = "flist";

    private static Logger logger =
            Logger.getLogger("com.elronor.tradingengine.transport.ftp.FtpClientImpl");

    /**
     * Second logger for a condensed trace. logInitializationInfo writes a one-line summary of each
     * new client to it at info level, and executeCommands writes each metacommand name to it when
     * the main logger's debug level is off.
     */
    private static Logger sLogger =
            Logger.getLogger("com.elronor.tradingengine.transport.ftp.SimpleDebug");

    // Time of the last cleanup of stale "send" temp files, per server temp dir. After a send,
    // stale temp files exceeding their time-to-live (TTL) are deleted, but not more often than
    // the cleanup interval.
    private static HashMap<String, Long> lastServerCleanupMillis = new HashMap<>();

    /**
     * Created in connect and set to null by closeConnections. executeCommands passes it to every
     * command, so commands need a prior connect. initSSLConnection swaps its socket for the TLS
     * socket in place, and receive reads its closed flag after a socket error.
     */
    private ControlConnection controlConnection;

    /**
     * Port or passive data connection from AbstractDataConnection.getInstance, created after the
     * control socket. It is closed and nulled together with the control connection.
     */
    private AbstractDataConnection dataConnection;

    /**
     * Age limit for both server and local temp files, converted from the configured minutes; for
     * example, 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms.
     */
    private long tempFileMillisToLive;

    // Time of the last cleanup of stale local "receive" temp files. After a receive, stale
    // local temp files exceeding their time-to-live (TTL) are deleted, but not more often than
    // the cleanup interval.
    private long lastLocalCleanupMillis;

    /**
     * bytesTransferred and bytesPerSec are copied from the command state only after a send
     * finishes without an exception, so a failed send leaves the previous send's figures in place.
     */
    private long bytesTransferred;

    private long bytesPerSec;

    /**
     * Set only after a CWD to the pickup dir succeeds, and cleared by connect. gotoPickupDir uses
     * it to skip a repeated CWD, and send treats it as proof that this instance is consuming. It
     * stays false when the pickup dir is blank, because no CWD is made then.
     */
    private boolean inPickupDir;

    /**
     * Holds the token between beginFilenamePreservation and endFilenamePreservation, and is null
     * when no token is held. The finally block in send therefore returns a token only if one was
     * actually taken.
     */
    private String filenamePreservationToken;

    /**
     * The filter fields are copied from the settings in the constructor. list applies
     * filterConditions through a FileFilter only when filterOption is set, and
     * negativeFilterOption is passed to that filter.
     */
    private String filterConditions = null;

    private boolean filterOption = false;

    private boolean negativeFilterOption = false;

    /**
     * Ordered metadata names, one per directory level below the pickup dir. A non-empty list makes
     * list walk that many levels of subdirectories, and makes receive map each segment of the
     * received path back to these names in the same order.
     */
    private List metadataHierarchy = new ArrayList();

    /**
     * The configured pickup dir, kept because send writes each built path into the settings.
     */
    private String rootPickupDir;

    private FtpProcessingMode ftpProcessingMode = FtpProcessingMode.USE_DEFAULT;

    /**
     * Number of collisions after which a $filesequence$ duplicate pattern stops generating names
     * and scans the target directory instead. It is read from the tuning parameters, with 3 passed
     * as the default.
     */
    private static final int MAX_FILESEQUENCE_COLLISIONS_BEFORE_DIRECTORY_SCAN = TuningParameters
            .getInstance().getInteger("ftp.delivery.maxFileSequenceNameCollisions", 3);

    /**
     * Creates an instance of the FtpClientImpl. This constructor accepts a client settings object
     * which configures the FtpClient.
     * <p>
     *
     * @param settings Client settings which configure the FtpClient.
     */
    public FtpClientImpl(FtpClientSettings settings) throws TransportException {
        super(settings);
        // Logging comes before validation, so settings that then fail validation are still logged.
        logInitializationInfo(settings);
        // Validation runs before any field is copied from the settings, so an invalid
        // configuration throws before the instance holds any of it.
        validateSettings();
        // The 60L and 1000L literals make the product a long, so a large minute count cannot
        // overflow int arithmetic.
        this.tempFileMillisToLive = (settings.getTempFileMinutesToLive() * 60L * 1000L);
        this.filterConditions = settings.getFilterConditions();
        this.negativeFilterOption = settings.shouldNegativeFilter();
        this.filterOption = settings.shouldFilter();
        this.metadataHierarchy = settings.getMetadataHierarchy();
        // send overwrites the settings' pickup dir with each built path. It reads the root from
        // this saved value, so each message's path starts from the configured directory and not
        // from the previous message's path.
        this.rootPickupDir = settings.getPickupDir();
        this.ftpProcessingMode = settings.getFtpProcessingMode();
    }

    /**
     * Logs the full settings and a one-line summary of the connection and the temp-file plan. It
     * returns early unless one of the two loggers has debug enabled, although the summary itself
     * is written at info level.
     */
    private void logInitializationInfo(FtpClientSettings settings) {
        if (!logger.isDebugEnabled() && !sLogger.isDebugEnabled()) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("settings=" + settings);
        }

        // A blank pickup dir means files are listed, fetched and deleted in the login directory,
        // because executeGotoPickupDir then skips the CWD.
        String pickupDir = ", pickup dir=" + (StringUtil.isNullEmptyOrBlank(settings.getPickupDir())
                ? "<login dir>"
                : settings.getPickupDir());

        MillisFormat mf = new MillisFormat();
        sLogger.info("NEW FTP CLIENT: host=" + settings.getHost() + ", " + "port="
                + settings.getControlPort() + ", " + "user=" + settings.getUser() + ", " + "SSL="
                + settings.isSSLEnabled() + ", " + "connect timeout="
                + mf.format(settings.getConnectTimeoutMs()) + ", " + "read timeout="
                + mf.format(settings.getReadTimeoutMs()) + pickupDir);

        // Mirrors the temp-file choice made in send. A temp file is used only with debounce on and
        // append mode off, and it goes either into the separate inbox dir or into the pickup dir
        // with the temp extension.
        if (settings.useDebounce() && !settings.useAppendMode()) {
            if (settings.useInboxDir()) {
                sLogger.info("Temp files will be placed in separate inbox dir: "
                        + settings.getInboxDir());
            } else {
                sLogger.info("Temp files will share pickup dir, extension="
                        + settings.getTempFileExtension());
            }
        } else if (settings.useAppendMode()) {
            sLogger.info("Temp files will NOT be used because Append mode is turned on in the UI!");
        } else {
            sLogger.info(
                    "Temp files will NOT be used because read/write collision avoidance is turned off in the UI!");
        }
    }

    /**
     * Validates the minimum configuration of the FtpClient.
     */
    private void validateSettings() throws TransportException {
        // Checks for a transport id, a host, a positive control port and non-negative timeouts. A
        // timeout of zero passes; java.net.Socket treats zero as waiting without limit for both
        // connect and read.
        FtpClientSettings settings = getSettings();

        String transportId = settings.getTransportId();
        if (StringUtil.isNullEmptyOrBlank(transportId)) {
            throw new TransportException(
                    "Valid transportId must be specified in FtpClientSettings");
        }

        if (StringUtil.isNullEmptyOrBlank(settings.getHost())) {
            throw new TransportException("Valid host must be specified in FtpClientSettings");
        }

        if (settings.getControlPort() <= 0) {
            throw new TransportException("Valid port must be specified in FtpClientSettings");
        }

        if (settings.getConnectTimeoutMs() < 0) {
            throw new TransportException(
                    "Valid connect timeout must be specified in FtpClientSettings");
        }

        if (settings.getReadTimeoutMs() < 0) {
            throw new UnableToConnectException(
                    "Valid read timeout must be specified in FtpClientSettings");
        }
    }

    @Override
    public void connect() throws UnableToConnectException {
        // A new connection starts in the login directory, so the flag is cleared and the next
        // consumer operation issues the CWD again.
        inPickupDir = false;

        try {
            // Is DMZ in the mix?
            boolean useOutProxy = DmzConfig.getInstance().useOutProxy(
                    getSettings().isIntegration(),
                    getSettings().getHost());
            Socket socket = useOutProxy ? connectViaDmzProxy() : connectDirect();
            controlConnection = new ControlConnection(socket);
            // With SSL enabled and implicit, TLS is negotiated on the control socket at once. The
            // exception is when the DMZ proxy terminates outbound security, in which case this
            // side does not negotiate TLS itself.
            if (getSettings().isSSLEnabled()
                    && getSettings().isImplicitSSL()
                    && (!useOutProxy
                            || !DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz())) {
                initSSLConnection();
            }
        } catch (Exception e) {
            // Any failure up to here, the TLS handshake included, closes whatever was opened. The
            // data connection has not been created yet at this point, and closeConnections skips a
            // null one.
            closeConnections();
            String msg = "Error connecting to FTP server "
                    + getSettings().getHost() + ":"
                    + getSettings().getControlPort();
            // The DMZ check is repeated only so the error message can say whether the proxy was
            // used.
            if (DmzConfig.getInstance().useOutProxy(
                    getSettings().isIntegration(),
                    getSettings().getHost())) {
                msg += " via DMZ node proxy";
            }
            throw new UnableToConnectException(
                    msg + ", timeout=" + new MillisFormat().format2(getSettings().getConnectTimeoutMs()) + "; " + e, e);
        }

        try {
            // The settings decide between a port (active) and a passive data connection, as the
            // error message below reflects. A failure closes the control connection opened above.
            dataConnection = AbstractDataConnection
                    .getInstance(getSettings());
        } catch (IOException e) {
            closeConnections();
            throw new UnableToConnectException("Error initializing FTP "
                    + (getSettings().isPort() ? "port" : "passive")
                    + " data connection", e);
        }

        try {
            // The connect commands get a fresh, otherwise unused CommandState. Their failure is
            // reported as an error reading the welcome message, and it closes both connections.
            executeCommands("connect",
                    getSettings().getCommandSet()
                            .getConnectCommandConstructors(),
                    new CommandState());
        } catch (Exception e) {
            closeConnections();
            throw new UnableToConnectException(
                    "Error reading welcome message from FTP server "
                            + getSettings().getHost() + ":"
                            + getSettings().getControlPort() + ", timeout="
                            + new MillisFormat().format2(getSettings().getConnectTimeoutMs()),
                    e);
        }
    }

    /**
     * Initialize a SSL connection for this FTP client
     *
     * @throws IOException and UnableToConnectException
     */
    protected void initSSLConnection() throws IOException, UnableToConnectException {
        // Wraps the existing control socket in TLS with the FTPS client protocol list and stores
        // the new socket in the control connection, so every later command uses the encrypted
        // socket. Only GeneralSecurityException is converted here; an IOException from the
        // handshake reaches the caller, and connect then closes the connections.
        FtpClientSettings settings = getSettings();
        try {
            SSLSecurity sslSecurity = new SSLSecurity(getSettings());
            SSLSocket sslSocket = sslSecurity.negotiateConnection(controlConnection.getSocket(),
                    getSettings().getHost(),
                    getSettings().getControlPort(), true, false,
                    TLSProtocolsUtil.FTPS.getEnabledClientProtocols());
            controlConnection.setSocket(sslSocket);
        } catch (GeneralSecurityException e) {
            throw new UnableToConnectException(
                    "Error connecting securely to " + settings.getHost() + "; " + e.toString(), e);
        }
    }

    /**
     * Opens a plain TCP connection to the host and control port. The read timeout is set before
     * connecting so that it applies to every later read on the control connection, while the
     * connect timeout bounds only the connect itself.
     */
    private Socket connectDirect() throws IOException {
        if (logger.isDebugEnabled()) {
            MillisFormat mf = new MillisFormat();
            logger.debug("Making control connection to "
                    + getSettings().getHost() + ":"
                    + getSettings().getControlPort() + ", " + "connect timeout="
                    + mf.format2(getSettings().getConnectTimeoutMs()) + ", " + "read timeout="
                    + mf.format2(getSettings().getReadTimeoutMs()));
        }

        Socket socket = new Socket();

        // Set read time-out and connect time-out
        FtpClientSettings settings = getSettings();
        socket.setSoTimeout(settings.getReadTimeoutMs());
        socket.connect(
                new InetSocketAddress(settings.getHost(), settings.getControlPort()),
                settings.getConnectTimeoutMs());

        return socket;
    }

    /**
     * Asks the XsrAgent for a router and a temporary forwarding address for the real host and
     * port, then opens an ordinary socket to that address using the connect timeout.
     */
    private Socket connectViaDmzProxy() throws DmzException {
        if (logger.isDebugEnabled()) {
            logger.debug("Making Control connection to FTP server "
                    + getSettings().getHost() + " via DMZ node proxy");
        }

        FtpClientSettings settings = getSettings();
        TerminationSecurityParams secTermParams = null;

        // TLS parameters are handed to the DMZ only when it terminates outbound security and SSL
        // is enabled. Otherwise secTermParams stays null, and any TLS is negotiated by this side
        // over the forwarded socket.
        if (DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz()
                && settings.isSSLEnabled()) {
            // A missing certificate is passed on as a null id instead of failing.
            CertificateId certId = settings.getCertificate() != null
                    ? settings.getCertificate().getId()
                    : null;
            secTermParams = new FtpTerminationSecurityParams(
                    settings.getClientAuthPSE().getId(),
                    settings.getPSE().getId(),
                    certId,
                    settings.isImplicitSSL(),
                    false);

            secTermParams.setCipherSuites(settings.getSSLCiphersSuites());
            ((FtpTerminationSecurityParams) secTermParams)
                    .setProtocols(TLSProtocolsUtil.FTPS.getEnabledClientProtocols());
            logger.debug("Connecting to FTP server via DMZ with SSL termination on: "
                    + secTermParams);
        }

        ForwardingOptions forwardingOptions = new ForwardingOptions(settings
                .getDmzZone(), secTermParams);
        // The chosen router id is stored in the settings and passed again in the address request,
        // so the forwarding address comes from that same router.
        String raId = XsrAgent.getInstance().getSingleRouterForOutboundFTP(forwardingOptions);
        settings.setRaId(raId);

        // createUnresolved leaves the host name unresolved, so the real server's name is not
        // looked up on this side.
        InetSocketAddress address = XsrAgent.getInstance().requestSpecificOutForwardingAddr(
                InetSocketAddress.createUnresolved(settings.getHost(), settings.getControlPort()),
                settings.getConnectTimeoutMs(), forwardingOptions, raId);

        try {
            Socket socket = new Socket();
            socket.connect(address, settings.getConnectTimeoutMs());
            return socket;
        } catch (Exception e) {
            // Any connect failure is wrapped as DmzException together with the forwarding address;
            // connect then turns it into UnableToConnectException.
            throw new DmzException("Error proxying outbound connection to " + settings.getHost()
                    + " via temporary forwarding address " + address, e);
        }
    }

    /**
     * Chooses between two command sets. The DMZ variant runs only when all three conditions hold:
     * the proxy is in use, the DMZ terminates outbound security, and implicit SSL is off. Any
     * failure closes both connections, so a retry must connect again.
     */
    @Override
    public void authenticate() throws UnableToAuthenticateException {
        if (logger.isDebugEnabled()) {
            logger.debug("Authenticating with FTP server: " + getSettings().getHost());
        }

        try {
            if (DmzConfig.getInstance().useOutProxy(
                    getSettings().isIntegration(),
                    getSettings().getHost())
                    && DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz()
                    && !getSettings().isImplicitSSL()) {
                executeCommands("authenticateDMZ",
                        getSettings().getCommandSet()
                                .getAuthDmzCommandConstructors(),
                                new CommandState());
            } else {
                executeCommands("authenticate",
                        getSettings().getCommandSet()
                                .getAuthCommandConstructors(),
                                new CommandState());
            }
        } catch (Exception e) {
            closeConnections();
            logger.error(e.toString(), e);
            throw new UnableToAuthenticateException(e);
        }
    }

    /**
     * Gets the working directory from the FTP server.
     * <p>
     *
     * @return working dir.
     * @exception TransportException thrown if the working directory cannot be obtained from the
     *                remote host.
     */
    @Override
    public String getWorkingDir() throws TransportException {
        // The get-cwd commands leave the reported directory in the CommandState, where getPwdDir
        // reads it. Any failure, including an unexpected reply, closes both connections before the
        // TransportException is thrown.
        try {
            CommandState commandState = new CommandState();
            executeCommands("getworkingdir",
                    getSettings().getCommandSet()
                            .getGetCwdCommandConstructors(),
                            commandState);
            String workingDir = commandState.getPwdDir();
            if (logger.isDebugEnabled()) {
                logger.debug("Pwd returned: " + workingDir);
            }

            return workingDir;
        } catch (Exception e) {
            closeConnections();
            logger.error(e.toString(), e);
            throw new TransportException(e);
        }
    }

    @Override
    public String[] list() throws UnableToConsumeException {
        // First change to designated pickup dir
        try {
            gotoPickupDir();
        } catch (Exception e) {
            logger.warn("Could not change to pickup directory "
                    + "\"" + getSettings().getPickupDir() + "\" on host "
                    + "\"" + getSettings().getHost() + "\"" + "; "
                    + e.toString());
            // A failed CWD is not fatal. It yields an empty list, leaves the connections open and
            // leaves inPickupDir false, so the caller simply sees nothing to pick up and the next
            // call tries the CWD again.
            return new String[0];
        }

        // Then get file list
        String[] allFiles;
        try {
            // With a metadata hierarchy, files are collected from exactly that many levels of
            // subdirectories and returned as paths relative to the pickup dir. For example,
            // hierarchy [region, desk] and a file in eu/fx gives the entry "eu/fx/a.csv". Without
            // a hierarchy, only the working directory is listed.
            if (metadataHierarchy != null && metadataHierarchy.size() > 0) {
                allFiles = listHostWithMetadata("", metadataHierarchy.size());
                // The walk lists each level by its relative path from the pickup dir. inPickupDir
                // is still set at this point, so this call returns without issuing a CWD.
                gotoPickupDir();
            } else {
                allFiles = listHost(null);
            }
        } catch (TransportException e) {
            closeConnections();
            logger.error(e.toString(), e);
            throw new UnableToConsumeException(e.toString(), e);
        } catch (IOException e) {
            closeConnections();
            logger.error(e.toString(), e);
            throw new UnableToConsumeException(e.toString(), e);
        }

        ArrayList<String> al = new ArrayList<>(allFiles.length);
        // FilenameUtil decides for each name whether it is dropped. The remaining entries keep the
        // order of the listing.
        FilenameUtil filenameUtil = new FilenameUtil(getSettings());
        for (String file : allFiles) {
            if (!filenameUtil.shouldIgnoreFile(file)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding file to list: " + file);
                }
                al.add(file);
            }
        }

        String[] expurgatedList = al.toArray(new String[al.size()]);
        // The condition filter runs after the ignore check, on the already reduced list.
        if (filterOption) {
            expurgatedList = filterList(expurgatedList);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + expurgatedList.length + " files eligible for pickup");
        }
        return expurgatedList;
    }

    /**
     * Keeps the entries the FileFilter accepts, in their original order. A new FileFilter is built
     * on each call from the stored conditions and the negative flag.
     */
    private String[] filterList(String[] unfilteredList) {
        FileFilter fileFilter = new FileFilter(filterConditions, negativeFilterOption);
        ArrayList<String> filteredList = new ArrayList<>();
        for (String file : unfilteredList) {
            if (fileFilter.accept(file)) {
                filteredList.add(file);
            }
        }
        return filteredList.toArray(new String[filteredList.size()]);
    }

    /**
     * Asks the server for the modification time of fileName relative to listDir, using a
     * receive-side (send false), restartable state. Failures are only logged, and the method
     * returns whatever the state holds, which may be empty. Callers should check the result before
     * passing it to mdtmToMillis, which throws on values shorter than 14 characters.
     */
    public String getHostFileModificationTime(String listDir, String fileName) {
        CommandState commandState = new CommandState();
        commandState.setSend(false);
        commandState.setRestartable(true);
        commandState.setListDir(listDir);
        commandState.setHostFilePath(fileName);
        try {
            executeCommands("getmodificationtime",
                    getSettings().getCommandSet()
                            .getModificationTimeCommandConstructors(),
                            commandState);
        } catch (TransportException | IOException e) {
            logger.warn("Cannot obtain time information from FTP server");
        }

        String mdtm = commandState.getMdTm();
        if (StringUtil.isNullEmptyOrBlank(mdtm)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot obtain time information from FTP server");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Host file modification time (MDTM value)=" + mdtm);
        }

        return mdtm;

    }

    /**
     * Lists filePath, or the working directory when it is null, and returns only the file names. A
     * failure absorbed by listHostWithOption becomes an empty array, so an empty result can mean
     * either no files or a listing error.
     */
    private String[] listHost(String filePath) throws IOException {
        CommandState commandState = listHostWithOption(filePath, COMMAND_FILE_LISTING);
        if (commandState != null) {
            return commandState.getFileList();
        } else {
            return new String[0];
        }
    }

    /**
     * Depth-first walk. Above level zero, each subdirectory name from the listing is appended to
     * the path with a trailing slash and listed one level lower. At level zero, the files are
     * returned prefixed with the accumulated path. For example, level 2 from "" with dirs [eu],
     * then [fx], then file a.csv yields "eu/fx/a.csv". Files at upper levels are not returned.
     */
    private String[] listHostWithMetadata(String metadataPath, int metadataLevel)
            throws IOException, TransportException {
        // Each level is listed by its path from the pickup dir, so the session stays there.
        gotoPickupDir();
        if (metadataLevel == 0) {
            CommandState commandState = listHostWithOption(metadataPath, COMMAND_FILE_LISTING);
            if (commandState == null) {
                return new String[0];
            }
            // The prefix lets each entry be passed unchanged to receive or delete, which split it
            // back into subdirectory and filename.
            return appendAllFile(metadataPath, commandState.getFileList());
        } else {
            CommandState commandState = listHostWithOption(metadataPath, COMMAND_FILE_LISTING);
            if (commandState == null) {
                return new String[0];
            }
            // Gathers the results of all subdirectories in listing order. A subdirectory whose
            // listing fails contributes nothing and does not stop the walk.
            List fileList = new ArrayList();
            for (int i = 0; i < commandState.getDirList().length; i++) {
                String[] currentList = listHostWithMetadata(
                        metadataPath + commandState.getDirList()[i] + "/", metadataLevel - 1);
                fileList.addAll(Arrays.asList(currentList));
            }
            String[] toReturn = new String[fileList.size()];
            for (int i = 0; i < toReturn.length; i++) {
                toReturn[i] = (String) fileList.get(i);
            }
            return toReturn;
        }
    }

    /**
     * Concatenates with no separator, so path must be empty or end in '/'. listHostWithMetadata
     * always builds it that way.
     */
    private String[] appendAllFile(String path, String[] in) {
        String[] fileNameWithPath = new String[in.length];
        for (int i = 0; i < in.length; i++) {
            fileNameWithPath[i] = path + in[i];
        }
        return fileNameWithPath;
    }

    /**
     * Runs the listing commands for filePath and returns the state carrying the file and directory
     * lists. FileNotFoundException (an empty or missing directory) and other TransportExceptions
     * are logged and turned into null, which every caller maps to an empty list. IOExceptions
     * propagate.
     */
    private CommandState listHostWithOption(String filePath, String listFunction)
            throws IOException {
        String loggableDir = StringUtil.isNullEmptyOrBlank(filePath) ? "<working>" : filePath;
        if (logger.isDebugEnabled()) {
            logger.debug("Listing files in host directory: " + loggableDir);
        }

        CommandState commandState = new CommandState();
        commandState.setListDir(filePath);
        try {
            // Only the flist name selects the flist constructors; any other metacommand name falls
            // back to the list constructors.
            if (COMMAND_FILE_LISTING.equals(listFunction)) {
                executeCommands(listFunction,
                        getSettings().getCommandSet()
                                .getFlistCommandConstructors(),
                                commandState);
            }
            else
                executeCommands(listFunction,
                        getSettings().getCommandSet()
                                .getListCommandConstructors(),
                                commandState);
        } catch (FileNotFoundException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "No files found in directory \"" + loggableDir + "\" on host \"" + getSettings().getHost()
                                + "\"; " + e);
            }
            return null;
        } catch (TransportException e) {
            logger.warn("Error listing directory \"" + loggableDir + "\" on host " + "\""
                    + getSettings().getHost() + '"', e);
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(commandState.getFileList().length + " files found in" + " directory \""
                    + loggableDir + "\" on host " + "\"" + getSettings().getHost() + '"');
        }

        return commandState;
    }

    /**
     * Lists the exact path and reports whether the listing returned at least one file. There are
     * three outcomes: a file-not-found reply means false, other transport errors propagate and
     * fail the send, and any other exception counts as the file existing. In that last case
     * checkAndFixFilenameCollision picks another name rather than overwrite.
     */
    private boolean doesFileExist(String filePath) throws TransportException {
        if (StringUtil.isNullEmptyOrBlank(filePath)) {
            throw new IllegalArgumentException(
                    "doesFileExist does not accept a null, empty or blank file path");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Determining if file \"" + filePath + "\" exists on host " + "\"" + getSettings().getHost()
                    + '"');
        }

        CommandState commandState = new CommandState();
        commandState.setListDir(filePath);
        try {
            executeCommands("flist", getSettings().getCommandSet()
                    .getFlistCommandConstructors(),
                    commandState);
        } catch (FileNotFoundException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Got file not found reply looking for file \"" + filePath
                        + "\" on host " + "\"" + getSettings().getHost() + "\". "
                        + "Assuming this means the file really doesn't exist.", e);
            }
            return false;
        } catch (TransportException e) {
            // any other transport exception should be reported (timeout, connection loss etc)
            throw new TransportException(e);
        } catch (Exception e) {
            // any other error: assume the file already exists
            logger.error("Unable to determine if \"" + filePath + "\" exists on host " + "\"" + getSettings().getHost()
                    + "\". Assuming it does.", e);
            return true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Found " + commandState.getFileList().length + " files matching " + "\""
                    + filePath + "\" on host " + "\"" + getSettings().getHost() + '"');
        }

        return (commandState.getFileList().length > 0);
    }

    /**
     * The CWD is issued at most once per connection, since connect clears the flag. Consumer
     * operations call this before each action, so after the first successful CWD it does nothing.
     */
    private void gotoPickupDir() throws IOException, TransportException {
        if (inPickupDir) {
            if (logger.isDebugEnabled()) {
                logger.debug("Already in pickup directory; no need to CWD to it");
            }
            return;
        }
        executeGotoPickupDir(getSettings().getPickupDir());
    }

    /**
     * Changes into pickupDir with the set-cwd commands and sets inPickupDir only afterwards, so a
     * failed CWD leaves the flag false and the next call retries. A blank dir returns without
     * setting the flag, which leaves files in the login directory.
     */
    private void executeGotoPickupDir(String pickupDir) throws IOException, TransportException {
        if (StringUtil.isNullEmptyOrBlank(pickupDir)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Pickup directory is empty; assuming files reside in " + "login directory");
            }
            return;
        }

        CommandState commandState = new CommandState();
        commandState.setCwdDir(pickupDir);
        executeCommands("setworkingdir", getSettings().getCommandSet()
                .getSetCwdCommandConstructors(),
                commandState);

        // Remember that we're now in the pickup dir so don't have to CWD again
        inPickupDir = true;
    }

    /**
     * Delivers one message: it generates the delivery name, builds the target path from the root
     * and the metadata, optionally takes a token and resolves name collisions, fills the command
     * state (temp path, delete flag, restart flag, data) and runs the send or append command set.
     * Stale server temp files are cleaned afterwards. Null messages and null data are rejected
     * before any state changes or token is taken.
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Wrapping the exception in an UnableToProduceException")
    public void send(FtpMessage ftpMessage) throws UnableToProduceException {
        if (ftpMessage == null) {
            throw new UnableToProduceException("FtpMessage to be sent cannot be null");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("FTP send file: " + ftpMessage.getFilename() + ", " + "coreId=" + ftpMessage.getCoreId());
        }

        if (ftpMessage.getData() == null) {
            throw new UnableToProduceException("produce() called with null data in FtpMessage");
        }

        ElapsedTime elapsedTime = new ElapsedTime();

        // A given client instance is used either for production or for consumption, not both.
        assertGotoPickupDirNotCalled();

        // Created outside the try so its byte counts can be read after the try block.
        CommandState commandState = new CommandState();

        try {
            // If filename collision checking or append mode is in use, the target filename is
            // locked with a token until it's delivered, so overlapping deliveries of the same
            // filename don't interfere with each other.
            boolean shouldCheckFilenameExists = shouldCheckForFilenameExists(ftpMessage);

            // The delivery name is generated first, because the collision check, the token key and
            // both host paths all use the final name.
            generateDeliveryFilename(ftpMessage);
            // Builds the target directory from the configured root plus the encoded metadata
            // values; for example, root out with hierarchy [region] and region=eu gives out/eu.
            // buildPickupPath also stores that path in the settings' pickup dir.
            List<String> attributeList = getAttributeList(ftpMessage, rootPickupDir);
            String pickupFilePath = buildPickupPath(attributeList);
            String pickupPathAndFile = FileUtil.qualifyName(pickupFilePath, ftpMessage.getFilename());

            if (shouldCheckFilenameExists || getSettings().useAppendMode()) {
                // The token key is the full target path, so only deliveries to the same path and
                // name wait for each other. With token protection on, the token is taken before
                // the collision check, so the check and the upload happen under one lock.
                beginFilenamePreservation("FtpClient:" + pickupPathAndFile);
            }

            if (shouldCheckFilenameExists) {
                // if checkAndFixFilenameCollision changes filename, must fix pickupPathAndFile
                checkAndFixFilenameCollision(pickupFilePath, ftpMessage);
                pickupPathAndFile = FileUtil.qualifyName(pickupFilePath, ftpMessage.getFilename());
            }

            commandState.setSend(true);

            // Whether the existing target is deleted before sending is computed by useDeleteInSend
            // and travels to the send commands in the state.
            commandState.setDoDelete(useDeleteInSend());
            commandState.setHostFilePath(pickupPathAndFile);
            // send and server cleanup pass true to evaluateRestartable; receive and local cleanup
            // pass false.
            commandState.setRestartable(getSettings().evaluateRestartable(true));
            commandState.setData(ftpMessage.getData());

            // With debounce and without append mode, upload to a temp file named after the coreId
            if (getSettings().useDebounce()
                    && !getSettings().useAppendMode()) {
                commandState.setHostTempFilePath(getHostTempFile(ftpMessage));
            } else {
                // Without a temp file, the data goes straight to the final path, so the temp path
                // and the final path are the same.
                commandState.setHostTempFilePath(pickupPathAndFile);
            }

            VirtualData data = ftpMessage.getData();
            // Transfers of 2 GB or more are always logged at info level; smaller ones are logged
            // only when debug is on.
            if (data != null && (data.length() >= Integer.MAX_VALUE || logger.isDebugEnabled())) {
                final String adjective = data.length() >= Integer.MAX_VALUE ? " >= 2 GB " : " ";
                logger.info("Sending" + adjective + "FTP message: "
                        + "size=" + new ByteFormat().format2(data.length()));
            }

            // Append mode uses its own command set. Otherwise the send command set runs with the
            // state built above.
            if (getSettings().useAppendMode()) {
                executeCommands("sendappend", getSettings().getCommandSet()
                        .getAppendCommandConstructors(),
                        commandState);
            } else {
                executeCommands("send", getSettings().getCommandSet()
                        .getSendCommandConstructors(),
                        commandState);
            }

            if ((data != null && (data.length() >= Integer.MAX_VALUE || logger.isDebugEnabled()))) {
                final String adjective = data.length() >= Integer.MAX_VALUE ? " >= 2 GB " : " ";
                logger.info("Sent" + adjective + "FTP message: "
                        + "size=" + new ByteFormat().format2(data.length()) + ", "
                        + "elapsed time=" + elapsedTime);
            }

            // Cleanup runs only after a successful upload, and it logs its own errors, so a
            // cleanup problem does not fail the send.
            cleanupServerTempFiles();

        } catch (Exception e) {
            logger.error(e.toString(), e);
            throw new UnableToProduceException(e);
        } finally {
            // Runs on success and on failure alike, so a token taken above is always returned.
            endFilenamePreservation();
        }

        // Reached only after a successful send, so the figures always describe the last successful
        // transfer.
        bytesTransferred = commandState.getBytesTransferred();
        bytesPerSec = commandState.getBytesPerSec();
    }

    /**
     * The list starts with the root, if not blank, followed by the encoded values of hierarchy
     * names in order. It stops at the first missing or blank value, so later names are dropped
     * even if set. Example: names [A, B, C] with B blank give [root, enc(A)].
     */
    private List<String> getAttributeList(FtpMessage message, String root) {
        List<String> toReturn = new ArrayList<>();
        List metadataHierarchy = getSettings().getMetadataHierarchy();

        if (!StringUtil.isNullEmptyOrBlank(root)) {
            toReturn.add(root);
        }

        if (metadataHierarchy != null && metadataHierarchy.size() > 0) {
            Map metadata = message.getMetadata();
            boolean finished = false;
            for (final Iterator it = metadataHierarchy.iterator(); it.hasNext() && !finished;) {
                String metadataName = (String) it.next();
                String value = (String) metadata.get(metadataName);
                if (!StringUtil.isNullEmptyOrBlank(value)) {
                    value = FileUtil.encodeName(value);
                    toReturn.add(value);
                } else {
                    finished = true;
                }
            }
        }

        return toReturn;
    }

    /**
     * Joins the segments with '/'; for example, [out, eu, fx] becomes out/eu/fx and an empty list
     * gives an empty string. The result also replaces the settings' pickup dir, which the later
     * temp-file path and server cleanup read. Each send therefore resets it from rootPickupDir.
     */
    private String buildPickupPath(List<String> attrs) {
        StringBuilder toReturn = new StringBuilder("");
        if (attrs != null && attrs.size() > 0) {
            toReturn.append(attrs.get(0));
        }

        assert attrs != null;
        for (int i = 1; i < attrs.size(); i++) {
            toReturn.append("/" + attrs.get(i));
        }
        getSettings().setPickupDir(toReturn.toString());
        return toReturn.toString();
    }

    /**
     * Returns the number of bytes transferred by the previous send operation.
     *
     * @return the number of bytes transferred by the previous send operation.
     */
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * Returns the data rate, in bytes per second, achieved by the previous send operation.
     *
     * @return the data rate, in bytes per second, achieved by the previous send operation.
     */
    public long getBytesPerSec() {
        return bytesPerSec;
    }

    private boolean useDeleteInSend() {

        // Delete before send only with debounce, a filename that isn't generated uniquely, and
        // overwriting of duplicates allowed.
        boolean uniqueFilenameCreated = (!getSettings().preserveFilename()
                && StringUtil.isNullEmptyOrBlank(
                        getSettings().getUserDefDeliveryFilename()));

        // Example: with debounce on, preserveFilename on and overwrite allowed, the delete flag is
        // set. With a generated unique name (no preserve, no user-defined name), it is never set.
        return getSettings().useDebounce()
                && !uniqueFilenameCreated
                && getSettings().overwriteIfDuplicate();
    }

    /**
     * Only a consumer-side CWD sets inPickupDir. Finding it set means this instance has already
     * consumed, so send is refused.
     */
    private void assertGotoPickupDirNotCalled() throws UnableToProduceException {
        if (inPickupDir) {
            String s = "Internal Logic Error: A given FTP client instance can be used for "
                    + "either production or consumption, but not both";
            throw new UnableToProduceException(s);
        }
    }

    /**
     * Replaces the message's filename with the delivery name FilenameUtil derives from the
     * settings and the message. The message is changed in place, and every later step of send
     * reads the new name.
     */
    private void generateDeliveryFilename(FtpMessage ftpMessage) {
        FilenameUtil filenameUtil = new FilenameUtil(getSettings());
        String deliveryFilename = filenameUtil.tweakOutputFilenameEnhanced(
                ftpMessage.getFilename(), ftpMessage);
        ftpMessage.setFilename(deliveryFilename);
    }

    /**
     * Returns true only when a collision is possible and matters: a user-defined name, or a
     * preserved name the message actually has, with overwrite off and append mode off. Example:
     * preserveFilename on, filename report.csv, no overwrite and no append gives true; the same
     * with overwrite on gives false.
     */
    private boolean shouldCheckForFilenameExists(FtpMessage ftpMessage) {
        FtpClientSettings settings = getSettings();

        boolean checkExists = true;
        if (
        // default delivery option, which generates a unique filename
        (!settings.preserveFilename()
                && StringUtil.isNullEmptyOrBlank(settings.getUserDefDeliveryFilename()))

                // or preserving a filename that the message doesn't have
                || (settings.preserveFilename() && StringUtil.isNullEmptyOrBlank(
                        ftpMessage.getFilename()))
                // or don't care if the file already exists or not:
                || settings.overwriteIfDuplicate()

                // or if in append mode:
                || settings.useAppendMode()) {
            checkExists = false;
        }

        return checkExists;
    }

    /**
     * Loops while the target exists, producing a new candidate each round. Candidates come from
     * tweakDuplicateFilename with the attempt count or, for a $filesequence$ custom pattern after
     * repeated collisions, from a directory scan. If the loop gives up, the custom pattern is
     * cleared and the name comes from the default duplicate logic with count 0.
     */
    private void checkAndFixFilenameCollision(String filePath, FtpMessage ftpMessage)
            throws TransportException {
        FilenameUtil filenameUtil = new FilenameUtil(getSettings());
        String startingFilename = ftpMessage.getFilename();
        String targetFile = startingFilename;
        boolean usingCustomRename = !StringUtil
                .isNullEmptyOrBlank(getSettings()
                        .getUserDefDuplicateFilename());
        // Starts at -1 so the first collision is attempt 0. With no custom pattern, the candidates
        // for attempts 0 and 1 are checked, and a third collision gives up at attempt 2.
        int customSequenceQuickAttempts = -1;
        // throws transport exception from doesFileExist
        while (doesFileExist(FileUtil.qualifyName(filePath, targetFile))) {
            customSequenceQuickAttempts++;
            String priorLoopsTargetFile = targetFile;
            // For a $filesequence$ pattern, quick guesses stop at the tuning limit. With the
            // default of 3, from the fourth collision (count 3) onwards the next name comes from a
            // listing of the target directory.
            if (usingCustomRename
                    && getSettings().getUserDefDuplicateFilename()
                            .contains("$filesequence$")
                    && customSequenceQuickAttempts >= MAX_FILESEQUENCE_COLLISIONS_BEFORE_DIRECTORY_SCAN) {

                // After repeated collisions, pick the next sequence from a directory listing
                try {
                    String[] directoryScanList = listHost(filePath);
                    // An empty listing contradicts the existence check just made, but it is only
                    // logged and still passed to findNextFilenameForRepeatingSequence.
                    if (directoryScanList == null || directoryScanList.length == 0) {
                        logger.warn("empty directory list for use in "
                                + "findNextFilenameForRepeatingSequence, "
                                + "does not agree with doesFileExist result");
                    }
                    targetFile = filenameUtil.findNextFilenameForRepeatingSequence(startingFilename,
                            ftpMessage, directoryScanList);
                } catch (IOException e) {
                    logger.error("unable to get directory list for use in"
                            + " findNextFilenameForRepeatingSequence", e);
                    // A failed directory scan leaves the loop at once and triggers the fallback
                    // below.
                    targetFile = null;
                    break;
                }
            } else {
                targetFile = filenameUtil.tweakDuplicateFilename(startingFilename, ftpMessage,
                        customSequenceQuickAttempts);
            }
            // Give-up rules: a custom pattern that repeats its last name once at least 5 attempts
            // have been made, the default pattern at attempt 2, or any pattern past attempt 20.
            // The log message says which of the first or last cases applied.
            if ((customSequenceQuickAttempts >= 5 && targetFile.equals(priorLoopsTargetFile))
                    || (!usingCustomRename && customSequenceQuickAttempts >= 2)
                    || (customSequenceQuickAttempts > 20)) {
                if (targetFile.equals(priorLoopsTargetFile)) {
                    logger.error(
                            "Custom duplicate filename=[" + targetFile + "], same as last generated"
                                    + " filename. pattern ["
                                    + getSettings().getUserDefDuplicateFilename()
                                    + "] is not sufficiently unique. CoreId:"
                                    + ftpMessage.getCoreId());
                } else {
                    logger.error("checkAndFixFilenameCollision taking too long, may be problem"
                            + " with FTP list command to verify existence of=[" + filePath + "\\"
                            + targetFile + "]. CoreId:" + ftpMessage.getCoreId());
                }
                targetFile = null;
                break;
            }
        }

        // if we set targetFile to null somewhere above, duplicate filename pattern problem
        if (targetFile == null) {
            // Clearing the user-defined duplicate pattern in the settings means this call, and
            // later sends using these settings, no longer use that pattern.
            getSettings().setUserDefDuplicateFilename("");
            targetFile = filenameUtil.tweakDuplicateFilename(startingFilename, ftpMessage, 0);
            logger.error("Problem creating sequence filename. Using default sequence logic to"
                    + " create [" + targetFile + "]. CoreId:" + ftpMessage.getCoreId());
        }
        // The chosen name is written back to the message, and send then rebuilds the target path
        // from it.
        ftpMessage.setFilename(targetFile);
    }

    /**
     * Acquires a token from the token manager for the given filename, so that deliveries of the
     * same filename to the same location don't run at the same time. Does nothing unless token
     * protection is enabled.
     *
     * @param token token used as a lock for the filename
     */
    private void beginFilenamePreservation(String token) {
        if (!getSettings().useTokenProtection()) {
            return;
        }

        this.filenamePreservationToken = token;
        logger.debug("token=" + filenamePreservationToken);
        TokenManager.getInstance().getToken(this.filenamePreservationToken);
    }

    /**
     * Return the lock
     */
    private void endFilenamePreservation() {
        // Mirrors the guard in beginFilenamePreservation. With protection on but no token taken
        // (no collision check and no append mode), the field is null and nothing is returned.
        if (!getSettings().useTokenProtection()) {
            return;
        }

        if (this.filenamePreservationToken != null) {
            TokenManager.getInstance().returnToken(this.filenamePreservationToken);
        }
        logger.debug("token=" + filenamePreservationToken);
        this.filenamePreservationToken = null;
    }

    /**
     * Checks to see if it's been too long since the last cleanup and, if so, performs a cleanup.
     */
    private void cleanupServerTempFiles() {
        // No need for this scan unless this FTP producer is using the debounce feature
        if (!getSettings().useDebounce()) {
            // Only debounced sends create server temp files, so there is nothing to clean without
            // debounce. The restart check below also skips cleanup when restarts are off.
            logger.debug(
                    "No server cleanup necessary because " + "useDebounce is false");
            return;
        }

        // No need for this scan unless this FTP producer is using restarts
        if (!getSettings().evaluateRestartable(true)) {
            logger.debug("No server cleanup necessary because " + "evaluateRestartable is false");
            return;
        }

        // Temp files live in the inbox dir if one is configured, otherwise in the pickup dir,
        // which for a send is the path buildPickupPath has just stored. The throttle is kept
        // separately for each directory.
        String tempFileDir = getSettings().useInboxDir()
                ? getSettings().getInboxDir()
                : getSettings().getPickupDir();
        long nowMillis = System.currentTimeMillis();

        // The throttle is keyed by directory in a static map, so it applies across all instances
        // in the JVM rather than per client.
        if (isServerCleanedRecently(tempFileDir, nowMillis)) {
            return;
        }

        // OK, we're ready to perform a cleanup...
        if (logger.isDebugEnabled()) {
            logger.debug("Cleaning up stale \"send\" temp files in server dir: " + tempFileDir);
        } else if (sLogger.isDebugEnabled()) {
            sLogger.debug("Cleaning up stale \"send\" temp files in server dir: " + tempFileDir);
        }

        try {
            // A listing failure already gives an empty array, and each file check logs its own
            // errors. The timestamp is updated even after an error, so a failing directory is
            // tried again only after the next interval.
            String[] files = listHost(tempFileDir);
            for (String file : files) {
                checkServerTempFile(tempFileDir, file);
            }
        } catch (Exception e) {
            logger.error("Error cleaning up stale temp files in server temp dir: " + tempFileDir + "; " + e);
        }

        setLastServerCleanupMillis(tempFileDir, nowMillis);
    }

    /**
     * A directory that was never cleaned reads as 0, so the time since its last cleanup equals the
     * current epoch millis and cleanup runs. 900000 ms is 15 minutes: a directory cleaned 14
     * minutes ago is skipped, and one cleaned 16 minutes ago is cleaned again.
     */
    private boolean isServerCleanedRecently(String tempFileDir, long nowMillis) {
        long lastCleanupMillis = getLastServerCleanupMillis(tempFileDir);
        long millisSinceLastCleanup = nowMillis - lastCleanupMillis;
        long cleanupIntervalMillis = 900000L;
        if (millisSinceLastCleanup < cleanupIntervalMillis) {
            if (logger.isDebugEnabled()) {
                MillisFormat mf = new MillisFormat();
                logger.debug("No server cleanup necessary because we cleaned up " + "" + mf.format(millisSinceLastCleanup) + " ago, "
                        + "and our cleanup interval is "
                        + mf.format(cleanupIntervalMillis));
            }
            return true;
        }
        return false;
    }

    /**
     * Both accessors lock on the class, because the map is shared by all instances and HashMap has
     * no locking of its own.
     */
    private static synchronized long getLastServerCleanupMillis(String tempFileDir) {
        Long lastCleanupMillis = lastServerCleanupMillis.get(tempFileDir);
        return (lastCleanupMillis == null) ? 0L : lastCleanupMillis;
    }

    private static synchronized void setLastServerCleanupMillis(String tempFileDir,
            long lastCleanupMillis) {
        lastServerCleanupMillis.put(tempFileDir, lastCleanupMillis);
    }

    /**
     * Only names with the configured temp extension are considered, so finished files sharing the
     * pickup dir are left alone. The age is the current time minus the server's MDTM value
     * converted to GMT millis, compared with the TTL; with a 60-minute TTL, a temp file last
     * modified 61 minutes ago is deleted. Any error is logged as a warning and the file is
     * skipped.
     */
    private void checkServerTempFile(String tempDir, String filename) {
        if (!isServerTempFile(filename)) {
            return;
        }

        String filePath = FileUtil.qualifyName(tempDir, filename);
        long nowMillis = System.currentTimeMillis();
        MillisFormat mf = new MillisFormat();

        try {
            String lastModifiedTime = getHostTempFileModificationTime(filePath);

            // Empty mdtm means another FTP client is in the process of moving the temp file from
            // the inbox to the final pickup directory, so just skip it.
            if (StringUtil.isNullEmptyOrBlank(lastModifiedTime)) {
                logger.debug("Skipping server temp file which another FTP client apparently "
                        + "just moved to the pickup directory");
                return;
            }

            long ageMillis = nowMillis - mdtmToMillis(lastModifiedTime);
            if (ageMillis > tempFileMillisToLive) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting server temp file " + "\"" + filePath + "\"; age="
                            + mf.format(ageMillis) + "; " + "TTL=" + mf.format(tempFileMillisToLive));
                }
                deleteHostFile(filePath);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Server temp file " + "\"" + filePath + "\" is not "
                            + "eligible for cleanup; age="
                            + mf.format(ageMillis)
                            + "; TTL=" + mf.format(tempFileMillisToLive));
                }
            }
        } catch (Exception e) {
            logger.warn(
                    "Error cleaning up stale temp file in server inbox dir: " + filePath + "; " + e);
        }
    }

    /**
     * The extension comparison uses String.equals, so it is case-sensitive.
     */
    private boolean isServerTempFile(String filename) {
        return FileUtil.getExtension(filename)
                .equals(getSettings().getTempFileExtension());
    }

    /**
     * Unlike getHostFileModificationTime, this builds a send-side state with the path as the temp
     * file path, and lets failures propagate to checkServerTempFile, which then skips the file.
     */
    private String getHostTempFileModificationTime(String filePath)
            throws IOException, TransportException {
        CommandState commandState = new CommandState();
        commandState.setSend(true);
        commandState.setRestartable(getSettings().evaluateRestartable(true));
        commandState.setHostTempFilePath(filePath);
        executeCommands("getmodificationtime",
                getSettings().getCommandSet()
                        .getModificationTimeCommandConstructors(),
                        commandState);

        String mdtm = commandState.getMdTm();
        if (logger.isDebugEnabled()) {
            logger.debug("Host temp file modifcation time (MDTM value)=" + mdtm);
        }
        return mdtm;
    }

    /**
     * Converts the string returned by the FTP <strong>MDTM</strong> command into millis.
     * <p>
     * The value must start with 14 digits (YYYYMMDDHHMMSS), which are interpreted as GMT.
     *
     * @param mdtm A string returned by the "mdtm" FTP command in the format: "YYYYMMDDHHMMSS"
     * @return The time in millis represented by the specified mdtm value.
     * @throws IllegalArgumentException if the value is not in the expected format.
     */
    public long mdtmToMillis(String mdtm) {
        if (logger.isDebugEnabled()) {
            logger.debug("mdtmToMillis() converting MDTM value: " + mdtm);
        }

        try {
            if (mdtm == null || mdtm.length() < 14) {
                throw new IllegalArgumentException("mdtm value cannot be null");
            }

            // Only the first 14 characters are parsed, so anything after them, such as a
            // fractional-seconds part, is ignored.
            int year = Integer.parseInt(mdtm.substring(0, 4));
            int month = Integer.parseInt(mdtm.substring(4, 6));
            int day = Integer.parseInt(mdtm.substring(6, 8));
            int hour = Integer.parseInt(mdtm.substring(8, 10));
            int minute = Integer.parseInt(mdtm.substring(10, 12));
            int second = Integer.parseInt(mdtm.substring(12, 14));

            // Year, month, day, hour and minute are range-checked. A failure here, or a digit
            // group that is not a number, is rethrown below as an IllegalArgumentException that
            // shows the bad value.
            if (year < 1 || month < 1 || month > 12 || day < 1 || day > 31 ||
                    hour < 0 || hour > 23 || minute < 0
                    || minute > 59) {
                throw new IllegalArgumentException();
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Calendar months are zero-based, hence month - 1. The GMT calendar makes the result
            // independent of the local time zone.
            calendar.set(year, month - 1, day, hour, minute, second);
            long millis = calendar.getTimeInMillis();

            if (logger.isDebugEnabled()) {
                logger.debug("mdtmToMillis returning: " + millis + "ms");
            }
            return millis;
        } catch (Exception e) {
            // Every failure, including the exceptions thrown above, is wrapped once more so the
            // message always shows the raw MDTM string.
            throw new IllegalArgumentException("String return by MDTM " + "\"" + mdtm
                    + "\" not in format \"YYYYMMDDHHMMSS.mmm\"; " + e, e);
        }
    }

    /**
     * The temp name is built from the message's coreId and the temp extension; the extension is
     * also how server cleanup recognises it. A message without a coreId cannot be sent with a temp
     * file, so it fails here. The file is placed in the inbox dir if one is configured, otherwise
     * in the pickup dir that buildPickupPath has just set.
     */
    public String getHostTempFile(FtpMessage ftpMessage) throws UnableToProduceException {
        String coreId = ftpMessage.getCoreId();
        if (StringUtil.isNullEmptyOrBlank(coreId)) {
            throw new UnableToProduceException(
                    "Unable to send file because coreId in FtpMessage is not set");
        }

        String parentDir = getSettings().useInboxDir()
                ? getSettings().getInboxDir()
                : getSettings().getPickupDir();

        String filename = TransportClientUtil.getOutputFilename(coreId,
                getSettings().getTempFileExtension());

        String qualifiedName = FileUtil.qualifyName(parentDir, filename);

        logger.debug("Qualified host temp filename: " + qualifiedName);

        return qualifiedName;
    }

    /**
     * Fetches one file named by its path relative to the pickup dir. It creates a collaboration
     * message, assigns sequencing metadata when sequencing is on, runs the receive commands, and
     * attaches the data, the bare filename and the hierarchy metadata. Any exit without delivery
     * rejects the message in finally.
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE")
    public FtpMessage receive(String inFilename)
            throws UnableToConsumeException, FileNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("FTP receive file: " + inFilename);
        }

        ElapsedTime elapsedTime = new ElapsedTime();
        File receiveTempDir = null;
        // ftpMessage and messageDelivered decide in finally whether the collaboration message is
        // rejected. Any exit without messageDelivered set rejects it, with the caught error's text
        // when there is one.
        FtpMessage ftpMessage = null;
        boolean messageDelivered = false;
        Throwable transportError = null;

        try {
            // Split the path into the filename and the subdirectory (if any) below the pickup dir.
            String filename = FileUtil.getName(inFilename, '/');
            // Example: "eu/fx/a.csv" gives filename a.csv and subDir eu/fx, while "a.csv" or
            // "/a.csv" gives an empty subDir, because the name then starts at index 0 or 1.
            String subDir = (inFilename.lastIndexOf(filename) > 1)
                    ? inFilename.substring(0, inFilename.lastIndexOf(filename) - 1)
                            : "";

            // The file is named by its path below the pickup dir, as the listing names it, so
            // files of several subdirectories are received in one session.
            gotoPickupDir();

            CommandState commandState = new CommandState();

            boolean restartable =
                    getSettings().evaluateRestartable(false);

            // With restarts on, the local temp dir must be a valid directory before anything is
            // fetched, and it is passed to the receive commands in the state. Without restarts,
            // receiveTempDir stays null.
            if (restartable) {
                receiveTempDir = getSettings().getReceiveTempDir();
                FileUtil.validateDirectory(receiveTempDir);
                commandState.setReceiveTempDir(receiveTempDir);
            }

            commandState.setRestartable(restartable);
            commandState.setSend(false);
            commandState.setHostFilePath(FileUtil.qualifyName(subDir, filename));

            ftpMessage = new FtpMessage();
            // The collaboration message is created before the transfer so that a later failure can
            // reject it in finally. Its direction is Outbound for integration settings and Inbound
            // otherwise.
            TransportMessageManager.createCollaborationMessage(ftpMessage,
                    getSettings().isIntegration() ? "Outbound"
                            : "Inbound");

            // Sequencing?
            if (getSettings().isSequenced()) {
                // Look up message in database
                Message msg = ftpMessage.getMessageRef()
                        .find(PersistenceUtil.currentEntityManager());
                // Set sequencing metadata if necessary
                if (!MessageHelper.hasMessageSequenceNumber(msg)) {
                    // Only a message without a sequence number gets one. SequenceId joins the URL
                    // and the oid with '-', the number comes from SequenceCoordinator for this
                    // message's object id, and the timeout is stored in whole seconds.
                    String seqId = getSettings().getUrl() + "-"
                            + getSettings().getOid();

                    long seqNum = SequenceCoordinator.getInstance().getNextSequenceNumber(seqId,
                            msg.getIdentity().getObjectId());

                    // The transaction covers only the three metadata writes and begins after the
                    // sequence number has been drawn.
                    PersistenceUtil.currentEntityManager().getTransaction().begin();
                    msg.setMetadata("SequenceId", seqId);
                    msg.setMetadata("SequenceNumber",
                            Long.toString(seqNum));
                    msg.setMetadata("SequenceTimeout",
                            Integer.toString(
                                    (int) getSettings().getSequenceTimeout()
                                    .toSeconds()));
                    PersistenceUtil.currentEntityManager().getTransaction().commit();
                }
            }

            // The receive commands leave the file's data in commandState. The message gets only
            // the bare filename; the path survives only as hierarchy metadata.
            executeCommands("receive",
                    getSettings().getCommandSet()
                            .getRecvCommandConstructors(),
                    commandState);

            VirtualData data = commandState.getData();
            ftpMessage.setData(data);
            ftpMessage.setFilename(filename);

            // The segments of subDir map onto the metadata hierarchy.
            attachHierarchyMetadata(subDir, ftpMessage);

            if (data != null && (data.length() >= Integer.MAX_VALUE || logger.isDebugEnabled())) {
                final String adjective = data.length() >= Integer.MAX_VALUE ? " >= 2 GB " : " ";
                logger.info("Received" + adjective + "FTP message: "
                        + "size=" + new ByteFormat().format2(data.length()) + ", "
                        + "elapsed time=" + elapsedTime);
            }

            // Runs only after a successful transfer. cleanupLocalTempFiles repeats the restart
            // check, so receiveTempDir is non-null whenever it is used there.
            cleanupLocalTempFiles(receiveTempDir);

            messageDelivered = true;
            return ftpMessage;
        } catch (FileNotFoundException e) {
            // A missing file is logged only at debug level and rethrown unchanged, so the caller
            // can tell it apart from other failures; the message is still rejected in finally.
            logger.debug(e.toString(), e);
            transportError = e;
            throw e;
        } catch (SocketException e) {
            // If the control connection was already marked closed, the final reply has been
            // received, so the message is treated as delivered.
            if (controlConnection.isControlConnectionClosed()) {
                logger.debug("The final completion response was received from the server on the ctl connection before closing the data connection", e);
                messageDelivered = true;
                return ftpMessage;
            }
            // Otherwise the socket error fails the receive, and the message is rejected in
            // finally.
            transportError = e;
            throw new UnableToConsumeException(e.toString());
        } catch (Exception e) {
            transportError = e;
            logger.error(e.toString(), e);
            throw new UnableToConsumeException(e);
        } finally {
            // Rejects only when a message was created and not delivered; a failure before creation
            // has nothing to reject.
            if (ftpMessage != null && !messageDelivered) {
                TransportMessageManager.rejectCollaborationMessage(ftpMessage,
                        transportError != null ? transportError.toString() : null);
            }
        }
    }

    /**
     * Maps the directory segments of path onto the hierarchy names in order, splitting on '/' or
     * '\'. Example: hierarchy [region, desk] and path eu/fx set region=eu and desk=fx. A shorter
     * path sets only the leading names, and extra segments are ignored.
     */
    private void attachHierarchyMetadata(String path, FtpMessage message) {
        if (metadataHierarchy.size() == 0) {
            return;
        }

        if (path == null) {
            // Only needed when doing metadata hierarchy listing on inbound FTP.
            return;
        }

        if (logger.isDebugEnabled()) {
            String msg = "BASE DIR: " + "path=" + path + ", " + "deepest metadata index=" + metadataHierarchy.size();
            logger.debug("Attaching directory hierarchy metadata; " + msg);
            logger.debug("Metadata list: " + metadataHierarchy.toString());
        }

        String[] splittedPath = path.split("[/]|[\\\\]");
        int minSize = Math.min(metadataHierarchy.size(), splittedPath.length);
        for (int i = 0; i < minSize; i++) {
            String currentValue = splittedPath[i];
            String metadataName = (String) metadataHierarchy.get(i);
            message.setMetadata(metadataName, currentValue);
        }
    }

    /**
     * <p>
     * Called after {@code receive()} has transferred a file. Deletes stale "receive" temp files in
     * the local temp directory whose age exceeds the temp file TTL (time to live).
     * <p>
     * Checks to see if it's been too long since the last cleanup and, if so, performs a cleanup.
     * Otherwise, this method does nothing.
     *
     * @param receiveTempDir The local dir where the receive temp files are written.
     */
    private void cleanupLocalTempFiles(File receiveTempDir) {
        boolean restartable =
                getSettings().evaluateRestartable(false);

        // No need for this scan unless this FTP consumer is using restarts
        if (!restartable) {
            if (logger.isDebugEnabled()) {
                logger.debug("No local cleanup necessary since " + "evaluateRestartable()=false");
            }
            return;
        }

        long nowMillis = System.currentTimeMillis();
        // lastLocalCleanupMillis starts at 0, so the first receive that reaches this point always
        // cleans. The 15-minute interval matches the server side, but this throttle is per
        // instance rather than per directory.
        long millisSinceLastCleanup = nowMillis - lastLocalCleanupMillis;

        long cleanupIntervalMillis = 900000L;
        MillisFormat mf = new MillisFormat();

        if (millisSinceLastCleanup < cleanupIntervalMillis) {
            if (logger.isDebugEnabled()) {
                logger.debug("No local cleanup necessary because we cleaned up " + "" + mf.format(millisSinceLastCleanup) + " ago, "
                        + "and our cleanup interval is "
                        + mf.format(cleanupIntervalMillis));
            }
            return;
        }

        // OK, we're ready to perform a cleanup...
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "Cleaning up stale \"receive\" temp files in local dir: " + receiveTempDir.getAbsolutePath());
        } else if (sLogger.isDebugEnabled()) {
            sLogger.debug(
                    "Cleaning up stale \"receive\" temp files in local dir: " + receiveTempDir.getAbsolutePath());
        }

        // listFiles returns null if the directory cannot be read. In that case nothing is deleted,
        // but the timestamp still moves on.
        File[] files = receiveTempDir.listFiles();

        if (files != null) {
            for (File file : files) {
                // Age comes from the local file's last-modified time. Every file in the directory
                // is considered, not only those with the temp extension.
                long lastModifiedMillis = file.lastModified();
                long ageMillis = nowMillis - lastModifiedMillis;
                if (ageMillis > tempFileMillisToLive) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Deleting local temp file " + "\"" + file.getName() + "\"; "
                                + "age=" + mf.format(ageMillis) + "; "
                                + "TTL=" + mf.format(tempFileMillisToLive));
                    }
                    deleteStaleTempFile(file);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Local temp file " + "\"" + file.getName() + "\" is not "
                                + "eligible for cleanup; age="
                                + mf.format(ageMillis) + "; "
                                + "TTL=" + mf.format(tempFileMillisToLive));
                    }
                }
            }
        }

        lastLocalCleanupMillis = nowMillis;
    }

    /**
     * Deletes a single stale local temp file. This method assumes the caller has determined that
     * the file is too old to be valid and can therefore be deleted.
     *
     * @param file A stale local temp file determined to be too old to be valid.
     */
    private void deleteStaleTempFile(File file) {
        String errMsg = null;

        try {
            if (!file.delete()) {
                errMsg = "RestartManager: Error deleting restart file: " + file.getAbsolutePath();
            }
        } catch (Exception e) {
            errMsg = "RestartManager: Error deleting restart file: " + file.getAbsolutePath()
                    + "; " + e;
        }

        // A failed delete is logged as an error only if the file still exists; if the file is
        // gone, the failure is logged as a warning instead.
        if (errMsg != null) {
            if (file.exists()) {
                logger.error(errMsg);
            } else {
                logger.warn(errMsg + "; File appears to have been deleted already");
            }
        }
    }

    /**
     * Deletes the specified file from the FTP server. A 421 reply is retried up to 10 times.
     *
     * @param hostFilePath
     * @throws UnableToDeleteException
     */
    private void deleteHostFile(String hostFilePath) throws UnableToDeleteException {
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting host file: " + hostFilePath);
        }

        CommandState commandState = new CommandState();
        // The same state object is reused for every retry.
        commandState.setHostFilePath(hostFilePath);
        commandState.setDoDelete(true);

        // i counts attempts. After each 421 reply the count is logged and incremented and the
        // thread sleeps 500 ms; a tenth 421 gives up. That makes at most 10 delete commands and 9
        // sleeps, about 4.5 s in total.
        int i = 1;
        while (true) {
            try {
                executeCommands("delete",
                        getSettings().getCommandSet()
                                .getDeleCommandConstructors(),
                        commandState);
                break;
            } catch (TransportException e) {
                if (isRetryableDeleteResponseCode(e.getResponseCode())) {
                    // The server may still be completing the previous transfer; sleep and retry.
                    if (i == 10) {
                        logger.debug("Exhausted all 10 retry attempts for delete operation; "
                                + "host file=" + hostFilePath);
                        throw new UnableToDeleteException(e);
                    }

                    logger.debug("Error deleting host file \"" + hostFilePath + "\"; "
                            + "FTP server may still be completing receive operation; "
                            + "sleeping and retrying (retry count=" + i++ + ")");
                    sleep(500L);
                } else {
                    // Any reply code other than 421 fails at once, without a retry.
                    throw new UnableToDeleteException(
                            "Error deleting host file: " + hostFilePath + "; " + e, e);
                }
            } catch (IOException e) {
                throw new UnableToDeleteException(
                        "Error deleting host file: " + hostFilePath + "; " + e, e);
            }
        }
    }

    /**
     * Returns {@code true} if the specified control connection reply code, received from the FTP
     * server, is NOT a fatal error. This is used when the {@code deleteHostFile} method attempts
     * and delete operation and gets an error response from the FTP server.
     *
     * @param responseCode A reply code on the FTP control connection
     * @return {@code true} if the specified control connection reply code, received from the FTP
     *         server, is NOT a fatal error, meaning we can reasonably retry the request that caused
     *         it.
     */
    private boolean isRetryableDeleteResponseCode(int responseCode) {
        return (responseCode == 421);
    }

    /**
     * An interrupt just ends the sleep early and is logged at debug level; the caller's retry loop
     * then carries on.
     */
    private void sleep(long sleepMillis) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Sleeping for " + new MillisFormat().format(sleepMillis));
            }

            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            logger.debug("InterruptedException during sleep in FtpClientImpl");
        }
    }

    @Override
    public void delete(String filename) throws UnableToDeleteException {
        try {
            // Split the path into the filename and the subdirectory (if any) below the pickup dir.
            String name = FileUtil.getName(filename, '/');
            // Same split as in receive: "A/f.txt" deletes "A/f.txt" from the pickup dir.
            String subDir = (filename.lastIndexOf(name) > 1)
                    ? filename.substring(0, filename.lastIndexOf(name) - 1)
                            : "";

            // As in receive, the CWD to the pickup dir comes first so that the relative path
            // resolves against it. Any failure, a failed CWD or an exhausted retry included,
            // becomes UnableToDeleteException without closing the connections.
            gotoPickupDir();
            deleteHostFile(FileUtil.qualifyName(subDir, name));
        } catch (Exception e) {
            logger.error(e.toString(), e);
            throw new UnableToDeleteException(e.toString(), e);
        }
    }

    @Override
    public void disconnect() throws UnableToDisconnectException {
        // The quit commands run only if a control connection exists, and their IO and transport
        // errors are only logged. closeConnections runs afterwards either way, so disconnect also
        // works after a failed connect.
        if (controlConnection != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Disconnecting from FTP host: " + getSettings().getHost());
            }

            try {
                executeCommands("disconnect", getSettings().getCommandSet()
                        .getDisconnectCommandConstructors(),
                        new CommandState());
            } catch (IOException e) {
                // Errors during disconnect are only logged.
                logger.debug("Ignoring unexpected exception during disconnect.", e);
            } catch (TransportException e) {
                // Errors during disconnect are only logged.
                logger.debug("Ignoring unexpected exception during disconnect.", e);
            }
        }

        closeConnections();
    }

    /**
     * Closes the data connection before the control connection and nulls both fields, so a second
     * call does nothing and any later operation needs a new connect.
     */
    protected void closeConnections() {
        if (dataConnection != null) {
            dataConnection.close();
            dataConnection = null;
        }

        if (controlConnection != null) {
            controlConnection.close();
            controlConnection = null;
        }
    }

    // Runs all FTP commands making up one metacommand (connect, send, list, etc.) in order.
    // A 221 reply marks the control connection as closed.
    protected void executeCommands(String metacommand,
            FtpCommandConstructor[] commandConstructors,
            CommandState commandState) throws TransportException, IOException {

        int len = commandConstructors.length;
        if (logger.isDebugEnabled()) {
            logger.debug("METACOMMAND: " + metacommand + " (" + len + " possible command" + (len == 1 ? "" : "s") + ")...");
        } else if (sLogger.isDebugEnabled()) {
            sLogger.debug("METACOMMAND: " + metacommand);
        }

        // Each constructor builds a new command bound to the settings, the shared state and both
        // connections. Commands run in array order and pass results to each other only through
        // commandState, and an exception from one command stops the rest.
        for (FtpCommandConstructor commandConstructor : commandConstructors) {
            AbstractFtpCommand command =
                    commandConstructor.construct(getSettings(),
                            commandState, controlConnection, dataConnection);
            FtpReply reply = command.execute();

            // A 221 reply means the server is closing the control connection. The flag set here is
            // what receive checks to accept a transfer that ended with a socket error.
            if ((reply != null) && !reply.isEmpty() && reply.getReplyCode().equals("221")) {
                controlConnection.setControlConnectionClosed(true);
            }
        }
    }
}
