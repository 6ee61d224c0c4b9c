/*
 * Holds the connection, authentication and file-handling options for one SFTP endpoint as a
 * mutable bean, read through plain getters and written through setters that check nothing.
 * Defaults cover port 22, 30-second connect and read timeouts, 32768-byte blocks, preserved
 * filenames, overwrite on duplicate and a .tmp temporary extension. All three authentication modes
 * start off. toString gives a one-line summary for logging, and the static
 * parseSshPublicKeyAlgorithm derives the algorithm name of a public key from its file bytes.
 */
package com.elronor.tradingengine.transport.sftp;

import com.elronor.tradingengine.transport.ftp.FilenameSettings;
import com.elronor.util.UnitOfTime;
import com.fortify.annotations.FortifyNotPassword;
import com.fortify.annotations.FortifyNotPrivate;
import com.fortify.annotations.FortifyPassword;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Array fields are stored and returned as the caller's own references, not copies, so a caller
 * that edits an array it passed in or got back changes these settings.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI_EXPOSE_REP2", "EI_EXPOSE_REP"}, justification = "Internal arrays that are being set and get")
public class SftpClientSettings implements FilenameSettings {
	
	// The standard SSH port, also used as the initial value of port.
	public static final int DEFAULT_PORT = 22;
	
    private String urlString;
    @FortifyNotPrivate
    private String host;
    private int port = DEFAULT_PORT;
    // Both timeouts are in milliseconds: 30000 is 30 seconds.
    private int connectTimeoutMs = 30000;
    private int readTimeoutMs = 30000;
    private String userName;
    // The Fortify annotations on fields only tag them for source analysis; they do not change what
    // the code does at run time.
    @FortifyPassword
    private String userPassword;
    @FortifyNotPrivate
    private String pickupDir;
    @FortifyNotPrivate
    private String inboxDir;
    private boolean useDebounce;
    private boolean useInbox;
    // These two options start true, unlike the other boolean options here, which start false.
    private boolean preserveFilename = true;
    private boolean overwriteIfDuplicate = true;
    private String tempFileExtension = ".tmp";
    private byte[] hostPublicKeyBytes;
    private byte[] clientPrivateKeyBytes;
    @FortifyPassword
    private String clientPrivateKeyPassword;
    private String sshKeyAlias;
	@FortifyNotPassword
    private boolean passwordAuthentication = false;
    private boolean publicKeyAuthentication = false;
    private boolean hostBasedAuthentication = false;
    // filterConditions is null until set; the positive and negative filter flags are separate and
    // are read through shouldFilter and shouldNegativeFilter.
    private String filterConditions = null;
    private boolean filterOption = false;
    private boolean negativeFilterOption = false;
    private boolean isIntegration;
    private String dmzZone;
    // 0x8000 is 32768.
    private int blockSize = 0x8000;
    private boolean deleteAfterDownload;
    private boolean overrideSSH;
    private String[] sshCiphers;
    // Starts as an empty list, so getMetadataHierarchy and toString have a list even when no
    // setter has been called.
    private List<String> metadataHierarchy = new ArrayList<String>();
    private boolean sequenced;
    
    // Null until set, as are url and oid; toString prints null for the values it includes in that
    // case.
    private UnitOfTime sequenceTimeout;

    // Kept apart from urlString; each has its own getter and setter, and only url appears in
    // toString.
    private String url;

    private Long oid;
        
    public String getDmzZone() {
        return dmzZone;
    }

    public void setDmzZone(String dmzZone) {
        this.dmzZone = dmzZone;
    }

    public String getHost() {
        return host;
    }

    public void setHost( String host ) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort( int port ) {
        this.port = port;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs( int timeout ) {
        connectTimeoutMs = timeout;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public void setReadTimeoutMs( int readTimeoutMs ) {
        this.readTimeoutMs = readTimeoutMs;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName( String name ) {
        this.userName = name;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword( String password ) {
        this.userPassword = password;
    }

    public String getPickupDir() {
        return pickupDir;
    }

    public void setPickupDir( String dir ) {
        this.pickupDir = dir;
    }

    public String getInboxDir() {
        return inboxDir;
    }

    public void setInboxDir( String dir ) {
        this.inboxDir = dir;
    }

    public boolean useInbox() {
        return useInbox;
    }

    public void setUseInbox( boolean useInbox ) {
        this.useInbox = useInbox;
    }

    public boolean useDebounce() {
        return useDebounce;
    }

    public void setUseDebounce( boolean b ) {
        this.useDebounce = b;
    }

    public boolean preserveFilename() {
        return preserveFilename;
    }

    public void setPreserveFilename( boolean preserve ) {
        this.preserveFilename = preserve;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString( String urlString ) {
        this.urlString = urlString;
    }

    public boolean shouldFilter() {
        return filterOption;
    }

    public void setFilterOption( boolean option ) {
        filterOption = option;
    }

    public String getFilterConditions() {
        return filterConditions;
    }

    public void setFilterConditions( String filterConditions ) {
        this.filterConditions = filterConditions;
    }

    public boolean shouldNegativeFilter() {
        return negativeFilterOption;
    }

    public void setNegativeFilterOption( boolean option ) {
        negativeFilterOption = option;
    }

    public boolean overwriteIfDuplicate() {
        return overwriteIfDuplicate;
    }

    public void setOverwriteIfDuplicate( boolean overwriteIfDuplicate ) {
        this.overwriteIfDuplicate = overwriteIfDuplicate;
    }

    public String getTempFileExtension() {
        return tempFileExtension;
    }

    public void setTempFileExtension( String tempFileExtension ) {
        this.tempFileExtension = tempFileExtension;
    }

    public byte[] getHostPublicKeyBytes() {
        return hostPublicKeyBytes;
    }

    public void setHostPublicKeyBytes( byte[] keyBytes ) {
        hostPublicKeyBytes = keyBytes;
    }

    public byte[] getClientPrivateKeyBytes() {
        return clientPrivateKeyBytes;
    }

    public void setClientPrivateKeyBytes( byte[] keyBytes ) {
        clientPrivateKeyBytes = keyBytes;
    }

    public String getClientPrivateKeyPassword()
    {
        return clientPrivateKeyPassword;
    }

    public void setClientPrivateKeyPassword( String password )
    {
        clientPrivateKeyPassword = password;
    }

    public boolean isDeleteAfterDownload() {
        return deleteAfterDownload;
    }

    public void setDeleteAfterDownload(boolean deleteAfterDownload) {
        this.deleteAfterDownload = deleteAfterDownload;
    }

    public boolean isPasswordAuthentication() {
        return passwordAuthentication;
    }

    public void setPasswordAuthentication( boolean passwordAuth ) {
        passwordAuthentication = passwordAuth;
    }

    public boolean isPublicKeyAuthentication() {
        return publicKeyAuthentication;
    }

    public void setPublicKeyAuthentication( boolean publicKeyAuth ) {
        publicKeyAuthentication = publicKeyAuth;
    }

    public boolean isHostBasedAuthentication() {
        return hostBasedAuthentication;
    }

    public void setHostBasedAuthentication( boolean hostBasedAuth ) {
        hostBasedAuthentication = hostBasedAuth;
    }

    // Returns false whatever the other options are; no field backs it.
    public boolean fixOutputFilenames() {
        return false;
    }

    public void setIntegration( boolean integration ) {
        isIntegration = integration;
    }

    public boolean isIntegration() {
        return isIntegration;
    }

    public void setBlockSize( int blockSize ) {
        this.blockSize = blockSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public boolean isOverrideSSH() {
        return overrideSSH;
    }

    public void setOverrideSSH( boolean overrideSSH ) {
        this.overrideSSH = overrideSSH;
    }

    // Null until set; the stored array itself is returned.
    public String[] getSshCiphers() {
        return sshCiphers;
    }

    public void setSshCiphers( String[] sshCiphers ) {
        this.sshCiphers = sshCiphers;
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

    public void setOid( Long oid ) {
        this.oid = oid;
    }

    // Leaves out the user password, private-key password, key bytes and ciphers, as well as
    // connect timeout, DMZ zone, key alias, override flag, urlString and oid. The metadata
    // hierarchy is printed with the list's own toString.
    public String toString() {
        return "SftpClientSettings - Host: " + host +
            " Port: " + port +
            " ReadTimeOut: " + readTimeoutMs +
            " Username: " + userName +
            " PickupDir: " + pickupDir +
            " InboxDir: " + inboxDir +
            " Debounce: " + useDebounce +
            " UseInbox: " + useInbox +
            " PreserveFilename: " + preserveFilename +
            " OverwriteIfDuplicate: " + overwriteIfDuplicate +
            " TempfileExtension: " + tempFileExtension +
            " PasswordAuthentication: " +  passwordAuthentication +
            " PublicKeyAuthentication: " + publicKeyAuthentication +
            " HostBasedAuthentication: " + hostBasedAuthentication +
            " filter option: " + filterOption +
            " filter conditions: " + filterConditions + 
            " negative filter option: " + negativeFilterOption +
            " integration: " + isIntegration +
            " blockSize: " + blockSize +
            " deleteAfterDownload: " + deleteAfterDownload +
            " sequenced=" + sequenced +
            " sequenceTimeout=" + sequenceTimeout +
            " url=" + url +
            " metadata hierarchy: " + getMetadataHierarchy().toString();
    }

    // Returns null for null input. Otherwise it parses the key file bytes with
    // SshPublicKeyFileFactory, converts the result to a Java PublicKey and returns that key's
    // algorithm name.
    public static String parseSshPublicKeyAlgorithm( byte[] keyBytes )
    {
        if( keyBytes == null )
        {
            return null;
        }
        
        try
        {
            return SshPublicKeyFileFactory.parse( keyBytes ).toPublicKey().getAlgorithm();
        }
        catch( IOException e )
        {
            // An unreadable key becomes an unchecked RuntimeException whose message includes the
            // key bytes decoded as text with the platform charset, with the IOException kept as
            // the cause.
            throw new RuntimeException( String.format(
                    "Failed to retrieve the algorithm of public key %s: %s", 
                    new String(keyBytes), e.getMessage() ), e );
        }
    }

    public String getSshKeyAlias() {
        return sshKeyAlias;
    }

    public void setSshKeyAlias(String sshKeyAlias) {
        this.sshKeyAlias = sshKeyAlias;
    }
    
    // Returns the stored list itself, so changes a caller makes to it change these settings.
    public List<String> getMetadataHierarchy() {
		return metadataHierarchy;
	}

	public void setMetadataHierarchy(List<String> metadataHierarchy) {
		this.metadataHierarchy = metadataHierarchy;
	}
}
