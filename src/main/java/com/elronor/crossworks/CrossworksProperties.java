package com.elronor.crossworks;

import com.elronor.util.ClassDescriptor;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collection;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The Crossworks properties class.
 */
public class CrossworksProperties extends Properties {
    /**
     * Class level log appender.
     */
    private static Logger logger = Logger.getLogger(CrossworksProperties.class);

    /** This property defines the default directory containing the keystore. */
    static final String KEYSTORE_DIR = "dir.keystore";

    /** This property defines the default directory containing CRL files. */
    static final String CRL_DIR = "dir.crls";

    /** This property defines the default directory containing certificate files. */
    static final String CERT_DIR = "dir.certs";

    /** This property defines a keyring observer. */
    static final String KEYRING_OBSERVER_PREFIX = "keyring.observer";

    /** This property defines a Keystore observer. */
    static final String PSE_OBSERVER_PREFIX = "pse.observer";

    /**
     * This property defines the keystore type, e.g. JKS.  Do not confuse this with the
     * JSSE provider (Cryptoki, JSSE, etc.).
     */
    static final String PSE_TYPE = "pse.type";

    /**
     * This property indicates the transport (i.e., tcpip or http) used by this component
     * to send PKI-related communication to the Certificate Authority.
     */
    static final String PKI_TRANSPORT = "pki.transport";

    /**
     * This property indicates the protocol (i.e., CMP) to be used by this component when
     * sending PKI-related communication to the Certificate Authority.
     */
    static final String PKI_PROTOCOL = "pki.protocol";

    /** This property indicates the HTTP URL of the CMP server running on the CA host. */
    static final String PKI_HTTP_URL = "pki.http.url";

    /**
     * This property indicates the IP address or DNS name of the RA PKI manager host
     * providing the CMP service
     */
    static final String PKI_HTTP_MGR_IP = "pki.http.managerip";

    /** This property indicates if FIPS mode is enabled on startup. */
    static final String FIPS_MODE = "fips.mode";

    /**
     * This property indicates the name of the FIPS initialization class. This setting
     * will only be used if fips.mode is "true".
     */
    static final String FIPS_INIT_CLASS = "fips.init.class";

    /**
     * This property indicates if private key export features are enabled on startup. By
     * default, this feature is enabled (true).
     */
    static final String PRIVATE_KEY_EXPORT = "privateKey.export.enable";

    /**
     * This property indicates if CRLs that have expired should be used during certificate
     * verification.
     */
    static final String CRLS_USE_EXPIRED = "crls.useExpired";

    /** This property indicates if certificates must have CRLs. */
    static final String CRLS_REQUIRE = "crls.require";

    /**
     * This property indicates if CRLs specified by certificates should be automatically
     * retrieved during certificate verification.
     */
    static final String CRLS_AUTO_RETRIEVE = "crls.autoRetrieve";

    /** This property defines the proxy host to be used to retrieve CRLs. */
    static final String CRLS_HTTP_PROXYHOST = "crls.http.proxyHost";

    /** This property defines the proxy port to be used to retrieve CRLs. */
    static final String CRLS_HTTP_PROXYPORT = "crls.http.proxyPort";

    /** This property defines the proxy user name to be used to retrieve CRLs. */
    static final String CRLS_HTTP_PROXYUSER = "crls.http.proxyUser";

    /** This property defines the proxy password to be used to retrieve CRLs. */
    static final String CRLS_HTTP_PROXYPASSWORD = "crls.http.proxyPassword";

    /** This property defines the default keystore directory. */
    static final String DEFAULT_KEYSTORE_DIR = "keys";

    /**
     * This property defines the default keystore type.
     */
    static final String DEFAULT_PSE_TYPE = "JKS";

    /** This property defines the default PKI transport. */
    static final String DEFAULT_PKI_TRANSPORT = "tcpip";

    /** This property defines the default PKI protocol. */
    static final String DEFAULT_PKI_PROTOCOL = "CMP";

    /**
     * This property defines the default directory for CRLs.
     */
    static final String DEFAULT_CRL_DIR = "crls";

    /** This property defines the default FIPS mode setting. */
    static final String DEFAULT_FIPS_MODE = "false";

    /** This property defines the default useExpiredCrls setting. */
    static final String DEFAULT_CRLS_USE_EXPIRED = "false";

    /** This property defines the default CRLs required setting. */
    static final String DEFAULT_CRLS_REQUIRE = "false";

    /** This property defines the default autoRetrieveCrls setting. */
    static final String DEFAULT_CRLS_AUTO_RETRIEVE = "false";

    /** This property defines the default private key export setting. */
    static final String DEFAULT_PRIVATE_KEY_EXPORT = "true";

    /** This property defines the default file name. */
    static final String DEFAULT_FILE_NAME = "crossworks.properties";

    /** Simple method to reduce if statements in debug calls. */
    static void debug(String msg) {
        if (logger.isDebugEnabled())
            logger.debug(msg);
    }

    /**
     * This is the collection of PSE observers (i.e., ClassDescriptors) in
     * crossworks.properties.
     */
    protected Collection<ClassDescriptor> pseObserverDescriptors;

    /**
     * This is the collection of PGP Keyring observers (i.e., ClassDescriptors) in
     * crossworks.properties.
     */
    protected Collection<ClassDescriptor> pgpKeyringObserverDescriptors;

    /** The time when the properties file was last modified. */
    protected long propsFileLastModified = 0;

    /**
     * The properties file name that was used to populate this object. This can be null
     * meaning not set.
     */
    protected String fileName = DEFAULT_FILE_NAME;

    // Constructors -------------------------------------------------------------------

    /** Construct a CrossworksProperties object. */
    public CrossworksProperties() {
        // Nothing to do.
    }

    // Methods ------------------------------------------------------------------------

    /**
     * Get the CRL directory file, creating the directory if it does not exist.
     * 
     * @return The Crossworks CRL file pointing to the directory containing CRL files.
     */
    public File getCRLDirectory() {
        // The path comes from dir.crls. When that is unset it falls back to the relative "crls",
        // which resolves against the process working directory.
        File dir = new File(getProperty(CRL_DIR, DEFAULT_CRL_DIR));
        // mkdirs returns true only when it actually created something, so the info line appears
        // once, on first creation. An existing directory or a failed creation both return false
        // without logging, and the File is returned either way.
        if (dir.mkdirs()) {
            logger.info("Creating CRL folder: " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Set the certificate revocation list directory.
     * 
     * @param directory The certificate revocation list directory.
     */
    public void setCRLDirectory(String directory) {
        // Nothing is created here. Creation happens on the next getCRLDirectory call, unlike
        // setCertificateDirectory, which creates eagerly.
        setProperty(CRL_DIR, directory);
    }

    /**
     * Get the Certificate directory file.
     * 
     * @return The Crossworks Certificate file pointing to the directory containing
     *         Certificate files, or <code>null</code> if the property
     *         <code>dir.certs</code> is not set.
     */
    public File getCertificateDirectory() {
        // Unlike the CRL and keystore directories, there is no default and no directory creation
        // on read, so callers must handle null.
        String dirString = getProperty(CERT_DIR);
        return dirString == null ? null : new File(dirString);
    }

    /**
     * Set the certificate directory, creating it if needed.
     * 
     * @param directory The certificate directory.
     * @exception com.elronor.crossworks.CrossworksException If the directory
     *                cannot be created.
     */
    public void setCertificateDirectory(String directory) throws CrossworksException {
        // The directory is created before the property is stored. If creation throws
        // CrossworksException, the previous dir.certs value is left in place.
        File certDir = new File(directory);
        FileUtil.mkdirs(certDir, logger);
        setProperty(CERT_DIR, directory);
    }

    /**
     * Get the Keystore type.
     * 
     * @return The Crossworks Keystore type.
     */
    public String getKeyStoreType() {
        // An unset pse.type falls back to JKS.
        return getProperty(PSE_TYPE, DEFAULT_PSE_TYPE);
    }

    /**
     * Set the keystore type, e.g., JKS, JCEKS, etc.
     * 
     * @param type The keystore type.
     * @exception com.elronor.crossworks.CrossworksException If the PSE type is
     *                invalid.
     */
    public void setKeyStoreType(String type) throws CrossworksException {

        // Check the keystore type.
        try {
            // The returned instance is discarded. The call only proves that some installed
            // provider supports the type, so an unsupported type is rejected before it is stored.
            KeyStore.getInstance(type);
        } catch (KeyStoreException e) {
            throw new CrossworksException("Key store type '" + type
                                          + "' could not be created", e);
        }

        // Reached only when the type check above succeeded.
        setProperty(PSE_TYPE, type);
    }

    /**
     * Get the Keystore directory file, creating the directory if it does not exist.
     * 
     * @return The Crossworks Keystore file pointing to the directory containing Keystore
     *         files.
     */
    public File getKeyStoreDirectory() {
        // Same lazy creation rule as getCRLDirectory, with the relative default "keys".
        File dir = new File(getProperty(KEYSTORE_DIR, DEFAULT_KEYSTORE_DIR));
        if (dir.mkdirs()) {
            logger.info("Creating Keystore folder: " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Set the keystore directory.
     * 
     * @param directory The keystore directory.
     */
    public void setKeyStoreDirectory(String directory) {
        setProperty(KEYSTORE_DIR, directory);
    }

    /**
     * Set the file name to use when reading properties.
     * 
     * @param fileName The file name.
     */
    public void setFileName(String fileName) {
        // Only later calls to load and isOld use the new name. Entries already loaded are kept.
        this.fileName = fileName;
    }

    /**
     * Get the file name used to load these properties.
     * 
     * @return The file name.
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * This method returns the URL of the CMP server.
     * 
     * @return The PKI HTTP URL.
     */
    public String getPkiHttpUrl() {
        return getProperty(PKI_HTTP_URL);
    }

    /**
     * This method returns the protocol to be used when sending requests, etc. to the
     * Certificate Authority.
     * 
     * @return The PKI protocol.
     */
    public String getPkiProtocol() {
        return getProperty(PKI_PROTOCOL, DEFAULT_PKI_PROTOCOL);
    }

    /**
     * This method returns the IP address or DNS host name of the RA PKI manager host.
     * 
     * @return The IP address or host name.
     */
    public String getPkiHttpMgrIp() {
        return getProperty(PKI_HTTP_MGR_IP);
    }

    /**
     * This method returns <code>true</code> if PKI-related certificate requests, etc. are
     * to be sent to the Certificate authority using HTTP.
     * 
     * @return <code>true</code> means that the HTTP transport is used.
     */
    public boolean isPkiTransportHttp() {
        // Only "http", in any case, selects HTTP. The "tcpip" default, or any other value, reads
        // as not HTTP.
        return "http".equalsIgnoreCase(getProperty(PKI_TRANSPORT, DEFAULT_PKI_TRANSPORT));
    }

    /**
     * This method returns <code>true</code> if FIPS mode is enabled.
     * 
     * @return <code>true</code> if FIPS mode is enabled.
     */
    public boolean isFipsMode() {
        // Only "true", in any case, enables FIPS mode. Values such as "yes" or "1" read as false.
        return "true".equalsIgnoreCase(getProperty(FIPS_MODE, DEFAULT_FIPS_MODE));
    }

    /**
     * This method returns the name of the FIPS initialization class. This value is only
     * relevant when FIPS mode is enabled.
     * 
     * @return The FIPS initialization class name or <code>null</code> meaning not set.
     */
    public String getFipsInitClassName() {
        return getProperty(FIPS_INIT_CLASS);
    }

    /**
     * Check if private key export is allowed. By default private key export is enabled.
     * 
     * @return <code>true</code> if private key export is allowed, <code>false</code> if
     *         not.
     */
    public boolean isPrivateKeyExportAllowed() {
        // An unset key means allowed, because the default is "true". Any value other than "true",
        // such as "yes", disables export.
        return "true".equalsIgnoreCase(getProperty(PRIVATE_KEY_EXPORT,
                                                   DEFAULT_PRIVATE_KEY_EXPORT));
    }

    /**
     * This method returns <code>true</code> if CRLs that have expired should be used
     * during certificate verification.
     * 
     * @return <code>true</code> means to use expired CRLs.
     */
    public boolean useExpiredCrls() {
        // Only "true", in any case, enables this. An unset key reads as false.
        return "true".equalsIgnoreCase(getProperty(CRLS_USE_EXPIRED,
                                                   DEFAULT_CRLS_USE_EXPIRED));
    }

    /**
     * This method returns <code>true</code> if certificates are required to have one or
     * more CRLs.
     * 
     * @return <code>true</code> means that CRLs are required.
     */
    public boolean requireCrls() {
        // Only "true", in any case, requires CRLs. An unset key reads as false.
        return "true".equalsIgnoreCase(getProperty(CRLS_REQUIRE, DEFAULT_CRLS_REQUIRE));
    }

    /**
     * This method returns <code>true</code> if CRLs specified by certificates should be
     * automatically retrieved during certificate verification.
     * 
     * @return <code>true</code> means to automatically retrieve the CRLs specified by
     *         certificates.
     */
    public boolean autoRetrieveCrls() {
        // Only "true", in any case, enables retrieval. An unset key reads as false.
        return "true".equalsIgnoreCase(getProperty(CRLS_AUTO_RETRIEVE,
                                                   DEFAULT_CRLS_AUTO_RETRIEVE));
    }

    /**
     * This method returns the proxy host to use when retrieving CRLs over HTTP.
     * 
     * @return The HTTP proxy host, <code>null</code> meaning not defined.
     */
    public String getCrlsHttpProxyHost() {
        return getProperty(CRLS_HTTP_PROXYHOST);
    }

    /**
     * This method returns the proxy port to use when retrieving CRLs over HTTP.
     * 
     * @return The HTTP proxy port, <code>null</code> meaning not defined.
     */
    public String getCrlsHttpProxyPort() {
        // Returned as the raw string. No number parsing or range check happens here.
        return getProperty(CRLS_HTTP_PROXYPORT);
    }

    /**
     * This method returns the proxy user to use when retrieving CRLs over HTTP.
     * 
     * @return The HTTP proxy user, <code>null</code> if not defined.
     */
    public String getCrlsHttpProxyUser() {
        return getProperty(CRLS_HTTP_PROXYUSER);
    }

    /**
     * This method returns the proxy password to use when retrieving CRLs over HTTP.
     * 
     * @return The HTTP proxy password, <code>null</code> if not defined.
     */
    public String getCrlsHttpProxyPassword() {
        return getProperty(CRLS_HTTP_PROXYPASSWORD);
    }

    /**
     * This method loads the crossworks.properties file. If no properties file found we
     * just use the defaults.
     * 
     * @exception IOException Cannot load the properties file.
     */
    public void load() throws IOException {
        InputStream in = null;
        File propsFile = getPropsFile();

        // A missing file is not an error. Current entries and propsFileLastModified are left
        // unchanged. Because lastModified of a missing file is 0, isOld stays false until the file
        // appears.
        if (propsFile == null || !propsFile.exists()) {
            debug("Unable to load Crossworks properties: " + propsFile);
            return;
        }

        debug("Loading Crossworks properties: " + propsFile);

        try {
            in = new FileInputStream(propsFile);
            // Properties.load merges into the existing entries. Keys removed from the file are
            // therefore not removed from this object.
            load(in);
        } finally {
            // The stream is closed even when load throws. The IOException then propagates before
            // propsFileLastModified is updated, so the next isOld check still sees the file as
            // changed.
            IoUtil.close(in);
        }

        // Recorded only after a successful read. isOld compares the file's timestamp against this
        // value.
        this.propsFileLastModified = propsFile.lastModified();
        debug("Loaded Crossworks properties: " + propsFile);
    }

    /**
     * This method tells caller if the crossworks.properties file has changed since we
     * last loaded it.
     * 
     * @return Returns true if the crossworks.properties file was modified since it was
     *         last loaded.
     */
    public boolean isOld() {
        File propsFile = getPropsFile();
        // The comparison is strictly greater, so the file must carry a newer timestamp than the
        // one recorded by load. A deleted file reports 0 and is never old.
        return propsFile != null && propsFile.lastModified() > this.propsFileLastModified;
    }

    /**
     * Get the list of PSE observer descriptors.
     * 
     * @return The PSE observer descriptors.
     */
    public Collection<ClassDescriptor> getPSEObserverDescriptors() {
        // Parsed on first call and cached. Later property changes are not reflected until the
        // setter replaces the collection; setting it to null forces a reparse here.
        if (pseObserverDescriptors == null) {
            pseObserverDescriptors = ClassDescriptor.getAll(this, PSE_OBSERVER_PREFIX);
        }
        return pseObserverDescriptors;
    }

    /**
     * Set the list of PSE observer descriptors.
     * 
     * @param pseObserverDescriptors The PSE observer descriptors.
     */
    public void setPSEObserverDescriptors(Collection<ClassDescriptor> pseObserverDescriptors) {
        this.pseObserverDescriptors = pseObserverDescriptors;
    }

    /**
     * Get the crossworks.properties file to use to load the properties.
     * 
     * @return The crossworks.properties file.
     */
    private File getPropsFile() {
        File suggestedPath = new File(getFileName());
        // A null result is treated by load and isOld as "no file".
        return FileRegistry.getInstance().getFile(getFileName(), suggestedPath.toString());
    }

    /**
     * Get the list of PGP keyring observer descriptors.
     * 
     * @return The PGP keyring observer descriptors.
     */
    public Collection<ClassDescriptor> getPGPKeyringObserverDescriptors() {
        // Same caching rule as getPSEObserverDescriptors: parsed once, and reparsed only after the
        // field is set to null.
        if (pgpKeyringObserverDescriptors == null) {
            pgpKeyringObserverDescriptors = ClassDescriptor.getAll(this,
                                                                   KEYRING_OBSERVER_PREFIX);
        }
        return pgpKeyringObserverDescriptors;
    }

    /**
     * Set the list of PGP keyring observer descriptors.
     * 
     * @param pgpKeyringObserverDescriptors The PGP keyring observer descriptors.
     */
    public void setPGPKeyringObserverDescriptors(Collection<ClassDescriptor> pgpKeyringObserverDescriptors) {
        this.pgpKeyringObserverDescriptors = pgpKeyringObserverDescriptors;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {
        // Delegates to Hashtable equality, so two instances are equal when their entries match.
        // fileName, the timestamp and the descriptor caches play no part, which keeps this
        // consistent with the inherited hashCode.
        return super.equals(object);
    }

}
