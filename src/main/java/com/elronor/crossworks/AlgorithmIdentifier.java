package com.elronor.crossworks;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.NULL;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import org.apache.log4j.Logger;

/** The implementation of AlgorithmIdentifier. It is a SEQUENCE
 * consisting of an ObjectID identifying an algorithm and ANY - optional parameters used
 * with the algorithm.
 * <p>
 * It is implemented in this AlgorithmIdentifier class.
 * <pre>
 * AlgorithmIdentifier ::= SEQUENCE {
 *    algorithm               OBJECT IDENTIFIER,
 *    parameters              ANY DEFINED BY algorithm OPTIONAL  }
 * </pre>
 */
public class AlgorithmIdentifier implements ASN1Type {

    // -------------------------------------------------------------------
    // -------------------------------------------------------------------
    //                PUBLIC AND PUBLIC STATIC PARTS
    // -------------------------------------------------------------------
    // -------------------------------------------------------------------

    public static final AlgorithmIdentifier md2WithRSAEncryption;
    public static final AlgorithmIdentifier md4WithRSAEncryption;
    public static final AlgorithmIdentifier md5WithRSAEncryption;
    public static final AlgorithmIdentifier sha1WithRSAEncryption;
    public static final AlgorithmIdentifier sha256WithRSAEncryption;
    public static final AlgorithmIdentifier sha384WithRSAEncryption;
    public static final AlgorithmIdentifier sha512WithRSAEncryption;
    public static final AlgorithmIdentifier sha1WithRSASignature;

    public static final AlgorithmIdentifier rsa;
    public static final AlgorithmIdentifier rsaEncryption;

    public static final AlgorithmIdentifier dsaWithSHA1;
    public static final AlgorithmIdentifier oiwsec_dsaWithSHA1;
    public static final AlgorithmIdentifier dsa;
    public static final AlgorithmIdentifier oiwsec_dsa;

    public static final AlgorithmIdentifier rc2_CBC;

    public static final AlgorithmIdentifier rc4;
    public static final AlgorithmIdentifier des_CBC;
    public static final AlgorithmIdentifier des_EDE3_CBC;
    public static final AlgorithmIdentifier aes128_CBC;
    public static final AlgorithmIdentifier aes192_CBC;
    public static final AlgorithmIdentifier aes256_CBC;
    public static final AlgorithmIdentifier blowfish;

    public static final AlgorithmIdentifier md2;
    public static final AlgorithmIdentifier md4;
    public static final AlgorithmIdentifier md5;
    public static final AlgorithmIdentifier sha;
    public static final AlgorithmIdentifier sha1;
    public static final AlgorithmIdentifier sha256;
    public static final AlgorithmIdentifier sha384;
    public static final AlgorithmIdentifier sha512;
    public static final AlgorithmIdentifier hmacSha1;
    public static final AlgorithmIdentifier hmacSha256;
    public static final AlgorithmIdentifier hmacSha384;
    public static final AlgorithmIdentifier hmacSha512;
    public static final AlgorithmIdentifier ripemd160;
    public static final AlgorithmIdentifier tiger192;

    public static final AlgorithmIdentifier cast5CBC;
    public static final AlgorithmIdentifier cast5Mac;
    public static final AlgorithmIdentifier passwordBasedMac;
    public static final AlgorithmIdentifier pbeWithMD5AndDES_CBC;
    public static final AlgorithmIdentifier pbeWithSHAAnd3_KeyTripleDES_CBC;
    public static final AlgorithmIdentifier pbeWithSHAAnd128BitRC2_CBC;
    public static final AlgorithmIdentifier pbeWithSHAAnd40BitRC2_CBC;
    public static final AlgorithmIdentifier pbkdf2WithHmacSha1;
    public static final AlgorithmIdentifier pbes2;

    public static final AlgorithmIdentifier zlibCompression;


    private static Hashtable<ObjectID, SecurityAlgorithm> _algorithms;

    private static final Logger logger = Logger.getLogger(AlgorithmIdentifier.class.getName());


    // -------------------------------------------------------------------
    // -       Static Initializer - builds registered algorithms         -
    // -------------------------------------------------------------------

    static {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating and registering algorithm identifiers...");
        }

        // The map must exist before the first constructor call below, because the package
        // constructor calls register(), which writes into it. Moving this line after any of the
        // assignments fails the class initializer with a NullPointerException.
        _algorithms = new Hashtable<ObjectID, SecurityAlgorithm>();

        // Every constant below depends on the provider returned by the Crossworks singleton at
        // class-load time.
        SecurityProvider provider = Crossworks.getInstance().getSecurityProvider();

        md2 = new AlgorithmIdentifier(ObjectID.md2, provider.getDigestMD2());
        md4 = new AlgorithmIdentifier(ObjectID.md4, provider.getDigestMD4());
        md5 = new AlgorithmIdentifier(ObjectID.md5, provider.getDigestMD5());
        sha = new AlgorithmIdentifier(ObjectID.sha, provider.getDigestSHA1());
        // sha1 is the same instance as sha, not a copy. Setting parameters on one changes the
        // other.
        sha1 = sha;
        sha256 = new AlgorithmIdentifier(ObjectID.sha256, provider.getDigestSHA256());
        sha384 = new AlgorithmIdentifier(ObjectID.sha384, provider.getDigestSHA384());
        sha512 = new AlgorithmIdentifier(ObjectID.sha512, provider.getDigestSHA512());
        ripemd160 = new AlgorithmIdentifier(ObjectID.ripemd160, provider.getDigestRipemd160());
        tiger192 = new AlgorithmIdentifier(ObjectID.tiger192, provider.getDigestTiger192());

        // Create hmac algorithm ids
        hmacSha1 = new AlgorithmIdentifier(ObjectID.hmacSha1, provider.getHmacSHA1());
        hmacSha256 = new AlgorithmIdentifier(ObjectID.hmacSha256, provider.getHmacSHA256());
        hmacSha384 = new AlgorithmIdentifier(ObjectID.hmacSha384, provider.getHmacSHA384());
        hmacSha512 = new AlgorithmIdentifier(ObjectID.hmacSha512, provider.getHmacSHA512());

        // and password based and cast5 ids
        passwordBasedMac = new AlgorithmIdentifier(ObjectID.passwordBasedMac, provider.getPasswordBasedMac());
        cast5Mac = new AlgorithmIdentifier(ObjectID.cast5Mac, provider.getCast5Mac());

        // Create signature algorithm ids
        oiwsec_dsaWithSHA1 = new AlgorithmIdentifier(ObjectID.oiwsec_dsaWithSHA1, provider.getSignatureSHA1WithDSA());
        dsaWithSHA1 = new AlgorithmIdentifier(ObjectID.dsaWithSHA1, provider.getSignatureSHA1WithDSA());
        md2WithRSAEncryption = new AlgorithmIdentifier(ObjectID.md2WithRSAEncryption, provider.getSignatureMd2WithRSA());
        md4WithRSAEncryption = new AlgorithmIdentifier(ObjectID.md4WithRSAEncryption, provider.getSignatureMd4WithRSA());
        md5WithRSAEncryption = new AlgorithmIdentifier(ObjectID.md5WithRSAEncryption, provider.getSignatureMd5WithRSA());
        sha1WithRSAEncryption = new AlgorithmIdentifier(ObjectID.sha1WithRSAEncryption, provider.getSignatureSHA1WithRSA());
        sha256WithRSAEncryption = new AlgorithmIdentifier(ObjectID.sha256WithRSAEncryption, provider.getSignatureSHA256WithRSA());
        sha384WithRSAEncryption = new AlgorithmIdentifier(ObjectID.sha384WithRSAEncryption, provider.getSignatureSHA384WithRSA());
        sha512WithRSAEncryption = new AlgorithmIdentifier(ObjectID.sha512WithRSAEncryption, provider.getSignatureSHA512WithRSA());
        sha1WithRSASignature = new AlgorithmIdentifier(ObjectID.sha1WithRSASignature, provider.getSignatureSHA1WithRSA());

        // Create key exchange key ids
        dsa = new AlgorithmIdentifier(ObjectID.dsa, provider.getKeyExchangeDSA());
        oiwsec_dsa = new AlgorithmIdentifier(ObjectID.oiwsec_dsa, provider.getKeyExchangeDSA());
        rsa = new AlgorithmIdentifier(ObjectID.rsa, provider.getKeyExchangeRSA());

        rsaEncryption = new AlgorithmIdentifier(ObjectID.rsaEncryption, provider.getCipherRSAEncrypt());

        // And finally now, the Ciphers
        cast5CBC = new AlgorithmIdentifier(ObjectID.cast5CBC, provider.getCipherCast5CBC());
        des_CBC = new AlgorithmIdentifier(ObjectID.des_CBC, provider.getCipherDES_CBC());
        des_EDE3_CBC = new AlgorithmIdentifier(ObjectID.des_EDE3_CBC, provider.getCipherDESedeCBC());
        rc2_CBC = new AlgorithmIdentifier(ObjectID.rc2_CBC, provider.getCipherRC2_CBC());
        rc4 = new AlgorithmIdentifier(ObjectID.rc4, provider.getCipherRC4());
        // All three AES OIDs share one registered cipher. Only the OID tells the key sizes apart.
        aes128_CBC = new AlgorithmIdentifier(ObjectID.aes128_CBC, provider.getCipherAES_CBC());
        aes192_CBC = new AlgorithmIdentifier(ObjectID.aes192_CBC, provider.getCipherAES_CBC());
        aes256_CBC = new AlgorithmIdentifier(ObjectID.aes256_CBC, provider.getCipherAES_CBC());
        blowfish = new AlgorithmIdentifier(ObjectID.blowfish128_CBC, provider.getCipherBlowfish());

        // and the password based ciphers
        pbeWithMD5AndDES_CBC = new AlgorithmIdentifier(ObjectID.pbeWithMD5AndDES_CBC, provider.getCipherPBEWithMD5AndDES_CBC());
        pbeWithSHAAnd3_KeyTripleDES_CBC = new AlgorithmIdentifier(ObjectID.pbeWithSHAAnd3_KeyTripleDES_CBC, provider.getCipherPBEWithSHAAndDESedeCBC());
        pbeWithSHAAnd128BitRC2_CBC = new AlgorithmIdentifier(ObjectID.pbeWithSHAAnd128BitRC2_CBC, provider.getCipherPBEWithSHAAnd128BitRC2_CBC());
        pbeWithSHAAnd40BitRC2_CBC = new AlgorithmIdentifier(ObjectID.pbeWithSHAAnd40BitRC2_CBC, provider.getCipherPBEWithSHAAnd40BitRC2_CBC());
        pbkdf2WithHmacSha1 = new AlgorithmIdentifier(ObjectID.pbkdf2WithHmacSha1, provider.getKeyGeneratorPBKDF2());
        pbes2 = new AlgorithmIdentifier(ObjectID.pbes2, provider.getCipherPBES2());

        // ZLIB is registered with a null second argument and carries no algorithm parameters.
        zlibCompression = new AlgorithmIdentifier(ObjectID.zlibCompression, new SecurityAlgorithm("ZLIB", null));
        // This flag belongs to this static instance only. An instance built by getInstance() for
        // the same OID, or by the package constructor, starts with it false and encodes a NULL
        // parameter. clone() copies it.
        zlibCompression.setNoAlgorithmParameters(true);


        if (logger.isDebugEnabled()) {
            logger.debug("Done creating and registering algorithm identifiers");
        }
    }



    // -------------------------------------------------------------------
    // -                   Must be registered first!                     -
    // -------------------------------------------------------------------


    public static void register(ObjectID oid, SecurityAlgorithm algorithm) {
        // A null algorithm is rejected with a message that names the OID.
        if (algorithm == null) {
            throw new IllegalArgumentException("No algorithm specified for OID: " + oid);
        }

        // The key is the OID, so registering an OID again replaces the earlier algorithm, and the
        // last call wins. Hashtable rejects a null key, so a null oid throws NullPointerException
        // here. Several OIDs may map to the same SecurityAlgorithm.
        _algorithms.put(oid, algorithm);

        if (logger.isDebugEnabled()) {
            logger.debug("Registered " + oid.getID() + ", " + oid.getName());
        }
    }

    /** Called to get an AlgorithmIdentifier instance that was registered with the same name.
     * The name that corresponds to a new instance must be registered using another method,
     * such as (and usually) register(ObjectID, SecurityAlgorithm). Returns null if no
     * matching algorithm name is found.
     * @param name The name that was used to register the security algorithm (and the
     * ObjectID for this algorithm identifier.
     * @return An AlgorithmIdentifier or null if no algorithm found matching a name.
     */
    public static AlgorithmIdentifier getInstance(String name) {
        // Only the exact strings "SHA256", "SHA384" and "SHA512" are rewritten. Every other name
        // is looked up unchanged. A null name throws NullPointerException in convertAlgorithmName.
        ObjectID oid = ObjectID.getNamed(convertAlgorithmName(name));
        if (oid == null) {
            // A miss is logged and returns null rather than throwing, so callers must check the
            // result.
            logger.warn("Unable to find ObjectID for algorithm named \"" + name + '"');
            return null;
        }
        SecurityAlgorithm alg = _algorithms.get(oid);
        if (alg == null) {
            logger.warn("Unable to find Config for algorithm with ObjectID " + oid);
            return null;
        }

        // A new instance is returned on each call, so callers can set parameters without touching
        // the shared static constants. The constructor registers the same algorithm again and
        // applies its default parameters.
        return new AlgorithmIdentifier(oid, alg);
    }

    private static String convertAlgorithmName(String name) {
        // For example, "SHA256" becomes "sha-256". "sha256" or "Sha256" pass through unchanged.
        if (name.equals("SHA256")) {
            return "sha-256";
        } else if (name.equals("SHA384")) {
            return "sha-384";
        } else if (name.equals("SHA512")) {
            return "sha-512";
        }
        return name;
    }


    /** Called to get an AlgorithmIdentifies instance for a registered algorithm
     * @param oid ObjectID of Algorithm Identifier you want to get.
     * @return Instance of AlgorithmIdentifier that may be used for the algorithm or null
     * if no registered algorithm exists.
     */
    public static AlgorithmIdentifier getInstance(ObjectID oid) {
        SecurityAlgorithm alg = _algorithms.get(oid);
        if (alg == null) {
            logger.warn("Unable to find Config for algorithm with ObjectID " + oid);
            return null;
        }

        return new AlgorithmIdentifier(oid, alg);
    }

    /** Creates a new AlgorithmIdentifier for an id and registers its security algorithm.
     * @throws IllegalArgumentException If the default parameters of the algorithm cannot be
     * set, usually because the necessary security providers are not loaded.
     */
    AlgorithmIdentifier(ObjectID objectID, SecurityAlgorithm algorithm) {
        // Registration has to come before setAlgorithmParameters(), which looks the algorithm up
        // again through getSecurityAlgorithm(). In the other order, an OID not yet in the map
        // would throw IllegalArgumentException.
        this(objectID);
        register(objectID, algorithm);
        // Default parameters are applied only when the algorithm defines some. Otherwise the
        // instance starts with no parameters.
        if (algorithm.getDefaultParameters() != null) {
            try {
                setAlgorithmParameters(algorithm.getDefaultParameters());
            } catch (InvalidParameterSpecException e) {
                // The list of installed providers goes into the message, because a missing
                // provider is the usual cause of this failure.
                StringWriter sw = new StringWriter();
                Util.printSecurityProviders(new PrintWriter(sw));
                IllegalArgumentException iae = new IllegalArgumentException("Unable to set parameters in " +
                                    "constructor for AlgorithmIdentifier " + objectID.getID() + ", " +
                                    objectID.getName() + ". Make sure the necessary security providers" +
                                    " are loaded. See following providers: \n" + sw.toString());
                // The original exception is kept as the cause.
                iae.initCause(e);
                throw iae;
            }
        }
    }


    // -------------------------------------------------------------------
    // -------------------------------------------------------------------
    //                        MORE PUBLIC PARTS
    // -------------------------------------------------------------------
    // -------------------------------------------------------------------

    /** If set to true, the ASN.1 sequence will be implicitly
     * tagged (for example see CMS EncryptedData where AlgorithmIdentifier is implicitly tagged)
     */
    protected boolean _implicitlyTagged = false;




    /** The AlgorithmIdentifier in the ASN.1 from which this instance was decoded. */
    protected ASN1 _algorithmIdentifier;

    /** The object identifier that represents the algorithm. */
    protected ObjectID _oid;

    /** The parameters used with the algorithm, if any.
     */
    protected AlgorithmParameters _parameters;

    /** The encoded parameters used with the algorithm.
     */
    protected ASN1Object _algorithmParams;

    /** Default is false. Set to true if it is known, say from CMS EnvelopedData,
     * that no parameters are encoded with this AlgorithmIdentifier. Only used when encoding.
     */
    protected boolean _noParameters = false;


    // -----------------------------------------------------------
    // -                     Constructors                       -
    // -----------------------------------------------------------


    public AlgorithmIdentifier() {
    }

    /** Creates an AlgorithmIdentifier with the specified algorithm identifier
     * and no parameter.
     */
    public AlgorithmIdentifier(ObjectID algorithmID) {
        this();
        _oid = algorithmID;
    }

    /** Creates an AlgorithmIdentifier with the specified name and
     * decoded value.
     * @param poid dotted-decimal form of object identifier
     * @param name name of object identifier
     */
    public AlgorithmIdentifier(String poid, String name) {
        this();
        _oid = new ObjectID(poid, name);
    }


    /** Creates an AlgorithmIdentifier with the specified algorithm identifier
     * and the specified ASN1Object parameter.
     * @param parameter the encoded parameters, or null for none.
     * @throws CodingException Thrown if an error is encountered decoding the parameters and an AlgorithmParams
     * instance is generated for accessing the parameters.
     */
    public AlgorithmIdentifier(ObjectID algorithmID, ASN1Object parameter) throws CodingException {
        this(algorithmID);
        _algorithmParams = parameter;
        // A null parameter means there are none, and nothing is decoded.
        if (_algorithmParams != null) {
            decodeParameter();
        }
    }


    /** Creates an AlgorithmIdentifier with the specified algorithm identifier
     * and the specified parameter specification.
     * @throws InvalidParameterSpecException Thrown if an error occurs encoding the parameter
     * specification for the algorithm parameter value.
     */
    public AlgorithmIdentifier(ObjectID algorithmID, AlgorithmParameterSpec parameterSpec)
                    throws InvalidParameterSpecException {
        this(algorithmID);
        setAlgorithmParameters(parameterSpec);
    }

    /** Creates an AlgorithmIdentifier with the specified algorithm identifier
     * and the specified algorithm parameters instance.
     */
    public AlgorithmIdentifier(ObjectID algorithmID, AlgorithmParameters parameters) {
        this(algorithmID);
        _parameters = parameters;
    }


    /** Decodes the algorithm identifier.
     * @param obj The ASN1Object that is an AlgorithmIdentifier sequence.
     * @throws CodingException Thrown if an error occurs decoding the object or when
     * instantiating the algorithm parameters for the same algorithm id.
     */
    public AlgorithmIdentifier(ASN1Object obj) throws CodingException {
        this();
        decode(obj);
    }

    /** Decodes the algorithm identifier.
     * This is useful in the case where an AlgorithmIdentifier that
     * is implicitly tagged is being decoded (for example, AlgorithmIdentifier in
     * EncryptedData).
     * @param obj The ASN1Object that is an AlgorithmIdentifier sequence.
     * @param implicitlyTagged True if the ASN1Object being provided is implicitly
     * tagged; false if it is just an Algorithm Identifier.
     * @throws CodingException Thrown if an error occurs decoding the object or when
     * instantiating the algorithm parameters for the same algorithm id.
     */
    public AlgorithmIdentifier(ASN1Object obj, boolean implicitlyTagged) throws CodingException {
        this();
        _implicitlyTagged = implicitlyTagged;
        decode(obj);
    }



    // -----------------------------------------------------------
    // -               Specific Implementation                   -
    // -----------------------------------------------------------

    /** This class can decode an AlgorithmIdentifier (SEQUENCE). This uses an SEQUENCE
     * to hold the ObjectID and ANY defined parameters.
     *
     * @param obj The ASN.1 object to decode.
     *
     * @throws CodingException Thrown if an error occurs while decoding the data.
     */

    public void decode (ASN1Object obj) throws CodingException {
        _algorithmIdentifier = new ASN1(obj);
        // The first component must be an ObjectID, or this cast throws ClassCastException instead
        // of CodingException.
        _oid = (ObjectID) _algorithmIdentifier.getComponentAt(0);
        // Both parameter fields are cleared first, so an instance that is decoded again keeps
        // nothing from the previous value.
        _parameters = null;
        _algorithmParams = null;
        // A sequence with only the OID has no parameters.
        if (_algorithmIdentifier.countComponents() == 1) {
            return;
        }

        _algorithmParams = _algorithmIdentifier.getComponentAt(1);
        // An explicit NULL parameter is treated the same as an absent one. Both leave
        // _algorithmParams and _parameters null.
        if (_algorithmParams.isA(ASN.NULL)) {
            _algorithmParams = null;
        } else {
            decodeParameter();
        }
    }

    /**  @throws CodingException Thrown if an error occurs creating or initializing the AlgorithmParameters
     * instance.
     */
    protected void decodeParameter() throws CodingException {
        try {
            // An unregistered OID throws IllegalArgumentException here, and it is not converted to
            // CodingException.
            SecurityAlgorithm alg = getSecurityAlgorithm();
            _parameters = alg.getParameters();
            // AlgorithmParameters.init takes bytes, so the decoded ASN1Object is DER-encoded again
            // before init is called.
            byte[] encodedParam = DerCoder.encode(_algorithmParams);
            _parameters.init(encodedParam);

        } catch (IOException e) {
            throw new CodingException("Unable to decode algorithm identifier" +
                        " parameter: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new CodingException("No such algorithm identifier" +
                " parameter: " + e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new CodingException("No such provider for algorithm" +
                " identifier parameter: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object () throws CodingException {
        try {
            // The tagging flag is passed to the SEQUENCE. An identifier decoded with
            // implicitlyTagged true encodes implicitly tagged as well.
            SEQUENCE seq = new SEQUENCE(_implicitlyTagged);
            seq.addComponent(_oid);
            // With _noParameters set, only the OID is written, with neither parameters nor NULL.
            // This check comes before _parameters is looked at, so any parameters held are
            // ignored.
            if (_noParameters) {
                return seq;
            }

            // Live AlgorithmParameters take precedence. Encoding them overwrites _algorithmParams,
            // so calling this method changes what getParameter() and getAlgorithmParameters()
            // return afterwards.
            if (_parameters != null) {
                _algorithmParams = new ASN1(_parameters.getEncoded()).toASN1Object();
            }

            if (_algorithmParams != null) {
                seq.addComponent(_algorithmParams);
            } else {
                // When nothing is held, an explicit NULL is written. A decoded one-component
                // sequence therefore encodes back as two components unless
                // setNoAlgorithmParameters(true) was called.
                seq.addComponent(new NULL());
            }

            return seq;
        } catch (IOException e) {
            throw new CodingException("Error encoding algorithm parameters: " + e.getMessage());
        }
    }

    public ObjectID getAlgorithm () {
        return _oid;
    }

    /** @throws InvalidParameterSpecException Thrown if an error occurs building a valid
     * AlgorithmParameters instance or getting a parameter specification from the algorithm
     * parameters.
     */
    public AlgorithmParameterSpec getAlgorithmParameterSpec() throws InvalidParameterSpecException {
        // This call is outside the try block, so an unregistered OID throws
        // IllegalArgumentException rather than InvalidParameterSpecException.
        SecurityAlgorithm securityAlgorithm = getSecurityAlgorithm();
        try {
            Class paramSpecClass = securityAlgorithm.getParameterSpecClass();

            // Encoded parameters win over _parameters. Each call builds a fresh
            // AlgorithmParameters from them, so nothing cached is changed. If neither field is
            // set, the result is null.
            if (_algorithmParams != null) {
                AlgorithmParameters algorithmParameters = securityAlgorithm.getParameters();
                algorithmParameters.init(DerCoder.encode(_algorithmParams));
                return algorithmParameters.getParameterSpec (paramSpecClass);
            } else if (_parameters == null) {
                return null;
            }
            return _parameters.getParameterSpec (paramSpecClass);

        } catch (IOException e) {
            throw new InvalidParameterSpecException("Error decoding algorithm parameters: " +
                            e.getMessage());
        } catch (ClassNotFoundException e) {
            throw new InvalidParameterSpecException("ParameterSpec class not found: " +
                            securityAlgorithm.getParameterSpecClassName());
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidParameterSpecException("No such algorithm for algorithm" +
                            " parameter: " + e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new InvalidParameterSpecException("No such provider for algorithm parameter: " +
                            e.getMessage());
        }
    }

    /** @throws CodingException Thrown if an error occurs decoding the parameters for
     * the AlgorithmParameters instance.
     */
    public AlgorithmParameters getAlgorithmParameters()
                    throws NoSuchAlgorithmException, CodingException {
        try {
            // This requires _algorithmParams, even when _parameters is set. _algorithmParams is
            // filled only by decoding, by the ASN1Object constructor, by setParameter(), or by a
            // call to toASN1Object() that encoded _parameters.
            if (_algorithmParams == null) {
                throw new NoSuchAlgorithmException("No algorithm parameters.");
            }
            AlgorithmParameters algorithmParameters;
            if (_parameters != null) {
                // The held instance itself is returned, not a copy, so a caller who changes it
                // changes this identifier.
                algorithmParameters = _parameters;
            } else {
                algorithmParameters = getSecurityAlgorithm().getParameters();
                algorithmParameters.init(DerCoder.encode(_algorithmParams));
            }
            return algorithmParameters;
        } catch (IOException e) {
            throw new CodingException("Error decoding algorithm parameters: " +
                            e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new NoSuchAlgorithmException("No such provider for algorithm parameter: " +
                            e.getMessage());
        }
    }

    public Cipher getCipher() throws NoSuchAlgorithmException {
        return getSecurityAlgorithm().getCipher();
    }

    public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
        return getSecurityAlgorithm().getMessageDigest();
    }

    public Signature getSignature() throws NoSuchAlgorithmException {
        return getSecurityAlgorithm().getSignature();
    }

    public Mac getMac() throws NoSuchAlgorithmException {
        return getSecurityAlgorithm().getMac();
    }

    public String getName () {
        return _oid.getName();
    }

    /** Returns the ASN1Object in the algorithm identifier to use for the parameter.
     * This may be used at any time to return the ASN1Object that contains the
     * encoded parameter. If the AlgorithmIdentifier you have was decoded, then it
     * was set to the ASN1Object that was decoded. You can also use the following
     * call to set the ASN1Object used for the AlgorithmParameters:
     * setParameter(ASN1Object).
     */
    public ASN1Object getParameter() {
        return _algorithmParams;
    }

    /** Returns the parameters instance that holds the parameters that are used
     * with the algorithm.
     * Always useful for creating Cipher, Mac, and (possibly) Signature, instances.
     */
    public AlgorithmParameters getParameters() {
        return _parameters;
    }

    /** For internal use only. Throws IllegalArgumentException if no security
     * algorithm is registered for the object identifier.
     */
    public SecurityAlgorithm getSecurityAlgorithm() {
        SecurityAlgorithm alg = _algorithms.get(_oid);
        if (alg == null) {
            throw new IllegalArgumentException("No security provider algorithm found for algorithm identifier: " +
                            _oid);
        }
        return alg;
    }

    /** Returns a transformation to use in a call to one of the Cipher.getInstance()
     * methods.
     *
     * @return A String that can be used with Cipher.getInstance(), either the basic
     * one or the version that takes the security provider name.
     */
    public String getTransformation() {
        return getSecurityAlgorithm().getTransformation();
    }

    /** Returns the base algorithm name, the part of the transformation before
     * the first '/'.
     */
    public String getTransformationAlgorithm() {
        String transformation = getSecurityAlgorithm().getTransformation();
        // For example, "DES/CBC/PKCS5Padding" yields "DES". A transformation with no '/' is
        // returned whole.
        int endOfAlgName = transformation.indexOf('/');
        String algorithmName = transformation;
        if (endOfAlgName != -1) {
            algorithmName = transformation.substring(0, endOfAlgName);
        }
        return algorithmName;
    }

    /** Sets the initialized AlgorithmParameters object.
     */
    public void setAlgorithmParameters(AlgorithmParameters algorithmParameters) {
        _parameters = algorithmParameters;
    }

    /**
     * @throws InvalidParameterSpecException Thrown if an error occurs building a valid
     * AlgorithmParameters instance or initializing the algorithm parameter with the
     * parameter specification.
     */
    public void setAlgorithmParameters(AlgorithmParameterSpec parameterSpec)
                    throws InvalidParameterSpecException {
        try {
            // Each call replaces _parameters with a new instance from the registered algorithm. An
            // unregistered OID throws IllegalArgumentException.
            _parameters = getSecurityAlgorithm().getParameters();
            _parameters.init(parameterSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidParameterSpecException("No such algorithm parameters" +
                            " for parameter spec: " + parameterSpec.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new InvalidParameterSpecException("No such provider for algorithm" +
                            " parameters: " + parameterSpec.getClass().getName());
        }
    }

    /** Sets the parameter to the specified ASN1Object. This is used when encoding.
     * After this call, getParameters() returns null.
     * <b> Use this only when performing encoding. </b>
     */
    public void setParameter(ASN1Object value) {
        // _parameters is cleared so that toASN1Object() writes this value instead of replacing it
        // with an encoding of the old parameters.
        _parameters = null;
        _algorithmParams = value;
    }

    public void setNoAlgorithmParameters(boolean value) {
        _noParameters = value;
    }


    // ------------------------------------------------------------
    // -                     Object Overrides                     -
    // ------------------------------------------------------------

    /** Creates a Cipher for this AlgorithmIdentifier. The return Cipher
     * is NOT initialized, but it is associated with a Provider. If this
     * AlgorithmIdentifier represents a that does not have a Cipher with
     * it, an exception is thrown. See getSecurityAlgorithm()
     */
    public Cipher createCipher () throws GeneralSecurityException {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating Cipher for " + _oid.getID() + ": " +
                        getTransformation());
        }
        // The Cipher returned is not initialized. Callers must call init with a key and any
        // parameters.
        Cipher cipher = getCipher();
        if (logger.isDebugEnabled()) {
            logger.debug("Got Cipher for " + getTransformation() +
                " from " + cipher.getProvider().getName());
        }
        return cipher;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "CN_IMPLEMENTS_CLONE_BUT_NOT_CLONEABLE", justification = "This method should never have been called close, but it is not practical to change it now.")
    public Object clone () {
        // This is a shallow copy. The clone shares the same ObjectID, ASN1Object and
        // AlgorithmParameters instances. _algorithmIdentifier is not copied.
        AlgorithmIdentifier newAlgID = new AlgorithmIdentifier ();
        newAlgID._oid = _oid;
        newAlgID._algorithmParams = _algorithmParams;
        newAlgID._parameters = _parameters;
        newAlgID._implicitlyTagged = _implicitlyTagged;
        newAlgID._noParameters = _noParameters;
        return newAlgID;
    }

    /** WARNING! Only compares the ObjectIDs of two AlgorithmIdentifier
     * instances. Does not compare parameters!
     */
    public boolean equals (Object obj) {
        // Equality is by OID alone, so identifiers with different parameters compare equal. A null
        // _oid throws NullPointerException here.
        return (obj instanceof AlgorithmIdentifier &&
            _oid.equals (((AlgorithmIdentifier)obj)._oid));
    }

    /** WARNING! Only uses the ObjectID's hashCode. Ignores parameters!
     */
    public int hashCode () {
        // This is kept consistent with equals(), which also ignores parameters.
        return _oid.hashCode ();
    }

    /**
     * Only the listed RSA signature OIDs and dsaWithSHA1 are mapped. md2 and md4 with RSA,
     * sha1WithRSASignature and oiwsec_dsaWithSHA1 throw IllegalArgumentException.
     */
    public static AlgorithmIdentifier getKeyAlgorithmFrom(AlgorithmIdentifier signatureAlgorithm) {
        // Use rsaEncryption for all RSA encryption-based signatures.
        if (    sha1WithRSAEncryption.equals(signatureAlgorithm) ||
                sha256WithRSAEncryption.equals(signatureAlgorithm) ||
                sha384WithRSAEncryption.equals(signatureAlgorithm) ||
                sha512WithRSAEncryption.equals(signatureAlgorithm) ||
                md5WithRSAEncryption.equals(signatureAlgorithm)) {
            // A clone is returned so that callers can change parameters without altering the
            // shared static constant.
            return (AlgorithmIdentifier) rsaEncryption.clone();
        } else if (dsaWithSHA1.equals(signatureAlgorithm)) {
            return (AlgorithmIdentifier) dsa.clone();
        }
        throw new IllegalArgumentException("Unsupported signature algorithm: " + signatureAlgorithm);
    }

    /**
     * For example, sha256WithRSAEncryption gives a clone of sha256. Both SHA-1 signatures listed
     * give sha1. Any other signature throws IllegalArgumentException.
     */
    public static AlgorithmIdentifier getDigestAlgorithmFrom(AlgorithmIdentifier signatureAlgorithm) {
        if (sha1WithRSAEncryption.equals(signatureAlgorithm)) {
            return (AlgorithmIdentifier) sha1.clone();
        } else if (dsaWithSHA1.equals(signatureAlgorithm)) {
            return (AlgorithmIdentifier) sha1.clone();
        } else if (sha256WithRSAEncryption.equals(signatureAlgorithm)) {
            return (AlgorithmIdentifier) sha256.clone();
        } else if (sha384WithRSAEncryption.equals(signatureAlgorithm)) {
            return (AlgorithmIdentifier) sha384.clone();
        } else if (sha512WithRSAEncryption.equals(signatureAlgorithm)) {
            return (AlgorithmIdentifier) sha512.clone();
        } else if (md5WithRSAEncryption.equals(signatureAlgorithm)) {
            return (AlgorithmIdentifier) md5.clone();
        }
        throw new IllegalArgumentException("Unsupported signature algorithm: " + signatureAlgorithm);
    }

    public static boolean isRSA(AlgorithmIdentifier algorithm) {
        // rsaEncryption and rsa are separate registrations with different OIDs, so either one
        // counts as RSA.
        return rsaEncryption.equals(algorithm) || rsa.equals(algorithm);
    }

    public String toString () {
        return toString(false);
    }

    public String toString (boolean verbose) {
        StringBuffer buf = new StringBuffer();
        buf.append (_oid.getName());
        if (verbose) {
            // Verbose output adds the parameters only when live AlgorithmParameters are held.
            // Encoded-only parameters are not shown.
            if (_parameters != null) {
                buf.append('\n').append("parameters: ").append(_parameters.toString());
            }
        }
        return buf.toString();
    }
}
