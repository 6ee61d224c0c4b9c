package com.elronor.collaboration.rules;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.PGPCompressionType;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class maintains a set of properties that give specific instructions to the
 * collaboration tree. Properties are declared per business protocol, using keys
 * of the form <code>businessProtocol.setting</code>.
 * 
 * The defined business protocols are listed by the <code>BP_</code> constants.
 * 
 */
public class CollaborationProperties
  extends Properties
{
  /**
   * Business protocol for AS1.
   */
  public static final String BP_AS1 = "as1";

  /**
   * Business protocol for AS2.
   */
  public static final String BP_AS2 = "as2";

  /**
   * Business protocol for AS3.
   */
  public static final String BP_AS3 = "as3";

  /**
   * Business protocol for SecureFile.
   */
  public static final String BP_SECURE_FILE = "secureFile";

  /**
   * Business protocol for SecureEmail.
   */
  public static final String BP_SECURE_EMAIL = "secureEmail";

  /**
   * Business protocol for RosettaNet 1.1.
   */
  public static final String BP_ROSETTANET_11 = "rosettanet11";

  /**
   * Business protocol for RosettaNet 2.0.
   */
  public static final String BP_ROSETTANET_20 = "rosettanet20";

  /**
   * Business protocol for Reliable Messaging.
   */
  public static final String BP_RELIABLE_MESSAGING = "reliableMessaging";

  /**
   * Business protocol for OFTP 2.
   */
  public static final String BP_OFTP2 = "oftp2";

  /**
   * Business protocol for PGP encryption.
   */
  public static final String BP_PGP = "pgp";

  /**
   * Business protocol for cXML.
   */
  public static final String BP_CXML = "cxml";

  /**
   * A map of compression algorithm names to their CompressionType.
   */
  private Map<String, CompressionType> compressionAlgorithms;

  /**
   * A map of signing algorithm names to their algorithm IDs.
   */
  private Map<String, AlgorithmIdentifier> signingAlgorithms;

  /**
   * A map of encryption algorithm names to their algorithm IDs.
   */
  private Map<String, EncryptionAlgorithm> encryptionAlgorithms;

  /**
   * A map of PGP compression algorithm names to their values.
   */
  private Map<String, PGPCompressionType> pgpCompressionAlgorithms;

  /**
   *  A map of PGP encryption algorithm names to their algorithm IDs.
   */
  private Map<String, EncryptionAlgorithm> pgpEncryptionAlgorithms;

  /**
   * The shared <code>Logger</code> instance.
   */
  private static final Logger logger = Logger.getLogger(
      CollaborationProperties.class.getName());

  /**
   * The default instance. Don't be silly and call new; use getInstance() instead.
   *
   * @see #getInstance()
   */
  private static CollaborationProperties instance;
  /**
   * Default name for collaboration.properties file.
   */
  private static final String DEFAULT_FILE_NAME = "collaboration.properties";

  /**
   * Default absolute path for collaboration.properties.
   */
  private static final String DEFAULT_FILE_PATH = 
      System.getProperty("cyclone.confDir",
      "../conf/") + DEFAULT_FILE_NAME;

  
  /**
   * Encrypt algorithms and associated strength values.
   */
  private static class EncryptionAlgorithm
  {
    /**
     * Strength is in bits. RC2 and ARCFOUR entries share one identifier across several names, so
     * strength is the only thing that tells those entries apart.
     */
    AlgorithmIdentifier algorithm;
    int strength;
    
    EncryptionAlgorithm(AlgorithmIdentifier algorithm, int strength)
    {
      this.algorithm = algorithm;
      this.strength = strength;
    }
    
    AlgorithmIdentifier getAlgorithm()
    {
      return(algorithm);
    }
    
    int getStrength()
    {
      return(strength);
    }
  }

  /**
   * Gets the default instance of this class.
   *
   * @return The default instance of this class.
   */
  public synchronized static CollaborationProperties getInstance()
  {
    // Created lazily under the class lock, so the first caller also pays for reading the file, and
    // concurrent first callers cannot build two instances.
    if (instance == null) {
      instance = new CollaborationProperties();
    }
    return instance;
  }

  /**
   * This method causes the instance of this object that is used by this
   * component to be reset. The next call to getInstance() constructs a new
   * instance, which reads the properties again.
   */
  public synchronized static void resetInstance()
  {
    if (instance == null) {
      return;
    }
    // Release resources held by this instance
    instance.aboutToReset();
    // Callers that kept a reference to the old instance keep reading its values; only later
    // getInstance() calls see a freshly loaded file.
    instance = null;
  }

  /**
   * Gets the compression algorithm for a given collaboration, based on the
   * business protocol that is used.
   *
   * @param businessProtocol The business protocol to find the compression
   *                         algorithm for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return The compression algorithm.
   */
  public CompressionType getCompression(String businessProtocol,
      CompressionType defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      // Checked before the key is built, so a null protocol never turns into a lookup of a key
      // such as "null.compression". Every public getter repeats this guard.
      throw new IllegalArgumentException("Cannot get compression for "
          + "null, empty or blank business protocol");
    }

    // For example, "as2" reads the key "as2.compression".
    return primGetCompression(businessProtocol + ".compression", defaultValue);
  }

  /**
   * Gets the PGP compression algorithm for a given collaboration, based on the
   * business protocol that is used.
   *
   * @param businessProtocol The business protocol to find the compression
   *                         algorithm for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return The compression algorithm.
   */
  public PGPCompressionType getPGPCompression(String businessProtocol,
      PGPCompressionType defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException("Cannot get pgp compression for "
          + "null, empty or blank business protocol");
    }

    // PGP compression uses its own key, "pgpCompression", and its own table, so a value valid for
    // ".compression" is not valid here.
    return primGetPGPCompression(businessProtocol + ".pgpCompression", defaultValue);
  }

  /**
   * Returns whether or not to use ASCII armor for a given collaboration,
   * based on the business protocol that is used.
   *
   * @param businessProtocol The business protocol to find the ASCII Armor
   *                         setting for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return Whether or not to use ASCII Armor.
   */
  public boolean getPGPAsciiArmor(String businessProtocol, boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get asciiArmor value for "
          + "null, empty or blank business protocol");
    }
    return getBoolean(businessProtocol + ".pgpAsciiArmor", defaultValue);
  }

  /**
   * Returns whether the content should be compressed for a given collaboration,
   * based on the business protocol that is used.
   *
   * @param businessProtocol The business protocol to find the compression
   *                         setting for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return Whether or not to compress the content.
   */
  public boolean getCompress(String businessProtocol, boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get compress for "
          + "null, empty or blank business protocol");
    }
    return getBoolean(businessProtocol + ".compress", defaultValue);
  }

  /**
   * Returns whether a receipt is requested for a given collaboration,
   * based on the business protocol that is used.
   *
   * @param businessProtocol The business protocol to find the receipt
   *                         request setting for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return Whether a receipt is requested for a given collaboration.
   */
  public boolean getReceipt(String businessProtocol, boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get receipt for "
          + "null, empty or blank business protocol");
    }
    return getBoolean(businessProtocol + ".receipt", defaultValue);
  }

  /**
   * Returns whether the receipt should be redirected.
   *
   * @param businessProtocol The business protocol to find the receipt
   *                         request setting for.
   * @param defaultValue The default value to return if a value is not specified.
   * @return Whether the receipt should be redirected.
   */
  public boolean getReceiptRedirect(String businessProtocol,
      boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get receipt.redirect for "
          + "null, empty or blank business protocol");
    }
    return getBoolean(businessProtocol + ".receipt.redirect", defaultValue);
  }

  /**
   * Returns the e-mail address to redirect the receipt to.
   *
   * @param businessProtocol The business protocol to find the receipt request
   *                         setting for.
   * @param defaultValue The default value to return if a value is not specified.
   * @return The e-mail address to redirect the receipt to, or the default
   *         value if none is specified.
   */
  public String getReceiptRedirectEmail(String businessProtocol,
      String defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get receipt.redirect.email for "
          + "null, empty or blank business protocol");
    }
    return getString(businessProtocol + ".receipt.redirect.email", defaultValue);
  }

  /**
   * Determines whether a receipt is requested asynchronously for the specified
   * business protocol.
   *
   * @param businessProtocol The business protocol to determine whether a receipt
   *                         is requested asynchronously.
   * @param defaultValue The default value to return if a value is not specified.
   * @return Whether a receipt is requested asynchronously.
   */
  public boolean getReceiptAsync(String businessProtocol,
      boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get receipt.async for "
          + "null, empty or blank business protocol");
    }
    return getBoolean(businessProtocol + ".receipt.async", defaultValue);
  }

  /**
   * Returns the location to which the receipt should be redirected in an
   * asynchronous receipt request.
   *
   * @param businessProtocol The business protocol to get the receipt async URL.
   * @param defaultValue The default value to return if a value is not specified.
   * @return The URL to which the receipt should be redirected.
   */
  public String getReceiptAsyncUrl(String businessProtocol,
      String defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get receipt.async.url for "
          + "null, empty or blank business protocol");
    }
    return getString(businessProtocol + ".receipt.async.url", defaultValue);
  }
  
  /**
   * Returns true if the async receipt properties should be derived from the
   * first enabled delivery exchange.
   * 
   * @param businessProtocol The business protocol to get the value for.
   * @param defaultValue The default value to return if a value is not specified.
   * @return The flag value.
   */
  public boolean getReceiptAsyncUseFirstEnabledDeliveryExchange(String businessProtocol, boolean defaultValue){
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get receipt.async.useFirstEnabledDeliveryExchange for "
          + "null, empty or blank business protocol");
    }
    return getBoolean(businessProtocol + ".receipt.async.useFirstEnabledDeliveryExchange", defaultValue);
  }
  /**
   * Returns whether the content for a given collaboration is signed.
   *
   * @param businessProtocol The business protocol to find the sign setting for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return Whether the content should be signed.
   */
  public boolean getSign(String businessProtocol, boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get sign for "
          + "null, empty or blank business protocol");
    }
    return getBoolean(businessProtocol + ".sign", defaultValue);
  }

  /**
   * Returns the algorithm to sign the content of a given collaboration.
   *
   * @param businessProtocol The business protocol to find the algorithm for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return The signing algorithm.
   */
  public AlgorithmIdentifier getSigningAlgorithm(String businessProtocol,
      AlgorithmIdentifier defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException("Cannot get sign.algorithm for "
          + "null, empty or blank business protocol");
    }
    return (primGetSigningAlgorithm(businessProtocol + ".sign.algorithm",
        defaultValue));
  }

  /** 
   * Returns a boolean indicating if the receipt should be signed for
   * a given collaboration.
   * 
   * @param businessProtocol The business protocol to find the value for.
   * @param defaultValue The default value to return if a value is not specified.
   * @return Whether the receipt should be signed.
   */
  public boolean getReceiptSign(String businessProtocol, boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get receipt.sign for "
          + "null, empty or blank business protocol");
    }

    return (getBoolean(businessProtocol + ".receipt.sign", defaultValue));
  }
  
  /** 
   * Returns the algorithm to sign the receipt of a given collaboration.
   * 
   * @param businessProtocol The business protocol to find the value for.
   * @param defaultValue The default value to return if a value is not specified.
   * @return The receipt signing algorithm.
   */
  public AlgorithmIdentifier getReceiptSigningAlgorithm(
      String businessProtocol, AlgorithmIdentifier defaultValue){
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException("Cannot get receipt.sign.algorithm for "
          + "null, empty or blank business protocol");
    }
    return (primGetSigningAlgorithm(businessProtocol + ".receipt.sign.algorithm",
        defaultValue));
  }

  /** 
   * Returns a boolean indicating if the signal should be signed for
   * a given collaboration.
   * 
   * @param businessProtocol The business protocol to find the value for.
   * @param defaultValue The default value to return if a value is not specified.
   * @return Whether the signal should be signed.
   */
  public boolean getSignalSign(String businessProtocol, boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get signal.sign for "
          + "null, empty or blank business protocol");
    }

    return (getBoolean(businessProtocol + ".signal.sign", defaultValue));
  }
  
  /** 
   * Returns the algorithm to sign the signal of a given collaboration.
   * 
   * @param businessProtocol The business protocol to find the value for.
   * @param defaultValue The default value to return if a value is not specified.
   * @return The signal signing algorithm.
   */
  public AlgorithmIdentifier getSignalSigningAlgorithm(
      String businessProtocol, AlgorithmIdentifier defaultValue){
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException("Cannot get signal.sign.algorithm for "
          + "null, empty or blank business protocol");
    }
    return (primGetSigningAlgorithm(businessProtocol + ".signal.sign.algorithm", 
        defaultValue));
  }
  
  /**
   * Returns whether the content for a given collaboration is encrypted.
   *
   * @param businessProtocol The business protocol to find the encrypt setting for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return Whether the content should be encrypted.
   */
  public boolean getEncrypt(String businessProtocol, boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get encrypt for "
          + "null, empty or blank business protocol");
    }
    return getBoolean(businessProtocol + ".encrypt", defaultValue);
  }

  /**
   * Returns the algorithm to encrypt the content of a given collaboration.
   *
   * @param businessProtocol The business protocol to find the algorithm for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return The encryption algorithm.
   */
  public AlgorithmIdentifier getEncryptionAlgorithm(String businessProtocol,
      AlgorithmIdentifier defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException("Cannot get encrypt.algorithm for "
          + "null, empty or blank business protocol");
    }
    // Only the exact lowercase "pgp" takes this branch. The key becomes
    // "pgp.pgp.encrypt.algorithm", and its leading "pgp" segment makes primGetEncryptionAlgorithm
    // resolve the name against the PGP table.
    if(businessProtocol.equals("pgp")){
      return primGetEncryptionAlgorithm(businessProtocol + ".pgp.encrypt.algorithm", defaultValue);
    }else{
      return (primGetEncryptionAlgorithm(businessProtocol + ".encrypt.algorithm", defaultValue));
    }
  }

  /**
   * Returns the strength level used for encryption of the content of a given collaboration.
   *
   * @param businessProtocol The business protocol to find the strength for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return The encryption strength.
   */
  public int getEncryptionStrength(String businessProtocol, int defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException("Cannot get encrypt.strength for "
          + "null, empty or blank business protocol");
    }
    // This reads the same ".encrypt.algorithm" key as the non-PGP branch above and resolves it
    // only through the general table. For example, "RC2-40" gives 40, and a blank or unknown name
    // gives defaultValue.
    return (primGetEncryptionStrength(businessProtocol + ".encrypt.algorithm", defaultValue));
  }

  /**
   * Returns whether to encrypt the service content and attachments for a
   * given collaboration.
   *
   * @param businessProtocol The business protocol to find the encrypt setting for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return Whether the service content and attachments should be encrypted.
   */
  public boolean getEncryptServiceContentAndAttachments(String businessProtocol,
      boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get encrypt.serviceContentAndAttachments for "
          + "null, empty or blank business protocol");
    }
    return getBoolean(businessProtocol + ".encrypt.serviceContentAndAttachments",
        defaultValue);
  }

  /**
   * Returns whether to base64 encode messages sent via HTTP for a given
   * collaboration.
   *
   * @param businessProtocol The business protocol to find the encoding setting for.
   * @param defaultValue The default value to return if a value is not specified.
   *
   * @return Whether messages sent via HTTP should be base64 encoded.
   */
  public boolean getBase64EncodeHttp(String businessProtocol,
      boolean defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get base64EncodeHttp for "
          + "null, empty or blank business protocol");
    }
    return getBoolean(businessProtocol + ".base64EncodeHttp", defaultValue);
  }

  /**
   * Returns the number of times a collaboration will attempt outbound resends.
   *
   * @param businessProtocol The business protocol to find the resend setting for.
   * @param defaultValue The default value to return if a value is not specified.
   */
  public int getResendAttempts(String businessProtocol, int defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get resendAttempts for "
          + "null, empty or blank business protocol");
    }
    // Zero is accepted here. Negative or unparseable values fall back to defaultValue.
    return getInteger(businessProtocol + ".resendAttempts", 0,
        Integer.MAX_VALUE, defaultValue);
  }

  /**
   * Returns the interval the collaboration will wait before attempting
   * another outbound resend.
   *
   * @param businessProtocol The business protocol to find the resend interval.
   * @param defaultValue The default value to return if a value is not specified.
   */
  public int getResendInterval(String businessProtocol, int defaultValue)
  {
    // Check parameters
    if (StringUtil.isNullEmptyOrBlank(businessProtocol)) {
      throw new IllegalArgumentException(
          "Cannot get resendInterval for "
          + "null, empty or blank business protocol");
    }
    // The minimum is 1, so a configured "0" falls back to defaultValue instead of being returned.
    return getInteger(businessProtocol + ".resendInterval", 1,
        Integer.MAX_VALUE, defaultValue);
  }

  /**
   * Invoked immediately prior to a reset call. A reset is special. It must
   * return this object back to its pre-instantiation state. Therefore,
   * any object that was instantiated on this objects behalf must be released.
   */
  private void aboutToReset()
  {
    // Free resources here.
  }

  /**
   * The constructor is private to facilitate the Singleton pattern.
   */
  private CollaborationProperties()
  {
    // All lookup tables are filled before the file is read, so every getter works even when load()
    // finds no file or fails part way.
    super();

    // Initialize values
    initializeCompressionAlgorithms();
    initializePGPCompressionAlgorithms();
    initializeSigningAlgorithms();
    initializeEncryptionAlgorithms();
    initializePGPEncryptionAlgorithms();
    
    // Load the properties file
    load();
  }

  /**
   * Initialize the compression algorithms.
   */
  private void initializeCompressionAlgorithms()
  {
    logger.debug("Initializing compression algorithms");

    compressionAlgorithms = new HashMap<String, CompressionType>();
    // Keys must stay upper case because lookups upper-case the configured value first. A key added
    // in lower or mixed case could never be matched.
    compressionAlgorithms.put("NONE", CompressionType.NONE);
    compressionAlgorithms.put("EDIINT/ZLIB", CompressionType.EDIINT_ZLIB);
    compressionAlgorithms.put("MIME/GZIP", CompressionType.MIME_GZIP);

    logger.debug("Initialized compression algorithms");
  }

  /**
   * Initialize the PGP compression algorithms.
   */
  private void initializePGPCompressionAlgorithms()
  {
    logger.debug("Initializing PGP compression algorithms");

    pgpCompressionAlgorithms = new HashMap<String, PGPCompressionType>();

    // Same upper-case rule as the other tables. "zip", "Zip" and "ZIP" all map to ZIP.
    pgpCompressionAlgorithms.put("UNCOMPRESSED", PGPCompressionType.UNCOMPRESSED);
    pgpCompressionAlgorithms.put("ZIP", PGPCompressionType.ZIP);
    pgpCompressionAlgorithms.put("ZLIB", PGPCompressionType.ZLIB);
    pgpCompressionAlgorithms.put("BZIP2", PGPCompressionType.BZIP2);

    logger.debug("Initialized PGP compression algorithms");
  }

  /**
   * Initialize the PGP encryption algorithms.
   */
  private void initializePGPEncryptionAlgorithms()
  {
    logger.debug("Initializing PGP encryption algorithms");

    pgpEncryptionAlgorithms = new HashMap<String, EncryptionAlgorithm>();
    // The PGP table offers only TRIPLEDES and the AES sizes. Any other name configured under the
    // pgp protocol resolves to the caller's default.
    pgpEncryptionAlgorithms.put("TRIPLEDES", new EncryptionAlgorithm(AlgorithmIdentifier.des_EDE3_CBC, 168));
    pgpEncryptionAlgorithms.put("AES-128", new EncryptionAlgorithm(AlgorithmIdentifier.aes128_CBC, 128));
    pgpEncryptionAlgorithms.put("AES-192", new EncryptionAlgorithm(AlgorithmIdentifier.aes192_CBC, 192));
    pgpEncryptionAlgorithms.put("AES-256", new EncryptionAlgorithm(AlgorithmIdentifier.aes256_CBC, 256));

    logger.debug("Initialized PGP encryption algorithms");
  }
  
  /**
   * Initialize the signing algorithms.
   */
  private void initializeSigningAlgorithms()
  {
    logger.debug("Initializing signing algorithms");

    signingAlgorithms = new HashMap<String, AlgorithmIdentifier>();
    // Only SHA1 and MD5 are recognised. Any other configured name yields the caller's default.
    signingAlgorithms.put("SHA1", AlgorithmIdentifier.sha1);
    signingAlgorithms.put("MD5", AlgorithmIdentifier.md5);

    logger.debug("Initialized signing algorithms");
  }

  /**
   * Initialize the Encryption algorithms.
   */
  private void initializeEncryptionAlgorithms()
  {
    logger.debug("Initializing encryption algorithms");

    encryptionAlgorithms = new HashMap<String, EncryptionAlgorithm>();

    // Strength values are key sizes in bits. For example, "tripledes" maps to des_EDE3_CBC with
    // strength 168.
    encryptionAlgorithms.put("DES", new EncryptionAlgorithm(AlgorithmIdentifier.des_CBC, 56));
    encryptionAlgorithms.put("TRIPLEDES", new EncryptionAlgorithm(AlgorithmIdentifier.des_EDE3_CBC, 168));
    encryptionAlgorithms.put("RC2-40", new EncryptionAlgorithm(AlgorithmIdentifier.rc2_CBC, 40));
    encryptionAlgorithms.put("RC2-64", new EncryptionAlgorithm(AlgorithmIdentifier.rc2_CBC, 64));
    encryptionAlgorithms.put("RC2-128", new EncryptionAlgorithm(AlgorithmIdentifier.rc2_CBC, 128));
    encryptionAlgorithms.put("ARCFOUR-40", new EncryptionAlgorithm(AlgorithmIdentifier.rc4, 40));
    encryptionAlgorithms.put("ARCFOUR-64", new EncryptionAlgorithm(AlgorithmIdentifier.rc4, 64));
    encryptionAlgorithms.put("ARCFOUR-128", new EncryptionAlgorithm(AlgorithmIdentifier.rc4, 128));
    encryptionAlgorithms.put("AES-128", new EncryptionAlgorithm(AlgorithmIdentifier.aes128_CBC, 128));
    encryptionAlgorithms.put("AES-192", new EncryptionAlgorithm(AlgorithmIdentifier.aes192_CBC, 192));
    encryptionAlgorithms.put("AES-256", new EncryptionAlgorithm(AlgorithmIdentifier.aes256_CBC, 256));

    logger.debug("Initialized encryption algorithms");
  }

  /**
   * Attempts to load the properties file.
   */
  private void load()
  {
    logger.info("Loading " + DEFAULT_FILE_NAME);

    // Get an InputStream for the file
    InputStream is = FileRegistry.getInstance().getFileAsStream(
        DEFAULT_FILE_NAME, DEFAULT_FILE_PATH);

    // If we got one, load from it
    if (is == null) {
      logger.warn("Unable to get input stream to load " + DEFAULT_FILE_NAME);
      // The object stays empty, so every getter returns its defaultValue argument.
      return;
    }
    try {
      load(is);
      logger.info("Loaded " + size() + " properties from " + DEFAULT_FILE_NAME);
    }
    catch (IOException e) {
      // Properties.load adds entries as it reads them, so entries parsed before the IOException
      // remain and are used.
      logger.warn("Unable to load " + DEFAULT_FILE_NAME, e);
      return;
    }
    finally {
      // This runs on every path once a stream was obtained, including the early return in the
      // catch block.
      IoUtil.close(is);
    }
  }

  private CompressionType primGetCompression(String key, CompressionType defaultValue)
  {
    String propertyValue = getProperty(key);
    CompressionType algorithm = defaultValue;
    if (!StringUtil.isNullEmptyOrBlank(propertyValue)) {
      algorithm = compressionAlgorithms.get(propertyValue.toUpperCase());
    }
    // This covers both a blank value and a name missing from the table. For example, "gzip"
    // upper-cases to "GZIP", which is not a key, so defaultValue is returned.
    if (algorithm == null) {
      algorithm = defaultValue;
    }
    logger.debug("Compression for " + key + " is " + algorithm);
    return algorithm;
  }

  private PGPCompressionType primGetPGPCompression(String key, PGPCompressionType defaultValue)
  {
    String propertyValue = getProperty(key);
    PGPCompressionType algorithm = defaultValue;
    if (!StringUtil.isNullEmptyOrBlank(propertyValue)) {
      algorithm = pgpCompressionAlgorithms.get(propertyValue.toUpperCase());
    }
    // This also covers a blank value and a name missing from the PGP table.
    if (algorithm == null) {
      algorithm = defaultValue;
    }
    logger.debug("Compression for " + key + " is " + algorithm);
    return algorithm;
  }
  
  private AlgorithmIdentifier primGetSigningAlgorithm(String key,
      AlgorithmIdentifier defaultValue)
  {
    String propertyValue = getProperty(key);
    AlgorithmIdentifier algorithm = null;
    if (!StringUtil.isNullEmptyOrBlank(propertyValue)) {
      // Matching ignores case, so "sha1" resolves to AlgorithmIdentifier.sha1.
      algorithm = signingAlgorithms.get(propertyValue.toUpperCase());
    }
    if (algorithm == null) {
      algorithm = defaultValue;
    }
    logger.debug("Signing algorithm for " + key + " is " + algorithm);
    return algorithm;
  }

  private AlgorithmIdentifier primGetEncryptionAlgorithm(String key,
      AlgorithmIdentifier defaultValue)
  {
    EncryptionAlgorithm algorithm;
    
    // Every caller builds the key as protocol plus a dotted suffix, so a dot is always present.
    // The segment before the first dot selects the table.
    if(key.substring(0, key.indexOf('.')).equals("pgp")){
      algorithm = getPGPEncryptionAlgorithm(getProperty(key));
    }else{
      algorithm = getEncryptionAlgorithm(getProperty(key));
    }
    
    // An unknown or blank name returns defaultValue, which may itself be null.
    AlgorithmIdentifier id = (algorithm == null) ? defaultValue : algorithm.getAlgorithm();
    
    logger.debug("Encryption algorithm for " + key + " is " + id);
    return id;
  }

  private int primGetEncryptionStrength(String key,
      int defaultValue)
  {
    EncryptionAlgorithm algorithm;

    algorithm = getEncryptionAlgorithm(getProperty(key));
    
    int strength = (algorithm == null) ? defaultValue : algorithm.getStrength();
    
    logger.debug("Encryption strength for " + key + " is " + strength);
    return strength;
  }

  private EncryptionAlgorithm getEncryptionAlgorithm(String propertyValue)
  {
    // The blank check comes first, so toUpperCase is never called on a null value.
    return StringUtil.isNullEmptyOrBlank(propertyValue) ? null :
      encryptionAlgorithms.get(propertyValue.toUpperCase());
  }
  
  private EncryptionAlgorithm getPGPEncryptionAlgorithm(String propertyValue)
  {
    return StringUtil.isNullEmptyOrBlank(propertyValue) ? null :
      pgpEncryptionAlgorithms.get(propertyValue.toUpperCase());
  }

  private boolean getBoolean(String key, boolean defaultValue)
  {
    String propertyValue = getProperty(key);
    boolean value = defaultValue;
    // Unrecognised text such as "1" or "on" leaves defaultValue in place. Case is ignored, but
    // trailing spaces make "true " fail every comparison and also fall back to the default.
    if (StringUtil.isNullEmptyOrBlank(propertyValue)) {
      value = defaultValue;
    }
    else if ("true".equalsIgnoreCase(propertyValue) ||
        "yes".equalsIgnoreCase(propertyValue)) {
      value = true;
    }
    else if ("false".equalsIgnoreCase(propertyValue) ||
        "no".equalsIgnoreCase(propertyValue)) {
      value = false;
    }
    logger.debug("Boolean for " + key + " is " + value);
    return value;
  }
  
  private String getString(String key, String defaultValue) {
    String propertyValue = getProperty(key);
    // A non-blank value is returned exactly as stored, without trimming.
    String value = (StringUtil.isNullEmptyOrBlank(propertyValue)) ? defaultValue
        : propertyValue;
    logger.debug("String for " + key + " is " + value);
    return value;
  }

  private int getInteger(String key, int minValue, int maxValue,
      int defaultValue)
  {
    String propertyValue = getProperty(key);
    int value = defaultValue;
    if (StringUtil.isNullEmptyOrBlank(propertyValue)) {
      value = defaultValue;
    }
    else {
      try {
        // parseInt rejects surrounding spaces and numbers outside the int range. Both cases, like
        // out-of-range results, give defaultValue.
        value = Integer.parseInt(propertyValue);
        if (value < minValue || value > maxValue) {
          value = defaultValue;
        }
      }
      catch (NumberFormatException e) {
        value = defaultValue;
      }
    }
    logger.debug("Integer for " + key + " is " + value);
    return value;
  }

  /**
   * Compares this property list with the specified object for equality.
   *
   * @param o The object to test for equality with this object.
   * @return <code>true</code> if the specified object equals this one.
   * @see #hashCode()
   */
  @Override
  public synchronized boolean equals(Object o)
  {
    // Equality comes from the inherited table and compares stored entries only. The algorithm
    // lookup maps play no part.
    return super.equals(o);
  }
}
