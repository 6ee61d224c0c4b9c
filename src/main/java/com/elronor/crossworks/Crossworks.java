package com.elronor.crossworks;

import com.dalrolia.util.StringUtil;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.util.Util;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ClassDescriptor;

import java.io.File;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.Collection;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Collect boot stuff
 * 
 */
// Singleton held by a static inner holder class.
public class Crossworks {
    /**
     * Loaded lazily by getProperties() and replaceable through setProperties(); every directory,
     * FIPS and observer lookup reads through it.
     */
    protected CrossworksProperties properties;
    /**
     * Volatile so the unsynchronized read in getSecurityProvider() sees a fully published
     * instance.
     */
    protected volatile SecurityProvider securityProvider;
    protected File crlDirectory;
    /**
     * Set only after every step of initialize() returns, so a step that throws leaves it false and
     * the next call runs all steps again.
     */
    protected boolean initialized = false;
    /**
     * Guards initializeSecurityProviders() on its own, since that method is public and may run
     * before or without initialize().
     */
    protected boolean coreSecurityProvidersInitialized = false;

    public static final String PROVIDER_NAME_CROSSWORKS = "Crossworks";
    public static final String PROVIDER_NAME_CROSSWORKS_JCE = "CrossworksJCE";
    public static final String PROVIDER_NAME_IAIK = "IAIK";
    public static final String PROVIDER_NAME_ENTRUST = "Entrust";
    public static final String PROVIDER_NAME_BC = "BC";
    public static final String PROVIDER_NAME_BL = "BL";
    public static final String PROVIDER_NAME_XPP = "XPP";
    public static final String PROVIDER_CLASS_XPP = "com.dalrolia.xpp.provider.XPPProvider";
    public static final String PROVIDER_NAME_XPP_REMOTE = "XPPRemote";
    public static final String PROVIDER_CLASS_XPP_REMOTE = "com.dalrolia.xpp.provider.remote.XPPRemoteProvider";

    // Instance references
    protected static Crossworks instance = null;

    private static Logger logger = Logger.getLogger(Crossworks.class.getName());

    /**
     * The JVM runs this class's static initializer on the first getInstance() call, which gives a
     * lazy, thread-safe first instance without locking.
     */
    private static class HelperSingleton {
        static volatile Crossworks instance = null;
        static {
            instance = new Crossworks();
        }

        /**
         * Replaces the instance; callers already holding the old one keep using it and its state.
         */
        static synchronized void resetSingleton() {
            instance = new Crossworks();
        }
    }

    private Crossworks() {
        super();
    }

    /**
     * Get an instance of this object.
     * 
     * @return the instance of this object.
     */
    public static Crossworks getInstance() {
        return HelperSingleton.instance;
    }

    /**
     * Reset the current instance of this object, removing the security
     * providers it registered.
     */
    public static synchronized void resetInstance() {
        // Providers are removed through the old instance before it is dropped; the new instance
        // starts uninitialized and registers providers again on its next initialize().
        HelperSingleton.instance.aboutToReset();
        HelperSingleton.resetSingleton();
    }

    /**
     * Make sure Crossworks is initialized.
     */
    public synchronized void initialize() {
        // Protocol handlers come first, then the core providers, then the debug listing and
        // provider tests, which need the final provider list.
        if (initialized) {
            return;
        }
        initializeExceptSecurityProviders();
        initializeSecurityProviders();
        initializeRemainingSecurityProviders();
        initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Initialize all items that don't have anything to do with initializing
     * Crypto.jar as a security provider.
     */
    public synchronized void initializeExceptSecurityProviders() {
        initializeProtocolHandlers();
        if (logger.isDebugEnabled()) {
            logger.info("JVM information (verbose):\r\n" + Util.getJvmInfo(true));
        }
    }

    public CryptoCapabilities getCapabilities() {
        return getSecurityProvider().getCapabilities();
    }

    public SecurityProvider getSecurityProvider() {
        // The fast path skips the lock once the field is set; the second null check under the lock
        // stops two threads from both creating one.
        if (securityProvider != null) {
            return securityProvider;
        }
        synchronized (this) {
            if (securityProvider == null) {
                // This only picks the class; initFips() runs only from
                // initializeSecurityProviders().
                if (isFipsMode()) {
                    securityProvider = new EntrustSecurityProvider();
                } else {
                    securityProvider = new SecurityProvider();
                }
            }
            return securityProvider;
        }
    }

    private void testEncryption() {
        try {
            // A fixed round trip through hashing, key creation and RC4 encryption. Any Throwable,
            // including missing policy files or providers, is logged and start-up carries on.
            String testData = "Hartford";
            byte[] keyBits = Crypto.hash("SHA", "5550100199".getBytes());
            SecretKey testKey = Crypto.generateSecretKey("RC4", keyBits.length, keyBits);
            Crypto.encrypt("RC4", testKey, testData.getBytes(StringUtil.getEncodingName()));
        } catch (Throwable t) {
            logger.error("Encryption test failed; Make sure your JRE "
                    + "is installed properly, and that it includes the " + "unlimited-strength policy files.", t);
        }
    }

    public synchronized CrossworksProperties getProperties() {
        // A failed load still caches the default object, so loading is not retried on later calls.
        if (this.properties == null) {
            properties = new CrossworksProperties();
            try {
                properties.load();
            } catch (IOException e) {
                logger.error("Crossworks properties not loaded, using defaults.", e);
            }
        }
        return properties;
    }

    public CrossworksConfiguration getConfiguration() {
        return CrossworksConfiguration.getInstance();
    }

    public void setProperties(CrossworksProperties properties) {
        this.properties = properties;
    }

    /**
     * @return the key store directory.
     */
    public File getKeyStoreDirectory() {
        return getProperties().getKeyStoreDirectory();
    }

    /**
     * Sets a user defined path to the key store.
     * 
     * @param path is the directory of the key store.
     * @throws CrossworksException
     */
    public void setKeyStoreDirectory(String path) throws CrossworksException {
        getProperties().setKeyStoreDirectory(path);
    }

    /**
     * @return crlDirectory is the directory of the CRLs.
     */
    public File getCRLDirectory() {
        return getProperties().getCRLDirectory();
    }

    /**
     * @param path - the directory of the CRLs.
     * @throws CrossworksException
     */
    public void setCRLDirectory(String path) throws CrossworksException {
        getProperties().setCRLDirectory(path);
    }

    /**
     * @return certificateDirectory is the directory of the certificates.
     */
    public File getCertificateDirectory() {
        return getProperties().getCertificateDirectory();
    }

    /**
     * Log the installed security providers and test them.
     */
    protected synchronized void initializeRemainingSecurityProviders() {
        if (logger.isDebugEnabled()) {
            logger.debug("Security providers:\r\n" + Util.getSecurityProviders());
        }
        testAllProviders();
    }

    /**
     * Replace the JRE security providers and create our crypto provider.
     */
    public synchronized void initializeSecurityProviders() {
        if (coreSecurityProvidersInitialized) {
            return;
        }

        // Replaces every registered JCA provider, including the JRE defaults, before the FIPS or
        // default provider object is set up.
        overrideJRESecurityProviders(SecurityProviders.INITIALIZATION_TYPE.DEFAULT);

        // Create our crypto provider, based on whether we are in FIPS mode or
        // not
        if (isFipsMode()) {
            // Throws SecurityException on failure; the core flag then stays false and a later call
            // repeats the provider override.
            initializeFIPsSecurityProviders();
        } else {
            initializeDefaultSecurityProviders();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Security providers:\r\n" + Util.getSecurityProviders());
        }

        // Test encryption
        testEncryption();

        // Done initializing security providers
        coreSecurityProvidersInitialized = true;
    }

    /**
     * Overrides the default JRE crypto providers with the configured
     * providers
     * 
     * @param type
     *            is the initialization type
     */
    public void overrideJRESecurityProviders(SecurityProviders.INITIALIZATION_TYPE type) {
        SecurityProviders providers = SecurityProviders.getInstance(type);
        // An empty list keeps the existing JRE providers in place.
        if (providers.getProviders().size() == 0) {
            logger.error("The JRE security providers are not overridden");
            return;
        }
        // Remove all the JRE default providers
        cleanAllJRESecurityProviders();
        // Position 1 is the most preferred slot in the JCA search order.
        int pos = 1;
        insertSecurityProviders(providers.getProviders(), pos);
    }

    /**
     * Remove all the existing JRE providers.
     */
    protected void cleanAllJRESecurityProviders() {
        // getProviders() returns an array, so removing providers while looping over it is allowed.
        for (Provider provider : Security.getProviders()) {
            Security.removeProvider(provider.getName());
            if (logger.isDebugEnabled()) {
                logger.debug("Removed default provider " + provider.getClass());
            }
        }
    }

    /**
     * Insert the given provider classes into the JRE, starting at the given
     * position
     */
    protected void insertSecurityProviders(LinkedList<String> providers, int startPosition) {
        // Positions are 1-based, and pos advances only on success, so inserted providers stay
        // contiguous. For example, with three names where the second is already installed, the
        // first and third land at 1 and 2.
        int pos = startPosition;
        for (String providerName : providers) {
            // createProvider() throws SecurityException for a class it cannot load, which stops
            // the loop and leaves later names uninserted.
            Provider provider = createProvider(providerName);
            // insertProviderAt returns -1 when a provider of the same name is already installed.
            if (Security.insertProviderAt(provider, pos) == -1) {
                logger.error("Could not insert provider " + provider.getName() + " at position " + pos);
                continue;
            }
            logger.debug("Provider " + provider.getName() + " inserted at position " + pos);
            pos++;
        }
    }

    /**
     * Initialize the Cyclone security provider.
     */
    protected void initializeDefaultSecurityProviders() {
        securityProvider = new SecurityProvider();

    }

    /**
     * Initialize FIPS mode and the Entrust security provider.
     */
    protected void initializeFIPsSecurityProviders() {
        // Init FIPs mode via reflection
        initFips();

        logger.info("Running in FIPs mode");

        // Create Entrust security provider
        securityProvider = new EntrustSecurityProvider();
    }

    private void initFips() {
        // The named class must implement SecurityInitializer and have a public no-argument
        // constructor.
        String className = getProperties().getFipsInitClassName();
        // Missing configuration is fatal in FIPS mode: it throws SecurityException rather than
        // falling back to non-FIPS providers.
        if (StringUtils.isBlank(className)) {
            String error = "Unable to initialize FIPS mode because no fips.init.class specified in crossworks.properties";
            logger.error(error);
            throw new SecurityException(error);
        }

        try {
            // Reflection errors, a ClassCastException for the wrong type, and failures inside
            // init() all surface as one SecurityException.
            SecurityInitializer initializer = (SecurityInitializer) Class.forName(className).newInstance();
            initializer.init();
        } catch (Exception e) {
            String msg = "Error initializing FIPS mode";
            logger.error(msg, e);
            throw new SecurityException(msg, e);
        }
    }

    /**
     * Read from the properties each time, so setProperties() can change the answer after start-up.
     */
    public boolean isFipsMode() {
        return getProperties().isFipsMode();
    }

    /**
     * Return the position in the JRE list of the named provider. Indexes begin
     * with 1. Returns 0 if provider is not in list.
     * 
     * @param providerName
     * @return the position in the JRE list, or 0 if not found
     */
    protected int getProviderPosition(String providerName) {
        // Matching is case-insensitive, and positions are 1-based to match
        // Security.insertProviderAt, with 0 meaning not found.
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            // Providers should be installed uniquely, so just
            // return with the first match found.
            if (providers[i].getName().equalsIgnoreCase(providerName)) {
                return i + 1;
            }
        }
        return 0;
    }

    protected Provider createProvider(String className) {
        try {
            // Needs a public no-argument constructor; any failure becomes an unchecked
            // SecurityException.
            return (Provider) (Class.forName(className).newInstance());
        } catch (Exception e) {
            String msg = "Unable to create instance of provider " + className;
            logger.error(msg, e);
            throw new SecurityException(msg, e);
        }
    }

    /**
     * Append our protocol handler package to the java.protocol.handler.pkgs
     * packages
     */
    protected void initializeProtocolHandlers() {
        // Appends with "|" on each call, so an existing "a.b" becomes
        // "a.b|com.elronor.crossworks.protocol". Repeated calls add repeated entries.
        String value = System.getProperty("java.protocol.handler.pkgs");
        if (StringUtils.isBlank(value)) {
            value = "";
        } else {
            value += "|";
        }
        value += "com.elronor.crossworks.protocol";

        System.setProperty("java.protocol.handler.pkgs", value);
    }

    /**
     * Get the default certificate store.
     */
    public CertificateStore getCertificateStore() {
        return CertificateStore.getInstance("JDBC", null);
    }

    public Collection<ClassDescriptor> getPSEObserverDescriptors() {
        return getProperties().getPSEObserverDescriptors();
    }

    public Collection<ClassDescriptor> getPGPKeyringObserverDescriptors() {
        return getProperties().getPGPKeyringObserverDescriptors();
    }

    public void setPSEObserverDescriptors(Collection<ClassDescriptor> descriptors) {
        getProperties().setPSEObserverDescriptors(descriptors);
    }

    /**
     * Get the AlgorithmIdentifier which identifies the algorithm to be used to
     * sign self-signed certificates. The algorithm name may be specified via
     * the 'crossworks.selfSignedCert.sigAlg' system property, but must be a
     * value known by {@link AlgorithmIdentifier#getInstance(String)}.
     * Otherwise, the default value is "sha256WithRSAEncryption".
     * 
     * @return the AlgorithmIdentifier to be used when signing self-signed
     *         certificates
     */
    public AlgorithmIdentifier getSelfSignedCertSignatureAlgorithm() {
        String defaultName = "sha256WithRSAEncryption";
        String algName = SystemProperties.getValueAsString("crossworks.selfSignedCert.sigAlg", defaultName);
        AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(algName);
        if (algId == null) {
            logger.warn("Invalid algorithm name '" + algName
                    + "' specified for self-signed certificate signature algorithm in system " + "properties");
            algId = AlgorithmIdentifier.getInstance(defaultName);
        }

        logger.debug("Returning self-signed certificate signature algorithm: " + algId);
        return algId;
    }

    /**
     * Get the name of the algorithm to be used to sign self-signed
     * certificates. The algorithm name may be specified via the
     * 'crossworks.selfSignedCert.sigAlg' system property, but must be a value
     * known by {@link AlgorithmIdentifier#getInstance(String)}. Otherwise, the
     * default value is "sha256WithRSAEncryption".
     * 
     * @return the name of the algorithm
     */
    public String getSelfSignedCertSignatureAlgorithmName() {
        return getSelfSignedCertSignatureAlgorithm().getName();
    }

    /**
     * Pre-load IAIK support classes.
     */
    public static synchronized void loadSupportClasses() {
        loadClass("iaik.utils.CryptoUtils");
        loadClass("iaik.security.md.SHA");
        loadClass("iaik.security.md.Md5");
    }

    private static void loadClass(String name) {
        try {
            // A missing class is only logged at debug level, so absent IAIK classes do not stop
            // start-up.
            Class.forName(name);
        } catch (ClassNotFoundException e) {
            logger.debug("Unable to pre-load support class " + name, e);
        }
    }

    public static EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }

    /**
     * Prints the crypto capabilities.
     */
    public static void main(String[] args) {
        System.out.println("Capabilities:\n" + Crossworks.getInstance().getCapabilities());
    }

    public static void testAllProviders() {
        // The whole test is skipped without debug logging, since its only output is debug lines.
        if (!logger.isDebugEnabled()) { // only needed if debug on
            return;
        }

        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            testProvider(provider.getName());
        }
    }

    public static void testProvider(String fromProvider) {

        if (!logger.isDebugEnabled()) {
            return;
        }

        if (fromProvider != null) {
            logger.debug(">>>>>>>>>>>>>>>>>>>");
            logger.debug(">>>>>>>>>>>>>>>>>>>> Testing Provider " + fromProvider);
            logger.debug(">>>>>>>>>>>>>>>>>>>");
            Provider provider = Security.getProvider(fromProvider);
            if (provider == null) {
                logger.debug("Unable to get Provider " + fromProvider);
                return;
            }
            // Keys look like "Type.Algorithm". Alias keys such as "Alg.Alias.Cipher.X" are tested
            // as "Cipher.X", which requests the alias name. Types not listed below, such as
            // "KeyStore.", leave o null and are logged as returning null. Attribute keys with a
            // space after the algorithm fail lookup and are logged, not thrown.
            for (Object obj : provider.keySet()) {
                String key = (String) obj;

                String doing = key;
                try {
                    Object o = null;
                    if (key.startsWith("Alg.Alias.")) {
                        doing = doing + "==>" + provider.get(key);
                        key = key.substring("Alg.Alias.".length());
                    }
                    if (key.startsWith("AlgorithmParameters.")) {
                        o = AlgorithmParameters.getInstance(key.substring("AlgorithmParameters.".length()), provider);
                    } else if (key.startsWith("Cipher.")) {
                        o = Cipher.getInstance(key.substring("Cipher.".length()), provider);
                    } else if (key.startsWith("KeyAgreement.")) {
                        o = KeyAgreement.getInstance(key.substring("KeyAgreement.".length()), provider);
                    } else if (key.startsWith("KeyFactory.")) {
                        o = KeyFactory.getInstance(key.substring("KeyFactory.".length()), provider);
                    } else if (key.startsWith("KeyGenerator.")) {
                        o = KeyGenerator.getInstance(key.substring("KeyGenerator.".length()), provider);
                    } else if (key.startsWith("KeyPairGenerator.")) {
                        o = KeyPairGenerator.getInstance(key.substring("KeyPairGenerator.".length()), provider);
                    } else if (key.startsWith("Mac.")) {
                        o = Mac.getInstance(key.substring("Mac.".length()), provider);
                    } else if (key.startsWith("MessageDigest.")) {
                        o = MessageDigest.getInstance(key.substring("MessageDigest.".length()), provider);
                    } else if (key.startsWith("SecretKeyFactory.")) {
                        o = SecretKeyFactory.getInstance(key.substring("SecretKeyFactory.".length()), provider);
                    } else if (key.startsWith("Signature.")) {
                        o = Signature.getInstance(key.substring("Signature.".length()), provider);
                    }
                    if (o == null) {
                        logger.debug("Getting " + doing + " from " + fromProvider + " returned null");
                    } else {
                        logger.debug("Got " + doing + " (" + o.getClass().getName() + ") from " + fromProvider
                                + " using class loader " + o.getClass().getClassLoader());
                    }

                } catch (RuntimeException e) {
                    // Unchecked exceptions abort the whole test run; checked lookup failures such
                    // as NoSuchAlgorithmException are only logged per key.
                    throw e;
                } catch (Exception e) {
                    logger.debug("Unable to get " + doing + " from " + fromProvider + ": " + e.toString());
                }
            }
        }

    }

    private void aboutToReset() {
        // Removes by these fixed names only; removing an absent name does nothing, and providers
        // inserted under other names remain.
        Security.removeProvider(PROVIDER_NAME_ENTRUST);
        Security.removeProvider(PROVIDER_NAME_IAIK);
        Security.removeProvider(PROVIDER_NAME_XPP_REMOTE);
        Security.removeProvider(PROVIDER_NAME_XPP);
        Security.removeProvider(PROVIDER_NAME_CROSSWORKS_JCE);
        Security.removeProvider(PROVIDER_NAME_CROSSWORKS);
    }

}
