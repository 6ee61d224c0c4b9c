/*
 * Holds the configuration for one FTP client transport: the server endpoint, timeouts, pickup and
 * inbox directories, transfer type, mode and structure, credentials, filename and filter options,
 * and TLS material. Most members are plain accessors. A few setters normalize their input:
 * directory paths are trimmed and use forward slashes, the temp extension always gets a leading
 * dot, and an empty line separator falls back to the system one. evaluateRestartable combines
 * several fields into one decision about resumable transfers, and getBindAddresses fills in a
 * default on first read. As an SSLClientSecuritySettings it also exposes the PSEs, certificate and
 * cipher suites, and reports FTPS as its connection protocol.
 */
package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpMode;
import com.elronor.collaboration.transport.ftp.FtpProcessingMode;
import com.elronor.collaboration.transport.ftp.FtpType;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.ssl.SSLClientSecuritySettings;
import com.elronor.util.GINetUtil;
import com.elronor.util.UnitOfTime;
import com.elronor.util.VirtualData;
import com.fortify.annotations.FortifyNotPrivate;
import com.fortify.annotations.FortifyPassword;

import java.io.File;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Callers share the bindAddresses array in both directions and the stored cipher-suite array on
 * read; only setSSLCiphersSuites copies its argument.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI_EXPOSE_REP2", "EI_EXPOSE_REP"}, justification = "Internal arrays that are being set and get")
public class FtpClientSettings implements FtpConstants, SSLClientSecuritySettings, EnhancedFilenameSettings
{
	// Used only for the debug trace in evaluateRestartable.
	private static Logger logger = Logger.getLogger (FtpClientSettings.class);
	
	
	@FortifyNotPrivate
	private String host;               // the ftp server name
	@FortifyNotPrivate
	private int controlPort = DEFAULT_CONTROL_PORT; // the ftp api control port
	// Both timeouts are in milliseconds, so each defaults to 30 seconds.
	private int connectTimeoutMs = 30000;
	private int readTimeoutMs = 30000;
	private String pickupDir = DEFAULT_PICKUP_DIR;  // FTP Node input to the transport
	private String inboxDir = DEFAULT_INBOX_DIR;    // FTP Node output from the transport
	private boolean useInbox = DEFAULT_USE_INBOX;
	private boolean fixOutputFilenames = DEFAULT_FIX_OUTPUT_FILENAMES;
	private boolean useDebounce = DEFAULT_USE_DEBOUNCE;
	private String tempFileExtension = DEFAULT_TEMP_FILE_EXTENSION;
	private boolean passive = DEFAULT_IS_PASSIVE;
	private FtpType type = DEFAULT_TYPE;
	private FtpMode mode = DEFAULT_MODE;
	private FtpStructure structure = DEFAULT_STRUCTURE;
	private String user;
	@FortifyPassword
	private String password;
	private String account;
	private FtpClientCommandSet commandSet;
	private List userCommands;
	private boolean attemptRestarts = DEFAULT_ATTEMPT_RESTARTS;
	// Defaults to 100 * 1024 = 102400 bytes.
	private int restartableMinBytes = 100 * 1024;
	// Starts empty rather than null, so getReceiveTempDir always produces a name; with the default
	// it is just "ftpRestart_".
	private String transportId = "";
	// 240 minutes, that is four hours.
	private int tempFileMinutesToLive = 240;
    /** filename mode option */
    private boolean preserveFilename = DEFAULT_PRESERVE_FILENAME;
    /** filename mode option */
    private boolean overwriteIfDuplicate = DEFAULT_OVERWRITE_DUPLICATES;
    /** APPEND mode */
    private boolean writeUsingAppendMode;
    
    /** filename mode option */
    private String userDefDeliveryFilename = "";
    /** filename mode option */
    private String userDefDuplicateFilename = "";
    /** filename mode option */
    private String sequenceCounterName = "UndefinedSequence";
	private boolean prependNodeName = DEFAULT_PREPEND_NODENAME;
	// Null or empty means getBindAddresses replaces it with the local network name the first time
	// it is read.
	private String[] bindAddresses = null;
	// Defaults to CRLF; setLineSeparator never stores null or an empty string.
	private String lineSeparator = DEFAULT_LINE_SEPARATOR;
	private boolean isSSLEnabled;
	private boolean implicitSSL = DEFAULT_IMPLICIT_SSL;
	private PSE pse;
	private PSE clientAuthPSE;
	private ManagedX509Certificate clientCert;
	private boolean isHostnameVerificationEnabled;
	private boolean useTokenProtection = DEFAULT_USE_TOKEN_PROTECTION;
	private String filterConditions =  DEFAULT_FILTER_CONDITIONS;
	private boolean filterOption = DEFAULT_FILTER_OPTION;
    private boolean negativeFilterOption = DEFAULT_NEGATIVE_FILTER_OPTION;
	private boolean isIntegration = false;
    private boolean deleteAfterDownload;    
	private List metadataHierarchy;
	private String dmzZone;
	private boolean overrideSSL;
	private String[] sslCiphersSuites;
	private ServerExchangePoint serverExchangePoint;
	private String raId;
	private String activeFTPPorts;
    private boolean sequenced;
    private UnitOfTime sequenceTimeout; 
    private String url;
    private Long oid;
    // Starts at USE_DEFAULT instead of null.
    private FtpProcessingMode ftpProcessingMode = FtpProcessingMode.USE_DEFAULT;
 
    /**
     * Initializes this object and fields to their default values.
     * 
     */
    public FtpClientSettings ()
    {
    	// Starting with an empty list means getMetadataHierarchy returns null only if
    	// setMetadataHierarchy was given null.
    	metadataHierarchy = new ArrayList();
    }
    /**
     * @return dmz zone
     */
    public String getDmzZone()
    {
        return dmzZone;
    }

    /**
     * @param dmzZone
     */
    public void setDmzZone (String dmzZone)
    {
        this.dmzZone = dmzZone;
    }
    
    public String getHost () { return host; }
    
    
	public void setHost (String host)
	{
		this.host = host;
	}
	
    
    public int getControlPort () { return controlPort; }
    
    
    public void setControlPort (int controlPort)
    {
        this.controlPort = controlPort;
    }
    
    
    public void setControlPort (URL url)
    {
        this.controlPort = (url.getPort() == -1) ? DEFAULT_CONTROL_PORT : url.getPort();
    }
    
    
    public int getConnectTimeoutMs () { return connectTimeoutMs; }
    
    
    public void setConnectTimeoutMs (int connectTimeoutMs)
    {
        this.connectTimeoutMs = connectTimeoutMs;
    }
    
    
    public int getReadTimeoutMs () { return readTimeoutMs; }
    
    
    public void setReadTimeoutMs (int readTimeoutMs)
    {
        this.readTimeoutMs = readTimeoutMs;
    }
    
    
    public boolean useDebounce () { return useDebounce; }

    
    public void setUseDebounce (boolean useDebounce)
    {
        this.useDebounce = useDebounce;
    }
    
    
    public boolean fixOutputFilenames () { return fixOutputFilenames; }
    
    
	public void setFixOutputFilenames (boolean fixOutputFilenames)
	{
		this.fixOutputFilenames = fixOutputFilenames;
	}
	
	
	public String getInboxDir ()
	{
		return inboxDir;
	}
	
	
	public void setInboxDir (String inboxDir)
	{
	    // Stored in canonical form, so a null argument becomes "" and backslashes become forward
	    // slashes.
	    this.inboxDir = canonicalizePath (inboxDir);
	}
    
	public boolean useInboxDir ()
	{
		return useInbox;
	}
	
	
	public void setUseInbox (boolean useInbox)
	{
		this.useInbox = useInbox;
	}
	
	
	public String getTempFileExtension () { return tempFileExtension; }
    
	
	public void setTempFileExtension (String tempFileExtension)
	{
	    // The argument must not be null, since startsWith is called on it directly. For example,
	    // "tmp" becomes ".tmp" while ".part" is kept as is.
	    if (tempFileExtension.startsWith ("."))
	    {
	        this.tempFileExtension = tempFileExtension;
	    }
	    else
	    {
	        this.tempFileExtension = "." + tempFileExtension;
	    }
	}
	
	
	public String getPickupDir ()
	{
		return pickupDir;
	}
	
	
	// Goes through canonicalizePath like setInboxDir, so the two directories follow the same
	// normalization rules.
	public void setPickupDir (String pickupDir)
	{
        this.pickupDir = canonicalizePath (pickupDir);
	}
	
    
	// Turns null into "", trims surrounding whitespace and converts backslashes to slashes. For
	// example, " in\\box " becomes "in/box". Trailing slashes and repeated slashes are left alone.
	protected String canonicalizePath (String dir)
	{
	    if (dir == null)
	    {
	        return "";
	    }
	    
	    // remove any trailing or leading spaces.
	    dir = dir.trim ();
	    // Converts Windows-style separators so that server paths always use '/'.
	    dir = dir.replace('\\', '/');
	    
	    return dir;
	}
	
	
	public File getReceiveTempDir ()
	{
		// Derived on every call from the current transport id and not cached. For example,
		// transportId "T1" gives <local temp dir>/ftpRestart_T1. The directory is only named here
		// and is not created.
		String dir = "ftpRestart_" + getTransportId();
		
		return new File (VirtualData.getLocalTempDir(), dir);
	}
	
	
	public boolean isPassive () { return passive; }

	
	// Always the inverse of passive; no separate field exists for active (PORT) mode.
	public boolean isPort () { return !passive; }
	
	
	public void setPassive (boolean passive)
	{
		this.passive = passive;
	}
	
	
	public FtpType getType () { return type; }
	
	
	public void setType (FtpType type)
	{
		this.type = type;
	}
	
	
	public FtpMode getMode () { return mode; }
	
	
	public void setMode (FtpMode mode)
	{
		this.mode = mode;
	}
	
	
	public boolean isOverrideSSL() {
		return overrideSSL;
	}


	public void setOverrideSSL(boolean overrideSSL) {
		this.overrideSSL = overrideSSL;
	}

	
	/**
	 * @return Returns the sslCiphersSuites array.
	 */
	public String[] getSSLCiphersSuites ()
	{
		return this.sslCiphersSuites;
	}
	

	/**
	 * @param sslCiphersSuites The SSL Ciphers suites to use when establishing the SSL connection.
	 */
	public void setSSLCiphersSuites (String[] sslCiphersSuites)
	{
		// Copies the array, so later changes to the caller's array do not reach the settings. A
		// null argument throws NullPointerException.
		this.sslCiphersSuites = sslCiphersSuites.clone();
	}

	
	public FtpStructure getStructure ()	{ return structure; }

	
	public void setStructure (FtpStructure structure) { this.structure = structure; }
	
	
	public FtpClientCommandSet getCommandSet () { return commandSet; }

	
	public void setCommandSet (FtpClientCommandSet commandSet) { this.commandSet = commandSet; }
		
	
	public boolean attemptRestarts () { return attemptRestarts; }
	

	public void setAttemptRestarts (boolean attemptRestarts)
	{
		this.attemptRestarts = attemptRestarts;
	}
	
	
	// Resuming is allowed only when restarts are switched on and the transfer is BINARY type, FILE
	// structure and STREAM mode. Sends additionally need debounce and must not use append mode.
	// For example, with the defaults attemptRestarts is false, so the result is false. With
	// attemptRestarts true, the three defaults above, debounce on and append off, both sends and
	// receives get true. If append mode is then turned on, sends get false and receives still get
	// true.
	public boolean evaluateRestartable (boolean isSend)
	{
		boolean isRestartable = 
			attemptRestarts && (type == FtpType.BINARY) && (structure == FtpStructure.FILE) && 
			(mode == FtpMode.STREAM);

		// Receives ignore the debounce setting; only sends depend on it.
		if (isSend)
			isRestartable = isRestartable && useDebounce;
		
		//ftp append mode not supported for recoverable send.
		if (isSend && useAppendMode()){
		    isRestartable = false;
		}

        // Each pair in the message shows the required value, then the actual one. The guard skips
        // building this long string when debug logging is off.
        if (logger.isDebugEnabled())
            logger.debug (
                    "evaluateRestartable()=" + isRestartable + " based on required/actual settings: " +
                    "attemptRestarts (true/" + attemptRestarts + "), " +
                    "type (" + FtpType.BINARY + "/" + type + ") " +
                     "structure (" + FtpStructure.FILE + "/" + structure + "), " +
                    "mode (" + FtpMode.STREAM + "/" + mode + "), " +
                    "useDebounce (true/" + useDebounce + "), " +
            		"useAppendMode (false/" + useAppendMode() + ")");
		
		return (isRestartable);
	}
	
	
	public int getRestartableMinBytes () { return restartableMinBytes; }
	
	
	// Accepts any int without range checks.
	public void setRestartableMinBytes (int restartableMinBytes)
	{
		this.restartableMinBytes = restartableMinBytes;
	}
	
	
    public String getTransportId () { return transportId; }
    public void setTransportId (String transportId) { this.transportId = transportId; }
    
    public int getTempFileMinutesToLive() { return tempFileMinutesToLive; }

    public void setTempFileMinutesToLive(int tempFileMinutesToLive) { this.tempFileMinutesToLive = tempFileMinutesToLive; }
    
    
    public boolean shouldFilter ()
    {
        return filterOption;
    }
    
    
    public void setFilterOption (boolean filterOption)
    {
        this.filterOption = filterOption;
    }
    
    
    public String getFilterConditions ()
    {
        return filterConditions;
    }
    
    
    public void setFilterConditions (String filterConditions)
    {
        this.filterConditions = filterConditions;
    }
    
    
    public boolean shouldNegativeFilter ()
    {
    	return negativeFilterOption;
    }
    
    
    public void setNegativeFilterOption (boolean isNegative)
    {
    	negativeFilterOption = isNegative;
    }
    
    /**
     * 
     * @return preserveFilename
     */
    public boolean preserveFilename () { return preserveFilename; }

    /**
     * 
     * @param preserveFilename
     */
    public void setPreserveFilename (boolean preserveFilename) { this.preserveFilename = preserveFilename; }

    /**
     * 
     * @return overwriteIfDuplicate
     */
    public boolean overwriteIfDuplicate () { return overwriteIfDuplicate; }

    /**
     * 
     * @param overwriteIfDuplicate
     */
    public void setOverwriteIfDuplicate (boolean overwriteIfDuplicate) { this.overwriteIfDuplicate = overwriteIfDuplicate; }
    
    /**
     * @return the writeUsingAppendMode
     */
    public boolean useAppendMode() {
        return writeUsingAppendMode;
    }

    /**
     * @param useAppendMode the writeUsingAppendMode to set
     */
    public void setUseAppendMode(boolean useAppendMode) {
        this.writeUsingAppendMode = useAppendMode;
    }

    /**
     * 
     * @return userDefDeliveryFilename
     */
    public String getUserDefDeliveryFilename () { return userDefDeliveryFilename; }
    
    /**
     * 
     * @return userDefDuplicateFilename
     */
    public String getUserDefDuplicateFilename () { return userDefDuplicateFilename; }
    
    
    /**
     * 
     * @param customFileBuilder
     */
    public void setUserDefDeliveryFilename (String customFileBuilder) { this.userDefDeliveryFilename = customFileBuilder; }
    
    /**
     * 
     * @param customFileBuilder
     */
    public void setUserDefDuplicateFilename (String customFileBuilder) { this.userDefDuplicateFilename = customFileBuilder; }
	
    
    public void setSequenceCounterName (String sequenceCounterName) { this.sequenceCounterName = sequenceCounterName; }
    public String getSequenceCounterName() { return sequenceCounterName; }
    
	public boolean prependNodeName ()
	{
		return prependNodeName;
	}
	
	
	public void setPrependNodeName (boolean prependNodeName)
	{
		this.prependNodeName = prependNodeName;
	}
    
	public void setBindAddresses (String[] bindAddresses) { this.bindAddresses = bindAddresses; }
	public String[] getBindAddresses () throws UnknownHostException
    {
        // Stores the default it creates, so later calls return the same array. The lookup may
        // throw UnknownHostException, which is passed on to the caller.
        if ((bindAddresses == null) || (bindAddresses.length == 0))
            bindAddresses = new String[] {GINetUtil.getInstance().getNetworkName ()};
        
        return bindAddresses;
    }

	
	public List getUserCommands () { return userCommands; }
	public void setUserCommands (List userCommands) { this.userCommands = userCommands; }
	
	public String getUser () {return user;}
	public void setUser (String user) {this.user = user;}
	
	public String getPassword () {return password;}
	public void setPassword (String password) {this.password = password;}
	
	public String getAccount () {return account;}
	public void setAccount (String account) {this.account = account;}
	
	public String getLineSeparator () { return lineSeparator; }
	public void setLineSeparator (String lineSeparator) 
	{
		// Null or "" means the platform separator from the line.separator property. If that
		// property is also missing or empty, the method returns early and the previous value,
		// initially CRLF, stays in place.
		if ((lineSeparator == null) || lineSeparator.equals (""))
		{
			String lineSeparatorProperty = System.getProperty ("line.separator");
			// keep the current separator if the system has none
			if ((lineSeparatorProperty == null) || lineSeparatorProperty.equals (""))
				return;
			lineSeparator = lineSeparatorProperty;
		}

		// At this point the value is either the caller's non-empty separator or the system one.
		this.lineSeparator = lineSeparator; 
	}
	
	public boolean isSSLEnabled ()
	{
		return this.isSSLEnabled;	
	}

	public void setSSLEnabled (boolean value)
	{
		this.isSSLEnabled = value;
	}

	/**
	 * 
	 * @return whether the client attempts to negotiate an SSL connection
	 * immediately on established connection
	 */
	public boolean isImplicitSSL() {
		return implicitSSL;
	}
	
	/**
	 * 
	 * @param implicitSSL whether the client attempts to negotiate an SSL connection
	 * immediately on established connection
	 */
	public void setImplicitSSL(boolean implicitSSL) {
		this.implicitSSL = implicitSSL;
	}

	public boolean isHostnameVerificationEnabled ()
	{
		return this.isHostnameVerificationEnabled;	
	}

	public void setHostnameVerificationEnabled (boolean value)
	{
		this.isHostnameVerificationEnabled = value;
	}
	
	public PSE getPSE ()
	{
		return this.pse;	
	}

	public void setPSE (PSE pse)
	{
		this.pse = pse;
	}

	public PSE getClientAuthPSE ()
	{
		return this.clientAuthPSE;
	}

	public void setClientAuthPSE (PSE pse)
	{
		this.clientAuthPSE = pse;
	}
	
	
	public ManagedX509Certificate getCertificate ()
	{
		return clientCert;
	}

	
	public void setCertificate (ManagedX509Certificate cert)
	{
		this.clientCert = cert;	
	}
	
	
	public void setUseTokenProtection (boolean useProtection)
	{
	    this.useTokenProtection = useProtection;
	}
	
	
	public boolean useTokenProtection ()
	{
	    return this.useTokenProtection;
	}

	/**
	 * @param isIntegration 
	 * 				whether integration mode is on
	 */
	public void setIntegration(boolean isIntegration) {
		this.isIntegration = isIntegration;
	}
	
	/**
	 * @return Returns whether integration mode is on.
	 */
	public boolean isIntegration() {
		return this.isIntegration;
	}
	
	/**
	 * @return value
	 */
	public boolean deleteAfterDownload() {
	    return deleteAfterDownload;
	}

	/**
	 * @param deleteAfterDownload the deleteAfterDownload to set
	 */
	public void setDeleteAfterDownload(boolean deleteAfterDownload) {
	    this.deleteAfterDownload = deleteAfterDownload;
	}

    public List getMetadataHierarchy() {
        return metadataHierarchy;
    }


    public void setMetadataHierarchy(List metadataHierarchy) {
        this.metadataHierarchy = metadataHierarchy;
    }

    /**
     * @return the serverExchangePoint
     */
    public ServerExchangePoint getServerExchangePoint() {
        return serverExchangePoint;
    }

    /**
     * @param serverExchangePoint the serverExchangePoint to set
     */
    public void setServerExchangePoint(ServerExchangePoint serverExchangePoint) {
        this.serverExchangePoint = serverExchangePoint;
    }

    /**
     * @return the activeFTPPorts
     */
    public String getActiveFTPPorts() {
        return activeFTPPorts;
    }

    /**
     * @param activeFTPPorts the activeFTPPorts to set
     */
    public void setActiveFTPPorts(String activeFTPPorts) {
        this.activeFTPPorts = activeFTPPorts;
    }
    
    public boolean isSequenced() {
        return sequenced;
    }

    public void setSequenced(boolean sequenced) {
        this.sequenced = sequenced;
    }
    public UnitOfTime getSequenceTimeout() {
        return sequenceTimeout;
    }
    public void setSequenceTimeout(UnitOfTime sequenceTimeout) {
        this.sequenceTimeout = sequenceTimeout;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getOid() {
        return oid;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public String getRaId() {
        return raId;
    }

    public void setRaId(String raId) {
        this.raId = raId;
    }

	// commandSet must be set before calling this, since its getFile() is dereferenced. The receive
	// temp dir shown is computed on the fly from the current transportId. Only some fields are
	// listed here.
	public String toString ()
    {
	    return ("FtpClientSettings - " + 
        "host=" + host + " " +
        "pickupDir=" + pickupDir + " " +
        "ctlPort=" + controlPort + " " +
        "passive=" + passive + " " +
        "type=" + type + " " +
        "mode=" + mode + " " +
        "struct=" + structure + " " +
        "user=" + getUser () + " " +
        "account=" + getAccount () + " " +
        "transportId=" + transportId + " " +
        "receiveTempDir=" + getReceiveTempDir ().getAbsolutePath () + " " +	    
        "connectTimeoutMs=" + connectTimeoutMs + " " +
        "tempFileMinutesToLive=" + tempFileMinutesToLive + " " +
        "readTimeoutMs=" + readTimeoutMs + " " +
        "sequenced=" + sequenced + " " +
        "sequenceTimeout=" + sequenceTimeout + " " +
        "url=" + url + " " +	 
        "attemptRestarts=" + attemptRestarts () + " " +
        "restartableMinBytes=" + getRestartableMinBytes () + " " +
        "commandSet=" + commandSet.getFile() + " " + 
        "preserveFilename=" + preserveFilename() + " " +
        "overwriteIfDupe=" + overwriteIfDuplicate() + " " +
        "useAppendMode=" + useAppendMode() +
        "\tuserDefDeliveryFilename=" + userDefDeliveryFilename + " " +
        "userDefDuplicateFilename=" + userDefDuplicateFilename +
        "\tsequenceCounterName=" + sequenceCounterName + " " +
        "fixOutputFilenames=" + fixOutputFilenames () + " " +
        "tempFileExt=" + getTempFileExtension() + " " +
        "useDebounce=" + useDebounce() + " " +
        "useInbox=" + useInboxDir() + " " +
        "useTokenProtection=" + useTokenProtection() + " " +
        "isSSLEnabled=" + isSSLEnabled() + " " +
        "isImplicitSSL=" + isImplicitSSL() + " " +
        "filter option: " + shouldFilter() + " " +
        "filter conditions: " + getFilterConditions() + " " +
        "negative filter option: " + shouldNegativeFilter() + " " +
        "integration: " + isIntegration() + " " +
        "deleteAfterDownload: " + deleteAfterDownload() + " " +
        "metadataHierarchy " + getMetadataHierarchy() 
	    );
    }
	
     @Override
     public String getConnectionProtocol()
     {
         // Always reports the FTPS protocol from TLSProtocolsUtil, whatever isSSLEnabled or
         // implicitSSL say.
         return TLSProtocolsUtil.FTPS.getConnectionProtocol();
     }
	public FtpProcessingMode getFtpProcessingMode() {
        return ftpProcessingMode;
    }
    public void setFtpProcessingMode(FtpProcessingMode ftpProcessingMode) {
        this.ftpProcessingMode = ftpProcessingMode;
    }
}
