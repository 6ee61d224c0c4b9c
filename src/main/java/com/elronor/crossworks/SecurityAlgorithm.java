package com.elronor.crossworks;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import org.apache.log4j.Logger;

/**
 * Encapsulates all the meta-data needed to fabricate a security algorithm.
 */
public class SecurityAlgorithm {

    /**
     * These fields are set only by the constructors. The two-argument constructor leaves the
     * parameter fields null. getParameters, getParameterSpecClass and toString read a null here as
     * "not present".
     */
    String transformation;
    String provider;
    String parametersName;
    String parametersProvider;
    String parameterSpecClassName;
    AlgorithmParameterSpec defaultParameters;

    private static final Logger logger = Logger.getLogger(SecurityAlgorithm.class);

    /**
     * Creates a new SecurityAlgorithm with the given values. 
     * 
     * @param transformation the transformation of the algorithm.
     * @param provider the name of the provider to use, null if the system default provider
     *         should be used.
     * @param parametersName the name of the parameters used, or null if the algorithm
     *         has no parameters.
     * @param parametersProvider the name of the parameter's provider, or null if the
     *         system default provider should be used.
     * @param parameterSpecClassName the name of the class that is used to create the
     *          AlgorithmParameterSpec for the algorithm.
     */
    public SecurityAlgorithm(String transformation, String provider, String parametersName, 
            String parametersProvider, String parameterSpecClassName) {
        // This constructor leaves defaultParameters null.
        this.transformation         = transformation;
        this.provider               = provider;
        this.parametersName         = parametersName;
        this.parametersProvider     = parametersProvider;
        this.parameterSpecClassName = parameterSpecClassName;
    }

    /**
     * Creates a new SecurityAlgorithm with the given values.
     *
     * @param transformation the transformation of the algorithm.
     * @param provider the name of the provider to use, null if the system default provider
     *         should be used.
     * @param parametersName the name of the parameters used, or null if the algorithm
     *         has no parameters.
     * @param parametersProvider the name of the parameter's provider, or null if the
     *         system default provider should be used.
     * @param parameterSpecClassName the name of the class that is used to create the
     *          AlgorithmParameterSpec for the algorithm.
     * @param defaultParams the algorithm's default parameters (can be null).
     */
    public SecurityAlgorithm(String transformation, String provider, String parametersName,
        String parametersProvider, String parameterSpecClassName, AlgorithmParameterSpec defaultParams) {
        this.transformation         = transformation;
        this.provider               = provider;
        this.parametersName         = parametersName;
        this.parametersProvider     = parametersProvider;
        this.parameterSpecClassName = parameterSpecClassName;
        this.defaultParameters      = defaultParams;
    }

    /**
     * Creates a new SecurityAlgorithm with the given values. This constructor
     * should be used when the algorithm does not have parameters, such as those
     * used for Digests.
     * 
     * @param transform the transformation of the algorithm.
     * @param provider the name of the provider to use, null if the system default provider
     *         should be used.
     */
    public SecurityAlgorithm(String transform, String provider) {
        // The parameter fields and defaultParameters stay null, so getParameters() returns null
        // for this algorithm.
        transformation = transform;
        this.provider  = provider;
    }

    /**
     * Retrieves the algorithm of the transformation.
     * <p>
     * The algorithm is the first part of a simple or complex transformation.
     * For example<br>
     * <ul>
     * <li>Simple algorithm "DSA" : returns "DSA"</li>
     * <li>Complex algorithm "DES/ECB/PKCS5Padding" : returns "DES"</li>
     * </ul>
     *
     * @return the algorithm part of this algorithm's transformation.
     */
    public String getAlgorithm() {
        // transformation must be non-null, or indexOf throws a NullPointerException.
        String transformation = getTransformation();
        // Only the first '/' matters. For example, "RSA/ECB/PKCS1Padding/Decrypt" gives "RSA", and
        // "RC4" is returned unchanged.
        int endOfAlgName = transformation.indexOf('/');

        String algorithmName = transformation;
        if (endOfAlgName != -1) {
            algorithmName = transformation.substring(0, endOfAlgName);
        }
        return algorithmName;
    }

    /**
     * Retrieves the transformation for this algorithm.
     * <p>
     * The transformation can be simple, such as "DSA", in which case it may be
     * also the actual algorithm name, or it can be complex, such as
     * "DES/ECB/PKCS5Padding".
     *
     * @return the name of the transformation for this algorithm.
     */
    public String getTransformation() {
        return transformation;
    }

    /**
     * Retrieves the name of the security provider for this algorithm.
     *
     * @return the name of the security provider for this algorithm.
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Retrieves the name of the provider for the parameters associated with this
     * algorithm.
     *
     * @return the name of the provider for the parameters associated with this
     *     algorithm.
     */
    public String getParametersProvider() {
        return parametersProvider;
    }

    /**
     * Retrieves the name of the parameters associated with this algorithm.
     *
     * @return the name of the parameters associated with this algorithm.
     */
    public String getParametersName() {
        return parametersName;
    }

    /**
     * Retrieves a new instance of the algorithm's parameters.
     *
     * @return the algorithm's parameters, or null if the algorithm has no parameters name.
     * @throws NoSuchProviderException if no provider is found for the parameters.
     * @throws NoSuchAlgorithmException if the parameters are not available
     *      from the provider.
     */
    public AlgorithmParameters getParameters() 
            throws NoSuchProviderException, NoSuchAlgorithmException {

        // A null name means there are no parameters. The method returns null without consulting
        // any provider, even if parametersProvider is set.
        if (parametersName == null) {
            return null;
        }
        else {
            // The guard skips the string building and class loader lookups when debug logging is
            // off.
            if (logger.isDebugEnabled()) {
                logger.debug("AlgorithmParameters class loader is "+AlgorithmParameters.class.getClassLoader());
                logger.debug("Getting AlgorithmParameters for " + this.parametersName + fromProvider(this.parametersProvider));
            }
            try {
                // With no provider named, the JCA picks the first installed provider, in
                // preference order, that supports the name.
                AlgorithmParameters o = parametersProvider == null ?
                        AlgorithmParameters.getInstance(parametersName) :
                        AlgorithmParameters.getInstance(parametersName, parametersProvider);
                if (logger.isDebugEnabled()) {
                    // This logs the provider that actually served the request, which matters when
                    // none was named.
                    logger.debug("Got AlgorithmParameters for "+parametersName+" ("+o.getClass().getName()
                        +") from "+o.getProvider().getName()+" using class loader "+o.getClass().getClassLoader());
                }
                return o;
            } catch (NoSuchProviderException e) {
                logger.error("Unable to get AlgorithmParameters for "+parametersName+fromProvider(this.parametersProvider), e);
                throw e;
            } catch (NoSuchAlgorithmException e) {
                logger.error("Unable to get AlgorithmParameters for "+parametersName+fromProvider(this.parametersProvider), e);
                throw e;
            }
        }
    }

    /**
     * Retrieves the Class name for the algorithm parameters spec.
     *
     * @return the Class name for the algorithm parameters spec.
     */
    public String getParameterSpecClassName() {
        return parameterSpecClassName;
    }

    /**
     * Retrieves the class representing the algorithm parameters spec.
     *
     * @return the class representing the algorithm parameters spec.
     * @throws ClassNotFoundException if the class cannot be found or loaded.
     */
    public Class getParameterSpecClass() throws ClassNotFoundException {
        // A null class name gives null rather than an exception. Class.forName resolves the name
        // through this class's defining loader.
        return parameterSpecClassName == null ? null : Class.forName(parameterSpecClassName);
    }

    /**
     * Retrieves the algorithm's default parameters.
     *
     * @return the algorithm's default parameters, or null if there are none.
     */
    public AlgorithmParameterSpec getDefaultParameters() {
        return this.defaultParameters;
    }

    /**
     * Retrieves the KeyFactory for the algorithm part of this transformation.
     *
     * @return the KeyFactory for this algorithm.
     * @throws NoSuchAlgorithmException if a KeyFactory for this algorithm cannot be found.
     */
    public KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
        // KeyFactory is looked up by the algorithm part only. For example, "DES/CBC/PKCS5Padding"
        // looks up "DES".
        String alg = getAlgorithm();
        if (logger.isDebugEnabled()) {
            logger.debug("KeyFactory class loader is "+KeyFactory.class.getClassLoader());
            logger.debug("Getting KeyFactory for " + alg + fromProvider(provider));
        }
        try {
            KeyFactory o = provider == null ?
                    KeyFactory.getInstance(alg) : KeyFactory.getInstance(alg, provider);
            if (logger.isDebugEnabled()) {
                logger.debug("Got KeyFactory for "+alg+" ("+o.getClass().getName()
                    +") from "+o.getProvider().getName()+" using class loader "+o.getClass().getClassLoader());
            }
            return o;
        } catch (Exception e) {
            String msg = "Unable to get KeyFactory for "+alg+fromProvider(provider);
            logger.error(msg, e);
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(msg).initCause(e);
        }
    }

    /**
     * Retrieves the Cipher for this algorithm.
     * @return the Cipher for this algorithm.
     * @throws NoSuchAlgorithmException if a Cipher for this algorithm cannot be found.
     */
    public Cipher getCipher() throws NoSuchAlgorithmException {
        // Unlike getKeyFactory, the cipher is requested with the full transformation, including
        // mode and padding.
        String transformation = getTransformation();
        if (logger.isDebugEnabled()) {
            logger.debug("Cipher class loader is "+Cipher.class.getClassLoader());
            logger.debug("Getting Cipher for " + transformation + fromProvider(provider));
        }
        try {
            // NoSuchPaddingException from Cipher.getInstance is also caught below and wrapped as
            // NoSuchAlgorithmException.
            Cipher o = provider == null ?
                    Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
            if (logger.isDebugEnabled()) {
                logger.debug("Got Cipher for "+transformation+" ("+o.getClass().getName()
                    +") from "+o.getProvider().getName()+" using class loader "+o.getClass().getClassLoader());
            }
            return o;
        } catch (Exception e) {
            String msg = "Unable to get Cipher for "+transformation+fromProvider(provider);
            logger.error(msg, e);
            // These calls run only on the failure path, before the wrapped exception is thrown.
            // They cover the configured provider, which may be null, and always "IAIK".
            Crossworks.testProvider(provider);
            Crossworks.testProvider("IAIK");
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(msg).initCause(e);
        }
    }

    /**
     * Retrieves the MessageDigest for this algorithm.
     *
     * @return the MessageDigest for this algorithm.
     * @throws NoSuchAlgorithmException if a MessageDigest for this algorithm cannot be found.
     */
    public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
        String transformation = getTransformation();
        if (logger.isDebugEnabled()) {
            logger.debug("MessageDigest class loader is "+MessageDigest.class.getClassLoader());
            logger.debug("Getting MessageDigest for " + transformation + fromProvider(provider));
        }
        try {
            // Digests ignore the parameter fields; only the transformation and provider are used.
            MessageDigest o = provider == null ? MessageDigest.getInstance(transformation)
                    : MessageDigest.getInstance(transformation, provider);
            if (logger.isDebugEnabled()) {
                logger.debug("Got MessageDigest for "+transformation+" ("+o.getClass().getName()
                    +") from "+o.getProvider().getName()+" using class loader "+o.getClass().getClassLoader());
            }
            return o;
        } catch (Exception e) {
            String msg = "Unable to get MessageDigest for "+transformation+fromProvider(provider);
            logger.error(msg, e);
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(msg).initCause(e);
        }
    }

    /**
     * Retrieves the Signature for this algorithm.
     *
     * @return the Signature for this algorithm.
     * @throws NoSuchAlgorithmException if the Signature for this algorithm cannot be found.
     */
    public Signature getSignature() throws  NoSuchAlgorithmException {
        String transformation = getTransformation();
        if (logger.isDebugEnabled()) {
            logger.debug("Signature class loader is "+Signature.class.getClassLoader());
            logger.debug("Getting Signature for " + transformation + fromProvider(provider));
        }
        try {
            Signature o = provider == null ? Signature.getInstance(transformation)
                    : Signature.getInstance(transformation, provider);
            if (logger.isDebugEnabled()) {
                logger.debug("Got Signature for "+transformation+" ("+o.getClass().getName()
                    +") from "+o.getProvider().getName()+" using class loader "+o.getClass().getClassLoader());
            }
            return o;
        } catch (Exception e) {
            String msg = "Unable to get Signature for "+transformation+fromProvider(provider);
            logger.error(msg, e);
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(msg).initCause(e);
        }
    }

    /**
     * Retrieves the MAC for this algorithm.
     *
     * @return the MAC for this algorithm.
     * @throws NoSuchAlgorithmException if the MAC for this algorithm cannot be found.
     */
    public Mac getMac() throws  NoSuchAlgorithmException {
        String transformation = getTransformation();
        if (logger.isDebugEnabled()) {
            logger.debug("Mac class loader is "+Mac.class.getClassLoader());
            logger.debug("Getting Mac for " + transformation + fromProvider(provider));
        }
        try {
            Mac o = provider == null ? Mac.getInstance(transformation)
                : Mac.getInstance(transformation, provider);
            if (logger.isDebugEnabled()) {
                logger.debug("Got Mac for "+transformation+" ("+o.getClass().getName()
                    +") from "+o.getProvider().getName()+" using class loader "+o.getClass().getClassLoader());
            }
            return o;
        } catch (Exception e) {
            String msg = "Unable to get Mac for "+transformation+fromProvider(provider);
            logger.error(msg, e);
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(msg).initCause(e);
        }
    }

    @Override
    public String toString() {
        // The transformation comes first, then one line for each non-null field. For example:
        // "DES/ECB/PKCS5Padding\nprovider: Entrust". defaultParameters is never included.
        StringBuilder buf = new StringBuilder();
        buf.append(getTransformation());
        if (getProvider() != null) {
            buf.append("\nprovider: ").append(getProvider());
        }
        if (getParametersName() != null) {
            buf.append("\nparameters name: ").append(getParametersName());
        }
        if (getParametersProvider() != null) {
            buf.append("\nparameters provider: ").append(getParametersProvider());
        }
        if (getParameterSpecClassName() != null) {
            buf.append("\nparameter spec class: ").append(getParameterSpecClassName());
        }
        return buf.toString();
    }

    /**
     * A null provider adds nothing, so messages read "... for RC4" instead of "... for RC4 from
     * Entrust".
     */
    private String fromProvider(String provider) {
        return provider == null ? "" : " from " + provider;
    }
}
